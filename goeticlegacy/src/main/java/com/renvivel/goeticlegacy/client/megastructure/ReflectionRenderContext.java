/*
 * Redirects the main render target, render buffers and transparency chain into a mirror capture,
 * and puts them back when closed. The private constructor snapshots GL bindings, viewport,
 * scissor, matrices, fog, the pose stack and the renderer's chunk list before enter changes
 * anything. prepareVisibility then fills that shared chunk list for the reflected camera. close
 * flushes the capture batches into the capture target, then restores each snapshot and compares
 * the live state against it in verifyMainState. Flush and restore steps run through separate
 * Cleanup collectors, so one failing step does not skip the rest, and callers inspect the thrown
 * result with restoreFailed and rethrowUnsafeMainState.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.mixin.render.MinecraftRenderBuffersAccessor;
import com.renvivel.goeticlegacy.mixin.render.MinecraftRenderTargetAccessor;
import com.renvivel.goeticlegacy.mixin.render.MirrorFogAccessor;
import com.renvivel.goeticlegacy.mixin.render.MirrorPoseStackAccessor;
import com.renvivel.goeticlegacy.mixin.render.ReflectionLevelRendererAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Redirects the main renderer into a mirror capture target and restores it on close. */
final class ReflectionRenderContext implements AutoCloseable {
    private final RenderBuffers captureBuffers;
    private final Minecraft minecraft;
    private final EffectRenderState renderState;
    private final ReflectionLevelRendererAccessor levelRenderer;
    private final MinecraftRenderBuffersAccessor minecraftBuffers;
    private final RenderTarget originalTarget;
    private final RenderTarget target;
    private final int originalReadFbo;
    private final int originalDrawFbo;
    private final int[] originalViewport = new int[4];
    private final boolean originalScissorEnabled;
    private final int[] originalScissorBox = new int[4];
    private final VertexSorting originalSorting;
    private final Deque<PoseStack.Pose> modelViewPoses;
    /**
     * Immutable list of the live deque's entries at construction. close clears the live deque and
     * refills it from this list, which also undoes the stack change made in enter.
     */
    private final List<PoseStack.Pose> savedModelViewPoses;
    private final FogState originalFog;
    private final RenderBuffers originalLevelBuffers;
    private final RenderBuffers originalMinecraftBuffers;
    private final PostChain originalTransparency;
    /**
     * The level renderer's own chunk list, changed in place rather than replaced, so the renderer
     * keeps holding the same object. savedChunks keeps its entries from construction so close can
     * put them back.
     */
    private final ObjectArrayList<?> activeChunks;
    private final ObjectArrayList<Object> savedChunks = new ObjectArrayList<>();
    private final Matrix4f originalProjection;
    private final Matrix4f originalModelView;
    private final Matrix3f originalInverseViewRotation;
    private final Camera originalCamera;
    private final EmbeddiumReflectionState embeddiumState;
    /**
     * Null unless Oculus is present. When set, its restored() result feeds both the capture buffer
     * lease and verifyMainState.
     */
    private final ReflectionPlatformCompat.BatchingState batchingState;
    /**
     * Makes close run its work only once.
     */
    private boolean closed;

    /**
     * Builds the snapshot first and redirects rendering second; the constructor must read the main
     * renderer's state before any of it is swapped. On return the capture target is bound for
     * drawing with the scissor applied, and the caller must close the context.
     */
    static ReflectionRenderContext enter(
        Minecraft minecraft, RenderTarget target, boolean activeMirror,
        MirrorScissorMath.ScissorRect scissor
    ) {
        ReflectionRenderContext context = new ReflectionRenderContext(minecraft, target, activeMirror);
        try {
            if (context.embeddiumState != null) {
                context.embeddiumState.beginMarkRecording();
            }
            // The renderer's chunk list starts empty for the capture. prepareVisibility fills it,
            // and close refills it from savedChunks.
            context.activeChunks.clear();
            // The model-view stack is changed here. close undoes this by refilling the pose deque
            // from savedModelViewPoses rather than by a matching call.
            RenderSystem.getModelViewStack().m_85836_();
            context.levelRenderer.goeticlegacy$setTransparencyChain(null);
            // Capture batches must never spill into the main renderer's storage.
            context.levelRenderer.goeticlegacy$setRenderBuffers(context.captureBuffers);
            context.minecraftBuffers.goeticlegacy$setRenderBuffers(context.captureBuffers);
            ((MinecraftRenderTargetAccessor) minecraft).goeticlegacy$setMainRenderTarget(target);
            context.applyScissor(scissor);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            return context;
        } catch (RuntimeException | Error exception) {
            // The caller never receives the context on failure, so it must be
            // closed here.
            try {
                context.close();
            } catch (RuntimeException | Error cleanup) {
                // Cleanup errors are attached to the original exception, so the first failure
                // stays the one that is thrown.
                exception.addSuppressed(cleanup);
            }
            throw exception;
        }
    }

