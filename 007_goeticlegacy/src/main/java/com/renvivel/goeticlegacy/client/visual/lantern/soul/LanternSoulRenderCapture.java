/*
 * Records the vertices a living entity's model writes while it renders, moved into entity-relative
 * space, and hands them to LanternSoulGhostMeshes grouped by texture. begin pushes a Capture onto
 * a static stack and decides whether this entity is recorded at all. wrap swaps the caller's
 * buffer source for one whose consumers feed the real buffers and also, through an Observation, a
 * per-texture Vertices buffer. close pops the stack and publishes whole quads, but only when
 * complete was called and nothing failed. Every limit or bad value fails the whole capture instead
 * of keeping a partial mesh.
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

/** Copies a living entity's rendered model vertices, in entity-relative space, for the ghost mesh. */
public final class LanternSoulRenderCapture {
    /**
     * Cap on vertices summed over all materials of one capture; crossing it fails the capture
     * rather than truncating it.
     */
    static final int MAX_VERTICES = 8_192;
    /**
     * Cap on distinct textures per capture; a thirteenth texture fails the capture.
     */
    static final int MAX_MATERIALS = 12;
    /**
     * Cap on distinct real consumers per capture; past it the capture fails and further consumers
     * are passed through untouched.
     */
    static final int MAX_CONSUMERS = 64;
    /**
     * Floats per stored vertex: position 0-2, RGBA 3-6, UV 7-8, normal 9-11.
     */
    static final int STRIDE = 12;
    /**
     * Innermost open capture; wrapped consumers only record while their own capture is this one.
     */
    private static Capture current;
    /**
     * Limits failure logging to one warning until clear resets it.
     */
    private static boolean reported;

    private LanternSoulRenderCapture() {}

