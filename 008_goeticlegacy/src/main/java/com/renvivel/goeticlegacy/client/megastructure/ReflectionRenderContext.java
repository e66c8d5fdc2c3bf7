/*
 * Swaps the client's main render target, its level and client render buffers, the transparency
 * chain and the level renderer's visible-chunk list over to reflection-only state for one pass,
 * then puts them back. enter captures all current state through the private constructor before
 * redirecting anything, prepareVisibility can then rebuild the chunk list for a reflected camera,
 * and close undoes the redirect and may be called more than once. Every context shares one static
 * secondary RenderBuffers, which close works on before the originals return.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.mixin.render.MinecraftRenderBuffersAccessor;
import com.renvivel.goeticlegacy.mixin.render.MinecraftRenderTargetAccessor;
import com.renvivel.goeticlegacy.mixin.render.ReflectionLevelRendererAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporarily redirects Minecraft's render target, render buffers and visible chunk list for one
 * reflection pass.
 *
 * <p>While entered, Minecraft and LevelRenderer use a separate {@link RenderBuffers} and the given
 * target as the main render target. On close, the chunk list is restored first, then the Embeddium
 * state, then the original Minecraft targets, buffers and matrices.
 */
final class ReflectionRenderContext implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionRenderContext.class);

    /**
     * Created once when the class loads and reused by every context, so passes do not get buffers
     * of their own.
     */
    private static final RenderBuffers SECONDARY_BUFFERS = new RenderBuffers();

    private final Minecraft minecraft;
    private final EffectRenderState renderState;
    private final ReflectionLevelRendererAccessor levelRenderer;
    private final MinecraftRenderBuffersAccessor minecraftBuffers;
    private final RenderTarget originalTarget;
    private final RenderBuffers originalLevelBuffers;
    private final RenderBuffers originalMinecraftBuffers;
    private final PostChain originalTransparency;
    /**
     * The renderer's own live list, not a copy; enter, prepareVisibility and close all change it
     * in place.
     */
    private final ObjectArrayList<?> activeChunks;
    /**
     * Snapshot of the visible chunks taken in enter and written back into activeChunks by close.
     */
    private final ObjectArrayList<Object> savedChunks = new ObjectArrayList<>();
    /**
     * The three matrices are copied in the constructor, so writes to RenderSystem's matrices
     * during the pass do not change the saved values.
     */
    private final Matrix4f originalProjection;
    private final Matrix4f originalModelView;
    private final Matrix3f originalInverseViewRotation;
    private final Camera originalCamera;
    /**
     * Null when Embeddium is absent; when present, prepareVisibility skips the vanilla traversal
     * and close calls restore on it.
     */
    private final EmbeddiumReflectionState embeddiumState;
    /**
     * Set at the start of close so a second call does nothing.
     */
    private boolean closed;

    /**
     * If any redirect step throws, close restores everything the constructor captured and the same
     * throwable is rethrown, so the caller never receives a half-entered context.
     */
    static ReflectionRenderContext enter(Minecraft minecraft, RenderTarget target) {
        var context = new ReflectionRenderContext(minecraft);
        try {
            var rawChunks = context.activeChunks;
            // Copied before clearing because activeChunks is the renderer's live list; clearing
            // first would lose the originals.
            context.savedChunks.addAll(rawChunks);
            rawChunks.clear();

            // The original chain is kept in originalTransparency and put back by close.
            context.levelRenderer.goeticlegacy$setTransparencyChain(null);
            context.levelRenderer.goeticlegacy$setRenderBuffers(SECONDARY_BUFFERS);
            context.minecraftBuffers.goeticlegacy$setRenderBuffers(SECONDARY_BUFFERS);
            ((MinecraftRenderTargetAccessor) minecraft).goeticlegacy$setMainRenderTarget(target);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            return context;
        } catch (RuntimeException | Error throwable) {
            context.close();
            throw throwable;
        }
    }

    /**
     * Only reads state and changes nothing, so a failure here leaves the client as it was.
     */
    private ReflectionRenderContext(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.renderState = new EffectRenderState();
        this.levelRenderer = (ReflectionLevelRendererAccessor) minecraft.f_91060_;
        this.minecraftBuffers = (MinecraftRenderBuffersAccessor) minecraft;
        this.originalTarget = minecraft.m_91385_();
        this.originalLevelBuffers = levelRenderer.goeticlegacy$getRenderBuffers();
        this.originalMinecraftBuffers = minecraftBuffers.goeticlegacy$getRenderBuffers();
        this.originalTransparency = levelRenderer.goeticlegacy$getTransparencyChain();
        this.activeChunks = levelRenderer.goeticlegacy$getRenderChunksInFrustum();
        this.originalProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        this.originalModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        this.originalInverseViewRotation = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        this.originalCamera = minecraft.f_91063_.m_109153_();
        this.embeddiumState = ReflectionPlatformCompat.hasEmbeddium() ? EmbeddiumReflectionState.capture() : null;
    }

    /**
     * Runs m_253210_ with the reflected pose first, so the frustum fetched next belongs to the
     * reflected view. Without Embeddium it seeds and runs a vanilla traversal from the reflected
     * camera position into fresh storage sized to the view area's f_110843_ array, then refills
     * the live chunk list with only the entries whose m_202440_ box passes the frustum test.
     */
    void prepareVisibility(Camera camera,
                           PoseStack cameraPose,
                           Vec3 cameraPosition,
                           Matrix4f projection) {
        minecraft.f_91060_.m_253210_(cameraPose, cameraPosition, projection);
        Frustum frustum = minecraft.f_91060_.getFrustum();
        if (embeddiumState != null) {
            // With Embeddium present, the vanilla chunk traversal below is skipped.
            return;
        }

        var renderChunks =
                new LevelRenderer.RenderChunkStorage(levelRenderer.goeticlegacy$getViewArea().f_110843_.length);
        Queue<LevelRenderer.RenderChunkInfo> seeds = new ArrayDeque<>();
        // The traversal must not change the pending full-update time.
        long delayedUpdate = levelRenderer.goeticlegacy$getNextFullUpdateMillis().get();
        try {
            minecraft.f_91060_.m_194343_(camera, seeds);
            minecraft.f_91060_.m_194362_(
                    renderChunks.f_194376_,
                    renderChunks.f_194375_,
                    cameraPosition,
                    seeds,
                    false);
        } finally {
            // In a finally block so the saved time is put back even when the traversal throws.
            levelRenderer.goeticlegacy$getNextFullUpdateMillis().set(delayedUpdate);
        }

        // Raw type so RenderChunkInfo entries can be added to the wildcard-typed list.
        ObjectArrayList rawChunks = activeChunks;
        rawChunks.clear();
        for (var chunkInfo : renderChunks.f_194376_) {
            if (frustum.m_113029_(chunkInfo.f_109839_.m_202440_())) {
                rawChunks.add(chunkInfo);
            }
        }
    }

    /**
     * Nested finally blocks let the chunk list and original state be restored even if the
     * secondary-buffer calls throw, and let renderState.close run even if restoring throws.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // Called on the secondary buffers before any original target or buffers return, so it
            // happens while the reflection target is still the main target.
            SECONDARY_BUFFERS.m_110104_().m_109911_();
            SECONDARY_BUFFERS.m_110108_().m_109911_();
            SECONDARY_BUFFERS.m_110109_().m_109928_();
        } finally {
            try {
                ObjectArrayList rawChunks = activeChunks;
                rawChunks.clear();
                // After this the renderer sees exactly the chunks it had before enter, whatever
                // prepareVisibility put in.
                rawChunks.addAll(savedChunks);

                if (embeddiumState != null) {
                    // Restored while the reflection target and buffers are still active.
                    try {
                        embeddiumState.restore();
                    } catch (RuntimeException exception) {
                        LOGGER.error(
                                "[MirrorReflection] Failed to submit/restore Embeddium state",
                                exception);
                    }
                }

                levelRenderer.goeticlegacy$setTransparencyChain(originalTransparency);
                levelRenderer.goeticlegacy$setRenderBuffers(originalLevelBuffers);
                minecraftBuffers.goeticlegacy$setRenderBuffers(originalMinecraftBuffers);
                ((MinecraftRenderTargetAccessor) minecraft)
                        .goeticlegacy$setMainRenderTarget(originalTarget);
                // Rebinds the original target and resets the viewport to its full f_83917_ by
                // f_83918_ size.
                originalTarget.m_83947_(true);
                RenderSystem.viewport(
                        0, 0, originalTarget.f_83917_, originalTarget.f_83918_);

                minecraft.f_91063_.m_252879_(originalProjection);
                // The model-view matrix is written in place and then applied.
                RenderSystem.getModelViewMatrix().set(originalModelView);
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setInverseViewRotationMatrix(originalInverseViewRotation);

                // Skipped when f_91073_ is null, since both calls pass it along with the original
                // camera.
                if (minecraft.f_91073_ != null) {
                    minecraft.m_167982_().m_173564_(minecraft.f_91073_, originalCamera, minecraft.f_91077_);
                    minecraft.m_91290_().m_114408_(minecraft.f_91073_, originalCamera, minecraft.f_91076_);
                }
            } finally {
                renderState.close();
            }
        }
    }
}
