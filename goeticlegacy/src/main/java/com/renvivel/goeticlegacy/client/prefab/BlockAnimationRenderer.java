/*
 * Plays short client-side grow and shrink animations for single blocks. add and addRetract queue a
 * block state at a position with a duration. onClientTick ages every entry once per tick and drops
 * it when its duration is reached. onRenderLevel draws the remaining entries each frame after
 * particles, using the partial tick for smooth progress. All three methods share the static
 * ANIMATED_BLOCKS map, so a new entry at a position that is already animating replaces the old one
 * and restarts its age.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Iterator;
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

/**
 * Client-only animated block renderer for unfolding/retraction.
 * Renders temporary animated blocks using RenderLevelStageEvent.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public class BlockAnimationRenderer {

    public enum Mode {
        PLACE,
        RETRACT
    }

    /** Active animated blocks by position */
    private static final Map<BlockPos, AnimatedBlock> ANIMATED_BLOCKS = new LinkedHashMap<>();

    /**
     * One queued animation; age counts whole client ticks and is advanced only by onClientTick.
     */
    private static class AnimatedBlock {
        final BlockState state;
        int age = 0;
        final int durationTicks;
        final Mode mode;

        AnimatedBlock(BlockState state, int durationTicks, Mode mode) {
            this.state = state;
            // Clamping to at least 1 keeps progress from dividing by zero when the duration is 0
            // or negative.
            this.durationTicks = Math.max(1, durationTicks);
            this.mode = mode;
        }

        float progress(float partialTick) {
            // With age 3, partial tick 0.5 and duration 10, progress is 0.35; the value is capped
            // at 1.0.
            return Math.min(1.0f, (age + partialTick) / durationTicks);
        }
    }

    /**
     * Client-only: Add a block to be animated (unfolding effect).
     */
    public static void add(BlockPos pos, int blockStateId, int durationTicks) {
        // States that fail this check are never queued, so only MODEL-shaped blocks reach the
        // model render paths.
        BlockState state = Block.m_49803_(blockStateId);
        if (state.m_60795_() || state.m_60799_() != RenderShape.MODEL) {
            return;
        }

        // Putting an entry at an existing key replaces the earlier animation with a fresh age of
        // 0.
        ANIMATED_BLOCKS.put(pos.m_7949_(), new AnimatedBlock(state, durationTicks, Mode.PLACE));
    }

    /**
     * Client-only: Add a block to be retracted (shrink effect).
     */
    public static void addRetract(BlockPos pos, int blockStateId, int durationTicks) {
        BlockState state = Block.m_49803_(blockStateId);
        if (state.m_60795_() || state.m_60799_() != RenderShape.MODEL) {
            return;
        }

        ANIMATED_BLOCKS.put(pos.m_7949_(), new AnimatedBlock(state, durationTicks, Mode.RETRACT));
    }

    /**
     * Client-only: Tick animation state.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ages advance only in the END phase, once per client tick, and the method skips work when
        // nothing is queued.
        if (event.phase != TickEvent.Phase.END || ANIMATED_BLOCKS.isEmpty()) {
            return;
        }

        Iterator<AnimatedBlock> it = ANIMATED_BLOCKS.values().iterator();
        while (it.hasNext()) {
            AnimatedBlock ab = it.next();
            ab.age++;
            // Removing through the iterator avoids concurrent modification; with duration 10 an
            // entry is drawn at ages 0 to 9.
            if (ab.age >= ab.durationTicks) {
                it.remove();
            }
        }
    }

    /**
     * Client-only: Render animated blocks with unfolding effect.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (ANIMATED_BLOCKS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Positions are translated relative to the camera position because the pose stack is
        // camera-relative at this stage.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack ps = event.getPoseStack();

        MultiBufferSource.BufferSource bufSrc = mc.m_91269_().m_110104_();
        for (Map.Entry<BlockPos, AnimatedBlock> entry : ANIMATED_BLOCKS.entrySet()) {
            BlockPos pos = entry.getKey();
            AnimatedBlock ab = entry.getValue();
            float progress = ab.progress(event.getPartialTick());

        switch (ab.mode) {
            case PLACE -> {
                // Scale grows from 0.08 to 1.0 with ease-out-back easing (slight overshoot).
                float eased = easeOutBack(progress);
                // At progress 0.5 the eased value is about 1.088, giving a scale of about 1.081,
                // which is the overshoot before settling at 1.0.
                float scale = 0.08f + 0.92f * eased;

                ps.m_85836_();
                ps.m_85837_(pos.m_123341_() - cam.f_82479_, pos.m_123342_() - cam.f_82480_, pos.m_123343_() - cam.f_82481_);

                // Center scaling on block.
                ps.m_252880_(0.5f, 0.0f, 0.5f);
                // The pivot sits at y 0, so the block grows from its base; at scale 0.5 it spans x
                // 0.25 to 0.75 and y 0 to 0.5.
                ps.m_85841_(scale, scale, scale);
                ps.m_252880_(-0.5f, 0.0f, -0.5f);

                mc.m_91289_().renderSingleBlock(
                    ab.state,
                    ps,
                    bufSrc,
                    0xF000F0, // Full brightness
                    OverlayTexture.f_118083_,
                    ModelData.EMPTY,
                    null
                );

                ps.m_85849_();
            }
            case RETRACT -> {
                // Quick shrink with quadratic ease-in.
                float eased = easeInQuad(progress);
                // At progress 0.5 the eased value is 0.25, so the scale is 0.7625; at the end the
                // block is 5% of full size.
                float scale = 1.0f - 0.95f * eased;
                float alpha = 1.0f - eased;

                BakedModel model = mc.m_91289_().m_110910_(ab.state);
                // The block colour at this position is queried so that tinted blocks keep their
                // colour while shrinking.
                int tint = mc.m_91298_().m_92577_(ab.state, mc.f_91073_, pos, 0);

                // The packed RGB is split into 0 to 1 floats; for example, 0xFF8040 gives r 1.0, g
                // about 0.502 and b about 0.251.
                float r = ((tint >> 16) & 0xFF) / 255.0f;
                float g = ((tint >> 8) & 0xFF) / 255.0f;
                float b = (tint & 0xFF) / 255.0f;

                ps.m_85836_();
                ps.m_85837_(pos.m_123341_() - cam.f_82479_, pos.m_123342_() - cam.f_82480_, pos.m_123343_() - cam.f_82481_);
                ps.m_252880_(0.5f, 0.0f, 0.5f);
                ps.m_85841_(scale, scale, scale);
                ps.m_252880_(-0.5f, 0.0f, -0.5f);

                // The model is drawn into the m_110466_ buffer from bufSrc, with the tint passed
                // as per-channel colour.
                mc.m_91289_().m_110937_().renderModel(
                    ps.m_85850_(),
                    bufSrc.m_6299_(RenderType.m_110466_()),
                    ab.state,
                    model,
                    r,
                    g,
                    b,
                    0xF000F0,
                    OverlayTexture.f_118083_,
                    ModelData.EMPTY,
                    RenderType.m_110466_()
                );

                ps.m_85849_();
            }
        }
        }

        // Runs once after the loop, so every entry queued into bufSrc this frame is submitted
        // together.
        bufSrc.m_109911_();
    }

    private static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        float x = t - 1.0f;
        // Starts at 0 for t=0 and ends at 1 for t=1; at t=0.5, x is -0.5, giving 1 - 0.338 + 0.425
        // ≈ 1.088.
        return 1.0f + c3 * x * x * x + c1 * x * x;
    }

    private static float easeInQuad(float t) {
        // Slow start and fast finish: t 0.5 gives 0.25, and t 0.9 gives 0.81.
        return t * t;
    }
}