    public static Capture begin(Entity entity, float partial) {
        // The scope is pushed before any check, so every returned scope, even a rejected one, must
        // be closed to restore the previous current.
        Capture scope = new Capture(current);
        current = scope;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Rejected entities leave entity null, which turns wrap into a pass-through and close
            // into a pop only; the distance test compares squared lengths, so 64 blocks becomes
            // 4096.
            if (!(entity instanceof LivingEntity living)
                    || entity instanceof Player || mc.f_91073_ == null
                    || entity.m_9236_() != mc.f_91073_ || !living.m_6084_()
                    || entity.m_213877_() || entity.m_20145_()
                    || Math.abs(RenderSystem.getProjectionMatrix().m33()) > .5F
                    || MirrorReflectionRenderer.isCapturing()
                    || entity.m_20182_().m_82557_(mc.f_91063_
                            .m_109153_().m_90583_()) > 64.0 * 64.0) return scope;
            if (LanternSoulPerformanceCounters.ENABLED)
                LanternSoulPerformanceCounters.candidates += 1L;
            double time = mc.f_91073_.m_46467_() + partial;
            // LanternSoulGhostMeshes can refuse this entity at this time, in which case nothing is
            // recorded.
            if (!LanternSoulGhostMeshes.admit(entity.m_20148_(), time))
                return scope;
            if (LanternSoulPerformanceCounters.ENABLED)
                LanternSoulPerformanceCounters.admitted += 1L;
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES
                    .getKey(entity.m_6095_());
            if (type == null) return scope;
            // From here on a non-null entity marks the scope as active for wrap and close.
            scope.entity = entity.m_20148_();
            scope.type = type;
            scope.time = time;
            scope.materials = new LinkedHashMap<>();
            scope.delegates = new IdentityHashMap<>();
            // Body yaw interpolated by the partial tick, kept so the mesh consumer gets the same
            // angle the matrix used.
            scope.yaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_);
            Vec3 offset = mc.f_91063_.m_109153_().m_90583_()
                    .m_82546_(entity.m_20318_(partial));
            // The product applies the inverse view rotation first, then shifts by camera minus
            // entity position to make the point entity-relative, then rotates about Y by the body
            // yaw.
            scope.normalize = new Matrix4f().rotationY((float) Math
                    .toRadians(scope.yaw)).translate((float) offset.f_82479_,
                    (float) offset.f_82480_, (float) offset.f_82481_).mul(
                    new Matrix4f(RenderSystem.getInverseViewRotationMatrix()));
        } catch (RuntimeException failure) {
            // Any error here leaves the scope failed, so wrap returns the original buffer source.
            scope.fail(failure);
        }
        return scope;
    }

    public static final class Capture implements AutoCloseable {
        private final Capture parent;
        private UUID entity;
        private ResourceLocation type;
        private Matrix4f normalize;
        private double time;
        private float yaw;
        private LinkedHashMap<ResourceLocation, Vertices> materials;
        private IdentityHashMap<VertexConsumer, Observation> delegates;
        /**
         * Set by the caller once rendering finished normally; without it close discards
         * everything.
         */
        private boolean complete;
        private boolean failed;
        private boolean closed;
        /**
         * Running vertex total across all materials, checked against MAX_VERTICES.
         */
        private int vertices;

        private Capture(Capture parent) { this.parent = parent; }

        public void complete() { complete = true; }

        /**
         * Returns the borrowed source itself when the scope is inactive or already failed,
         * otherwise a source that hands out observing consumers.
         */
        public MultiBufferSource wrap(MultiBufferSource borrowed) {
            if (entity == null || failed) return borrowed;
            return type -> {
                VertexConsumer delegate = borrowed.m_6299_(type);
                // A nested capture may be current; the outer scope then stays out of the way and
                // returns the real consumer.
                if (current != this) return delegate;
                Vertices copy = null;
                try {
                    ResourceLocation texture = failed
                            ? null : LanternSoulRenderCapture.texture(type);
                    if (texture != null) {
                        copy = materials.get(texture);
                        if (copy == null) {
                            // Types whose texture is unreadable or unsupported still draw
                            // normally, only with no copy target.
                            if (materials.size() >= MAX_MATERIALS) failed = true;
                            else { copy = new Vertices(this);
                                materials.put(texture, copy); }
                        }
                    }
                } catch (RuntimeException failure) { fail(failure); }
                // Keyed by identity because the same real consumer can come back for several
                // render types.
                Observation tee = delegates.get(delegate);
                if (tee == null) {
                    if (delegates.size() >= MAX_CONSUMERS) {
                        failed = true;
                        return delegate;
                    }
                    tee = new Observation(delegate, this);
                    delegates.put(delegate, tee);
                }
                // Each request retargets the shared observer, so writes go to the material of the
                // most recent request for that consumer.
                tee.copy = failed ? null : copy;
                return tee.compatible;
            };
        }

        /**
         * Marks the capture failed; only the first failure since clear is logged.
         */
        private void fail(RuntimeException failure) {
            failed = true;
            if (!reported) { reported = true;
                LoggerFactory.getLogger(LanternSoulRenderCapture.class)
                        .warn("Skipped optional soul appearance copy", failure); }
        }

        @Override
        public void close() {
            // Idempotent, so a second close cannot pop a parent scope off the stack.
            if (closed) return;
            closed = true;
            current = parent;
            if (!complete || failed || entity == null) return;
            try {
                ArrayList<LanternSoulGhostMeshes.Part> parts =
                        new ArrayList<>();
                for (var entry : materials.entrySet()) {
                    Vertices v = entry.getValue();
                    // A material stuck partway through a quad makes the whole capture unusable, so
                    // nothing is published.
                    if (v.pending != 0) { failed = true; return; }
                    if (v.size > 0) parts.add(new LanternSoulGhostMeshes.Part(
                            entry.getKey(), Arrays.copyOf(v.data, v.size * STRIDE)));
                }
                if (!parts.isEmpty())
                    LanternSoulGhostMeshes.accept(entity, parts, type, yaw, time);
            } catch (RuntimeException failure) { fail(failure); }
        }
    }

    /**
     * Returns the texture of a QUADS type in one of two accepted vertex formats, or null when the
     * type is unsupported.
     */
    private static ResourceLocation texture(RenderType type) {
        if (type.m_173186_() != VertexFormat.Mode.QUADS
                || (type.m_110508_() != DefaultVertexFormat.f_85812_
                && type.m_110508_() != DefaultVertexFormat.f_85811_)
                || !(type instanceof GalesSpearCompositeTypeAccess acc))
            return null;
        RenderStateShard.EmptyTextureStateShard state = ((GalesSpearCompositeStateAccess) (Object)
                acc.goeticlegacy$echoState()).goeticlegacy$echoTexture();
        ResourceLocation texture = ((GalesSpearTextureStateAccess) state)
                .goeticlegacy$echoLocation().orElse(null);
        if (texture == null) return null;
        // Identity comparison against the factory results for this texture, so only types those
        // factories return are accepted.
        boolean supported = type == RenderType.m_110446_(texture)
                || type == RenderType.m_110452_(texture)
                || type == RenderType.m_110443_(texture, true)
                || type == RenderType.m_110443_(texture, false)
                || type == RenderType.m_110448_(texture, true)
                || type == RenderType.m_110448_(texture, false)
                || type == RenderType.m_110454_(texture, true)
                || type == RenderType.m_110454_(texture, false)
                || type == RenderType.m_110470_(texture)
                || type == RenderType.m_110476_(texture)
                || type == RenderType.m_110431_(texture)
                || type == RenderType.m_110467_(texture);
        return supported ? texture : null;
    }

    /**
     * Per-texture buffer that builds one vertex at a time and stores only completed groups of
     * four.
     */
    private static final class Vertices implements VertexConsumer {
        private final Capture owner; private final Matrix3f normal;
        private float[] data = new float[STRIDE * 64];
        /**
         * Defaults stand until a call overwrites them: opaque white colour, UV zero, normal
         * straight up.
         */
        private final float[] vertex = { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0 };
        private final float[] quad = new float[STRIDE * 4];
        /**
         * pending counts vertices in the current quad; defaultColor locks the colour after a fixed
         * colour is set.
         */
        private int size; private int pending; private boolean defaultColor;
        Vertices(Capture owner) { this.owner = owner;
            // Normals use the normal matrix of the same transform so they stay consistent with the
            // moved positions.
            normal = owner.normalize.normal(new Matrix3f()); }
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            Vector3f p = owner.normalize.transformPosition(
                    new Vector3f((float) x, (float) y, (float) z));
            vertex[0] = p.x; vertex[1] = p.y; vertex[2] = p.z; return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            if (!defaultColor) { vertex[3] = r / 255F; vertex[4] = g / 255F;
                vertex[5] = b / 255F; vertex[6] = a / 255F; } return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) {
            vertex[7] = u; vertex[8] = v; return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            Vector3f n = normal.transform(new Vector3f(x, y, z));
            // A near-zero normal cannot be normalized and falls back to straight up.
            if (n.lengthSquared() > 1.0e-12F) n.normalize(); else n.set(0, 1, 0);
            vertex[9] = n.x; vertex[10] = n.y; vertex[11] = n.z; return this;
        }
        @Override public void m_5752_() {
            // Any NaN or infinite component fails the whole capture, and the vertex is dropped.
            for (float f : vertex) if (!Float.isFinite(f)) { owner.failed = true;
                return; }
            System.arraycopy(vertex, 0, quad, pending++ * STRIDE, STRIDE);
            if (LanternSoulPerformanceCounters.ENABLED)
                LanternSoulPerformanceCounters.verticesCopied += 1L;
            // Data is only appended once a quad has all four vertices.
            if (pending < 4) return;
            pending = 0;
            // The limit is checked per quad, so the total always stays a multiple of four.
            if (owner.vertices + 4 > MAX_VERTICES) { owner.failed = true;
                return; }
            // Doubles the array when a quad would not fit; for example 64 stored vertices fill 768
            // floats, the next quad needs 816, and the array grows to 1536.
            if ((size + 4) * STRIDE > data.length)
                data = Arrays.copyOf(data, Math.min(MAX_VERTICES * STRIDE,
                        data.length * 2));
            System.arraycopy(quad, 0, data, size * STRIDE, quad.length);
            size += 4; owner.vertices += 4;
        }
        @Override public void m_7404_(int r, int g, int b, int a) {
            // Writes the colour once, then sets the lock so later per-vertex colours are ignored
            // until the unlock call below.
            defaultColor = false; m_6122_(r, g, b, a); defaultColor = true; }
        @Override public void m_141991_() { defaultColor = false; }
    }

    /**
     * Observer that, combined with the real consumer by EntityVertexConsumers.tee, forwards each
     * vertex call into the current material buffer.
     */
    private static final class Observation implements VertexConsumer {
        private final VertexConsumer compatible;
        private VertexConsumer copy;
        private final Capture owner;
        Observation(VertexConsumer delegate, Capture owner) {
            this.owner = owner;
            compatible = EntityVertexConsumers.tee(delegate, this, owner::fail);
        }
        private void observe(Runnable operation) {
            // Calls are dropped when another capture is current, no material is targeted, or the
            // capture already failed; exceptions fail the capture instead of escaping.
            if (current != owner || copy == null || owner.failed) return;
            try { operation.run(); } catch (RuntimeException failure) {
                owner.fail(failure); } }
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            observe(() -> copy.m_5483_(x, y, z)); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            observe(() -> copy.m_6122_(r, g, b, a)); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) {
            observe(() -> copy.m_7421_(u, v)); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) {
            observe(() -> copy.m_7122_(u, v)); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) {
            observe(() -> copy.m_7120_(u, v)); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            observe(() -> copy.m_5601_(x, y, z)); return this; }
        @Override public void m_5752_() { observe(() -> copy.m_5752_()); }
        @Override public void m_7404_(int r, int g, int b, int a) {
            observe(() -> copy.m_7404_(r, g, b, a)); }
        @Override public void m_141991_() { observe(() -> copy.m_141991_()); }
    }

    /**
     * Re-enables the one-time failure warning.
     */
    public static void clear() { reported = false; }
}
