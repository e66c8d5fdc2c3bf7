/*
 * Collects effect submissions during a frame and renders them together inside one saved render
 * state. Each submission carries warp areas and a draw callback. render merges all warps for the
 * post stage, calls each callback with false for the plain pass and again with true inside the
 * bloom pass, then empties the queue. The queue and the post-effect object are static and shared
 * by every caller.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

public final class ProjectileEffectBatch {
    private record Submission(List<ProjectilePostEffects.Warp> warps, Consumer<Boolean> draw) {
    }

    private static final List<Submission> QUEUE = new ArrayList<>();
    private static final ProjectilePostEffects POST = new ProjectilePostEffects();

    private ProjectileEffectBatch() {
    }

    public static void submit(List<ProjectilePostEffects.Warp> warps, Consumer<Boolean> draw) {
        // At most 32 submissions are kept per frame, and later ones are dropped; warps are copied
        // so the caller may reuse its list.
        if (QUEUE.size() < 32) QUEUE.add(new Submission(List.copyOf(warps), draw));
    }

    public static void render(RenderLevelStageEvent event) {
        if (QUEUE.isEmpty()) return;
        // The saved state is restored when the try exits, and finally then clears the queue even
        // if a callback throws.
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.disableCull();
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Camera rotation only; positions are made camera-relative when emitted.
            Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(event.getCamera().m_90589_())).rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F));
            List<ProjectilePostEffects.Warp> warps = new ArrayList<>();
            for (Submission submission : QUEUE) warps.addAll(submission.warps);
            // Post processing runs when bloom is on, or warp is on with at least one warp, and
            // POST.prepare() also returns true; && binds tighter than ||.
            boolean post = (SpellVisualConfig.BLOOM.get() || SpellVisualConfig.WARP.get() && !warps.isEmpty()) && POST.prepare();
            if (post && SpellVisualConfig.WARP.get()) POST.warp(warps, event.getCamera().m_90583_(), view, event.getProjectionMatrix());
            for (Submission submission : QUEUE) submission.draw.accept(false);
            // The bloom pass redraws every submission with true after the plain pass.
            if (post && SpellVisualConfig.BLOOM.get()) POST.bloom(() -> {
                for (Submission submission : QUEUE) submission.draw.accept(true);
            });
        } finally {
            QUEUE.clear();
        }
    }

    public static void clear() {
        QUEUE.clear();
        // POST is closed at once on the render thread and otherwise deferred to it; the queue is
        // cleared in both cases.
        if (RenderSystem.isOnRenderThread()) {
            POST.close();
        } else {
            RenderSystem.recordRenderCall(POST::close);
        }
    }
}
