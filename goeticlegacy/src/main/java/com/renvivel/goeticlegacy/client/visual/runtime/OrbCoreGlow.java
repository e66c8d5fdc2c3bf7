/*
 * Queues glow requests for an orb core during item rendering and draws them later through one
 * shared OrbGlowPipeline. submit captures the matrices, world and strength at call time into
 * PENDING, keyed by owner and the first flag. renderPending drains one flag's group, nearest
 * first. For each entry it replays the captured transforms, converts the orb's size to a pixel
 * radius and lets the pipeline draw the core as the glow source. clear drops queued work and
 * releases the pipeline's targets.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.AxisMundiItemRenderer;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualRenderTypes;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class OrbCoreGlow {
    private static final OrbGlowPipeline PIPELINE = new OrbGlowPipeline();
    private static final MultiBufferSource.BufferSource BUFFER = MultiBufferSource.m_109898_(
            new BufferBuilder(16384));

    public static void clearPending() {
        PENDING.clear();
    }

    public static void clear() {
        clearPending();
        PIPELINE.close();
    }

    /**
     * Smoothstep fade-in over the first 3 ticks and fade-out over the last 4 before duration,
     * scaled by remaining clamped to [0,1]. At age 1.5, duration 40, remaining 1, the rise is 0.5,
     * its smoothstep is 0.5, and the result is 0.5.
     */
    public static float envelope(float age, int duration, float remaining) {
        float rise = Math.max(0f, Math.min(1f, age / 3f));
        float fall = Math.max(0f, Math.min(1f, (duration - age) / 4f));
        return rise * rise * (3f - 2f * rise)
                * fall * fall * (3f - 2f * fall)
                * Math.max(0f, Math.min(1f, remaining));
    }

    public static void submit(UUID owner, ItemStack stack, PoseStack pose, boolean first,
                              float strength, double distanceSq) {
        // Non-positive strength queues nothing and leaves any earlier entry for this owner in
        // place.
        if (strength <= 0f) return;
        // The pose is premultiplied by the current model-view matrix, which is why render resets
        // model-view to identity before drawing.
        Matrix4f model = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(pose.m_85850_().m_252922_());
        Matrix3f normal = new Matrix3f(RenderSystem.getModelViewMatrix())
                .mul(pose.m_85850_().m_252943_());
        // The projection is copied with new Matrix4f so later changes to the live matrix don't
        // reach the queued entry. The queue may drop this or another entry by distance.
        PENDING.put(owner, first, distanceSq, new Pending(stack.m_41777_(), model, normal,
                new Matrix4f(RenderSystem.getProjectionMatrix()), Minecraft.m_91087_().f_91073_,
                first, strength));
    }

    /**
     * Removes and renders every queued entry for the given flag, nearest first.
     */
    public static void renderPending(boolean first) {
        for (Pending pending : PENDING.take(first)) render(pending);
    }

    private static void render(Pending pending) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips entries whose recorded world is no longer the current one, and anything while
        // either orb shader is missing.
        if (minecraft.f_91073_ != pending.world || minecraft.f_91074_ == null
                || EffectShaders.orbEmission == null || EffectShaders.orbGlow == null) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.getProjectionMatrix().set(pending.projection);
            PoseStack pose = new PoseStack();
            pose.m_85850_().m_252922_().set(pending.pose);
            pose.m_85850_().m_252943_().set(pending.normal);
            // The centre is the same pivot OrbMotion rotates around; edge lies 0.16 units further
            // along x, scaled by the pose's x scale.
            Vector3f centre = pending.pose.transformPosition(new Vector3f(0.5322104f, 1.177985f, 0.53125f));
            Vector3f edge = new Vector3f(centre).add(0.16f * pending.pose.getScale(new Vector3f()).x, 0, 0);
            Vector4f clipCentre = pending.projection.transform(new Vector4f(centre, 1));
            Vector4f clipEdge = pending.projection.transform(new Vector4f(edge, 1));
            // A point at or behind the camera has no usable projection, so nothing is drawn.
            if (clipCentre.w <= 0 || clipEdge.w <= 0) return;
            // Half the normalized-x difference times the field the pipeline treats as width gives
            // pixels; 0.05 on a 1920-wide target is 48.
            float radius = Math.abs(clipEdge.x / clipEdge.w - clipCentre.x / clipCentre.w)
                    * minecraft.m_91385_().f_83915_ * 0.5f;
            PIPELINE.render(minecraft.m_91385_(), EffectShaders.orbGlow, radius, pending.strength, () -> {
                // Depth testing stays on with writes off, so scene geometry in the copied depth
                // can hide the core without the core changing that depth.
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(515);
                RenderSystem.depthMask(false);
                AxisMundiItemRenderer.renderCoreSource(pending.stack, pose, BUFFER.m_6299_(SourceType.VALUE));
                BUFFER.m_109911_();
            });
        } finally {
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * The holder class builds the render type only on first use, which comes inside render after
     * the shader null check. Its supplier sets SourceMode to 1 each time it hands out the shader.
     */
    private static final class SourceType {
        static final RenderType VALUE = GfbsVisualRenderTypes.effect("orb_core_emission",
                TextureAtlas.f_118259_, () -> {
                    EffectShaders.orbEmission.m_173356_("SourceMode").m_5985_(1);
                    return EffectShaders.orbEmission;
                }, "opaque", true, true, false);
    }

    /**
     * world is compared by reference in render to detect a changed world.
     */
    private record Pending(ItemStack stack, Matrix4f pose, Matrix3f normal, Matrix4f projection, Object world,
                           boolean first, float strength) {}
    /**
     * Keeps at most one entry for the first flag and two for the other.
     */
    private static final OrbFrameQueue<Pending> PENDING = new OrbFrameQueue<>(2);

    private OrbCoreGlow() {}
}
