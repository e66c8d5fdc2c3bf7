/*
 * Draws a gravity core entity as a small cluster of spinning blocks that bobs and turns as a
 * whole. The cluster is raised by gravityCoreFloat and spun by gravityCoreSpin, both computed from
 * the entity UUID and the time. Then the first count entries of a fixed nine-offset table each get
 * a block. The block helper adds its own Y and X spin and centres a scaled unit block before
 * passing it to AxisCrystalSlamMaterial.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.axis.AxisCombatEffects;
import com.renvivel.goeticlegacy.client.axis.gravity.AxisCrystalSlamMaterial;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AxisGravityCoreRenderer extends EntityRenderer<AxisGravityCoreEntity> {
    public AxisGravityCoreRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.25F;
    }

    @Override
    public void m_7392_(final AxisGravityCoreEntity core, final float yaw, final float partialTick,
                       final PoseStack pose, final MultiBufferSource buffers, final int light) {
        // When m_20145_ reports true, nothing is drawn, and the super call is skipped too.
        if (core.m_20145_()) {
            return;
        }
        // Game time plus partial tick gives smooth motion between ticks; it is wrapped into
        // 0..36000 before use as a spin angle, so 0.61 of any whole multiplier of it is still a
        // whole turn.
        final double age = core.m_9236_().m_46467_() + (double) partialTick;
        final float time = (float) (age % 36000.0);
        pose.m_85836_();
        pose.m_85837_(0.0, AxisCombatEffects.gravityCoreFloat(core.m_20148_(), age), 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(AxisCombatEffects.gravityCoreSpin(core.m_20148_(), age)));
        // Nine offsets: the centre, the six face neighbours and two diagonals.
        final int[][] cluster = {
                {0, 0, 0}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0},
                {0, 0, -1}, {0, 0, 1}, {1, 1, 0}, {-1, 0, 1}
        };
        // This count indexes the nine-entry table, so it must stay within 0..9.
        final int count = AxisCombatEffects.gravityCoreBlockCount(core.m_20148_());
        for (int index = 0; index < count; index++) {
            final int x = cluster[index][0];
            final int y = cluster[index][1];
            final int z = cluster[index][2];
            pose.m_85836_();
            // Offsets of 0.28 combined with a block scale of 0.34 make neighbouring blocks overlap
            // by 0.06.
            pose.m_85837_(x * 0.28, y * 0.28, z * 0.28);
            // Even indices get the first block and odd indices the second. Spin is time times x +
            // z + 3, which gives 3 for the centre, 2 where x + z is -1 and 4 where it is 1, so no
            // block ever stands still or spins backwards.
            block(pose, buffers, index % 2 == 0 ? Blocks.f_50080_.m_49966_()
                    : Blocks.f_50723_.m_49966_(), 0.34F, time * (x + z + 3), light, core.crystal());
            pose.m_85849_();
        }
        pose.m_85849_();
        super.m_7392_(core, yaw, partialTick, pose, buffers, light);
    }

    private static void block(final PoseStack pose, final MultiBufferSource buffers,
                              final BlockState state, final float scale,
                              final float yaw, final int light, final boolean crystal) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        // The X tilt follows the Y spin at 0.61 of its rate, so each block tumbles instead of
        // turning on one axis.
        pose.m_252781_(Axis.f_252529_.m_252977_(yaw * 0.61F));
        pose.m_85841_(scale, scale, scale);
        // Centres the scaled unit block on its offset so it rotates about its middle.
        pose.m_85837_(-0.5, -0.5, -0.5);
        AxisCrystalSlamMaterial.block(state, pose, buffers, light, crystal);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(final AxisGravityCoreEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
