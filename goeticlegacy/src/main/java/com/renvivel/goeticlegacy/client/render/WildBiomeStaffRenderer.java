package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item renderer for the Wild Biome Staff.
 *
 * <p>Two model passes are rendered:
 * <ol>
 *   <li>Base model with the supplied light.</li>
 *   <li>Glow model at full brightness, spinning about the orb centre on the
 *       Y axis.</li>
 * </ol>
 *
 * <p>{@link #glowTint(ItemStack)} derives a colour from the biome recorded in
 * the staff's brew: the foliage colour, else the grass colour, else the
 * biome's base effect colour.
 */
public class WildBiomeStaffRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Model locations use the "inventory" variant of the goeticlegacy namespace; these must match
     * the models the mod registers for baking, or renderModel finds the missing model and draws
     * nothing.
     */
    private static final ModelResourceLocation BASE = model("wild_biome_staff_base");
    private static final ModelResourceLocation GLOW = model("wild_biome_staff_glow");

    private static final Logger LOGGER = LoggerFactory.getLogger("goeticlegacy/WildStaffISTER");
    /**
     * Not read or written by the methods here; an EnumSet is not thread-safe, unlike
     * MISSING_WARNED below.
     */
    private static final Set<ItemDisplayContext> DIAG_LOGGED =
            EnumSet.noneOf(ItemDisplayContext.class);

    /** Orb center (anchor) in item-local coords. */
    private static final float ORB_CENTER_X = 0.46865f;
    /**
     * The glow pass rotates about this point, so it must match the orb centre in the glow model or
     * the orb wobbles off-axis while spinning.
     */
    private static final float ORB_CENTER_Y = 1.3296456f;
    private static final float ORB_CENTER_Z = 0.5f;

    /** Degrees/tick the chamber orb rotates about Y. */
    private static final float ORB_SPIN_DEGREES_PER_TICK = 2.0f;

    public WildBiomeStaffRenderer(
            BlockEntityRenderDispatcher dispatcher,
            EntityModelSet models) {
        super(dispatcher, models);
        LOGGER.info("[WildStaffISTER] renderer instance created (base={}, glow={})", BASE, GLOW);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType,
                          PoseStack poseStack, MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        // The base pass uses the caller's light, so it darkens in shadow like any other item.
        renderModel(BASE, stack, poseStack, buffer, combinedLight, combinedOverlay);

        Minecraft mc = Minecraft.m_91087_();
        // The orb follows the player's tick count; with no player or while
        // paused only the partial tick drives the spin.
        float animTick = mc.getPartialTick();
        // The player's tick count only advances while unpaused, so the spin freezes on pause apart
        // from the partial-tick offset; at 2 degrees per tick a full turn takes 180 ticks.
        if (mc.f_91074_ != null && !mc.m_91104_()) {
            animTick = mc.f_91074_.f_19797_ + mc.getPartialTick();
        }
        float glowAngle = animTick * ORB_SPIN_DEGREES_PER_TICK;
        // Translate to the orb centre, rotate, then translate back, so the rotation pivots on the
        // orb rather than on the item origin; reversing the order would swing the orb around the
        // origin.
        poseStack.m_85836_();
        poseStack.m_252880_(ORB_CENTER_X, ORB_CENTER_Y, ORB_CENTER_Z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(glowAngle));
        poseStack.m_252880_(-ORB_CENTER_X, -ORB_CENTER_Y, -ORB_CENTER_Z);
        // 0xF000F0 is full block and sky light, so the glow stays bright in darkness.
        renderModel(GLOW, stack, poseStack, buffer, 0xF000F0, combinedOverlay);
        // Pops only the glow transform, leaving the caller's pose stack as it was passed in.
        poseStack.m_85849_();
    }

    /**
     * Render every pass of the given baked model. A missing model is skipped
     * and warned about once per location.
     */
    private static void renderModel(ModelResourceLocation location, ItemStack stack, PoseStack poseStack,
                                    MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Minecraft mc = Minecraft.m_91087_();
        ModelManager manager = mc.m_91304_();
        BakedModel model = manager.m_119422_(location);
        // The model manager returns its shared missing model instead of null, so identity
        // comparison detects an unbaked location.
        if (model == manager.m_119409_()) {
            // add returns true only for a new location, so each missing model logs once, not once
            // per frame.
            if (MISSING_WARNED.add(location)) {
                LOGGER.warn("[WildStaffISTER] model MISSING: {}", location);
            }
            return;
        }

        ItemRenderer itemRenderer = mc.m_91291_();
        // The stack is passed through so per-stack render passes and render types are honoured;
        // glint is taken from the stack.
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            for (RenderType rt : pass.getRenderTypes(stack, false)) {
                VertexConsumer vc = ItemRenderer.m_115222_(buffer, rt, false, stack.m_41790_());
                itemRenderer.m_115189_(pass, stack, combinedLight, combinedOverlay, poseStack, vc);
            }
        }
    }

    /**
     * A concurrent set, because rendering may reach it from more than one thread.
     */
    private static final Set<ModelResourceLocation> MISSING_WARNED = ConcurrentHashMap.newKeySet();

    private static ModelResourceLocation model(String id) {
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", id), "inventory");
    }

    /** Opaque ARGB glow colour for the staff, or -1 when no biome colour is available. */
    public static int glowTint(ItemStack stack) {
        int color = getBiomeColorFromBrew(stack);
        // -1 marks "no colour" and is returned unchanged instead of being given an alpha byte.
        if (color == -1) return -1;
        // Forces the alpha byte to 0xFF; biome colours are RGB only, e.g. 0x59AE30 becomes
        // 0xFF59AE30.
        return 0xFF000000 | color;
    }

    private static int getBiomeColorFromBrew(ItemStack staff) {
        ItemStack brew = WildBiomeStaff.getBrewStack(staff);
        // Every lookup below returns -1 on failure: no brew, no recorded biome, no client level,
        // no biome registry, or a key absent from that registry.
        if (brew.m_41619_()) return -1;
        ResourceKey<Biome> key = WildBiomeStaff.getRecordedBiomeFromBrew(brew);
        if (key == null) return -1;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return -1;
        // The biome is resolved through the level's registry access, so biomes that exist only on
        // the current server can resolve.
        Optional<Registry<Biome>> reg = level.m_9598_().m_6632_(Registries.f_256952_);
        if (reg.isEmpty()) return -1;
        Optional<Holder.Reference<Biome>> holder = reg.get().m_203636_(key);
        if (holder.isEmpty()) return -1;
        Biome biome = holder.get().m_203334_();
        BiomeSpecialEffects fx = biome.m_47557_();
        // Foliage colour is preferred, then grass colour; the last fallback always has a value, so
        // a resolved biome never yields -1 here.
        Optional<Integer> foliage = fx.m_47981_();
        if (foliage.isPresent()) return foliage.get();
        Optional<Integer> grass = fx.m_47984_();
        if (grass.isPresent()) return grass.get();
        return fx.m_47972_();
    }
}
