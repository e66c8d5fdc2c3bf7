/*
 * Throws up short-lived copies of the ground blocks in a ring around an impact point, which rise,
 * wobble and shrink away over 14 ticks. pulse samples the blocks under the ring into a shared
 * static list, and render draws the shards on each frame from the Forge event bus and ages them
 * out. Both methods empty the list whenever the client level is not the one last seen.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VolcanoGroundImpact {
    /**
     * phase is the ring angle in radians that the shard was sampled at, and it fixes the shard's
     * tilt axis when drawn.
     */
    private record Shard(BlockState state, Vec3 position, long born, float phase) {
    }

    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));
    private static ClientLevel current;

    private VolcanoGroundImpact() {
    }

    public static void clear(ClientLevel level) {
        SHARDS.clear();
        current = level;
    }

    public static void pulse(ClientLevel level, Vec3 position, int count) {
        if (level != current) {
            clear(level);
        }
        long now = level.m_46467_();
        SHARDS.removeIf(shard -> now - shard.born >= 14L);
        // Stops once 24 shards exist, so a later pulse adds nothing until older ones expire. For
        // example, count 6 spaces the samples 60 degrees apart on a radius of 1.2, with sample 0
        // at offset (1.2, -0.15, 0).
        for (int index = 0; index < count && SHARDS.size() < 24; index++) {
            double angle = Math.PI * 2.0D * index / count;
            BlockPos source = BlockPos.m_274446_(
                    position.m_82520_(Math.cos(angle) * 1.2D, -0.15D, Math.sin(angle) * 1.2D));
            BlockState state = level.m_8055_(source);
            // A sample whose state fails any of these checks, or whose shape below is empty, adds
            // no shard.
            if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_())
                continue;
            VoxelShape shape = state.m_60812_(level, source);
            if (shape.m_83281_())
                continue;
            // Centres the shard on its block in x and z, and takes its height from the shape along
            // the Y axis.
            Vec3 shardPosition = new Vec3(source.m_123341_() + 0.5D,
                    source.m_123342_() + shape.m_83297_(Direction.Axis.Y), source.m_123343_() + 0.5D);
            SHARDS.add(new Shard(state, shardPosition, now, (float) angle));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != current) {
            clear(minecraft.f_91073_);
        }
        if (current == null || SHARDS.isEmpty())
            return;
        // Adding the partial tick makes ages fractional, so motion stays smooth between ticks.
        double now = current.m_46467_() + (double) event.getPartialTick();
        SHARDS.removeIf(shard -> now - shard.born >= 14.0D);
        Vec3 camera = event.getCamera().m_90583_();
        try (var state = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            MultiBufferSource.BufferSource buffer = BUFFERS;
            for (Shard shard : SHARDS) {
                // Skips shards more than 40 blocks from the camera, since 1600 is 40 squared.
                if (shard.position.m_82557_(camera) > 1600.0D)
                    continue;
                // age runs from 0 to 1 over the 14 ticks. outward lifts the shard by
                // sin(age·π)·0.45, which peaks at 0.45 at age 0.5 and falls back to 0 at the end.
                double age = (now - shard.born) / 14.0D;
                double outward = Math.sin(age * Math.PI) * 0.45D;
                PoseStack pose = event.getPoseStack();
                pose.m_85836_();
                try {
                    pose.m_85837_(shard.position.f_82479_ - camera.f_82479_,
                            shard.position.f_82480_ - camera.f_82480_ + outward - 0.05D,
                            shard.position.f_82481_ - camera.f_82481_);
                    // Wobbles up to 0.15 radians about a horizontal axis set by phase, swinging
                    // through three half-cycles over the lifetime.
                    pose.m_252781_(new Quaternionf(new AxisAngle4f(
                            (float) (Math.sin(age * Math.PI * 3.0D) * 0.15D),
                            (float) Math.cos(shard.phase), 0.0F, (float) Math.sin(shard.phase))));
                    // Holds 0.5 until age 0.75, then shrinks linearly to 0. At age 0.875 the scale
                    // is 0.25, and the height is half of that.
                    float scale = (float) (0.5D * Math.min(1.0D, (1.0D - age) * 4.0D));
                    pose.m_85841_(scale, scale * 0.5F, scale);
                    // Shifts the unit block model so that it is centred on the shard position.
                    pose.m_85837_(-0.5D, -0.5D, -0.5D);
                    minecraft.m_91289_().renderSingleBlock(shard.state, pose, buffer,
                            LevelRenderer.m_109541_(current, BlockPos.m_274446_(shard.position)),
                            OverlayTexture.f_118083_, ModelData.EMPTY, null);
                } finally {
                    // Popping in finally keeps the event's pose stack balanced even if drawing a
                    // block throws.
                    pose.m_85849_();
                }
            }
            // Runs once, after every shard has been queued into the shared buffer source.
            buffer.m_109911_();
        }
    }
}
