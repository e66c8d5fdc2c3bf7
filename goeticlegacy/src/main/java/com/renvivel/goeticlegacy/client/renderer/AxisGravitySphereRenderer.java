/*
 * Draws the gravity sphere as a swarm of separate blocks around the entity. It asks
 * AxisCombatEffects for a gravity plan and draws nothing, not even the super call, while that plan
 * is in IMPACT. With plan samples, it draws one block per sample, using the sample's block state
 * id and a key packed from the sample's position. With no plan or no samples, it draws 84 fallback
 * blocks keyed by mixing the seed with the index. The AxisCombatEffects helpers then turn radius,
 * seed, key and age into each block's offset, yaw, pitch and scale.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.axis.AxisCombatEffects;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravitySphereEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

public final class AxisGravitySphereRenderer extends EntityRenderer<AxisGravitySphereEntity> {
    public AxisGravitySphereRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 2.5F;
    }

    @Override
    public void m_7392_(AxisGravitySphereEntity entity, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        var plan = AxisCombatEffects.gravityPlan(entity);
        if (plan != null && plan.phase() == AxisCombatData.GravityPhase.IMPACT) return;
        List<AxisCombatData.GravitySample> samples = plan == null ? List.of() : plan.visualSamples();
        float radius = entity.radius();
        // Without a plan the seed comes from the low 64 bits of the entity's m_20148_ value, so it
        // stays the same from frame to frame.
        long seed = plan == null
                ? entity.m_20148_().getLeastSignificantBits()
                : plan.seed();
        double age = entity.m_9236_().m_46467_() + (double) partialTick;
        // A plan whose sample list is empty also falls back to 84 blocks.
        int count = samples.isEmpty() ? 84 : samples.size();
        for (int index = 0; index < count; index++) {
            var sample = samples.isEmpty() ? null : samples.get(index);
            // Fallback keys step the seed by 31 for each index and then mix it, so neighbouring
            // indices get unrelated keys.
            long key = sample == null
                    ? mix(seed + index * 31L)
                    : sample.position().m_121878_();
            BlockState state = sample == null
                    ? fallback(index)
                    : Block.m_49803_(sample.blockStateId());
            // A state for which m_60795_ is true is replaced by that index's fallback, so an id
            // that resolves to such a state still shows a block.
            if (state.m_60795_()) state = fallback(index);
            Vec3 base = AxisCombatEffects.gravityRotatedClusterOffset(
                    radius, seed, key, age);
            pose.m_85836_();
            pose.m_85837_(base.f_82479_, base.f_82480_, base.f_82481_);
            // Yaw depends on age and turns over time; the pitch below takes no age, so each block
            // keeps a fixed tilt.
            pose.m_252781_(Axis.f_252436_.m_252977_(
                    AxisCombatEffects.gravityBlockYaw(seed, key, age)));
            pose.m_252781_(Axis.f_252529_.m_252961_(
                    AxisCombatEffects.gravityBlockPitch(seed, key)));
            float scale = AxisCombatEffects.gravityBlockScale();
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(-0.5D, -0.5D, -0.5D);
            Minecraft.m_91087_().m_91289_().renderSingleBlock(state, pose, buffers, light,
                    OverlayTexture.f_118083_, ModelData.EMPTY, null);
            pose.m_85849_();
        }
        // Blocks are drawn directly in the caller's pose, each inside its own pair, so the super
        // call sees an unchanged pose.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    private static BlockState fallback(int index) {
        // Index 0 matches the first test. Of indices 0–83, five (0, 17, 34, 51, 68) get the first
        // state, three (23, 46, 69) get the second and the remaining 76 get the third.
        return index % 17 == 0 ? Blocks.f_152490_.m_49966_()
                : index % 23 == 0 ? Blocks.f_50706_.m_49966_()
                : Blocks.f_152550_.m_49966_();
    }

    /**
     * Alternates xor-shifts by 33 with multiplications by odd constants. Each step can be undone
     * on 64 bits, so distinct inputs always give distinct outputs while nearby inputs spread far
     * apart.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        return value ^ value >>> 33;
    }

    @Override
    public ResourceLocation m_5478_(AxisGravitySphereEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
