/*
 * Draws targeting boxes in the world while the player holds a VoidShapingStaff, a WildBiomeStaff
 * or a ready starter PrefabBlueprintItem. Other client code pushes the placement position and a
 * biome label into static fields through the setters. Each frame, onRenderLevelStage inspects both
 * hands, the staff mode and whether PrefabPreviewRenderer has a preview to decide what to draw,
 * and in several branches it clears goldenBoxPos before returning. Drawing goes through
 * WorldBoxRenderer: matrices are prepared, GL state is switched to blended drawing without depth
 * writes, each shape is built and uploaded, then state and matrices are restored. Nothing here
 * runs until register has been called.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block targeting renderer for building staff preview and item mode.
 * Renders selection box at cursor position and golden box where blueprint will be placed.
 */
public class BlockTargetRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockTargetRenderer.class);

    private static boolean registered = false;

    /**
     * Register this renderer on the Forge event bus.
     */
    public static void register() {
        // The flag keeps the class from being subscribed to the event bus more than once, however
        // often register is called.
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(BlockTargetRenderer.class);
            registered = true;
            LOGGER.info("[BlockTargetRenderer] Registered on Forge event bus");
        }
    }

    private BlockTargetRenderer() {}

    /** Golden box position (blueprint placement location) */
    @Nullable
    private static BlockPos goldenBoxPos = null;

    /** Biome display name for the cursor label */
    @Nullable
    private static Component biomeDisplayName = null;

    /**
     * Client-only: Set the golden box position (where blueprint will be placed).
     */
    public static void setGoldenBoxPos(@Nullable BlockPos pos) {
        // The value is kept only until a render pass clears it, so callers must set it again after
        // any branch that resets it.
        goldenBoxPos = pos;
    }

    /**
     * Client-only: Get current golden box position.
     */
    @Nullable
    public static BlockPos getGoldenBoxPos() {
        return goldenBoxPos;
    }

    /**
     * Client-only: Clear all renderer state.
     */
    public static void clearGoldenBox() {
        // Resets the biome label as well as the position, so one call clears both pieces of state.
        goldenBoxPos = null;
        biomeDisplayName = null;
    }

    /**
     * Client-only: Set the biome display name for cursor label.
     */
    public static void setBiomeDisplayName(@Nullable Component name) {
        biomeDisplayName = name;
    }

    /**
     * Client-only: Get current biome display name.
     */
    @Nullable
    public static Component getBiomeDisplayName() {
        return biomeDisplayName;
    }

    /**
     * Render cursor block target box and golden box for blueprint positioning.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage each frame; filtering to one stage draws the boxes once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // Both finders check the main hand before the off hand, so a staff or blueprint in the
        // main hand takes priority.
        ItemStack staff = findStaff(mc.f_91074_);
        ItemStack starter = findStarterBlueprint(mc.f_91074_);
        boolean hasStaff = !staff.m_41619_();
        boolean hasStarter = !starter.m_41619_();

        if (!hasStaff && !hasStarter) return;

        // Staffs in modern interaction mode draw nothing here and also drop any stale golden
        // position.
        if (staff.m_41720_() instanceof VoidShapingStaff && VoidShapingStaff.usesModernInteraction(staff)) {
            goldenBoxPos = null;
            return;
        }

        // A starter blueprint alone, or one paired with a VoidShapingStaff, exits; a starter only
        // draws when a WildBiomeStaff is also held.
        if (hasStarter && !(staff.m_41720_() instanceof WildBiomeStaff)) {
            goldenBoxPos = null;
            return;
        }

        // Without a preview the golden position is dropped, but the cursor box is still drawn
        // below.
        if (!PrefabPreviewRenderer.hasPreview()) {
            goldenBoxPos = null;
        }

        if (hasStaff && staff.m_41720_() instanceof VoidShapingStaff) {
            // Only blueprint actions 0, 1, 3 and 4 show the target boxes.
            byte action = StaffState.getBlueprintAction(staff);
            // For example, action 2 clears the golden position and skips all drawing.
            if (action != 0
                && action != 1
                && action != 3
                && action != 4) {
                goldenBoxPos = null;
                return;
            }
        }

        long gameTime = mc.f_91073_.m_46467_();
        // The colour is derived from world game time, so both unit boxes share one hue that shifts
        // from frame to frame.
        float[] rainbow = WorldBoxRenderer.getRainbowRGB(gameTime, 0.05f);
        float baseR = rainbow[0];
        float baseG = rainbow[1];
        float baseB = rainbow[2];

        HitResult hit = mc.f_91074_.m_19907_(20.0, 1.0f, false);
        BlockPos cursorPos;
        // A block hit targets that block; any other result falls back to a point 10.0 along the
        // look vector from the m_20299_ position.
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            cursorPos = ((BlockHitResult) hit).m_82425_();
        } else {
            Vec3 look = mc.f_91074_.m_20154_().m_82490_(10.0)
                .m_82549_(mc.f_91074_.m_20299_(1.0f));
            cursorPos = BlockPos.m_274446_(look);
        }

        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are turned off so the translucent boxes don't hide each other or the
        // preview; they are turned back on at the end.
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        // A WildBiomeStaff with a known position shows the whole conversion cube instead of unit
        // boxes.
        if (staff.m_41720_() instanceof WildBiomeStaff && goldenBoxPos != null) {
            int radius = WildBiomeStaffState.getConversionRadius(staff);
            double x1 = goldenBoxPos.m_123341_() - radius;
            double y1 = goldenBoxPos.m_123342_() - radius;
            double z1 = goldenBoxPos.m_123343_() - radius;
            // The +1 makes the box enclose the far blocks; radius 2 at x=10 spans 8 to 13, which
            // is five blocks (2*radius+1).
            double x2 = goldenBoxPos.m_123341_() + radius + 1;
            double y2 = goldenBoxPos.m_123342_() + radius + 1;
            double z2 = goldenBoxPos.m_123343_() + radius + 1;

            // Each pass begins and uploads its own batch: thick edges, faint faces, then bright
            // corners.
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            WorldBoxRenderer.renderThickBoxEdges(builder, x1, y1, z1, x2, y2, z2, 0.3f, 0.8f, 0.3f, 0.6f, 0.045);
            BufferUploader.m_231202_(builder.m_231175_());

            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            WorldBoxRenderer.renderSelectionSides(builder, x1, y1, z1, x2, y2, z2, 0.3f, 0.8f, 0.3f, 0.08f);
            BufferUploader.m_231202_(builder.m_231175_());

            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            WorldBoxRenderer.renderCornerPoints(builder, x1, y1, z1, x2, y2, z2, 0.2f, 1.0f, 0.2f, 0.9f, 0.1);
            BufferUploader.m_231202_(builder.m_231175_());
        } else {
            // When a preview exists, the cursor box fades to 0.35 so that the full-alpha golden
            // box stands out.
            float whiteAlpha = PrefabPreviewRenderer.hasPreview() ? 0.35f : 1.0f;
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            WorldBoxRenderer.renderThickUnitBox(builder, cursorPos, baseR, baseG, baseB, whiteAlpha, 0.035);
            BufferUploader.m_231202_(builder.m_231175_());

            if (PrefabPreviewRenderer.hasPreview() && goldenBoxPos != null) {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                WorldBoxRenderer.renderThickUnitBox(builder, goldenBoxPos, baseR, baseG, baseB, 1.0f, 0.035);
                BufferUploader.m_231202_(builder.m_231175_());
            }
        }

        // State is restored in the reverse order of the setup, before the matrices are popped.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        WorldBoxRenderer.restoreMatrices(ctx);
    }

    /**
     * Find staff in either hand.
     */
    private static ItemStack findStaff(Player player) {
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof VoidShapingStaff || main.m_41720_() instanceof WildBiomeStaff) {
            return main;
        }
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof VoidShapingStaff || off.m_41720_() instanceof WildBiomeStaff) {
            return off;
        }
        // Returns the f_41583_ stack when neither hand qualifies; the caller's hasStaff test
        // treats it as not held.
        return ItemStack.f_41583_;
    }

    /**
     * Find a ready starter blueprint in either hand.
     */
    private static ItemStack findStarterBlueprint(Player player) {
        // A blueprint only counts if it is a starter and in READY state; any other blueprint is
        // ignored.
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof PrefabBlueprintItem
            && PrefabBlueprintItem.isStarter(main)
            && PrefabBlueprintItem.getState(main) == PrefabBlueprintItem.BlueprintState.READY) {
            return main;
        }
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof PrefabBlueprintItem
            && PrefabBlueprintItem.isStarter(off)
            && PrefabBlueprintItem.getState(off) == PrefabBlueprintItem.BlueprintState.READY) {
            return off;
        }
        return ItemStack.f_41583_;
    }

}
