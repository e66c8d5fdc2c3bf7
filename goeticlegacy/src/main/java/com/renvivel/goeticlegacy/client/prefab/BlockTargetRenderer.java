package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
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
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockTargetRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockTargetRenderer.class);
    /**
     * Guards against registering the handlers twice, which would draw every box twice per frame.
     */
    private static boolean registered = false;

    /** Golden preview target position. */
    @Nullable
    private static BlockPos goldenBoxPos = null;
    /** Golden box renders as a unit cube or as an area around the target. */
    public enum BoxKind { AREA, UNIT }
    private static BoxKind goldenBoxKind = BoxKind.AREA;
    /** Display name of the targeted biome. */
    @Nullable private static Component biomeDisplayName = null;

    public static void register() {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(BlockTargetRenderer.class);
            registered = true;
            LOGGER.info("[BlockTargetRenderer] Registered on Forge event bus");
        }
    }

    private BlockTargetRenderer() {}

    /** Sets the golden preview target position. */
    public static void setGoldenBoxPos(@Nullable BlockPos pos) { goldenBoxPos = pos; }
    
    /** Returns the golden preview target position. */
    @Nullable
    public static BlockPos getGoldenBoxPos() { return goldenBoxPos; }

    /** Clears the golden box, its kind and the biome name. */
    public static void clearGoldenBox() {
        goldenBoxPos = null;
        goldenBoxKind = BoxKind.AREA;
        biomeDisplayName = null;
    }

    /**
     * A null kind falls back to AREA, the same as the cleared state.
     */
    public static void setGoldenBoxKind(BoxKind kind) { goldenBoxKind = kind == null ? BoxKind.AREA : kind; }

    public static void setBiomeDisplayName(@Nullable Component name) { biomeDisplayName = name; }

    @Nullable
    public static Component getBiomeDisplayName() { return biomeDisplayName; }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws only once per frame, at the AFTER_LEVEL stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // Supports both the staff and a starter blueprint in either hand
        ItemStack staff = findStaff(mc.f_91074_);
        ItemStack starter = findStarterBlueprint(mc.f_91074_);
        boolean hasStaff = !staff.m_41619_();
        boolean hasStarter = !starter.m_41619_();
        if (!hasStaff && !hasStarter) return;

        // False when no staff is held, since the empty stack is not a biome staff.
        boolean biomeStaff = staff.m_41720_() instanceof WildBiomeStaff;
        // Staffs using the modern interaction render their own visuals; hide these overlays.
        if (staff.m_41720_() instanceof VoidShapingStaff && VoidShapingStaff.usesModernInteraction(mc.f_91074_)) {
            // Clearing the stored target, not just skipping the draw, also makes getGoldenBoxPos()
            // return null for other readers.
            goldenBoxPos = null;
            return;
        }
        // A starter blueprint hides the movable target outline unless a biome staff is held.
        if (hasStarter && !biomeStaff) {
            goldenBoxPos = null;
            return;
        }
        // Outside preview mode only the biome staff keeps the golden box.
        if (!biomeStaff && !PrefabPreviewRenderer.hasPreview()) {
            // There is no return here: the cursor box below is still drawn, and only the golden
            // target is dropped.
            goldenBoxPos = null;
        }
        // For VoidShapingStaff: only actions 0 and 1 and selection actions keep the golden preview
        if (hasStaff && staff.m_41720_() instanceof VoidShapingStaff) {
            byte action = StaffState.getBlueprintAction(staff);
            // Any other action clears the target and skips all drawing for this staff.
            if (action != 0 && action != 1
                && !StaffState.isSelectionAction(action)) {
                goldenBoxPos = null;
                return;
            }
        }

        long gameTime = mc.f_91073_.m_46467_();

        // All boxes drawn this frame share one rainbow color derived from gameTime.
        float[] rainbow = WorldBoxRenderer.getRainbowRGB(gameTime, 0.05f);
        float r = rainbow[0];
        float g = rainbow[1];
        float b = rainbow[2];

        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes stay off so translucent boxes don't hide each other. All state changed here
        // is reverted at the end, and no early return occurs after this point.
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        if (biomeStaff) {
            // Biome staff: green selection box at the golden target.
            if (goldenBoxPos != null) {
                if (goldenBoxKind == BoxKind.UNIT) {
                    // Each draw begins the builder again because ending it finishes the buffer for
                    // upload.
                    builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    WorldBoxRenderer.renderThickUnitBox(builder, goldenBoxPos, 0.3f, 0.8f, 0.3f, 1.0f, 0.035);
                    BufferUploader.m_231202_(builder.m_231175_());
                } else {
                    // Area: cube of the staff's half width around the target.
                    int half = WildBiomeStaff.resolveHalfWidth(mc.f_91074_);
                    // For half 2 at (10, 64, 10), the corners are (8, 62, 8) and (12, 66, 12).
                    double x1 = goldenBoxPos.m_123341_() - half, y1 = goldenBoxPos.m_123342_() - half, z1 = goldenBoxPos.m_123343_() - half;
                    double x2 = goldenBoxPos.m_123341_() + half, y2 = goldenBoxPos.m_123342_() + half, z2 = goldenBoxPos.m_123343_() + half;

                    // Green thick selection edges.
                    builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    WorldBoxRenderer.renderThickBoxEdges(builder, x1, y1, z1, x2, y2, z2,
                        0.3f, 0.8f, 0.3f, 0.6f, 0.045);
                    BufferUploader.m_231202_(builder.m_231175_());
                    // Thin translucent side planes.
                    builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    WorldBoxRenderer.renderSelectionSides(builder, x1, y1, z1, x2, y2, z2,
                        0.3f, 0.8f, 0.3f, 0.08f);
                    BufferUploader.m_231202_(builder.m_231175_());
                    // Bright corner nodes.
                    builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    WorldBoxRenderer.renderCornerPoints(builder, x1, y1, z1, x2, y2, z2,
                        0.2f, 1.0f, 0.2f, 0.9f, 0.10);
                    BufferUploader.m_231202_(builder.m_231175_());
                }
            }
        } else {
            // Other staffs: always show the player's ray hit. Golden preview target appears only when present.
            HitResult hit = mc.f_91074_.m_19907_(20.0, 1.0f, false);
            // With no block hit, the cursor goes to a point computed from the player's vectors
            // with a scale of 10.0, so the box still shows in the air.
            BlockPos cursorPos = (hit.m_6662_() == HitResult.Type.BLOCK)
                    ? ((BlockHitResult) hit).m_82425_()
                    : BlockPos.m_274446_(mc.f_91074_.m_20154_().m_82490_(10.0).m_82549_(mc.f_91074_.m_20299_(1.0f)));

            // Cursor box is opaque without a preview and faint with one.
            float worldAlpha = PrefabPreviewRenderer.hasPreview() ? 0.35f : 1.0f;
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            WorldBoxRenderer.renderThickUnitBox(builder, cursorPos, r, g, b, worldAlpha, 0.035);
            BufferUploader.m_231202_(builder.m_231175_());

            // Golden preview target, drawn opaque only while a preview is loaded.
            if (PrefabPreviewRenderer.hasPreview() && goldenBoxPos != null) {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                WorldBoxRenderer.renderThickUnitBox(builder, goldenBoxPos, r, g, b, 1.0f, 0.035);
                BufferUploader.m_231202_(builder.m_231175_());
            }
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        WorldBoxRenderer.restoreMatrices(ctx);
    }

    /**
     * Finds the held staff (either main or offhand)
     */
    private static ItemStack findStaff(Player player) {
        // The main hand wins; the offhand is used only when the main hand holds neither staff
        // type.
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof VoidShapingStaff || mainHand.m_41720_() instanceof WildBiomeStaff) {
            return mainHand;
        }
        ItemStack offHand = player.m_21206_();
        if (offHand.m_41720_() instanceof VoidShapingStaff || offHand.m_41720_() instanceof WildBiomeStaff) {
            return offHand;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Finds a ready starter blueprint in hand (either main or offhand), or an empty ItemStack.
     */
    private static ItemStack findStarterBlueprint(Player player) {
        // A starter blueprint that is not READY counts as no blueprint at all.
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof PrefabBlueprintItem
            && PrefabBlueprintItem.isStarter(mainHand)
            && PrefabBlueprintItem.getState(mainHand) == PrefabBlueprintItem.BlueprintState.READY) {
            return mainHand;
        }
        ItemStack offHand = player.m_21206_();
        if (offHand.m_41720_() instanceof PrefabBlueprintItem
            && PrefabBlueprintItem.isStarter(offHand)
            && PrefabBlueprintItem.getState(offHand) == PrefabBlueprintItem.BlueprintState.READY) {
            return offHand;
        }
        return ItemStack.f_41583_;
    }
}
