/*
 * Bundles one pass's camera, matrices, viewport, frame counters, quality, output target, optional
 * scene snapshot and shader lookup. The matrices are copied on the way in and on every getter, so
 * callers can never change the stored ones. The snapshot is returned only when it matches this
 * context's frame id, world generation and viewport, and bloomAvailable depends on that same
 * check.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Immutable per-pass state exposed to render layers. */
public final class RiftRenderContext {
    public record Viewport(int x, int y, int width, int height) {
        public Viewport(final int x, final int y, final int width, final int height) {
            // Only the size must be positive, and the origin may be any value.
            if (width <= 0 || height <= 0) throw new IllegalArgumentException("Empty viewport");
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
    }

    /** Scene texture binding tied to one frame, world generation and viewport. */
    public record SceneSnapshot(long frameId, long worldGeneration, Viewport viewport,
                                int colorTexture, int depthTexture, boolean validated) {
        public SceneSnapshot {
            // The texture ids are not checked here, so bloomAvailable tests the depth id itself.
            Objects.requireNonNull(viewport);
        }

        /**
         * A validated snapshot from frame 41 does not match a context for frame 42, so scene()
         * returns null for it.
         */
        public boolean matches(final RiftRenderContext context) {
            return validated && frameId == context.frameId
                && worldGeneration == context.worldGeneration
                && viewport.equals(context.viewport);
        }
    }

    private final Vec3 cameraWorld;
    private final Matrix4f view;
    private final Matrix4f projection;
    private final Viewport viewport;
    private final long frameId;
    private final long worldGeneration;
    private final RiftQuality quality;
    private final RiftTarget outputTarget;
    private final SceneSnapshot scene;
    private final boolean bloomAvailable;
    private final Function<ResourceLocation, ShaderInstance> shaders;

    public RiftRenderContext(final Vec3 cameraWorld, final Matrix4f view,
                             final Matrix4f projection, final Viewport viewport,
                             final long frameId, final long worldGeneration,
                             final RiftQuality quality, final RiftTarget outputTarget,
                             final SceneSnapshot scene, final boolean bloomAvailable,
                             final Function<ResourceLocation, ShaderInstance> shaders) {
        this.cameraWorld = Objects.requireNonNull(cameraWorld);
        this.view = new Matrix4f(view); this.projection = new Matrix4f(projection);
        this.viewport = Objects.requireNonNull(viewport); this.frameId = frameId;
        this.worldGeneration = worldGeneration; this.quality = Objects.requireNonNull(quality);
        this.outputTarget = Objects.requireNonNull(outputTarget);
        // scene may be null, and bloomAvailable is only an input flag that the getter below
        // narrows further.
        this.scene = scene; this.bloomAvailable = bloomAvailable;
        this.shaders = Objects.requireNonNull(shaders);
    }

    public Vec3 cameraWorld() { return cameraWorld; }
    /**
     * This is the camera position in the given frame's local coordinates.
     */
    public Vec3 cameraLocal(final RiftFrame frame) { return frame.toLocal(cameraWorld); }
    /**
     * The local point is taken to world space by the frame and then offset by the camera position.
     */
    public Vec3 cameraRelative(final RiftFrame frame, final Vec3 local) {
        return frame.toWorld(local).m_82546_(cameraWorld);
    }
    public Matrix4f view() { return new Matrix4f(view); }
    public Matrix4f projection() { return new Matrix4f(projection); }
    public Viewport viewport() { return viewport; }
    public long frameId() { return frameId; }
    public long worldGeneration() { return worldGeneration; }
    public RiftQuality quality() { return quality; }
    public RiftTarget outputTarget() { return outputTarget; }
    /** Returns null unless the snapshot is validated and its frame, generation, and viewport match. */
    public SceneSnapshot scene() {
        return scene != null && scene.matches(this) ? scene : null;
    }
    /** True only when bloom is enabled and a matching snapshot with a depth texture is present. */
    public boolean bloomAvailable() {
        // The field is read directly once scene() has confirmed the snapshot matches.
        return bloomAvailable && scene() != null && scene.depthTexture() > 0;
    }
    /**
     * The lookup goes straight to the supplied function, so what it returns for an unknown id
     * depends on that function.
     */
    public ShaderInstance shader(final ResourceLocation id) { return shaders.apply(id); }
}
