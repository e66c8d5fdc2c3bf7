/*
 * Draws a gravity sphere entity as a cloud of small rotating blocks. It uses the gravity plan from
 * AxisCombatEffects when one exists and a seeded fallback layout when it does not. Each frame it
 * picks a seed and scales the whole cluster by the assembly scale. For each block it then derives
 * an id, a block state, an offset and a rotation, and hands the block to AxisCrystalSlamMaterial.
 * Nothing is drawn once the plan reaches its impact phase. mix supplies block ids when there are
 * no samples, and fallback supplies a state when a sample is missing or its state passes the
 * m_60795_ check.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.axis.AxisCombatEffects;
import com.renvivel.goeticlegacy.client.axis.gravity.AxisCrystalSlamMaterial;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravitySphereEntity;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class AxisGravitySphereRenderer extends EntityRenderer<AxisGravitySphereEntity> {
    public AxisGravitySphereRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 2.50F;
    }

    @Override
    public void m_7392_(final AxisGravitySphereEntity sphere, final float yaw, final float partialTick,
                       final PoseStack pose, final MultiBufferSource buffers, final int light) {
        final AxisCombatData.GravityPlan plan = AxisCombatEffects.gravityPlan(sphere);
        // In the impact phase the sphere is not drawn at all, and the super call at the end is
        // skipped too.
        if (plan != null && plan.phase() == AxisCombatData.GravityPhase.IMPACT) {
            return;
        }
        final List<AxisCombatData.GravitySample> samples = plan == null ? List.of() : plan.visualSamples();
        final float radius = sphere.radius();
        // Without a plan the seed comes from the entity UUID, so the fallback layout stays the
        // same for a given sphere from frame to frame.
        final long seed = plan == null ? sphere.m_20148_().getLeastSignificantBits() : plan.seed();
        // Game time plus partial tick lets spin and assembly motion move smoothly between ticks.
        final double renderTick = sphere.m_9236_().m_46467_() + partialTick;
        // This outer push is matched by the pop after the loop, so the assembly scale applies to
        // every block drawn inside it.
        pose.m_85836_();
        final float scale = AxisCombatEffects.gravityAssemblyScale(plan, renderTick);
        pose.m_85841_(scale, scale, scale);
        // When samples exist, the loop reads samples.get(index) directly, so this count must not
        // exceed samples.size().
        final int blocks = AxisCombatEffects.gravitySphereBlockCount(seed, samples.size());
        for (int index = 0; index < blocks; index++) {
            final AxisCombatData.GravitySample sample = samples.isEmpty() ? null : samples.get(index);
            // Sampled blocks are keyed by a long taken from their position, and unsampled ones by
            // mixing seed + index * 31; indices 0 and 1 give raw keys 31 apart, which mix spreads
            // into unrelated ids for offset, yaw and pitch.
            final long id = sample == null ? mix(seed + index * 31L) : sample.position().m_121878_();
            BlockState state = sample == null ? fallback(index) : Block.m_49803_(sample.blockStateId());
            // A decoded state that passes m_60795_ is replaced with the fallback for this index,
            // so the slot still draws a block from the fallback set.
            if (state.m_60795_()) {
                state = fallback(index);
            }
            final Vec3 offset = AxisCombatEffects.gravityRotatedClusterOffset(radius, seed, id, renderTick);
            // Per-block push: translate to the offset, spin by yaw around Y, tilt by pitch around
            // X, scale, then shift by -0.5 so the unit block rotates and scales about its centre
            // rather than its corner.
            pose.m_85836_();
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(AxisCombatEffects.gravityBlockYaw(seed, id, renderTick)));
            pose.m_252781_(Axis.f_252529_.m_252961_(AxisCombatEffects.gravityBlockPitch(seed, id)));
            final float blockScale = AxisCombatEffects.gravityBlockScale();
            pose.m_85841_(blockScale, blockScale, blockScale);
            pose.m_85837_(-0.5, -0.5, -0.5);
            AxisCrystalSlamMaterial.block(state, pose, buffers, light, sphere.crystal());
            pose.m_85849_();
        }
        pose.m_85849_();
        // super runs after the pose stack is restored, so the base renderer sees the stack as it
        // was passed in.
        super.m_7392_(sphere, yaw, partialTick, pose, buffers, light);
    }

    private static BlockState fallback(final int index) {
        // The 17 test runs first. Indices 0 and 34 get the first block, 23 and 46 get the second,
        // and 391, a multiple of both, gets the first. Every other index gets the third.
        return index % 17 == 0 ? Blocks.f_152490_.m_49966_()
                : index % 23 == 0 ? Blocks.f_50706_.m_49966_()
                : Blocks.f_152550_.m_49966_();
    }

    // MurmurHash3 64-bit finalizer: spreads the bits of a per-block key.
    private static long mix(final long value) {
        long result = value;
        result ^= result >>> 33;
        result *= -49064778989728563L;
        result ^= result >>> 33;
        result *= -4265267296055464877L;
        return result ^ (result >>> 33);
    }

    @Override
    public ResourceLocation m_5478_(final AxisGravitySphereEntity entity) {
        // This is the texture reported to the base renderer; the block draws themselves go through
        // AxisCrystalSlamMaterial.
        return InventoryMenu.f_39692_;
    }
}
