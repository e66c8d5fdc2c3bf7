/*
 * Draws the gravity core as a small cluster of spinning blocks rather than a textured model. The
 * whole cluster turns by the yaw that AxisCombatEffects.gravityBodyYaw gives for the current age.
 * Inside it, each cell of a 3×3×3 grid that lies within squared distance 2 of the middle gets its
 * own tumbling block, and the two block states alternate in a checker pattern. Age is the level
 * time from m_9236_().m_46467_() plus the partial tick, so every core on screen shares one clock.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.axis.AxisCombatEffects;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public final class AxisGravityCoreRenderer extends EntityRenderer<AxisGravityCoreEntity> {
    public AxisGravityCoreRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The sphere renderer sets this same inherited field to 2.5; this core uses a tenth of
        // that.
        this.f_114477_ = 0.25F;
    }

    @Override
    public void m_7392_(AxisGravityCoreEntity entity, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // When m_20145_ reports true, the method returns before any drawing and before the super
        // call.
        if (entity.m_20145_()) return;
        // Adding partialTick keeps motion smooth between ticks. Spin wraps every 36000 so the
        // float stays small, and 0.61 of any whole multiplier of it is still a whole turn.
        double age = entity.m_9236_().m_46467_() + partialTick;
        float spin = (float) (age % 36000D);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(AxisCombatEffects.gravityBodyYaw(age)));
        // The squared-distance test drops only the 8 corners (1+1+1 = 3), so 27 − 8 = 19 blocks
        // are drawn.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x * x + y * y + z * z > 2) continue;
                    pose.m_85836_();
                    pose.m_85837_(x * 0.28D, y * 0.28D, z * 0.28D);
                    // Because & binds looser than +, this tests the parity of x+y+z, and two's
                    // complement keeps it right for negatives: (−1+0+0) & 1 = 1 picks the second
                    // state, while (0+0+0) & 1 = 0 picks the first.
                    block(pose, buffers, (x + y + z & 1) == 0
                            ? Blocks.f_50080_.m_49966_()
                            : Blocks.f_50723_.m_49966_(), 0.34F, spin * (x + z + 3), light);
                    pose.m_85849_();
                }
            }
        }
        pose.m_85849_();
        // The super call comes after the outer pose is closed, so it sees the caller's untouched
        // pose.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    private static void block(PoseStack pose, MultiBufferSource buffers, BlockState state,
                              float scale, float rotation, int light) {
        pose.m_85836_();
        // Two rotations on different axes make the block tumble instead of turning flat.
        pose.m_252781_(Axis.f_252436_.m_252977_(rotation));
        pose.m_252781_(Axis.f_252529_.m_252977_(rotation * 0.61F));
        pose.m_85841_(scale, scale, scale);
        // renderSingleBlock draws a unit block from its corner, so this half-unit shift puts the
        // block's middle on the rotated and scaled origin.
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        Minecraft.m_91087_().m_91289_().renderSingleBlock(state, pose, buffers, light,
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(AxisGravityCoreEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
