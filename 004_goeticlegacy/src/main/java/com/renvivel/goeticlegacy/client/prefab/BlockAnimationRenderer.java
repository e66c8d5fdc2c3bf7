/*
 * Plays short client-side grow or shrink animations for blocks, keyed by position. add and
 * addRetract register a block state with a duration. The client tick then ages every entry once
 * per tick and drops those that are done. At the after-particles render stage, each entry is drawn
 * at full brightness and scaled about its bottom-face centre, with progress interpolated by
 * partial tick. Both event handlers share the one map, so registering a position that is already
 * animating replaces its entry and restarts it.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side animation effects for block placement and retraction.
 *
 * <p>PLACE mode – blocks grow from a scaled-down point with an overshoot ease.
 * <p>RETRACT mode – blocks shrink before disappearing.
 **/
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy")
public class BlockAnimationRenderer {
    /**
     * Insertion order keeps the draw order stable, and there is at most one animation per
     * position.
     */
    private static final Map<BlockPos, AnimatedBlock> ANIMATED_BLOCKS = new LinkedHashMap<>();

    /** Animation direction: scale-up reveal or shrink-away retract. */
    public enum Mode { PLACE, RETRACT }

    /** Register a block for place-animation. */
    public static void add(BlockPos pos, int blockStateId, int durationTicks) {
        BlockState state = Block.m_49803_(blockStateId);
        // Block states that fail the first check, or that do not have the MODEL render shape, are
        // not registered at all.
        if (state.m_60795_() || state.m_60799_() != RenderShape.MODEL) return;
        // put replaces any animation already at this position, restarting it at age 0.
        ANIMATED_BLOCKS.put(pos.m_7949_(), new AnimatedBlock(state, durationTicks, Mode.PLACE));
    }

    /** Register a block for retract-animation. */
    public static void addRetract(BlockPos pos, int blockStateId, int durationTicks) {
        BlockState state = Block.m_49803_(blockStateId);
        if (state.m_60795_() || state.m_60799_() != RenderShape.MODEL) return;
        ANIMATED_BLOCKS.put(pos.m_7949_(), new AnimatedBlock(state, durationTicks, Mode.RETRACT));
    }

