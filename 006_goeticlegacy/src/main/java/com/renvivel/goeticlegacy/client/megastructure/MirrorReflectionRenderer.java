/*
 * Renders a mirror's reflection by drawing the level a second time from a camera mirrored across
 * one requested plane, into an offscreen colour target that the mirror shader later samples. Other
 * code calls requestPlanes each time it scans for mirror surfaces, and calls captureFrame once per
 * frame to refresh the reflection, at most one plane at a time. When a mirror face is drawn, bind
 * passes the captured texture, the plane and the reflected view-projection to that shader, or
 * returns false so the caller can fall back. All state is static and shared between these calls.
 * An adaptive frame interval and a cooldown limit how often the costly second render runs.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.mixin.render.GameRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MirrorReflectionRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MirrorReflectionRenderer.class);
    /**
     * Distance, in blocks, by which the clip plane is pushed along the mirror normal, so geometry
     * lying exactly on the mirror surface is not clipped.
     */
    private static final float CLIP_EPSILON = 0.01f;
    private static final long DIAGNOSTIC_INTERVAL_NS = 3_000_000_000L;
    private static final long PERFORMANCE_WARNING_INTERVAL_NS = 10_000_000_000L;
    /**
     * Bounds for the number of captureFrame calls between two captures of the same plane;
     * updateCaptureBudget moves the interval between 4 and 20.
     */
    private static final int MIN_CAPTURE_INTERVAL_FRAMES = 4;
    private static final int MAX_CAPTURE_INTERVAL_FRAMES = 20;
    private static final long SLOW_CAPTURE_NS = 40_000_000L;
    private static final long SEVERE_CAPTURE_NS = 250_000_000L;
    /**
     * Number of captureFrame calls for which captures stop after a failed or severe capture.
     */
    private static final long FUSE_COOLDOWN_FRAMES = 120L;
    /**
     * Caps how many planes requestPlanes keeps; only the first is captured, and with a cap of 1
     * only the first distinct surface survives.
     */
    static final int MAX_ACTIVE_PLANES = 1;

    /**
     * Equality of this record is the map key for captures, so plane() reduces every surface to a
     * canonical point for the match to work.
     */
    private record Plane(Vec3 point, Vec3 normal) {}
    record Surface(Vec3 point, Direction face) {}

    private static List<Plane> requested = List.of();
    /**
     * Insertion order only affects the order planes appear in captureSummary.
     */
    private static final Map<Plane, Capture> captures = new LinkedHashMap<>();
    private static boolean capturing;
    private static long captureFrameIndex;
    private static int captureIntervalFrames = MIN_CAPTURE_INTERVAL_FRAMES;
    private static int fastCaptureStreak;
    /**
     * -1 means no cooldown is active; the comparison in captureFrame treats any frame index of 0
     * or more as past it.
     */
    private static long suspendedUntilFrame = -1;
    private static long nextBindDiagnostic;
    private static long nextCaptureDiagnostic;
    private static long nextPerformanceWarning;
    private static int lastSurfaceBlocks = -1;
    private static int lastSurfaceCandidates = -1;
    private static int lastSurfaceRequested = -1;

    /**
     * Replaces the whole request list rather than adding to it, so a caller that stops reporting a
     * plane causes its capture to be freed on the next captureFrame.
     */
    public static void requestPlanes(Collection<Surface> surfaces) {
        List<Plane> next = new ArrayList<>(MAX_ACTIVE_PLANES);
        for (Surface surface : surfaces) {
            Plane plane = plane(surface.point(), surface.face());
            // Surfaces on the same plane, for example adjacent blocks with the same face, produce
            // equal Plane records and are merged here.
            if (!next.contains(plane)) next.add(plane);
            if (next.size() >= MAX_ACTIVE_PLANES) break;
        }
        // The list is made immutable before being stored and compared, so the equals check logs
        // only when the set of planes really changes.
        next = List.copyOf(next);
        if (!next.equals(requested) && ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) {
            LOGGER.info("[MirrorReflection] REQUEST_UPDATE count={} planes={}",
                    next.size(), describe(next));
        }
        requested = next;
    }

    /**
     * Builds a canonical plane from a face's unit normal and any point on it by keeping only the
     * point's offset along the normal.
     */
    private static Plane plane(Vec3 point, Direction face) {
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        // Example: point (3.5, 64, 7.2) with a normal of (0, 0, 1) gives a dot product of 7.2 and
        // a stored point of (0, 0, 7.2), the same for every point on that face plane.
        return new Plane(normal.m_82490_(point.m_82526_(normal)), normal);
    }

    public static void clearRequests() {
        if (!requested.isEmpty() && ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) {
            LOGGER.info("[MirrorReflection] REQUEST_CLEAR previous={}", describe(requested));
        }
        requested = List.of();
    }

    /**
     * Drops all requests, frees every capture target and returns the budget and diagnostic
     * counters to their start values.
     */
    public static void reset() {
        clearRequests();
        ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
        if (shader != null) {
            AbstractTexture atlas = Minecraft.m_91087_().m_91097_().m_118506_(TextureAtlas.f_118259_);
            // Points the shader's ReflectionColor sampler back at the block atlas texture before
            // the capture targets are destroyed below, so it no longer names a freed texture.
            shader.m_173350_("ReflectionColor", atlas.m_117963_());
        }
        captures.values().forEach(capture -> {
            if (capture.target != null) capture.target.m_83930_();
        });
        captures.clear();
        captureFrameIndex = 0L;
        captureIntervalFrames = MIN_CAPTURE_INTERVAL_FRAMES;
        fastCaptureStreak = 0;
        suspendedUntilFrame = -1L;
        nextPerformanceWarning = 0;
        lastSurfaceBlocks = -1;
        lastSurfaceCandidates = -1;
        lastSurfaceRequested = -1;
    }

    /**
     * Logs the result of a surface scan only when one of the three counts differs from the last
     * report; the stored counts start at -1, so the first call always logs.
     */
    public static void reportSurfaceSelection(int mirrorBlocks, int candidatePlanes,
            int selectedPlanes, Vec3 camera) {
        if (mirrorBlocks == lastSurfaceBlocks && candidatePlanes == lastSurfaceCandidates
                && selectedPlanes == lastSurfaceRequested) return;
        if (ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) {
            LOGGER.info("[MirrorReflection] SURFACE_SCAN blocks={} candidates={} selected={} camera={}",
                    mirrorBlocks, candidatePlanes, selectedPlanes, format(camera));
        }
        lastSurfaceBlocks = mirrorBlocks;
        lastSurfaceCandidates = candidatePlanes;
        lastSurfaceRequested = selectedPlanes;
    }

    /**
     * True only while captureFrame is inside its second level render, which lets other rendering
     * code tell the reflection pass from the normal one.
     */
    public static boolean isCapturing() { return capturing; }

    /**
     * Returns true only when a capture exists for this exact plane, has a target, has completed at
     * least once since its last reset, and no shader pack is active; otherwise it logs the first
     * failing reason and returns false without touching the shader.
     */
    public static boolean bind(ShaderInstance shader, Vec3 point, Direction face) {
        Plane requestedPlane = plane(point, face);
        Capture captured = captures.get(requestedPlane);
        Boolean shaderPack = ShaderPackDetector.isShaderPackActive();
        // Reasons are checked in this order, so a missing capture is reported before a missing
        // target, and so on.
        String failure = captured == null ? "NO_CAPTURE" : captured.target == null ? "NO_TARGET"
                : !captured.ready ? "NOT_READY"
                : Boolean.TRUE.equals(shaderPack) ? "SHADER_PACK_ACTIVE" : null;
        if (failure != null) {
            logBindState("MISS:" + failure,
                    "[MirrorReflection] BIND_MISS reason={} plane={} requested={} captures={} shaderPack={}",
                    failure, describe(requestedPlane), describe(requested), captureSummary(), shaderPack);
            return false;
        }

        // Binds the reflection target's colour texture to the shader's ReflectionColor sampler.
        shader.m_173350_("ReflectionColor", captured.target.m_83975_());
        if (ModShaders.mirrorAnomalyReflectionNormal != null) {
            ModShaders.mirrorAnomalyReflectionNormal.m_5889_(
                    (float) captured.plane.normal.f_82479_,
                    (float) captured.plane.normal.f_82480_,
                    (float) captured.plane.normal.f_82481_);
        }
        if (ModShaders.mirrorAnomalyReflectionPlane != null) {
            // The plane is passed as its signed distance from the origin along the normal, which
            // is point·normal; together with the normal this defines the mirror plane.
            ModShaders.mirrorAnomalyReflectionPlane
                    .m_5985_((float) captured.plane.point.m_82526_(captured.plane.normal));
        }
        if (ModShaders.mirrorAnomalyReflectionViewProj != null) {
            ModShaders.mirrorAnomalyReflectionViewProj.m_5679_(captured.viewProjection);
        }
        logBindState("HIT", "[MirrorReflection] BIND_OK plane={} texture={} size={}x{} captures={}",
                describe(captured.plane), captured.target.m_83975_(),
                captured.target.f_83915_, captured.target.f_83916_, captureSummary());
        return true;
    }

    /**
     * Refreshes the reflection texture for the first requested plane. It frees captures whose
     * plane is no longer requested, bails out when nothing is requested, a shader pack is active
     * or no level or player exists, then creates or resizes the target and enforces the interval
     * and cooldown before rendering.
     */
    public static void captureFrame(float partialTick) {
        if (capturing) {
            logCaptureState("REENTRANT", "[MirrorReflection] CAPTURE_SKIP reason=REENTRANT");
            return;
        }

        // Each dropped capture first has the sampler reset to the atlas, then its target
        // destroyed.
        captures.entrySet().removeIf(entry -> {
            if (requested.contains(entry.getKey())) return false;
            ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
            if (shader != null) {
                AbstractTexture atlas = Minecraft.m_91087_().m_91097_()
                        .m_118506_(TextureAtlas.f_118259_);
                shader.m_173350_("ReflectionColor", atlas.m_117963_());
            }
            entry.getValue().target.m_83930_();
            return true;
        });

        // The idle message is logged only if a scan recently found mirror blocks or captures still
        // exist, to avoid noise when no mirror is near.
        if (requested.isEmpty()) {
            if (lastSurfaceBlocks > 0 || !captures.isEmpty()) {
                logCaptureState("NO_REQUEST", "[MirrorReflection] CAPTURE_IDLE reason=NO_REQUEST captures={}",
                        captureSummary());
            }
            return;
        }
        // While a shader pack is active every capture is marked not ready, so bind reports
        // SHADER_PACK_ACTIVE or NOT_READY until a new capture succeeds.
        Boolean shaderPack = ShaderPackDetector.isShaderPackActive();
        if (Boolean.TRUE.equals(shaderPack)) {
            captures.values().forEach(capture -> capture.ready = false);
            logCaptureState("SHADER_PACK",
                    "[MirrorReflection] CAPTURE_SKIP reason=SHADER_PACK_ACTIVE requested={}",
                    describe(requested));
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            logCaptureState("NO_WORLD",
                    "[MirrorReflection] CAPTURE_SKIP reason=NO_WORLD level={} player={}",
                    minecraft.f_91073_ != null, minecraft.f_91074_ != null);
            return;
        }

        // Only index 0 is ever captured, matching MAX_ACTIVE_PLANES.
        Plane plane = requested.get(0);
        Capture captured = captures.computeIfAbsent(plane, Capture::new);
        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        if (captured.target == null) {
            captured.target = new TextureTarget(width, height, true, Minecraft.f_91002_);
            if (ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) {
                LOGGER.info("[MirrorReflection] TARGET_CREATE plane={} fbo={} texture={} size={}x{} textureValid={}",
                        describe(plane), captured.target.f_83920_, captured.target.m_83975_(), width, height,
                        GL11.glIsTexture(captured.target.m_83975_()));
            }
        } else if (captured.target.f_83915_ != width || captured.target.f_83916_ != height) {
            // Resizing discards the old contents, so the capture is marked not ready and its last
            // attempt cleared so the next check captures at once.
            captured.target.m_83941_(width, height, Minecraft.f_91002_);
            captured.ready = false;
            captured.lastAttemptFrame = -1L;
            if (ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) {
                LOGGER.info("[MirrorReflection] TARGET_RESIZE plane={} fbo={} texture={} size={}x{} textureValid={}",
                        describe(plane), captured.target.f_83920_, captured.target.m_83975_(), width, height,
                        GL11.glIsTexture(captured.target.m_83975_()));
            }
        }
        TextureTarget target = captured.target;

        // The counter advances on every call that gets this far, even when the capture is then
        // skipped, so intervals and cooldowns count these calls, not game ticks.
        long frameIndex = captureFrameIndex++;
        if (frameIndex < suspendedUntilFrame) return;
        // Example: last attempt at 10 with an interval of 4 skips calls 11 to 13 and captures
        // again at 14.
        if (captured.lastAttemptFrame >= 0
                && frameIndex - captured.lastAttemptFrame < captureIntervalFrames) {
            return;
        }
        captured.lastAttemptFrame = frameIndex;

        Camera source = minecraft.f_91063_.m_109153_();
        Vec3 reflectedPosition = reflectPoint(source.m_90583_(), plane);
        Vec3 reflectedLook = reflectVector(new Vec3(source.m_253058_()), plane.normal).m_82541_();
        // Yaw and pitch are recovered from the reflected look vector: a look of (0, 0, 1) mirrored
        // by normal (0, 0, 1) becomes (0, 0, -1), giving yaw atan2(0, -1) = 180 degrees and pitch
        // 0.
        float reflectedYaw = (float) Math.toDegrees(Math.atan2(-reflectedLook.f_82479_, reflectedLook.f_82481_));
        float reflectedPitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(reflectedLook.f_82480_, -1.0, 1.0)));

        ReflectionCamera camera = new ReflectionCamera();
        camera.configure(minecraft, reflectedPosition, reflectedYaw, reflectedPitch, partialTick);

        PoseStack cameraPose = new PoseStack();
        // The view rotation applies pitch about X and then yaw plus 180 degrees about Y, built
        // from the reflected angles.
        cameraPose.m_252781_(Axis.f_252529_.m_252977_(reflectedPitch));
        cameraPose.m_252781_(Axis.f_252436_.m_252977_(reflectedYaw + 180.0f));
        double fov = ((GameRendererAccessor) minecraft.f_91063_)
                .goeticlegacy$getFov(source, partialTick, true);
        // The projection uses the same field of view as the player's own camera, so the
        // reflection's scale matches the main view.
        Matrix4f projection = minecraft.f_91063_.m_253088_(fov);
        // Changes the projection in place so anything behind the mirror plane is cut away before
        // the reflected view is built from it.
        applyMirrorClipPlane(projection, cameraPose.m_85850_().m_252922_(), reflectedPosition, plane);
        Matrix4f reflectedView = new Matrix4f(cameraPose.m_85850_().m_252922_())
                .translate((float) -reflectedPosition.f_82479_,
                        (float) -reflectedPosition.f_82480_,
                        (float) -reflectedPosition.f_82481_);
        // Stored per capture so bind can give the shader the exact matrix used for this render,
        // including the clip plane change, to map world points into the reflection texture.
        captured.viewProjection.set(projection).mul(reflectedView);
        // The inverse of the view rotation is given to RenderSystem during the pass, built from
        // the reflected camera rather than the player's.
        Matrix3f inverseViewRotation = new Matrix3f(cameraPose.m_85850_().m_252943_()).invert();

        capturing = true;
        long captureStarted = System.nanoTime();
        boolean succeeded = false;
        // The context redirects rendering into the capture target for the duration of the block
        // and is closed on both success and failure.
        try (ReflectionRenderContext context = ReflectionRenderContext.enter(minecraft, target)) {
            minecraft.f_91063_.m_252879_(projection);
            RenderSystem.setInverseViewRotationMatrix(inverseViewRotation);
            context.prepareVisibility(camera, cameraPose, reflectedPosition, projection);
            minecraft.f_91060_.m_109599_(cameraPose, partialTick, 0L, false, camera,
                    minecraft.f_91063_, minecraft.f_91063_.m_109154_(), projection);
            captured.ready = true;
            succeeded = true;
            logCaptureState("SUCCESS",
                    "[MirrorReflection] CAPTURE_OK plane={} source={} reflected={} yaw={} pitch={} fov={} fbo={} texture={} ready={} shaderPack={}",
                    describe(plane), format(source.m_90583_()), format(reflectedPosition),
                    reflectedYaw, reflectedPitch, fov,
                    target.f_83920_, target.m_83975_(), captured.ready, shaderPack);
        } catch (Throwable throwable) {
            // Any failure in the render leaves the capture not ready, so bind misses until a later
            // capture succeeds.
            captured.ready = false;
            LOGGER.error("[MirrorReflection] CAPTURE_FAILED plane={} targetFbo={} texture={}",
                    describe(plane), target.f_83920_, target.m_83975_(), throwable);
        } finally {
            // Cleared in finally so a throw cannot leave the reentrancy guard stuck on and block
            // every later capture.
            capturing = false;
            long durationNs = System.nanoTime() - captureStarted;
            updateCaptureBudget(frameIndex, durationNs, succeeded);
        }
    }

    /**
     * Adjusts how often captures run from the last result. A failure or a capture of 250 ms or
     * more sets the interval to 20 and starts a 120-call cooldown; 40 ms or more adds 2 to the
     * interval up to 20; each group of 8 captures in a row under 40 ms removes 1 down to 4.
     * Example: an interval of 4 after a 50 ms capture becomes 6.
     */
    private static void updateCaptureBudget(long frameIndex, long durationNs, boolean succeeded) {
        if (!succeeded || durationNs >= SEVERE_CAPTURE_NS) {
            captureIntervalFrames = MAX_CAPTURE_INTERVAL_FRAMES;
            fastCaptureStreak = 0;
            suspendedUntilFrame = frameIndex + FUSE_COOLDOWN_FRAMES;
            logPerformanceWarning("[MirrorReflection] CAPTURE_FUSE durationMs={} cooldownFrames={}",
                    durationNs / 1_000_000.0, FUSE_COOLDOWN_FRAMES);
        } else if (durationNs >= SLOW_CAPTURE_NS) {
            captureIntervalFrames = Math.min(MAX_CAPTURE_INTERVAL_FRAMES, captureIntervalFrames + 2);
            fastCaptureStreak = 0;
            logPerformanceWarning("[MirrorReflection] CAPTURE_SLOW durationMs={} intervalFrames={}",
                    durationNs / 1_000_000.0, captureIntervalFrames);
        } else if (++fastCaptureStreak >= 8) {
            captureIntervalFrames = Math.max(MIN_CAPTURE_INTERVAL_FRAMES, captureIntervalFrames - 1);
            fastCaptureStreak = 0;
        }
    }

    private static boolean captureSupported() {
        return !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }

    /**
     * Bind messages are logged only with diagnostics enabled and at most once every 3 seconds;
     * capture messages use a separate timer of the same length.
     */
    private static void logBindState(String state, String message, Object... args) {
        if (!ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) return;
        long now = System.nanoTime();
        if (now < nextBindDiagnostic) return;
        LOGGER.info(message, args);
        nextBindDiagnostic = now + DIAGNOSTIC_INTERVAL_NS;
    }

    private static void logCaptureState(String state, String message, Object... args) {
        if (!ClientConfig.MIRROR_REFLECTION_DIAGNOSTICS.get()) return;
        long now = System.nanoTime();
        if (now < nextCaptureDiagnostic) return;
        LOGGER.info(message, args);
        nextCaptureDiagnostic = now + DIAGNOSTIC_INTERVAL_NS;
    }

    /**
     * Performance warnings ignore the diagnostics setting and are limited to one every 10 seconds.
     */
    private static void logPerformanceWarning(String message, Object... args) {
        long now = System.nanoTime();
        if (now < nextPerformanceWarning) return;
        LOGGER.warn(message, args);
        nextPerformanceWarning = now + PERFORMANCE_WARNING_INTERVAL_NS;
    }

    private static String captureSummary() {
        if (captures.isEmpty()) return "[]";
        StringBuilder result = new StringBuilder("[");
        for (Capture capture : captures.values()) {
            if (result.length() > 1) result.append(", ");
            result.append(describe(capture.plane)).append(" ready=").append(capture.ready);
            if (capture.target != null) result.append(" tex=").append(capture.target.m_83975_());
        }
        return result.append(']').toString();
    }

    private static String describe(Collection<Plane> planes) {
        return planes.stream().map(MirrorReflectionRenderer::describe).toList().toString();
    }

    private static String describe(Plane plane) {
        return "{point=" + format(plane.point) + ", normal=" + format(plane.normal) + "}";
    }

    private static String format(Vec3 value) {
        return String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)", value.f_82479_, value.f_82480_, value.f_82481_);
    }

    /**
     * Mirrors a point across the plane by subtracting twice its signed distance along the normal.
     */
    private static Vec3 reflectPoint(Vec3 point, Plane plane) {
        return point.m_82546_(plane.normal.m_82490_(
                2.0 * point.m_82546_(plane.point).m_82526_(plane.normal)));
    }

    /**
     * Mirrors a direction across a plane through the origin; it assumes a unit-length normal.
     */
    private static Vec3 reflectVector(Vec3 vector, Vec3 normal) {
        return vector.m_82546_(normal.m_82490_(2.0 * vector.m_82526_(normal)));
    }

    /**
     * Folds the mirror plane into the projection as its near plane, so rendering keeps only what
     * lies in front of the mirror.
     */
    private static void applyMirrorClipPlane(Matrix4f projection, Matrix4f viewRotation,
            Vec3 cameraPosition, Plane plane) {
        Vector3f pointInView = new Vector3f(
                (float) (plane.point.f_82479_ + plane.normal.f_82479_
                        * CLIP_EPSILON - cameraPosition.f_82479_),
                (float) (plane.point.f_82480_ + plane.normal.f_82480_
                        * CLIP_EPSILON - cameraPosition.f_82480_),
                (float) (plane.point.f_82481_ + plane.normal.f_82481_
                        * CLIP_EPSILON - cameraPosition.f_82481_));
        // Only the rotation is applied because the camera position was already subtracted, which
        // places the camera at the origin of view space.
        viewRotation.transformPosition(pointInView);
        Vector3f normalInView = new Vector3f(
                (float) plane.normal.f_82479_,
                (float) plane.normal.f_82480_,
                (float) plane.normal.f_82481_);
        viewRotation.transformDirection(normalInView).normalize();
        // Plane in view space as (n, -n·p), so evaluating it at the camera origin gives its w
        // component.
        Vector4f clipPlane = new Vector4f(normalInView, -normalInView.dot(pointInView));

        // Orient the plane so the camera is not on its positive side, then fold it
        // into the projection's near plane (oblique near-plane clipping).
        if (clipPlane.w > 0.0f) clipPlane.negate();
        // The signs pick the frustum corner farthest from the plane on the side that the new near
        // plane must reach.
        float signX = clipPlane.x >= 0.0f ? 1.0f : -1.0f;
        float signY = clipPlane.y >= 0.0f ? 1.0f : -1.0f;
        // This corner is built from the inverse of the projection's terms, placing it in view
        // space on the far boundary of the frustum.
        Vector4f oppositeCorner = new Vector4f(
                (signX + projection.m20()) / projection.m00(),
                (signY + projection.m21()) / projection.m11(),
                -1.0f,
                (1.0f + projection.m22()) / projection.m32());
        float denominator = clipPlane.dot(oppositeCorner);
        // With a near-zero denominator the scale below would blow up, so the projection is left
        // unchanged and no clipping is added.
        if (Math.abs(denominator) < 1.0e-5f) return;
        // Scales the plane so that the corner maps to the far clip depth once the new row is in
        // place.
        clipPlane.mul(2.0f / denominator);

        // Replaces the third row of the projection, which controls clip-space depth, with the
        // scaled plane, offset by the fourth row (0, 0, -1, 0).
        projection.m02(clipPlane.x);
        projection.m12(clipPlane.y);
        projection.m22(clipPlane.z + 1.0f);
        projection.m32(clipPlane.w);
    }

    /**
     * Per-plane reflection state shared between captureFrame, which fills it, and bind, which
     * reads it.
     */
    private static final class Capture {
        final Plane plane;
        TextureTarget target;
        boolean ready;
        /**
         * -1 means no attempt is pending, so the interval check lets the next call capture at
         * once.
         */
        long lastAttemptFrame = -1L;
        /**
         * Filled in place on each capture, which keeps the same matrix instance for the life of
         * the capture.
         */
        final Matrix4f viewProjection = new Matrix4f();
        Capture(Plane plane) { this.plane = plane; }
    }

    /**
     * A camera placed at the mirrored position and angles, passed to the level render in place of
     * the player's camera.
     */
    private static final class ReflectionCamera extends Camera {
        void configure(Minecraft minecraft, Vec3 position, float yaw, float pitch, float partialTick) {
            // The camera is first set up from the level and player as usual, then its position and
            // rotation are replaced by the reflected ones.
            m_90575_(minecraft.f_91073_, minecraft.f_91074_, true, false, partialTick);
            m_90581_(position);
            m_90572_(yaw, pitch);
        }
    }

    private MirrorReflectionRenderer() {}
}
