/*
 * Renders arcane tower nodes. The lock chain is drawn immediately, and the node's surface is then
 * either queued with SageArcaneTowerVisuals for a later pass or drawn directly through
 * renderSurface. renderSurface picks geometry by role: weak points get the crystal mesh, the core
 * gets the staff renderer's tower top, and other roles get the cube renderer's shell. Culling also
 * keeps a node when its lock chain's bounds are visible.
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

/** Renders arcane tower nodes, deferring to {@link SageArcaneTowerVisuals} when it takes the draw. */
public final class SageArcaneTowerNodeRenderer extends EntityRenderer<SageArcaneTowerNodeEntity> {
    /** Visual edge length of the orb shell, in blocks. */
    private static final float ORB_VISUAL_EDGE_LENGTH = 2.5F;

    public SageArcaneTowerNodeRenderer(EntityRendererProvider.Context context) {
        // A zero shadow radius means the nodes cast no entity shadow.
        super(context); f_114477_ = 0.0F; }

    @Override public void m_7392_(SageArcaneTowerNodeEntity entity, float yaw, float partial, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        // Invisible nodes draw neither the chain nor the surface.
        if (entity.m_20145_()) return;
        SageTowerLockChain.render(entity, partial, pose, buffers);
        // The chain is drawn before the deferral check, so it appears on both the deferred and the
        // direct path.
        if (SageArcaneTowerVisuals.submit(entity, partial, pose)) return;
        // Not queued for deferred drawing: render directly.
        renderSurface(entity.role(), entity.f_19797_ + partial,
                Math.max(0.0F, (entity.f_20916_ - partial) / 10.0F), pose, buffers);
    }

    /**
     * The flash arrives already scaled: a countdown of 5 at partial 0.5 gives 0.45, and the max
     * keeps it at zero once the countdown ends.
     */
    static void renderSurface(SageArcaneTowerNodeEntity.Role role, float age, float flash,
            PoseStack pose, MultiBufferSource buffers) {
        boolean core = role == SageArcaneTowerNodeEntity.Role.CORE;
        boolean crystal = role == SageArcaneTowerNodeEntity.Role.WEAK_POINT;
        if (crystal) {
            // The crystal mesh is drawn in node-local space without the centre offset.
            SageArcaneTowerCrystalMesh.render(pose, buffers, flash, true);
            return;
        }
        // The push and pop bracket the offset and scale so the caller's pose comes back unchanged;
        // the weak point returns before any push.
        pose.m_85836_();
        pose.m_85837_(0.0D, SageArcaneTowerGeometry.centerOffset(role), 0.0D);
        // The core uses a fixed scale; the shell is scaled to the orb's visual edge length.
        float scale = core ? 3.0F : ORB_VISUAL_EDGE_LENGTH / VoidShapingCubeRenderer.towerShellEdgeLength();
        // If the shell's edge length were 1.25, this scale would be 2.0.
        pose.m_85841_(scale, scale, scale);
        if (core) {
            VoidShapingStaffRenderer.renderTowerTop(pose, buffers, age, OverlayTexture.f_118083_);
        } else {
            VoidShapingCubeRenderer.renderTowerTop(pose, buffers, age, OverlayTexture.f_118083_);
        }
        pose.m_85849_();
    }

    @Override public ResourceLocation m_5478_(SageArcaneTowerNodeEntity entity) {
        // The texture location is the block atlas; the actual drawing goes through the role
        // renderers above.
        return InventoryMenu.f_39692_; }

    @Override
    public boolean m_5523_(SageArcaneTowerNodeEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The node is kept when the default check passes, or when it is within render distance and
        // its lock chain's bounds are in the frustum, since && binds tighter than ||.
        return super.m_5523_(entity, frustum, camX, camY, camZ) || entity.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(SageTowerLockChain.cullingBounds(entity));
    }
}
