/*
 * Records the textured quads that a living, non-player entity emits during one render into
 * per-texture float arrays, then hands them to LanternSoulGhostMeshes. begin pushes a Capture onto
 * a stack held in current and parent. It fills in entity data and a normalising matrix only when
 * the entity qualifies. wrap returns a buffer source whose consumers mirror each vertex into a
 * Vertices accumulator for that texture. close pops the stack and, only if complete() was called
 * and nothing failed, publishes the collected parts. Every returned Capture must be closed,
 * innermost first.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.buffer.EntityVertexConsumers;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearCompositeStateAccess;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearCompositeTypeAccess;
import com.renvivel.goeticlegacy.mixin.render.GalesSpearTextureStateAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Copies the textured quads of a living entity's render into per-texture vertex arrays for the
 * lantern soul ghost meshes.
 */
public final class LanternSoulRenderCapture {

    /** Upper bound on copied vertices per capture. */
    static final int MAX_VERTICES = 8192;
    /** Upper bound on distinct textures per capture. */
    static final int MAX_MATERIALS = 12;
    /** Upper bound on wrapped vertex consumers per capture. */
    static final int MAX_CONSUMERS = 64;
    /** Floats per vertex: position, color, UV, normal. */
    static final int STRIDE = 12;
    /**
     * Limits the warning to the first failure; clear() re-arms it.
     */
    private static boolean reported;
    /**
     * The innermost open Capture. Wrapped buffers and observers only record while their own
     * capture is the current one.
     */
    private static Capture current;

    private LanternSoulRenderCapture() {}

