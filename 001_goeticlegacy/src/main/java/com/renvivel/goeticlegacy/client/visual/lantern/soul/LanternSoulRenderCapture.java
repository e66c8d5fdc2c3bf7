/*
 * Copies an entity's own rendered geometry while normal rendering passes through it, so the mesh
 * can be handed to LanternSoulGhostMeshes. begin pushes a Capture onto a static stack made of
 * current and each parent, decides whether the entity qualifies, and stores a transform into
 * entity-local space. wrap then puts a Tee around each vertex consumer, so every call reaches the
 * real buffer and, for supported textured quad types, also a per-texture Vertices buffer. Callers
 * call complete() after a successful render and then close(), which pops the stack and publishes
 * the parts. Any failure or limit breach marks the capture failed, so nothing is published, while
 * drawing itself is left unchanged.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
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

public final class LanternSoulRenderCapture {
    /**
     * These are limits that fail the capture rather than let it grow: 8192 vertices in total
     * across all textures, 12 distinct textures and 64 distinct real consumers. STRIDE is the
     * number of floats per stored vertex, laid out as position 0-2, RGBA 3-6, UV 7-8 and normal
     * 9-11.
     */
    static final int MAX_VERTICES = 8192, MAX_MATERIALS = 12, MAX_CONSUMERS = 64, STRIDE = 12;
    /**
     * current is the innermost open capture and forms a stack with each Capture's parent; reported
     * limits the warning log to one per clear() call.
     */
    private static Capture current; private static boolean reported;
    private LanternSoulRenderCapture() {}
    /**
     * Always pushes and returns a new scope, even when the entity is rejected, so the caller must
     * close it to restore the previous current. A rejected scope keeps entity null, so wrap passes
     * the buffer source through and close publishes nothing.
     */
    public static Capture begin(Entity entity, float partial) {
        Capture scope = new Capture(current); current = scope;
        // Only nearby living non-player entities in the client world, rendered with a perspective projection
        try { Minecraft mc = Minecraft.m_91087_();
            if (!(entity instanceof LivingEntity living) || entity instanceof Player || mc.f_91073_ == null
                    || entity.m_9236_() != mc.f_91073_ || !living.m_6084_() || entity.m_213877_() || entity.m_20145_()
                    || Math.abs(RenderSystem.getProjectionMatrix().m33()) > .5F || MirrorReflectionRenderer.isCapturing()
                    || entity.m_20182_().m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 4096D) return scope;
            double time = mc.f_91073_.m_46467_() + partial;
            // LanternSoulGhostMeshes decides by UUID and time whether to take a capture now; if it
            // refuses, the scope stays inactive.
            if (!LanternSoulGhostMeshes.admit(entity.m_20148_(), time)) return scope;
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (type == null) return scope;
            // Setting entity is what activates the scope; the remaining fields are only read by
            // Vertices and close.
            scope.entity = entity.m_20148_(); scope.type = type; scope.time = time;
            scope.yaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_);
            // Maps captured vertices into an entity-local space facing the body yaw
            Vec3 offset = mc.f_91063_.m_109153_().m_90583_().m_82546_(entity.m_20318_(partial));
            // JOML composes right to left, so each vertex is first turned by the inverse view
            // rotation, then shifted by camera position minus the entity's interpolated position,
            // then rotated by the yaw.
            scope.normalize = new Matrix4f().rotationY((float) Math.toRadians(scope.yaw))
                    .translate((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_)
                    .mul(new Matrix4f(RenderSystem.getInverseViewRotationMatrix()));
        } catch (RuntimeException failure) { scope.fail(failure); }
        // A failure after entity was set still leaves failed true, so both wrap and close fall
        // back to doing nothing.
        return scope;
    }
    /**
     * Holds one entity's recorded materials and records only while it is the static current, so an
     * inner capture opened for another entity suspends it until that inner one closes.
     */
    public static final class Capture implements AutoCloseable {
        private final Capture parent; private UUID entity; private ResourceLocation type; private Matrix4f normalize;
        /**
         * The map keeps insertion order, so parts are published in the order their textures were
         * first seen.
         */
        private double time; private float yaw; private final LinkedHashMap<ResourceLocation, Vertices> materials = new LinkedHashMap<>();
        /**
         * Keyed by identity of the real consumer, so the same Tee is reused whenever a render type
         * hands back the same buffer object.
         */
        private final IdentityHashMap<VertexConsumer, Tee> delegates = new IdentityHashMap<>();
        /**
         * vertices is the running total across all materials and is checked against MAX_VERTICES.
         */
        private boolean complete, failed, closed; private int vertices;
        private Capture(Capture parent) { this.parent = parent; }
        public void complete() { complete = true; }
        /**
         * Each lookup fetches the real consumer first and returns it bare whenever another capture
         * is current. A type with an unsupported texture still gets a Tee, but with no copy, so
         * its vertices are drawn and not recorded. A 13th distinct texture marks the capture
         * failed.
         */
        public MultiBufferSource wrap(MultiBufferSource borrowed) { if (entity == null || failed) return borrowed; return type -> { VertexConsumer delegate = borrowed.m_6299_(type); if (current != this) return delegate;
            Vertices copy = null; try { ResourceLocation texture = failed ? null : texture(type); if (texture != null) { copy = materials.get(texture);
                if (copy == null) { if (materials.size() >= MAX_MATERIALS) failed = true; else materials.put(texture, copy = new Vertices(this)); } } }
            catch (RuntimeException failure) { fail(failure); }
            // A 65th distinct real consumer fails the capture and is returned unwrapped, so
            // rendering carries on.
            Tee tee = delegates.get(delegate); if (tee == null) { if (delegates.size() >= MAX_CONSUMERS) { failed = true; return delegate; } delegates.put(delegate, tee = new Tee(delegate, this)); }
            // The copy target is reassigned on every lookup, so a reused consumer records into
            // whichever texture was requested most recently.
            tee.copy = failed ? null : copy; return tee; }; }
        /**
         * Only the first failure is logged until clear() resets reported; later failures only set
         * failed.
         */
        private void fail(RuntimeException failure) { failed = true; if (!reported) { reported = true; LoggerFactory.getLogger(LanternSoulRenderCapture.class).warn("Skipped optional soul appearance copy", failure); } }
        /**
         * close is idempotent and always restores parent first. Publishing needs complete() to
         * have been called, no failure and an accepted entity.
         */
        @Override public void close() { if (closed) return; closed = true; current = parent; if (!complete || failed || entity == null) return;
            try { ArrayList<LanternSoulGhostMeshes.Part> parts = new ArrayList<>();
                for (Map.Entry<ResourceLocation, Vertices> entry : materials.entrySet()) { Vertices v = entry.getValue();
                    // A texture left with 1 to 3 buffered vertices means a quad was cut short, so
                    // the whole capture is dropped; otherwise data is trimmed to exactly size
                    // vertices.
                    if (v.pending != 0) { failed = true; return; } if (v.size > 0) parts.add(new LanternSoulGhostMeshes.Part(entry.getKey(), Arrays.copyOf(v.data, v.size * STRIDE))); }
                // Textures with no committed quads are left out, and nothing is sent when every
                // texture is empty.
                if (!parts.isEmpty()) LanternSoulGhostMeshes.accept(entity, parts, type, yaw, time);
            } catch (RuntimeException failure) { fail(failure); } }
    }
    /**
     * Returns the texture to key a render type under, or null to forward it without copying. Only
     * quad-mode types in one of the two accepted vertex formats that expose the mixin texture
     * accessors qualify.
     */
    private static ResourceLocation texture(RenderType type) {
        if (type.m_173186_() != VertexFormat.Mode.QUADS || (type.m_110508_() != DefaultVertexFormat.f_85812_ && type.m_110508_() != DefaultVertexFormat.f_85811_)
                || !(type instanceof GalesSpearCompositeTypeAccess access)) return null;
        GalesSpearTextureStateAccess state = (GalesSpearTextureStateAccess)(Object)((GalesSpearCompositeStateAccess)(Object)access.goeticlegacy$echoState()).goeticlegacy$echoTexture();
        ResourceLocation texture = state.goeticlegacy$echoLocation().orElse(null); if (texture == null) return null;
        // Only accept render types that are exactly the standard entity types for this texture
        boolean supported = type == RenderType.m_110446_(texture) || type == RenderType.m_110452_(texture)
                || type == RenderType.m_110443_(texture, true) || type == RenderType.m_110443_(texture, false)
                || type == RenderType.m_110448_(texture, true) || type == RenderType.m_110448_(texture, false)
                || type == RenderType.m_110454_(texture, true) || type == RenderType.m_110454_(texture, false)
                || type == RenderType.m_110470_(texture) || type == RenderType.m_110476_(texture)
                || type == RenderType.m_110431_(texture) || type == RenderType.m_110467_(texture);
        // The comparison is by identity, so a type with the same texture built elsewhere is
        // rejected unless the factory returns that very instance.
        return supported ? texture : null;
    }
    /**
     * A recording consumer for one texture: the setter calls overwrite a single scratch vertex,
     * which is copied out when the vertex is ended.
     */
    private static final class Vertices implements VertexConsumer {
        /**
         * data starts with room for 64 vertices (768 / 12) and doubles on demand, capped at
         * MAX_VERTICES * STRIDE.
         */
        private final Capture owner; private final Matrix3f normal; private float[] data = new float[768];
        /**
         * vertex holds the defaults used when a setter is not called: opaque white, UV 0,0 and
         * normal (0,1,0). quad gathers four vertices before they are committed, pending counts the
         * vertices buffered so far, and defaultColor makes per-vertex colour calls be ignored.
         */
        private final float[] vertex = {0,0,0,1,1,1,1,0,0,0,1,0}, quad = new float[STRIDE * 4]; private int size, pending; private boolean defaultColor;
        /**
         * Normals go through the normal matrix of normalize so they stay perpendicular under its
         * transform.
         */
        Vertices(Capture owner) { this.owner = owner; normal = owner.normalize.normal(new Matrix3f()); }
        @Override public VertexConsumer m_5483_(double x, double y, double z) { Vector3f p = owner.normalize.transformPosition(new Vector3f((float) x,(float) y,(float) z)); vertex[0]=p.x; vertex[1]=p.y; vertex[2]=p.z; return this; }
        /**
         * Integer channels become floats from 0 to 1, e.g. 255 gives 1.0 and 128 about 0.502.
         */
        @Override public VertexConsumer m_6122_(int r,int g,int b,int a) { if (!defaultColor) { vertex[3]=r/255F; vertex[4]=g/255F; vertex[5]=b/255F; vertex[6]=a/255F; } return this; }
        @Override public VertexConsumer m_7421_(float u,float v) { vertex[7]=u; vertex[8]=v; return this; }
        /**
         * Tee forwards these integer-pair setters, but they are not stored in the copy.
         */
        @Override public VertexConsumer m_7122_(int u,int v) { return this; } @Override public VertexConsumer m_7120_(int u,int v) { return this; }
        /**
         * A near-zero normal can't be normalized, so (0,1,0) is used instead of producing NaN.
         */
        @Override public VertexConsumer m_5601_(float x,float y,float z) { Vector3f n = normal.transform(new Vector3f(x,y,z)); if (n.lengthSquared() > 1.0E-12F) n.normalize(); else n.set(0,1,0); vertex[9]=n.x; vertex[10]=n.y; vertex[11]=n.z; return this; }
        // Vertices are buffered per quad and only committed once all four are finite
        @Override public void m_5752_() { for (float f : vertex) if (!Float.isFinite(f)) { owner.failed = true; return; }
            // On the fourth vertex pending wraps to 0 and the shared total is checked: with 8188
            // stored the next quad fits exactly and the one after fails the capture.
            System.arraycopy(vertex,0,quad,pending++ * STRIDE,STRIDE); if (pending < 4) return; pending = 0; if (owner.vertices + 4 > MAX_VERTICES) { owner.failed = true; return; }
            // Growth example: at size 64 the next quad needs (64+4)*12 = 816 floats, more than
            // 768, so data doubles to 1536.
            if ((size + 4) * STRIDE > data.length) data = Arrays.copyOf(data, Math.min(MAX_VERTICES * STRIDE, data.length * 2));
            System.arraycopy(quad,0,data,size * STRIDE,quad.length); size += 4; owner.vertices += 4; }
        /**
         * A default colour is written once with the flag lowered, then the flag blocks later
         * per-vertex colours until the other method clears it.
         */
        @Override public void m_7404_(int r,int g,int b,int a) { defaultColor = false; m_6122_(r,g,b,a); defaultColor = true; } @Override public void m_141991_() { defaultColor = false; }
    }
    /**
     * Sends every call to the real consumer first and then mirrors it into copy, so the copy side
     * never changes what is drawn.
     */
    private static final class Tee implements VertexConsumer { private final VertexConsumer delegate; private VertexConsumer copy; private final Capture owner;
        Tee(VertexConsumer d, Capture o) { delegate = d; owner = o; }
        /**
         * Mirroring happens only while the owner is current, has a copy target and has not failed;
         * an exception in the copy fails the capture instead of escaping into rendering.
         */
        private void observe(Runnable r) { if (current == owner && copy != null && !owner.failed) try { r.run(); } catch (RuntimeException e) { owner.fail(e); } }
        @Override public VertexConsumer m_5483_(double x,double y,double z) { delegate.m_5483_(x,y,z); observe(() -> copy.m_5483_(x,y,z)); return this; }
        @Override public VertexConsumer m_6122_(int r,int g,int b,int a) { delegate.m_6122_(r,g,b,a); observe(() -> copy.m_6122_(r,g,b,a)); return this; }
        @Override public VertexConsumer m_7421_(float u,float v) { delegate.m_7421_(u,v); observe(() -> copy.m_7421_(u,v)); return this; }
        @Override public VertexConsumer m_7122_(int u,int v) { delegate.m_7122_(u,v); observe(() -> copy.m_7122_(u,v)); return this; }
        @Override public VertexConsumer m_7120_(int u,int v) { delegate.m_7120_(u,v); observe(() -> copy.m_7120_(u,v)); return this; }
        @Override public VertexConsumer m_5601_(float x,float y,float z) { delegate.m_5601_(x,y,z); observe(() -> copy.m_5601_(x,y,z)); return this; }
        @Override public void m_5752_() { delegate.m_5752_(); observe(() -> copy.m_5752_()); }
        @Override public void m_7404_(int r,int g,int b,int a) { delegate.m_7404_(r,g,b,a); observe(() -> copy.m_7404_(r,g,b,a)); }
        @Override public void m_141991_() { delegate.m_141991_(); observe(() -> copy.m_141991_()); }
    }
    /**
     * Re-arms the one-time failure warning.
     */
    public static void clear() { reported = false; }
}
