/*
 * Temporarily redirects the game's rendering into a separate render target for a reflection pass
 * and then puts everything back. enter builds a context whose constructor snapshots the main
 * target, both render-buffer references, the transparency chain, the three RenderSystem matrices,
 * the camera and, with Embeddium present, its state. enter then empties the level renderer's
 * visible-chunk list and swaps in the shared secondary buffers and the given target.
 * prepareVisibility recomputes visibility for the reflection camera and, without Embeddium,
 * refills that list, while close undoes every swap in one pass, so each enter needs exactly one
 * matching close.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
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

final class ReflectionRenderContext implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionRenderContext.class);
    /**
     * One buffer set is created when the class loads and shared by every context; enter points
     * both the level renderer and Minecraft at it, and close calls into three of its parts before
     * handing the original buffers back.
     */
    private static final RenderBuffers SECONDARY_BUFFERS = new RenderBuffers();

    private final Minecraft minecraft;
    private final ReflectionLevelRendererAccessor levelRenderer;
    private final MinecraftRenderBuffersAccessor minecraftBuffers;
    private final RenderTarget originalTarget;
    private final RenderBuffers originalLevelBuffers;
    private final RenderBuffers originalMinecraftBuffers;
    private final PostChain originalTransparency;
    /**
     * The level renderer's own list as returned by the accessor, edited in place rather than
     * replaced; savedChunks holds its contents from before enter so close can put them back.
     */
    private final ObjectArrayList<?> activeChunks;
    private final ObjectArrayList<Object> savedChunks = new ObjectArrayList<>();
    private final Matrix4f originalProjection;
    private final Matrix4f originalModelView;
    private final Matrix3f originalInverseViewRotation;
    private final Camera originalCamera;
    private final EmbeddiumReflectionState embeddiumState;
    /**
     * Set on the first close so that a second call returns at once and the originals are not
     * restored twice.
     */
    private boolean closed;

    static ReflectionRenderContext enter(Minecraft minecraft, RenderTarget target) {
        ReflectionRenderContext context = new ReflectionRenderContext(minecraft);
        try {
            ObjectArrayList<?> rawChunks = context.activeChunks;
            // Copying must come before the clear, otherwise the renderer's chunks would be lost
            // and close would restore an empty list.
            context.savedChunks.addAll(rawChunks);
            rawChunks.clear();
            context.levelRenderer.goeticlegacy$setTransparencyChain(null);
            context.levelRenderer.goeticlegacy$setRenderBuffers(SECONDARY_BUFFERS);
            context.minecraftBuffers.goeticlegacy$setRenderBuffers(SECONDARY_BUFFERS);
            ((MinecraftRenderTargetAccessor) minecraft).goeticlegacy$setMainRenderTarget(target);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            return context;
        } catch (RuntimeException | Error throwable) {
            // Only runtime exceptions and errors can reach here; close undoes the swaps already
            // made before the failure is rethrown.
            context.close();
            throw throwable;
        }
    }

    private ReflectionRenderContext(Minecraft minecraft) {
        this.minecraft = minecraft;
        levelRenderer = (ReflectionLevelRendererAccessor) minecraft.f_91060_;
        minecraftBuffers = (MinecraftRenderBuffersAccessor) minecraft;
        originalTarget = minecraft.m_91385_();
        originalLevelBuffers = levelRenderer.goeticlegacy$getRenderBuffers();
        originalMinecraftBuffers = minecraftBuffers.goeticlegacy$getRenderBuffers();
        originalTransparency = levelRenderer.goeticlegacy$getTransparencyChain();
        activeChunks = levelRenderer.goeticlegacy$getRenderChunksInFrustum();
        // The matrices are copied with JOML's copy constructors, so later changes to
        // RenderSystem's matrices during the reflection pass do not alter the saved values.
        originalProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        originalModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        originalInverseViewRotation = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        originalCamera = minecraft.f_91063_.m_109153_();
        // Null when Embeddium is absent; prepareVisibility and close both branch on this field.
        embeddiumState = ReflectionPlatformCompat.hasEmbeddium() ? EmbeddiumReflectionState.capture() : null;
    }

    /**
     * Runs m_253210_ with the reflection pose, position and projection and then reads the level
     * renderer's frustum; with Embeddium it stops there, otherwise it traverses from seeds built
     * for the given camera and rebuilds activeChunks from the result.
     */
    void prepareVisibility(Camera camera, PoseStack cameraPose, Vec3 cameraPosition,
                           Matrix4f projection) {
        minecraft.f_91060_.m_253210_(cameraPose, cameraPosition, projection);
        Frustum frustum = minecraft.f_91060_.getFrustum();
        if (embeddiumState != null) return;
        LevelRenderer.RenderChunkStorage storage = new LevelRenderer.RenderChunkStorage(
                levelRenderer.goeticlegacy$getViewArea().f_110843_.length
        );
        Queue<LevelRenderer.RenderChunkInfo> seeds = new ArrayDeque<>();
        // The traversal must not disturb the world's scheduled full-update time.
        long delayedUpdate = levelRenderer.goeticlegacy$getNextFullUpdateMillis().get();
        try {
            minecraft.f_91060_.m_194343_(camera, seeds);
            minecraft.f_91060_.m_194362_(
                    storage.f_194376_, storage.f_194375_, cameraPosition, seeds, false
            );
        } finally {
            levelRenderer.goeticlegacy$getNextFullUpdateMillis().set(delayedUpdate);
        }

        // Unchecked cast so the wildcard-typed list accepts RenderChunkInfo entries; it is the
        // same list object saved in enter, so close still restores the original entries.
        ObjectArrayList<Object> rawChunks = (ObjectArrayList<Object>) activeChunks;
        rawChunks.clear();
        // Keep only the chunks inside the reflection frustum.
        for (LevelRenderer.RenderChunkInfo chunkInfo : storage.f_194376_) {
            if (frustum.m_113029_(chunkInfo.f_109839_.m_202440_())) {
                rawChunks.add(chunkInfo);
            }
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            // The secondary-buffer calls sit in try so that, even if one throws, the finally block
            // still restores every captured value.
            SECONDARY_BUFFERS.m_110104_().m_109911_();
            SECONDARY_BUFFERS.m_110108_().m_109911_();
            SECONDARY_BUFFERS.m_110109_().m_109928_();
        } finally {
            ObjectArrayList<Object> rawChunks = (ObjectArrayList<Object>) activeChunks;
            rawChunks.clear();
            rawChunks.addAll(savedChunks);
            if (embeddiumState != null) {
                // A failed Embeddium restore is logged rather than rethrown, so the remaining
                // state below is still put back.
                try {
                    embeddiumState.restore();
                } catch (RuntimeException exception) {
                    LOGGER.error("[MirrorReflection] Failed to submit/restore Embeddium state",
                            exception);
                }
            }
            levelRenderer.goeticlegacy$setTransparencyChain(originalTransparency);
            levelRenderer.goeticlegacy$setRenderBuffers(originalLevelBuffers);
            minecraftBuffers.goeticlegacy$setRenderBuffers(originalMinecraftBuffers);
            ((MinecraftRenderTargetAccessor) minecraft).goeticlegacy$setMainRenderTarget(originalTarget);
            originalTarget.m_83947_(true);
            // The viewport is reset to span the original target from the origin.
            RenderSystem.viewport(0, 0, originalTarget.f_83917_, originalTarget.f_83918_);
            minecraft.f_91063_.m_252879_(originalProjection);
            RenderSystem.getModelViewMatrix().set(originalModelView);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setInverseViewRotationMatrix(originalInverseViewRotation);
            // Only when minecraft.f_91073_ is non-null are the two dispatchers handed the original
            // camera again.
            if (minecraft.f_91073_ != null) {
                minecraft.m_167982_().m_173564_(
                        minecraft.f_91073_, originalCamera, minecraft.f_91077_
                );
                minecraft.m_91290_().m_114408_(
                        minecraft.f_91073_, originalCamera, minecraft.f_91076_
                );
            }
        }
    }
}