    /**
     * Reads the main renderer's state before anything is changed, because close restores from
     * these copies. The capture buffer lease is taken last, so a throw from any earlier line
     * leaves no lease to return.
     */
    private ReflectionRenderContext(
        Minecraft minecraft, RenderTarget target, boolean activeMirror
    ) {
        this.minecraft = minecraft;
        this.levelRenderer = (ReflectionLevelRendererAccessor) minecraft.f_91060_;
        this.minecraftBuffers = (MinecraftRenderBuffersAccessor) minecraft;
        originalTarget = minecraft.m_91385_();
        this.target = target;
        // Framebuffer bindings are read straight from GL, so verifyMainState can compare the same
        // values after restoring.
        originalReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        originalDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, originalViewport);
        originalScissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, originalScissorBox);
        originalSorting = RenderSystem.getVertexSorting();
        modelViewPoses = ((MirrorPoseStackAccessor) RenderSystem.getModelViewStack())
            .goeticlegacy$mirrorPoses();
        savedModelViewPoses = List.copyOf(modelViewPoses);
        originalFog = new FogState();
        originalLevelBuffers = levelRenderer.goeticlegacy$getRenderBuffers();
        originalMinecraftBuffers = minecraftBuffers.goeticlegacy$getRenderBuffers();
        originalTransparency = levelRenderer.goeticlegacy$getTransparencyChain();
        activeChunks = levelRenderer.goeticlegacy$getRenderChunksInFrustum();
        savedChunks.addAll(activeChunks);
        // The matrices are copied into new objects, so later changes to RenderSystem's matrices do
        // not reach the snapshot.
        originalProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        originalModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        originalInverseViewRotation = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        originalCamera = minecraft.f_91063_.m_109153_();
        embeddiumState = ReflectionPlatformCompat.hasEmbeddium()
            ? EmbeddiumReflectionState.capture(activeMirror) : null;
        // With Embeddium present, a null capture leaves no terrain state to restore, so
        // construction fails before the lease is taken.
        if (ReflectionPlatformCompat.hasEmbeddium() && embeddiumState == null) {
            throw new IllegalStateException("No active Embeddium terrain manager");
        }
        renderState = new EffectRenderState();
        batchingState = ReflectionPlatformCompat.hasOculus()
            ? ReflectionPlatformCompat.captureBatchingState(minecraft.f_91060_) : null;
        // The lease receives a check of whether the Oculus batching state is restored. Without
        // Oculus that check always answers true.
        captureBuffers = MirrorCaptureBuffers.acquire(
            batchingState == null ? () -> true : batchingState::restored);
    }

    /**
     * A null or empty rectangle, or one that covers the whole target, turns scissoring off instead
     * of clipping. A rectangle equal to the target's width and height, for example, draws the full
     * target unclipped.
     */
    void applyScissor(MirrorScissorMath.ScissorRect scissor) {
        if (scissor == null || scissor.isEmpty()
            || scissor.isFull(target.f_83915_, target.f_83916_)) {
            RenderSystem.disableScissor();
            return;
        }
        RenderSystem.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
    }

    /**
     * Sets up the frustum for the reflected camera. On the vanilla path it then rebuilds or reuses
     * the chunk visibility graph and writes the in-frustum chunks into the renderer's shared chunk
     * list. With Embeddium it stops after the frustum setup.
     */
    void prepareVisibility(
        Camera camera, PoseStack cameraPose, Vec3 cameraPosition, Matrix4f projection,
        VanillaMirrorVisibility visibility
    ) {
        minecraft.f_91060_.m_253210_(
            cameraPose, cameraPosition, projection);
        Frustum frustum = minecraft.f_91060_.getFrustum();
        if (embeddiumState != null) {
            return;
        }
        ViewArea viewArea = levelRenderer.goeticlegacy$getViewArea();
        // Reuse holds only when the level, the view area and both camera positions match the
        // cached pair and the chunk grid is unchanged.
        boolean reuse = visibility != null && visibility.check(
            minecraft.f_91073_, viewArea, cameraPosition, originalCamera.m_90583_());
        // A reused graph needs no fresh storage, so the storage is made with capacity zero.
        // Otherwise it is sized to the view area's section count.
        LevelRenderer.RenderChunkStorage storage = new LevelRenderer.RenderChunkStorage(
            reuse ? 0 : viewArea.f_110843_.length);
        Queue<LevelRenderer.RenderChunkInfo> seeds = new ArrayDeque<>();
        // The graph search may advance the shared full-update clock; put it back.
        long delayedUpdate = levelRenderer.goeticlegacy$getNextFullUpdateMillis().get();
        try {
            if (!reuse) {
                // Seeds for the graph search are gathered only when the graph will be rebuilt.
                minecraft.f_91060_.m_194343_(camera, seeds);
            }
            minecraft.f_91060_.m_194362_(
                storage.f_194376_,
                storage.f_194375_, cameraPosition, seeds, false);
        } finally {
            levelRenderer.goeticlegacy$getNextFullUpdateMillis().set(delayedUpdate);
        }
        ObjectArrayList rawChunks = activeChunks;
        rawChunks.clear();
        // Only a freshly built graph is offered to the cache, and remember keeps it only once the
        // pose has settled.
        if (!reuse && visibility != null) {
            visibility.remember(minecraft.f_91073_, storage.f_194376_);
        }
        Iterable<LevelRenderer.RenderChunkInfo> visibleGraph = reuse
            ? visibility.graph() : storage.f_194376_;
        for (LevelRenderer.RenderChunkInfo chunkInfo : visibleGraph) {
            // Each graph entry is kept only if its section's bounds pass the frustum built above.
            if (frustum.m_113029_(chunkInfo.f_109839_.m_202440_())) {
                rawChunks.add(chunkInfo);
            }
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            flushAndRestore();
        } finally {
            // The capture buffer lease is returned even when restoring fails.
            MirrorCaptureBuffers.endLease(captureBuffers);
        }
    }

    /**
     * Flush steps run first, each into the capture target, and restore steps then put the main
     * state back; each step's failure is collected instead of thrown at once. The order of what is
     * thrown: UnsafeMainState from verifyMainState, carrying the restore failure; then
     * RestoreFailure, carrying the flush failure; then the flush failure alone.
     */
    private void flushAndRestore() {
        Cleanup flush = new Cleanup();
        flush.run(() -> {
            // The particle builder must not be left open. An unfinished batch is reported as a
            // flush failure, and the later flushes still run.
            BufferBuilder builder = MirrorCaptureBuffers.particleTesselator().m_85915_();
            if (builder.m_85732_()) {
                throw new IllegalStateException("Mirror particle batch did not finish");
            }
        });
        flush.run(() -> {
            // Every flush rebinds and checks the capture target, so a batch cannot land in
            // whatever framebuffer an earlier step left bound.
            bindCaptureForFlush();
            MirrorDesktopObservations.injectFaultAtFlush();
            captureBuffers.m_110104_().m_109911_();
        });
        flush.run(() -> {
            bindCaptureForFlush();
            captureBuffers.m_110108_().m_109911_();
        });
        flush.run(() -> {
            bindCaptureForFlush();
            captureBuffers.m_110109_().m_109928_();
        });
        Cleanup restore = new Cleanup();
        restore.run(() -> {
            // Refills the renderer's own list in place with the entries saved at construction.
            ObjectArrayList rawChunks = activeChunks;
            rawChunks.clear();
            rawChunks.addAll(savedChunks);
        });
        if (embeddiumState != null) {
            embeddiumState.restore(restore, true);
            // If any restore step so far has failed, the Embeddium state is restored a second
            // time, with false.
            if (restore.failure != null) {
                embeddiumState.restore(restore, false);
            }
        }
        if (batchingState != null) {
            restore.run(batchingState::restore);
        }
        restore.run(() -> levelRenderer.goeticlegacy$setTransparencyChain(originalTransparency));
        restore.run(() -> levelRenderer.goeticlegacy$setRenderBuffers(originalLevelBuffers));
        restore.run(() -> minecraftBuffers.goeticlegacy$setRenderBuffers(originalMinecraftBuffers));
        restore.run(() -> ((MinecraftRenderTargetAccessor) minecraft).goeticlegacy$setMainRenderTarget(
            originalTarget));
        // Rebinds the original target and resets the viewport to the target's full size.
        // verifyMainState then requires these to equal the viewport and draw binding captured on
        // entry.
        restore.run(() -> {
            originalTarget.m_83947_(true);
            RenderSystem.viewport(0, 0, originalTarget.f_83917_, originalTarget.f_83918_);
        });
        restore.run(() -> RenderSystem.setProjectionMatrix(originalProjection, originalSorting));
        // Clearing and refilling the live deque drops anything the capture pushed, including the
        // change made in enter.
        restore.run(() -> {
            modelViewPoses.clear();
            modelViewPoses.addAll(savedModelViewPoses);
        });
        restore.run(originalFog::restore);
        restore.run(() -> RenderSystem.getModelViewMatrix().set(originalModelView));
        restore.run(() -> RenderSystem.setInverseViewRotationMatrix(originalInverseViewRotation));
        // These two calls take the level and are skipped when there is none.
        if (minecraft.f_91073_ != null) {
            restore.run(() -> minecraft.m_167982_().m_173564_(
                minecraft.f_91073_, originalCamera, minecraft.f_91077_));
            restore.run(() -> minecraft.m_91290_().m_114408_(
                minecraft.f_91073_, originalCamera, minecraft.f_91076_));
        }
        restore.run(renderState::close);
        // Runs after every restore step, so a throw here carries any collected restore failure as
        // suppressed.
        verifyMainState(restore);
        if (restore.failure != null) {
            RestoreFailure failure = new RestoreFailure(restore.failure);
            if (flush.failure != null) {
                failure.addSuppressed(flush.failure);
            }
            throw failure;
        }
        if (flush.failure != null) {
            throw flush.failure;
        }
    }

    /** Finds a restore failure on the throwable or anywhere under its suppressed ones. */
    static boolean restoreFailed(Throwable throwable) {
        if (throwable instanceof RestoreFailure) {
            return true;
        }
        // The search goes depth-first through the suppressed throwables only. A RestoreFailure
        // that appears only as a cause is not found.
        for (Throwable suppressed : throwable.getSuppressed()) {
            if (restoreFailed(suppressed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks failures from restore steps, so restoreFailed can tell them apart from flush failures.
     */
    private static final class RestoreFailure extends IllegalStateException {
        private RestoreFailure(RuntimeException cause) {
            super("Failed to restore the main mirror rendering state", cause);
        }
    }

    /**
     * Binds the capture target for drawing and confirms that GL's draw binding is that target's
     * framebuffer. A mismatch stops the flush step before its batch is drawn.
     */
    private void bindCaptureForFlush() {
        target.m_83947_(true);
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != target.f_83920_) {
            throw new IllegalStateException("Mirror batches have no capture framebuffer");
        }
    }

    /**
     * Compares the live GL and renderer state with the constructor's snapshot. References are
     * compared by identity and arrays element by element. Any mismatch throws UnsafeMainState with
     * the collected restore failure, if there is one, attached as suppressed.
     */
    private void verifyMainState(Cleanup restore) {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] scissorBox = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        if (minecraft.m_91385_() != originalTarget
            || levelRenderer.goeticlegacy$getRenderBuffers() != originalLevelBuffers
            || minecraftBuffers.goeticlegacy$getRenderBuffers() != originalMinecraftBuffers
            || levelRenderer.goeticlegacy$getTransparencyChain() != originalTransparency
            || !List.copyOf(modelViewPoses).equals(savedModelViewPoses)
            || GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) != originalReadFbo
            || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != originalDrawFbo
            || !Arrays.equals(viewport, originalViewport)
            || scissorEnabled != originalScissorEnabled
            // The scissor box only matters while the test is enabled.
            || scissorEnabled && !Arrays.equals(scissorBox, originalScissorBox)
            || embeddiumState != null && !embeddiumState.restored()
            || batchingState != null && !batchingState.restored()) {
            UnsafeMainState failure = new UnsafeMainState();
            if (restore.failure != null) {
                failure.addSuppressed(restore.failure);
            }
            throw failure;
        }
    }

    /** Rethrows an unsafe-state failure found at the root or under any suppressed one. */
    static void rethrowUnsafeMainState(Throwable failure) {
        if (failure instanceof UnsafeMainState unsafe) {
            throw unsafe;
        }
        // Searches the suppressed throwables depth-first and throws the first match; returns
        // normally when there is none.
        for (Throwable suppressed : failure.getSuppressed()) {
            rethrowUnsafeMainState(suppressed);
        }
    }

    /**
     * Thrown when the live state still differs from the snapshot after restoring. Callers find it
     * inside a larger failure with rethrowUnsafeMainState.
     */
    static final class UnsafeMainState extends IllegalStateException {
        private UnsafeMainState() {
            super("Mirror capture left the main renderer unsafe");
        }
    }

    /**
     * The field initializers capture the biome fog transition and the shader fog values at
     * construction, and restore writes all of them back.
     */
    private static final class FogState {
        private final int target = MirrorFogAccessor.goeticlegacy$getTargetBiomeFog();
        private final int previous = MirrorFogAccessor.goeticlegacy$getPreviousBiomeFog();
        private final long transition = MirrorFogAccessor.goeticlegacy$getBiomeChangedTime();
        private final float red = MirrorFogAccessor.goeticlegacy$getFogRed();
        private final float green = MirrorFogAccessor.goeticlegacy$getFogGreen();
        private final float blue = MirrorFogAccessor.goeticlegacy$getFogBlue();
        private final float start = RenderSystem.getShaderFogStart();
        private final float end = RenderSystem.getShaderFogEnd();
        /**
         * Cloned so later writes to the shader fog color array leave the snapshot unchanged.
         */
        private final float[] color = RenderSystem.getShaderFogColor().clone();
        private final FogShape shape = RenderSystem.getShaderFogShape();

        private void restore() {
            MirrorFogAccessor.goeticlegacy$setTargetBiomeFog(target);
            MirrorFogAccessor.goeticlegacy$setPreviousBiomeFog(previous);
            MirrorFogAccessor.goeticlegacy$setBiomeChangedTime(transition);
            MirrorFogAccessor.goeticlegacy$setFogRed(red);
            MirrorFogAccessor.goeticlegacy$setFogGreen(green);
            MirrorFogAccessor.goeticlegacy$setFogBlue(blue);
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
            RenderSystem.setShaderFogColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogShape(shape);
        }
    }

    /**
     * Runs steps one after another. It keeps the first RuntimeException or LinkageError wrapped in
     * a single IllegalStateException and attaches later ones as suppressed. Other Errors are not
     * caught and escape from run at once.
     */
    static final class Cleanup {
        /**
         * Null until a step fails. Callers read it to decide what to throw.
         */
        private RuntimeException failure;

        void run(Runnable operation) {
            try {
                operation.run();
            } catch (RuntimeException | LinkageError exception) {
                if (failure == null) {
                    failure = new IllegalStateException("Mirror cleanup failed", exception);
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
    }
}
