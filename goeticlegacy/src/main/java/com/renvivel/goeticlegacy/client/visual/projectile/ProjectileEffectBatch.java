/*
 * Collects projectile effect draws during a frame, at most 32 at a time, and renders them together
 * in one call to render. That call merges every warp request and prepares the shared post effects
 * when any of scene depth, bloom or warp needs them. It then runs the warp, calls each draw with
 * false for the colour pass, and calls each draw again with true inside the bloom emission pass.
 * The static flag preparedThisFrame is true only between a successful prepare and the end of
 * render, so readableDepth and frameLayer return 0 outside that window.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL14;

public final class ProjectileEffectBatch {
    /**
     * Warps are copied with List.copyOf when submitted. The draw callback receives true for the
     * emission pass and false for the colour pass. sceneDepth forces preparation even when bloom
     * and warp are both off.
     */
    private record Submission(List<ProjectilePostEffects.Warp> warps,
            Consumer<Boolean> draw,
            boolean sceneDepth) {
    }

    private static final List<Submission> QUEUE = new ArrayList<>();
    private static final ProjectilePostEffects POST = new ProjectilePostEffects();
    private static boolean preparedThisFrame;

    public static int readableDepth(boolean emissionPass) {
        if (!preparedThisFrame) return 0;
        // The emission pass draws while the post emission target is bound, so it reads from
        // WorldEffectDepth's target instead of the copy that POST holds.
        return emissionPass ? WorldEffectDepth.target().m_83980_() : POST.copiedDepth();
    }

    /**
     * The scene depth texture readable by the colour (non-emission) pass, or -1 when there is none
     * this frame.
     */
    public static int colorPassSceneDepth() {
        int depth = readableDepth(false);
        return depth > 0 ? depth : -1;
    }

    public static int frameLayer(Object key, boolean emissionPass, Runnable integrate) {
        // A result of 0 tells the caller to draw directly, because no shared layer exists while
        // bloom is off or before a successful prepare.
        if (!preparedThisFrame || !SpellVisualConfig.BLOOM.get()) return 0;
        return POST.frameLayer(key, emissionPass, integrate);
    }

    private ProjectileEffectBatch() {
    }

    public static boolean hasPending() {
        return !QUEUE.isEmpty();
    }

    public static void submit(List<ProjectilePostEffects.Warp> warps,
            Consumer<Boolean> draw) {
        // The boolean is discarded, so when the queue is full the draw is silently dropped.
        trySubmit(warps, draw);
    }

    public static boolean trySubmit(List<ProjectilePostEffects.Warp> warps,
            Consumer<Boolean> draw) {
        return trySubmit(warps, draw, false);
    }

    public static boolean trySubmit(List<ProjectilePostEffects.Warp> warps,
            Consumer<Boolean> draw, boolean sceneDepth) {
        // The 33rd pending submission is refused until render or clear empties the queue.
        if (QUEUE.size() >= 32) return false;
        QUEUE.add(new Submission(List.copyOf(warps), draw, sceneDepth));
        WorldEffectDepth.request();
        return true;
    }

    public static void render(RenderLevelStageEvent event) {
        if (QUEUE.isEmpty()) return;
        try (var ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.disableCull();
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // The view holds rotation only, built from two camera angles with 180 degrees added to
            // the second, because warp positions are made camera-relative before projection.
            var view = new Matrix4f()
                    .rotateX((float)Math.toRadians(event.getCamera().m_90589_()))
                    .rotateY((float)Math.toRadians(event.getCamera().m_90590_() + 180.0f));
            var warps = new ArrayList<ProjectilePostEffects.Warp>();
            for (var submission : QUEUE) warps.addAll(submission.warps);
            boolean needsDepth = QUEUE.stream().anyMatch(Submission::sceneDepth);
            // Example: bloom off, warp on, no warps and no sceneDepth gives false here without
            // calling prepare, due to short-circuit evaluation.
            boolean post = (needsDepth || SpellVisualConfig.BLOOM.get()
                    || (SpellVisualConfig.WARP.get() && !warps.isEmpty()))
                    && POST.prepare();
            preparedThisFrame = post;
            if (post && SpellVisualConfig.WARP.get()) {
                POST.warp(warps, event.getCamera().m_90583_(), view,
                        event.getProjectionMatrix());
            }
            // The colour pass runs for every submission even when preparation failed.
            for (var submission : QUEUE) submission.draw.accept(false);
            if (post && SpellVisualConfig.BLOOM.get()) {
                POST.bloom(() -> {
                    for (var submission : QUEUE) submission.draw.accept(true);
                });
            }
        } finally {
            // This runs even after an exception, so the frame layer key, the flag and the queue
            // never leak into the next frame.
            POST.endFrameLayers();
            preparedThisFrame = false;
            QUEUE.clear();
        }
    }

    public static void clear() {
        preparedThisFrame = false;
        QUEUE.clear();
        // POST owns GL targets, so it is closed on the render thread, or the close is queued for
        // that thread.
        if (RenderSystem.isOnRenderThread()) POST.close();
        else RenderSystem.recordRenderCall(POST::close);
    }
}
