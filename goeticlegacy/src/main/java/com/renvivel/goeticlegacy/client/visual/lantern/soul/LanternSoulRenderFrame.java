/*
 * Takes a snapshot of the world camera each frame and turns anchor samples into body transforms in
 * world space. world() records, at the sky stage, the combined view, the projection, their
 * inverses, the camera position and the GL viewport, tagged with the LanternSoulAnchors frame
 * number. current() and matchesViewport() gate every later use on that frame and viewport still
 * holding. resolve() maps a sample's pose either straight through the inverse view or, for
 * first-person hands drawn with their own projection, by fitting an affine transform to
 * re-projected points and checking it.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

public final class LanternSoulRenderFrame {
    /**
     * frame is -1 when no snapshot is held; both clear() and a non-invertible matrix reset it.
     */
    private static long frame = -1L; private static Matrix4f view, projection, inverseView, inverseProjection;
    private static Vec3 camera; private static int[] viewport; private LanternSoulRenderFrame() {}
    public static final class Resolved {
        private final Matrix4f relative; public final Vec3 origin; public final LanternSoulBodyBounds.Bounds bounds;
        Resolved(Matrix4f relative, Vec3 origin, LanternSoulBodyBounds.Bounds bounds) { this.relative = new Matrix4f(relative); this.origin = origin; this.bounds = bounds; body(); }
        public LanternSoulCapturePath.Body body() { return new LanternSoulCapturePath.Body(relative, bounds, origin); }
    }
    @SubscribeEvent public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || MirrorReflectionRenderer.isCapturing()) return;
        // view combines the model-view matrix with the top pose of the event's pose stack.
        frame = LanternSoulAnchors.currentFrame(); view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        projection = new Matrix4f(event.getProjectionMatrix()); inverseView = new Matrix4f(view).invert();
        inverseProjection = new Matrix4f(projection).invert(); camera = event.getCamera().m_90583_(); viewport = new int[4];
        // If either matrix can't be inverted to finite values, the snapshot is dropped and
        // current() stays false for this frame.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport); if (!inverseView.isFinite() || !inverseProjection.isFinite()) clear();
    }
    /**
     * The snapshot becomes stale once LanternSoulAnchors moves on to a new frame.
     */
    public static boolean current() { return frame == LanternSoulAnchors.currentFrame() && view != null; }
    /**
     * Copies are returned, so callers can't alter the stored matrices.
     */
    public static Matrix4f view() { return new Matrix4f(view); } public static Matrix4f projection() { return new Matrix4f(projection); }
    public static Vec3 camera() { return camera; }
    public static boolean matchesViewport() {
        if (!current() || viewport == null) return false; int[] actual = new int[4];
        // Compares against the live GL viewport, so resolving while a different viewport is set is
        // refused.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, actual); return Arrays.equals(viewport, actual);
    }
    public static boolean fullViewport(int width, int height) {
        // True only for a viewport that starts at 0,0 and has exactly the given size.
        return matchesViewport() && viewport[0] == 0 && viewport[1] == 0 && viewport[2] == width && viewport[3] == height;
    }
    @Nullable static Resolved resolve(LanternSoulAnchors.Sample sample) {
        // Any runtime exception during resolution is treated as unsupported and yields null.
        try { return resolveSupported(sample); } catch (RuntimeException unsupportedDomain) { return null; }
    }
    @Nullable private static Resolved resolveSupported(LanternSoulAnchors.Sample sample) {
        if (!current() || sample.frame != frame || !matchesViewport()) return null;
        ItemDisplayContext context = sample.key.context(); boolean first = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        boolean third = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Only hand contexts and NONE are supported; actual takes sample-local points into the
        // sample's view space.
        if (!first && !third && context != ItemDisplayContext.NONE) return null; Matrix4f actual = sample.view().mul(sample.bodyPose());
        // Outside first person the sample must use the world projection to within 0.0001 per
        // element, so the body transform is simply inverseView times actual.
        if (!first) { if (!projection.equals(sample.projection(), .0001F)) return null; Matrix4f body = new Matrix4f(inverseView).mul(actual); return body.isFinite() ? new Resolved(body, camera, sample.bounds) : null; }
        // First-person hands use their own projection: rebuild an affine world transform from projected sample points
        Vec3 center = sample.bounds.center(), c = handPoint(center, actual, sample.projection()); double step = .0625;
        Vec3 x = handPoint(center.m_82520_(step,0,0), actual, sample.projection()), y = handPoint(center.m_82520_(0,step,0), actual, sample.projection()), z = handPoint(center.m_82520_(0,0,step), actual, sample.projection());
        if (c == null || x == null || y == null || z == null) return null;
        // Finite differences over 1/16 of a unit are scaled back to per-unit columns, e.g. a
        // 0.03125 shift over a 0.0625 step becomes 0.5.
        x = x.m_82546_(c).m_82490_(1 / step); y = y.m_82546_(c).m_82490_(1 / step); z = z.m_82546_(c).m_82490_(1 / step);
        // offset makes the fit send center exactly to c: with unit columns, center (0,1,0) and c
        // (5,6,7), it is (5,5,7).
        Vec3 offset = c.m_82546_(x.m_82490_(center.f_82479_)).m_82546_(y.m_82490_(center.f_82480_)).m_82546_(z.m_82490_(center.f_82481_));
        // JOML takes these arguments column by column, so x, y and z become the basis columns and
        // offset becomes the translation.
        Matrix4f body = new Matrix4f((float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_, 0, (float) y.f_82479_, (float) y.f_82480_, (float) y.f_82481_, 0, (float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_, 0, (float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_, 1);
        // Reject the affine fit unless all bounds corners and the mouth land where the exact mapping puts them
        for (int i = 0; i < 9; i++) { Vec3 p = i == 8 ? sample.bounds.mouth() : center.m_82520_(((i & 1) == 0 ? -1 : 1) * sample.bounds.half().f_82479_, ((i & 2) == 0 ? -1 : 1) * sample.bounds.half().f_82480_, ((i & 4) == 0 ? -1 : 1) * sample.bounds.half().f_82481_); Vec3 exact = handPoint(p, actual, sample.projection()); Vector3f affine = body.transformPosition(new Vector3f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)); if (exact == null || exact.m_82557_(new Vec3(affine.x, affine.y, affine.z)) > 1.0E-6) return null; }
        return body.isFinite() ? new Resolved(body, camera, sample.bounds) : null;
    }
    @Nullable private static Vec3 handPoint(Vec3 local, Matrix4f actual, Matrix4f handProjection) {
        // Points whose w is near zero or not finite can't be projected.
        Vector4f point = actual.transform(new Vector4f((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_, 1)); if (!Float.isFinite(point.w) || Math.abs(point.w) < 1.0E-6) return null;
        float depth = -point.z / point.w; Vector4f clip = handProjection.transform(new Vector4f(point));
        // Rejects points at or behind the camera under either projection.
        if (!Float.isFinite(depth) || depth <= 1.0E-5 || !Float.isFinite(clip.w) || clip.w <= 1.0E-5) return null;
        // Unproject the screen position through the world projection at the same view depth
        Vector4f ray = inverseProjection.transform(new Vector4f(clip.x / clip.w, clip.y / clip.w, 0, 1));
        // The near-plane point is divided through to 3D and must lie at negative view z.
        if (!Float.isFinite(ray.w) || Math.abs(ray.w) < 1.0E-6) return null; ray.div(ray.w); if (!Float.isFinite(ray.z) || ray.z >= -1.0E-5) return null;
        // Scaling puts the ray at the original view depth: depth 2 and ray z -0.05 give scale 40,
        // so (0.1, 0.2) becomes (4, 8). inverseView then maps the point to world space.
        float scale = -depth / ray.z; ray.set(ray.x * scale, ray.y * scale, -depth, 1); inverseView.transform(ray);
        Vec3 result = new Vec3(ray.x, ray.y, ray.z); return Double.isFinite(result.m_82556_()) ? result : null;
    }
    /**
     * Drops the snapshot, so current() is false until the next world() call.
     */
    public static void clear() { frame = -1L; inverseProjection = inverseView = projection = view = null; camera = null; viewport = null; }
}
