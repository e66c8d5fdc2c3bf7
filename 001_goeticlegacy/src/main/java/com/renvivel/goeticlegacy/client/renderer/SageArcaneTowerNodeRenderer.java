/*
 * Draws one arcane tower node each frame, with the shape chosen by its role. Weak points are
 * handed to SageArcaneTowerCrystalMesh with no pose changes made here. The core is drawn as the
 * staff top at scale 3, and every other role as the cube top scaled to ORB_VISUAL_EDGE_LENGTH. The
 * lock chain is drawn first for all roles. The culling test keeps a node visible when either its
 * own box or the chain's bounds are in view.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.VoidShapingCubeRenderer;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerLockChain;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Renders tower nodes: the core as a staff top, weak points as crystals, the rest as cube tops. */
public final class SageArcaneTowerNodeRenderer extends EntityRenderer<SageArcaneTowerNodeEntity> {
    /**
     * Target edge length for non-core nodes; if towerShellEdgeLength() returned 1.25, the scale
     * would be 2.5 / 1.25 = 2.0.
     */
    private static final float ORB_VISUAL_EDGE_LENGTH = 2.5F;

    public SageArcaneTowerNodeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
        SageArcaneTowerNodeEntity entity, float yaw, float partialTick,
        PoseStack pose, MultiBufferSource buffers, int packedLight
    ) {
        // When this check is true nothing is drawn at all, not even the lock chain.
        if (entity.m_20145_()) return;
        float age = entity.f_19797_ + partialTick;
        boolean core = entity.role() == SageArcaneTowerNodeEntity.Role.CORE;
        boolean crystal = entity.role() == SageArcaneTowerNodeEntity.Role.WEAK_POINT;
        // The hit flash fades linearly over ten ticks: a counter of 5 at partialTick 0.5 gives 4.5
        // / 10 = 0.45, and the value is clamped at 0 once the counter runs past zero.
        float hit = Math.max(0F, (entity.f_20916_ - partialTick) / 10F);
        double time = entity.m_9236_().m_46467_() + partialTick;
        // Both conditions must hold: a positive availableUntil and an expiry later than the
        // interpolated world time.
        boolean available = entity.availableUntil() > 0 && entity.expiresAt() > time;
        SageTowerLockChain.render(entity, partialTick, pose, buffers);

        if (crystal) {
            SageArcaneTowerCrystalMesh.render(pose, buffers, hit, available);
            return;
        }

        // The translate and scale that follow sit between this call and the matching call after
        // drawing, so they do not carry over to later draws.
        pose.m_85836_();
        pose.m_85837_(0D, SageArcaneTowerGeometry.centerOffset(entity.role()), 0D);
        // Non-core nodes are scaled so the cube shell matches the orb edge length.
        float scale = core ? 3F : ORB_VISUAL_EDGE_LENGTH / VoidShapingCubeRenderer.towerShellEdgeLength();
        pose.m_85841_(scale, scale, scale);
        if (core) {
            VoidShapingStaffRenderer.renderTowerTop(
                pose, buffers, age, OverlayTexture.f_118083_
            );
        } else {
            VoidShapingCubeRenderer.renderTowerTop(
                pose, buffers, age, OverlayTexture.f_118083_
            );
        }
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(SageArcaneTowerNodeEntity entity) {
        return InventoryMenu.f_39692_;
    }

    @Override
    public boolean m_5523_(
        SageArcaneTowerNodeEntity entity, Frustum frustum,
        double camX, double camY, double camZ
    ) {
        // && binds tighter than ||, so the node is kept if the default test passes, or if the
        // distance check passes and the chain's bounds meet the frustum; a chain reaching on
        // screen still draws while the node itself is off screen.
        return super.m_5523_(entity, frustum, camX, camY, camZ)
            || entity.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(SageTowerLockChain.cullingBounds(entity));
    }
}