    /** Ages every tracked animation and removes blocks that have finished. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires for both phases, and handling only END advances age once per tick.
        if (event.phase != TickEvent.Phase.END || ANIMATED_BLOCKS.isEmpty()) return;
        var it = ANIMATED_BLOCKS.values().iterator();
        while (it.hasNext()) {
            AnimatedBlock ab = it.next();
            ab.age++;
            // With durationTicks 10, age reaches 10 on the tenth tick, so the entry is removed
            // after ten ticks.
            if (ab.age >= ab.durationTicks) it.remove();
        }
    }

    /**
     * Renders all active animations after particles.
     * PLACE: scale-up with easeOutBack overshoot.
     * RETRACT: scale-down via easeInQuad.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so drawing is limited to a single stage per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ANIMATED_BLOCKS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a level, nothing is drawn; the retract branch also needs it for the tint lookup.
        if (mc.f_91073_ == null) return;

        // The camera position is subtracted from each block position below, because the pose stack
        // is camera-relative.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource bufSrc = mc.m_91269_().m_110104_();

        // Temporarily fix projection matrix to match the current render pass
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        // The global projection is overwritten for this pass, and the finally block puts the saved
        // copy back even if rendering throws.
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());

        try {
            for (var entry : ANIMATED_BLOCKS.entrySet()) {
                BlockPos p = entry.getKey();
                AnimatedBlock ab = entry.getValue();
                float progress = ab.progress(event.getPartialTick());

                switch (ab.mode) {
                    case PLACE -> {
                        // Progress 0 gives a scale of 0.08 and progress 1 gives 1.0. At progress
                        // 0.8, easeOutBack is about 1.046, so the scale reaches about 1.043,
                        // overshooting before it settles.
                        float scale = 0.08f + 0.92f * easeOutBack(progress);

                        ps.m_85836_();
                        ps.m_85837_(p.m_123341_() - cam.f_82479_, p.m_123342_() - cam.f_82480_, p.m_123343_() - cam.f_82481_);
                        // Moving to the bottom-face centre before scaling, and back afterward,
                        // makes the block grow from its base centre rather than from a corner.
                        ps.m_252880_(0.5f, 0f, 0.5f);
                        ps.m_85841_(scale, scale, scale);
                        ps.m_252880_(-0.5f, 0f, -0.5f);

                        // 0xF000F0 is the packed full-bright light value, so the animated block
                        // ignores the local lighting.
                        mc.m_91289_().renderSingleBlock(
                            ab.state, ps, bufSrc, 0xF000F0, OverlayTexture.f_118083_,
                            ModelData.EMPTY, null);

                        ps.m_85849_();
                    }

                    case RETRACT -> {
                        // At progress 0.5 the scale is 1 − 0.95 × 0.25 = 0.7625.
                        float scale = 1.0f - 0.95f * easeInQuad(progress);  // 1 → 0.05
                        float alpha = 1.0f - easeInQuad(progress);           // 1 → 0

                        BakedModel model = mc.m_91289_().m_110910_(ab.state);
                        // The tint for tint index 0 at this position is packed as 0xRRGGBB, and
                        // the next lines turn each channel into a value from 0 to 1.
                        int color = mc.m_91298_().m_92577_(ab.state, mc.f_91073_, p, 0);
                        float r = ((color >> 16) & 0xFF) / 255f;
                        float g = ((color >> 8)  & 0xFF) / 255f;
                        float b = (color & 0xFF) / 255f;

                        ps.m_85836_();
                        ps.m_85837_(p.m_123341_() - cam.f_82479_, p.m_123342_() - cam.f_82480_, p.m_123343_() - cam.f_82481_);
                        ps.m_252880_(0.5f, 0f, 0.5f);
                        ps.m_85841_(scale, scale, scale);
                        ps.m_252880_(-0.5f, 0f, -0.5f);

                        // The model is drawn through the block model renderer so the tint computed
                        // above can be applied.
                        mc.m_91289_().m_110937_().renderModel(
                            ps.m_85850_(), bufSrc.m_6299_(RenderType.m_110466_()),
                            ab.state, model, r, g, b, 0xF000F0, OverlayTexture.f_118083_,
                            ModelData.EMPTY, RenderType.m_110466_());

                        ps.m_85849_();
                    }
                }
            }
            // This call sits inside try, before the finally block restores the projection, so
            // anything it draws still uses the event's projection.
            bufSrc.m_109911_();
        } finally {
            RenderSystem.getProjectionMatrix().set(savedProjection);
        }
    }

    /** Overshoot ease-out: passes the end then settles back. c1 = 1.70158 gives a visible spring. */
    private static float easeOutBack(float t) {
        // c3 = c1 + 1 makes the curve give exactly 0 at t = 0 and 1 at t = 1.
        float c1 = 1.70158f, c3 = c1 + 1f, t1 = t - 1f;
        return 1f + c3 * t1 * t1 * t1 + c1 * t1 * t1;
    }

    private static float easeInQuad(float t) { return t * t; }

    private static class AnimatedBlock {
        final BlockState state;
        final int        durationTicks;
        final Mode       mode;
        int age = 0;

        AnimatedBlock(BlockState state, int durationTicks, Mode mode) {
            this.state         = state;
            // Clamping to at least 1 keeps the division in progress away from zero, so a zero or
            // negative duration becomes one tick.
            this.durationTicks = Math.max(1, durationTicks);
            this.mode          = mode;
        }

        float progress(float partialTick) {
            // At age 9, partial tick 0.5 and duration 10, progress is 0.95, and the min stops it
            // from going past 1.
            return Math.min(1.0f, (age + partialTick) / durationTicks);
        }
    }
}
