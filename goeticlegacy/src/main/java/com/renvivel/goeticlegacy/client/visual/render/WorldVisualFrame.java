/*
 * Captures a world-render snapshot from a Forge stage event, including the view matrix, and
 * narrows it to a VisualWorldRenderContext for assets.
 */
package com.renvivel.goeticlegacy.client.visual.render;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Complete world stage snapshot before it is narrowed to asset-facing data. */
public record WorldVisualFrame(
        Matrix4f projection,
        Frustum frustum,
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4f view
) {
    public static WorldVisualFrame from(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage is accepted; any other stage throws before any event data
        // is read.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            throw new IllegalArgumentException("VFX requires AFTER_PARTICLES world pose; AFTER_LEVEL carries projection in Forge 1.20.1");
        }
        Vec3 position = event.getCamera().m_90583_();
        // Both matrices are copied into new Matrix4f instances, so later changes to the event's
        // matrices do not alter the snapshot.
        return new WorldVisualFrame(
                new Matrix4f(event.getProjectionMatrix()),
                event.getFrustum(),
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
        );
    }

    /**
     * The view matrix is dropped here; assets receive only the projection, frustum and camera
     * position.
     */
    public VisualWorldRenderContext assetContext() {
        return new VisualWorldRenderContext(projection, frustum, cameraX, cameraY, cameraZ);
    }
}