    /**
     * The Capture is always pushed and returned, even when the entity is rejected; in that case
     * entity stays null, wrap passes buffers through untouched, and close publishes nothing.
     */
    public static Capture begin(Entity entity, float partialTick) {
        Capture capture = new Capture(current);
        current = capture;
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!(entity instanceof LivingEntity living) || entity instanceof Player) {
                return capture;
            }
            // The last condition compares against 64 * 64 = 4096, so entities more than 64 blocks
            // from the camera position are skipped.
            if (minecraft.f_91073_ == null || entity.m_9236_() != minecraft.f_91073_
                    || !living.m_6084_() || entity.m_213877_() || entity.m_20145_()
                    // Skip orthographic projections.
                    || Math.abs(RenderSystem.getProjectionMatrix().m33()) > 0.5F
                    // Skip mirror reflection passes.
                    || MirrorReflectionRenderer.isCapturing()
                    || entity.m_20182_().m_82557_(minecraft.f_91063_.m_109153_().m_90583_()) > 64D * 64D) {
                // Every early return leaves entity null; the fields below are set only after all
                // checks pass.
                return capture;
            }
            // Game time plus partialTick, e.g. tick 1000 with partialTick 0.25 gives 1000.25.
            double time = minecraft.f_91073_.m_46467_() + (double) partialTick;
            if (!LanternSoulGhostMeshes.admit(entity.m_20148_(), time)) {
                return capture;
            }
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (type == null) {
                return capture;
            }
            capture.entity = entity.m_20148_();
            capture.type = type;
            capture.time = time;
            capture.yaw = Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
            // Maps captured view-space vertices back into entity-relative, yaw-aligned space.
            Vec3 cameraRelative = minecraft.f_91063_.m_109153_().m_90583_().m_82546_(entity.m_20318_(partialTick));
            // JOML composes this as R * T * V, so a vertex first gets the inverse view rotation,
            // then the camera-minus-entity offset, then the yaw rotation. If anything above throws
            // after entity is set, failed is set and wrap bails before any Vertices (which needs
            // this matrix) is created.
            capture.normalize = new Matrix4f()
                    .rotationY((float) Math.toRadians(capture.yaw))
                    .translate((float) cameraRelative.f_82479_, (float) cameraRelative.f_82480_, (float) cameraRelative.f_82481_)
                    .mul(new Matrix4f(RenderSystem.getInverseViewRotationMatrix()));
        } catch (RuntimeException exception) {
            capture.fail(exception);
        }
        return capture;
    }

    /**
     * Resets only the log-once flag; open captures are unaffected.
     */
    public static void clear() {
        reported = false;
    }

    public static final class Capture implements AutoCloseable {
        private final Capture parent;
        private UUID entity;
        private ResourceLocation type;
        private Matrix4f normalize;
        private double time;
        private float yaw;
        /**
         * Insertion-ordered, so published parts keep the order in which textures were first
         * requested.
         */
        private final LinkedHashMap<ResourceLocation, Vertices> materials = new LinkedHashMap<>();
        /**
         * Keyed by identity: a consumer object returned for several render types shares a single
         * Observation.
         */
        private final IdentityHashMap<VertexConsumer, Observation> delegates = new IdentityHashMap<>();
        private boolean complete;
        private boolean failed;
        private boolean closed;
        /**
         * Running total across all materials, checked against MAX_VERTICES.
         */
        private int vertices;

        private Capture(Capture parent) {
            this.parent = parent;
        }

        /**
         * Without this call, close discards everything recorded.
         */
        public void complete() {
            complete = true;
        }

        /**
         * The lambda checks current on every request, so a wrapped source used after close, or
         * inside a nested capture, passes consumers through unchanged.
         */
        public MultiBufferSource wrap(MultiBufferSource delegate) {
            if (entity == null || failed) {
                return delegate;
            }
            return type -> {
                VertexConsumer target = delegate.m_6299_(type);
                if (current != this) {
                    return target;
                }
                // The material follows the requested render type; the tee is shared per delegate consumer.
                Vertices material = null;
                try {
                    ResourceLocation texture = failed ? null : texture(type);
                    if (texture != null) {
                        material = materials.get(texture);
                        if (material == null) {
                            // A 13th distinct texture marks the whole capture failed rather than
                            // dropping just that texture.
                            if (materials.size() >= MAX_MATERIALS) {
                                failed = true;
                            } else {
                                material = new Vertices(this);
                                materials.put(texture, material);
                            }
                        }
                    }
                } catch (RuntimeException exception) {
                    fail(exception);
                }
                Observation tee = delegates.get(target);
                if (tee == null) {
                    // Past 64 distinct consumers the capture fails, and the raw consumer is
                    // returned unobserved.
                    if (delegates.size() >= MAX_CONSUMERS) {
                        failed = true;
                        return target;
                    }
                    tee = new Observation(target, this);
                    delegates.put(target, tee);
                }
                // The shared observer is retargeted to the texture of the latest request; a failed
                // capture keeps forwarding vertices but stops recording them.
                tee.material = failed ? null : material;
                return tee.vertices;
            };
        }

        private void fail(RuntimeException exception) {
            failed = true;
            if (!reported) {
                reported = true;
                LoggerFactory.getLogger(LanternSoulRenderCapture.class).warn("Skipped optional soul appearance copy", exception);
            }
        }

        @Override
        public void close() {
            // Idempotent: a second close does not pop the stack again.
            if (closed) return;
            closed = true;
            // The parent is restored before any checks, so the stack unwinds even for rejected or
            // failed captures.
            current = parent;
            if (!complete || failed || entity == null) {
                return;
            }
            try {
                ArrayList<LanternSoulGhostMeshes.Part> parts = new ArrayList<>();
                for (Map.Entry<ResourceLocation, Vertices> entry : materials.entrySet()) {
                    Vertices value = entry.getValue();
                    // A nonzero pending count means a texture ended partway through a quad, and
                    // the whole capture is discarded rather than publishing a partial mesh.
                    if (value.pending != 0) {
                        failed = true;
                        return;
                    }
                    if (value.size > 0) {
                        // Copies exactly size * STRIDE floats, trimming the unused growth
                        // capacity.
                        parts.add(new LanternSoulGhostMeshes.Part(entry.getKey(), Arrays.copyOf(value.data, value.size * STRIDE)));
                    }
                }
                if (!parts.isEmpty()) {
                    LanternSoulGhostMeshes.accept(entity, parts, type, yaw, time);
                }
            } catch (RuntimeException exception) {
                fail(exception);
            }
        }
    }

    /**
     * Accepts only quad-mode types in one of the two listed vertex formats whose class exposes the
     * composite-state accessor. It then pulls the texture location out through the accessor chain.
     */
    private static ResourceLocation texture(RenderType type) {
        if (type.m_173186_() != VertexFormat.Mode.QUADS
                || (type.m_110508_() != DefaultVertexFormat.f_85812_
                && type.m_110508_() != DefaultVertexFormat.f_85811_)
                || !(type instanceof GalesSpearCompositeTypeAccess composite)) {
            return null;
        }
        RenderStateShard.EmptyTextureStateShard state =
                ((GalesSpearCompositeStateAccess) (Object) composite.goeticlegacy$echoState())
                        .goeticlegacy$echoTexture();
        ResourceLocation texture = ((GalesSpearTextureStateAccess) state)
                .goeticlegacy$echoLocation().orElse(null);
        if (texture == null) {
            return null;
        }
        // The comparisons use ==, so a type counts only when the factory call for that texture
        // returns the very instance being rendered. Both boolean forms are checked where a factory
        // takes one.
        boolean copiedAppearanceType = type == RenderType.m_110446_(texture)
                || type == RenderType.m_110452_(texture)
                || type == RenderType.m_110443_(texture, true) || type == RenderType.m_110443_(texture, false)
                || type == RenderType.m_110448_(texture, true) || type == RenderType.m_110448_(texture, false)
                || type == RenderType.m_110454_(texture, true) || type == RenderType.m_110454_(texture, false)
                || type == RenderType.m_110470_(texture) || type == RenderType.m_110476_(texture)
                || type == RenderType.m_110431_(texture) || type == RenderType.m_110467_(texture);
        return copiedAppearanceType ? texture : null;
    }

    /**
     * The vertices field is the consumer handed to renderers. It is built by
     * EntityVertexConsumers.tee from the real consumer and this observer, with the capture's fail
     * as its error callback.
     */
    private static final class Observation implements VertexConsumer {
        private final VertexConsumer vertices;
        private final Capture capture;
        private Vertices material;

        Observation(VertexConsumer delegate, Capture capture) {
            this.capture = capture;
            this.vertices = EntityVertexConsumers.tee(delegate, this, capture::fail);
        }

        private void observe(Runnable action) {
            // Mirroring stops once the capture is no longer current, has no material, or has
            // failed; an exception while mirroring fails the capture instead of propagating.
            if (current != capture || material == null || capture.failed) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException exception) {
                capture.fail(exception);
            }
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            observe(() -> material.m_5483_(x, y, z));
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            observe(() -> material.m_6122_(red, green, blue, alpha));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            observe(() -> material.m_7421_(u, v));
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            observe(() -> material.m_7122_(u, v));
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            observe(() -> material.m_7120_(u, v));
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            observe(() -> material.m_5601_(x, y, z));
            return this;
        }

        @Override
        public void m_5752_() {
            observe(() -> material.m_5752_());
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            observe(() -> material.m_7404_(red, green, blue, alpha));
        }

        @Override
        public void m_141991_() {
            observe(() -> material.m_141991_());
        }
    }

    private static final class Vertices implements VertexConsumer {
        private final Capture owner;
        /**
         * Scratch vertex laid out as position 0..2, RGBA 3..6, UV 7..8 and normal 9..11. It is not
         * cleared between vertices, so any attribute a renderer omits keeps its previous value.
         */
        private final float[] vertex = new float[STRIDE];
        private final float[] quad = new float[STRIDE * 4];
        /**
         * Fixed at construction from the matrix's normal form (JOML's inverse transpose of its 3x3
         * part), so it stays consistent with owner.normalize as long as that matrix is not
         * replaced.
         */
        private final Matrix3f normal;
        /**
         * Starts at 64 vertices (768 floats) and grows on demand.
         */
        private float[] data = new float[STRIDE * 64];
        private int size;
        private int pending;
        /**
         * While true, per-vertex colour calls are ignored in favour of the colour set by m_7404_.
         */
        private boolean constantColor;

        Vertices(Capture owner) {
            this.owner = owner;
            this.normal = owner.normalize.normal(new Matrix3f());
            // Defaults are opaque white and an up-facing normal (0, 1, 0).
            vertex[3] = vertex[4] = vertex[5] = vertex[6] = 1F;
            vertex[10] = 1F;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            Vector3f position = owner.normalize.transformPosition(new Vector3f((float) x, (float) y, (float) z));
            vertex[0] = position.x;
            vertex[1] = position.y;
            vertex[2] = position.z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            if (!constantColor) {
                // Colour bytes are scaled to 0..1, e.g. 128 becomes 128 / 255 ≈ 0.502.
                vertex[3] = red / 255F;
                vertex[4] = green / 255F;
                vertex[5] = blue / 255F;
                vertex[6] = alpha / 255F;
            }
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            vertex[7] = u;
            vertex[8] = v;
            return this;
        }

        /**
         * These two int-pair setters are accepted but not stored; only the float UV at indices
         * 7..8 is kept.
         */
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            Vector3f transformed = normal.transform(new Vector3f(x, y, z));
            // A near-zero normal cannot be normalised, so it is replaced with (0, 1, 0).
            if (transformed.lengthSquared() > 1.0E-12F) {
                transformed.normalize();
            } else {
                transformed.set(0F, 1F, 0F);
            }
            vertex[9] = transformed.x;
            vertex[10] = transformed.y;
            vertex[11] = transformed.z;
            return this;
        }

        @Override
        public void m_5752_() {
            // A NaN or infinite value fails the whole capture instead of storing a broken vertex.
            for (float value : vertex) {
                if (!Float.isFinite(value)) {
                    owner.failed = true;
                    return;
                }
            }
            System.arraycopy(vertex, 0, quad, pending++ * STRIDE, STRIDE);
            if (pending < 4) {
                return;
            }
            pending = 0;
            // The limit covers all textures of the capture, not just this one. The quad is dropped
            // and the capture fails once the total would pass 8192.
            if (owner.vertices + 4 > MAX_VERTICES) {
                owner.failed = true;
                return;
            }
            if ((size + 4) * STRIDE > data.length) {
                // Capacity doubles, capped at 8192 * 12 = 98304 floats. Example: size 64 needs (64
                // + 4) * 12 = 816 > 768, so data grows to 1536. The owner's total cap keeps size
                // within that ceiling.
                data = Arrays.copyOf(data, Math.min(MAX_VERTICES * STRIDE, data.length * 2));
            }
            System.arraycopy(quad, 0, data, size * STRIDE, STRIDE * 4);
            size += 4;
            owner.vertices += 4;
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            // The flag is cleared just long enough for m_6122_ to write the colour, then set so
            // later per-vertex colours are ignored.
            constantColor = false;
            m_6122_(red, green, blue, alpha);
            constantColor = true;
        }

        @Override
        public void m_141991_() {
            constantColor = false;
        }
    }
}
