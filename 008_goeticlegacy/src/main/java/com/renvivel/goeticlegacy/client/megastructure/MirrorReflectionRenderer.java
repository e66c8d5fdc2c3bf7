/*
 * Renders a planar reflection of the world into an off-screen texture for mirror surfaces. Callers
 * pass candidate surfaces to requestPlanes, which reduces them to at most MAX_ACTIVE_PLANES
 * canonical planes. Once per frame, captureFrame drops captures for planes no longer requested,
 * creates or resizes a half-resolution target, and throttles attempts by an adaptive frame
 * interval and a cooldown. It then reflects the player camera across the first requested plane,
 * clips the projection at the mirror, and renders the level into the target. bind reports whether
 * a ready capture exists for a given surface. All state is static and shared.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.diagnostics.ClientDiagnostics;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.mixin.render.GameRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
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
     * Distance the clip plane is pushed along the mirror normal before clipping, in blocks.
     */
    private static final float CLIP_EPSILON = 0.01F;
    /**
     * Minimum gap between rate-limited diagnostic lines: 3 seconds in nanoseconds.
     */
    private static final long DIAGNOSTIC_INTERVAL_NS = 3_000_000_000L;
    /**
     * Minimum gap between performance warnings: 10 seconds in nanoseconds.
     */
    private static final long PERFORMANCE_WARNING_INTERVAL_NS = 10_000_000_000L;
    /**
     * Capture targets are half the window size on each axis, so 1920x1080 gives 960x540.
     */
    private static final float CAPTURE_RESOLUTION_SCALE = 0.5F;
    /**
     * The adaptive wait between capture attempts stays within these bounds, counted in
     * captureFrame calls that pass the early gates.
     */
    private static final int MIN_CAPTURE_INTERVAL_FRAMES = 8;
    private static final int MAX_CAPTURE_INTERVAL_FRAMES = 20;
    /**
     * Captures taking 40 ms or more lengthen the interval. Failed captures or those taking 250 ms
     * or more trip the fuse.
     */
    private static final long SLOW_CAPTURE_NS = 40_000_000L;
    private static final long SEVERE_CAPTURE_NS = 250_000_000L;
    /**
     * Number of frame indexes capture stays suspended after the fuse trips.
     */
    private static final long FUSE_COOLDOWN_FRAMES = 120L;
    /**
     * requestPlanes keeps no more than this many planes, and captureFrame only renders
     * requested.get(0).
     */
    static final int MAX_ACTIVE_PLANES = 1;

    /**
     * Immutable list that is replaced as a whole, never mutated. An empty list means nothing to
     * capture.
     */
    private static List<Plane> requested = List.of();
    /**
     * Keyed by Plane record equality, so lookups only hit when bind derives exactly the same
     * canonical plane.
     */
    private static final Map<Plane, Capture> captures = new LinkedHashMap<>();
    /**
     * True only while captureFrame is rendering into a target. It is cleared in a finally block,
     * so a thrown render cannot leave it set.
     */
    private static boolean capturing;
    /**
     * Incremented once per attempt that reaches the throttle checks. It is not a count of rendered
     * frames.
     */
    private static long captureFrameIndex;
    private static int captureIntervalFrames = MIN_CAPTURE_INTERVAL_FRAMES;
    private static int fastCaptureStreak;
    /**
     * A value of -1 means no suspension, because frame indexes start at 0.
     */
    private static long suspendedUntilFrame = -1L;
    /**
     * These hold System.nanoTime deadlines. Zero lets the first message through immediately.
     */
    private static long nextBindDiagnostic;
    private static long nextCaptureDiagnostic;
    private static long nextPerformanceWarning;
    private static long nextPerformanceStats;
    private static long successfulCaptureCount;
    private static long totalCaptureDurationNs;
    private static long maximumCaptureDurationNs;
    /**
     * The -1 starting values make the first reportSurfaceSelection call log, unless it passes -1
     * for all three counts.
     */
    private static int lastSurfaceBlocks = -1;
    private static int lastSurfaceCandidates = -1;
    private static int lastSurfaceRequested = -1;
    private static boolean reflectionDisabledLogged;
    /**
     * Phase names already logged, so each phase is printed only once per reset.
     */
    private static final Set<String> loggedPhases = new HashSet<>();

    private MirrorReflectionRenderer() {}

    /**
     * Each surface is turned into a canonical plane, and duplicates are skipped. The loop stops at
     * MAX_ACTIVE_PLANES, so with a limit of 1 the first surface in iteration order wins. The new
     * list is compared with the previous one only to log a change.
     */
    public static void requestPlanes(Collection<Surface> surfaces) {
        ArrayList<Plane> planes = new ArrayList<>(MAX_ACTIVE_PLANES);
        for (Surface surface : surfaces) {
            Plane plane = plane(surface.point, surface.face);
            if (!planes.contains(plane)) planes.add(plane);
            if (planes.size() >= MAX_ACTIVE_PLANES) break;
        }
        List<Plane> next = List.copyOf(planes);
        if (!next.equals(requested) && ClientDiagnostics.mirror()) {
            LOGGER.info("[MirrorReflection] REQUEST_UPDATE count={} planes={}", next.size(), describe(next));
        }
        requested = next;
    }

    /**
     * The normal is the face's unit direction, and the stored point is the normal scaled by
     * (point·normal). Every point on the same plane with the same face therefore yields an equal
     * Plane. Example: EAST with (5.5,64,3) gives point (5.5,0,0), normal (1,0,0).
     */
    private static Plane plane(Vec3 point, Direction face) {
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        return new Plane(normal.m_82490_(point.m_82526_(normal)), normal);
    }

    public static void clearRequests() {
        if (!requested.isEmpty() && ClientDiagnostics.mirror()) {
            LOGGER.info("[MirrorReflection] REQUEST_CLEAR previous={}", describe(requested));
        }
        requested = List.of();
    }

    /**
     * Targets are released before the map is cleared, so none are lost. Every counter, interval
     * and log dedup field returns to its starting value.
     */
    public static void reset() {
        clearRequests();
        captures.values().forEach(capture -> {
            if (capture.target != null) capture.target.m_83930_();
        });
        ScreenSceneCapture.reset();
        captures.clear();
        captureFrameIndex = 0L;
        captureIntervalFrames = MIN_CAPTURE_INTERVAL_FRAMES;
        fastCaptureStreak = 0;
        suspendedUntilFrame = -1L;
        nextPerformanceWarning = 0L;
        nextPerformanceStats = 0L;
        successfulCaptureCount = 0L;
        totalCaptureDurationNs = 0L;
        maximumCaptureDurationNs = 0L;
        lastSurfaceBlocks = -1;
        lastSurfaceCandidates = -1;
        lastSurfaceRequested = -1;
        reflectionDisabledLogged = false;
        loggedPhases.clear();
    }

    /**
     * Logs and stores the counts only when one of the three changes. A change in camera alone does
     * not trigger a log.
     */
    public static void reportSurfaceSelection(int mirrorBlocks, int candidatePlanes,
            int selectedPlanes, Vec3 camera) {
        if (mirrorBlocks == lastSurfaceBlocks && candidatePlanes == lastSurfaceCandidates
                && selectedPlanes == lastSurfaceRequested) return;
        if (ClientDiagnostics.mirror()) {
            LOGGER.info("[MirrorReflection] SURFACE_SCAN blocks={} candidates={} selected={} camera={}",
                    mirrorBlocks, candidatePlanes, selectedPlanes, format(camera));
        }
        lastSurfaceBlocks = mirrorBlocks;
        lastSurfaceCandidates = candidatePlanes;
        lastSurfaceRequested = selectedPlanes;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    /**
     * Returns true only when planar reflection is available, a capture exists for the exact plane
     * of this point and face, it has a target, it is ready, and no shader pack is reported.
     * Otherwise it returns false and logs a rate-limited miss reason.
     */
    public static boolean bind(ShaderInstance shader, Vec3 point, Direction face) {
        if (!MirrorRenderCapabilities.planarReflection()) {
            bindFallback(shader);
            return false;
        }
        Plane requestedPlane = plane(point, face);
        Capture captured = captures.get(requestedPlane);
        // The detector returns a Boolean that may be null. Boolean.TRUE.equals treats null as no
        // shader pack.
        Boolean shaderPack = ShaderPackDetector.isShaderPackActive();
        // The reason is the first failed check in this order. For example, a capture that has a
        // target but is not ready reports NOT_READY even when a shader pack is active.
        String failure = captured == null ? "NO_CAPTURE" : captured.target == null ? "NO_TARGET"
                : !captured.ready ? "NOT_READY" : Boolean.TRUE.equals(shaderPack) ? "SHADER_PACK_ACTIVE" : null;
        if (failure != null) {
            bindFallback(shader);
            logBindState("MISS:" + failure, "[MirrorReflection] BIND_MISS reason={} plane={} requested={} captures={} shaderPack={}",
                    failure, describe(requestedPlane), describe(requested), captureSummary(), shaderPack);
            return false;
        }
        logBindState("HIT", "[MirrorReflection] BIND_OK plane={} texture={} size={}x{} captures={}",
                describe(captured.plane), captured.target.m_83975_(), captured.target.f_83915_, captured.target.f_83916_, captureSummary());
        return true;
    }

    private static void bindFallback(ShaderInstance shader) {}

    public static void captureFrame(float partialTick) {
        // Stops a nested call from starting a second capture while the level is being rendered
        // into a target.
        if (capturing) {
            logCaptureState("REENTRANT", "[MirrorReflection] CAPTURE_SKIP reason=REENTRANT");
            return;
        }
        // With planar reflection unavailable, requests are dropped and every target is released on
        // each call. CAPTURE_DISABLED is logged once until reset.
        if (!MirrorRenderCapabilities.planarReflection()) {
            requested = List.of();
            ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
            if (shader != null) bindFallback(shader);
            for (Capture capture : captures.values()) capture.ready = false;
            captures.entrySet().removeIf(entry -> {
                if (entry.getValue().target != null) entry.getValue().target.m_83930_();
                return true;
            });
            if (ClientDiagnostics.mirror() && !reflectionDisabledLogged) {
                LOGGER.info("[MirrorReflection] CAPTURE_DISABLED mode={}",
                        ClientConfig.MIRROR_COMPATIBILITY_MODE.get());
                reflectionDisabledLogged = true;
            }
            return;
        }
        // Releases and removes captures whose plane is no longer requested, before any new target
        // is made.
        captures.entrySet().removeIf(entry -> {
            if (requested.contains(entry.getKey())) return false;
            entry.getValue().target.m_83930_();
            return true;
        });
        // The idle message is logged only if mirror blocks were last seen or captures remain,
        // which keeps an empty world quiet.
        if (requested.isEmpty()) {
            if (lastSurfaceBlocks > 0 || !captures.isEmpty()) {
                logCaptureState("NO_REQUEST", "[MirrorReflection] CAPTURE_IDLE reason=NO_REQUEST captures={}", captureSummary());
            }
            return;
        }
        logCapturePhase("REQUESTED");
        Boolean shaderPack = ShaderPackDetector.isShaderPackActive();
        // Under a shader pack, captures are only marked not ready, so bind misses. Targets are
        // kept for when the pack is off.
        if (Boolean.TRUE.equals(shaderPack)) {
            captures.values().forEach(capture -> capture.ready = false);
            logCaptureState("SHADER_PACK", "[MirrorReflection] CAPTURE_SKIP reason=SHADER_PACK_ACTIVE requested={}", describe(requested));
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Rendering the reflected view needs both the level and the player. The camera setup below
        // uses them.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            logCaptureState("NO_WORLD", "[MirrorReflection] CAPTURE_SKIP reason=NO_WORLD level={} player={}",
                    minecraft.f_91073_ != null, minecraft.f_91074_ != null);
            return;
        }
        // On this path it pairs with finishFirstReflection on success or failFirstReflection on a
        // thrown error.
        MirrorRenderCapabilities.beginFirstReflection();
        Plane plane = requested.get(0);
        // The capture entry is created on first use. Its target is allocated just below.
        Capture captured = captures.computeIfAbsent(plane, Capture::new);
        // Math.round on half the window size, with a floor of 1 so a zero-size window never asks
        // for a 0-pixel target. For example, 1365 wide gives 683.
        int width = Math.max(1, Math.round(minecraft.m_91268_().m_85441_() * CAPTURE_RESOLUTION_SCALE));
        int height = Math.max(1, Math.round(minecraft.m_91268_().m_85442_() * CAPTURE_RESOLUTION_SCALE));
        if (captured.target == null) {
            captured.target = new TextureTarget(width, height, true, Minecraft.f_91002_);
            logCapturePhase("TARGET_CREATED");
            if (ClientDiagnostics.mirror()) {
                LOGGER.info("[MirrorReflection] TARGET_CREATE plane={} fbo={} texture={} size={}x{} textureValid={}",
                        describe(plane), captured.target.f_83920_,
                        captured.target.m_83975_(), width, height, GL11.glIsTexture(captured.target.m_83975_()));
            }
        } else if (captured.target.f_83915_ != width || captured.target.f_83916_ != height) {
            ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
            if (shader != null) bindFallback(shader);
            captured.target.m_83941_(width, height, Minecraft.f_91002_);
            captured.ready = false;
            captured.lastAttemptFrame = -1L;
            if (ClientDiagnostics.mirror()) {
                LOGGER.info("[MirrorReflection] TARGET_RESIZE plane={} fbo={} texture={} size={}x{} textureValid={}",
                        describe(plane), captured.target.f_83920_,
                        captured.target.m_83975_(), width, height, GL11.glIsTexture(captured.target.m_83975_()));
            }
        }

        TextureTarget target = captured.target;
        // Post-increment: frameIndex is the value before this attempt.
        long frameIndex = captureFrameIndex++;
        if (frameIndex < suspendedUntilFrame) return;
        // Example: with an interval of 8 and a last attempt at 100, indexes 101–107 return early
        // and 108 captures.
        if (captured.lastAttemptFrame >= 0L
                && frameIndex - captured.lastAttemptFrame < captureIntervalFrames) return;
        // Recorded before rendering, so failed attempts are throttled too.
        captured.lastAttemptFrame = frameIndex;
        Camera source = minecraft.f_91063_.m_109153_();
        // Reflection is p − 2((p−q)·n)n. With plane point (5,0,0), normal (1,0,0) and camera
        // (8,65,2), the offset is 3, giving (2,65,2).
        Vec3 reflectedPosition = reflectPoint(source.m_90583_(), plane);
        Vec3 reflectedLook = reflectVector(new Vec3(source.m_253058_()), plane.normal).m_82541_();
        // Yaw is atan2(−x, z) in degrees, so (0,0,1) gives 0 and (−1,0,0) gives 90. The value fed
        // to asin is clamped to [−1,1] so rounding cannot produce NaN.
        float reflectedYaw = (float) Math.toDegrees(Math.atan2(-reflectedLook.f_82479_, reflectedLook.f_82481_));
        float reflectedPitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(reflectedLook.f_82480_, -1.0, 1.0)));
        ReflectionCamera camera = new ReflectionCamera();
        camera.configure(minecraft, reflectedPosition, reflectedYaw, reflectedPitch, partialTick);
        PoseStack cameraPose = new PoseStack();
        // The pose holds rotation only. Translation to the reflected position is added separately
        // below.
        cameraPose.m_252781_(Axis.f_252529_.m_252977_(reflectedPitch));
        cameraPose.m_252781_(Axis.f_252436_.m_252977_(reflectedYaw + 180.0F));
        // Uses the live camera's field of view, so the reflection keeps the player's zoom and FOV
        // effects.
        double fov = ((GameRendererAccessor) minecraft.f_91063_).goeticlegacy$getFov(source, partialTick, true);
        Matrix4f projection = minecraft.f_91063_.m_253088_(fov);
        // The projection is changed in place. Both the stored viewProjection and the level render
        // use the clipped version.
        applyMirrorClipPlane(projection, cameraPose.m_85850_().m_252922_(), reflectedPosition, plane);
        // View matrix: camera rotation followed by translation to the reflected position.
        Matrix4f reflectedView = new Matrix4f(cameraPose.m_85850_().m_252922_())
                .translate((float) -reflectedPosition.f_82479_, (float) -reflectedPosition.f_82480_,
                        (float) -reflectedPosition.f_82481_);
        // The clip-space transform of the reflected view for this capture: projection times view.
        captured.viewProjection.set(projection).mul(reflectedView);
        Matrix3f inverseViewRotation = new Matrix3f(cameraPose.m_85850_().m_252943_()).invert();
        capturing = true;
        long captureStarted = System.nanoTime();
        boolean succeeded = false;
        try {
            logCapturePhase("CONTEXT_ENTER_BEGIN");
            // try-with-resources closes the context even when rendering throws. It is closed
            // before the catch block runs.
            try (ReflectionRenderContext context = ReflectionRenderContext.enter(minecraft, target)) {
                logCapturePhase("CONTEXT_ENTERED");
                minecraft.f_91063_.m_252879_(projection);
                RenderSystem.setInverseViewRotationMatrix(inverseViewRotation);
                context.prepareVisibility(camera, cameraPose, reflectedPosition, projection);
                logCapturePhase("VISIBILITY_READY");
                logCapturePhase("RENDER_LEVEL_BEGIN");
                minecraft.f_91060_.m_109599_(cameraPose, partialTick, 0L, false, camera,
                        minecraft.f_91063_, minecraft.f_91063_.m_109154_(), projection);
                logCapturePhase("RENDER_LEVEL_RETURNED");
                // Set only after the level render returns, so a half-drawn target is never marked
                // ready.
                captured.ready = true;
                logCaptureState("SUCCESS", "[MirrorReflection] CAPTURE_OK plane={} source={} reflected={} yaw={} pitch={} fov={} fbo={} texture={} ready={} shaderPack={}",
                        describe(plane), format(source.m_90583_()), format(reflectedPosition), reflectedYaw, reflectedPitch, fov,
                        target.f_83920_, target.m_83975_(), captured.ready, shaderPack);
            }
            logCapturePhase("CONTEXT_RESTORED");
            MirrorRenderCapabilities.finishFirstReflection();
            logCapturePhase("CAPTURE_READY");
            succeeded = true;
        } catch (Throwable throwable) {
            captured.ready = false;
            MirrorRenderCapabilities.failFirstReflection();
            LOGGER.error("[MirrorReflection] CAPTURE_FAILED plane={} targetFbo={} texture={}",
                    describe(plane), target.f_83920_, target.m_83975_(), throwable);
        } finally {
            capturing = false;
            long durationNs = System.nanoTime() - captureStarted;
            // Runs for every attempt that got past the throttle, whether it succeeded or not.
            updateCaptureBudget(frameIndex, durationNs, succeeded);
        }
    }

    private static void logCapturePhase(String phase) {
        if (loggedPhases.add(phase)) LOGGER.info("[MirrorReflection] phase={}", phase);
    }

    /**
     * A failure or a capture of 250 ms or more sets the interval to 20 and suspends for 120
     * indexes. One of 40 ms or more adds 4, up to 20. Otherwise, every 8 consecutive fast captures
     * subtract 1, down to 8. Example: a 50 ms capture at interval 8 gives 12, and 32 fast captures
     * later it is back to 8.
     */
    private static void updateCaptureBudget(long frameIndex, long durationNs, boolean succeeded) {
        // Statistics count successes only. The count is incremented before logPerformanceStats
        // divides by it, so the average never divides by zero.
        if (succeeded) {
            successfulCaptureCount++;
            totalCaptureDurationNs += durationNs;
            maximumCaptureDurationNs = Math.max(maximumCaptureDurationNs, durationNs);
            logPerformanceStats(durationNs);
        }
        if (!succeeded || durationNs >= SEVERE_CAPTURE_NS) {
            captureIntervalFrames = MAX_CAPTURE_INTERVAL_FRAMES;
            fastCaptureStreak = 0;
            suspendedUntilFrame = frameIndex + FUSE_COOLDOWN_FRAMES;
            logPerformanceWarning("[MirrorReflection] CAPTURE_FUSE durationMs={} cooldownFrames={}",
                    durationNs / 1_000_000.0D, FUSE_COOLDOWN_FRAMES);
            return;
        }
        if (durationNs >= SLOW_CAPTURE_NS) {
            captureIntervalFrames = Math.min(MAX_CAPTURE_INTERVAL_FRAMES, captureIntervalFrames + 4);
            fastCaptureStreak = 0;
            logPerformanceWarning("[MirrorReflection] CAPTURE_SLOW durationMs={} intervalFrames={}",
                    durationNs / 1_000_000.0D, captureIntervalFrames);
            return;
        }
        if (++fastCaptureStreak >= 8) {
            captureIntervalFrames = Math.max(MIN_CAPTURE_INTERVAL_FRAMES, captureIntervalFrames - 1);
            fastCaptureStreak = 0;
        }
    }

    /**
     * Logs at most once per 3 seconds and only when mirror diagnostics are enabled. The average
     * covers every success since reset.
     */
    private static void logPerformanceStats(long durationNs) {
        if (!ClientDiagnostics.mirror()) return;
        long now = System.nanoTime();
        if (now < nextPerformanceStats) return;
        double averageMs = (double) totalCaptureDurationNs / successfulCaptureCount / 1_000_000.0D;
        LOGGER.info("[MirrorReflection] CAPTURE_STATS lastMs={} averageMs={} maxMs={} captures={} intervalFrames={}",
                durationNs / 1_000_000.0D, averageMs, maximumCaptureDurationNs / 1_000_000.0D,
                successfulCaptureCount, captureIntervalFrames);
        nextPerformanceStats = now + DIAGNOSTIC_INTERVAL_NS;
    }

    private static boolean captureSupported() {
        return !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }

    /**
     * Bind and capture logs use separate deadlines, so frequent bind misses cannot hide capture
     * messages.
     */
    private static void logBindState(String state, String message, Object... args) {
        if (!ClientDiagnostics.mirror()) return;
        long now = System.nanoTime();
        if (now < nextBindDiagnostic) return;
        LOGGER.info(message, args);
        nextBindDiagnostic = now + DIAGNOSTIC_INTERVAL_NS;
    }

    private static void logCaptureState(String state, String message, Object... args) {
        if (!ClientDiagnostics.mirror()) return;
        long now = System.nanoTime();
        if (now < nextCaptureDiagnostic) return;
        LOGGER.info(message, args);
        nextCaptureDiagnostic = now + DIAGNOSTIC_INTERVAL_NS;
    }

    /**
     * Not gated on diagnostics. Slow or fused captures warn at most once per 10 seconds.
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

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the user's locale is.
     */
    private static String format(Vec3 value) {
        return String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)", value.f_82479_, value.f_82480_, value.f_82481_);
    }

    private static Vec3 reflectPoint(Vec3 point, Plane plane) {
        return point.m_82546_(plane.normal.m_82490_(2.0D * point.m_82546_(plane.point).m_82526_(plane.normal)));
    }

    private static Vec3 reflectVector(Vec3 vector, Vec3 normal) {
        return vector.m_82546_(normal.m_82490_(2.0D * vector.m_82526_(normal)));
    }

    /**
     * Replaces the projection's near plane with the mirror plane, so geometry between the
     * reflected camera and the mirror is clipped. The plane point is pushed out by CLIP_EPSILON,
     * made camera-relative, and rotated into view space. The plane is then scaled so the frustum
     * corner farthest on its side still lands on the far plane, and written into the projection's
     * z row.
     */
    private static void applyMirrorClipPlane(Matrix4f projection, Matrix4f viewRotation, Vec3 cameraPosition, Plane plane) {
        Vector3f pointInView = new Vector3f(
                (float) (plane.point.f_82479_ + plane.normal.f_82479_ * CLIP_EPSILON - cameraPosition.f_82479_),
                (float) (plane.point.f_82480_ + plane.normal.f_82480_ * CLIP_EPSILON - cameraPosition.f_82480_),
                (float) (plane.point.f_82481_ + plane.normal.f_82481_ * CLIP_EPSILON - cameraPosition.f_82481_));
        viewRotation.transformPosition(pointInView);
        Vector3f normalInView = new Vector3f(
                (float) plane.normal.f_82479_, (float) plane.normal.f_82480_, (float) plane.normal.f_82481_);
        viewRotation.transformDirection(normalInView).normalize();
        // Plane equation (n, −n·p) in view space, where n is the view-space normal and p is the
        // view-space point.
        Vector4f clipPlane = new Vector4f(normalInView, -normalInView.dot(pointInView));
        // Normalizes the sign so w is not positive, the orientation the corner scaling below
        // expects.
        if (clipPlane.w > 0.0F) clipPlane.negate();
        float signX = clipPlane.x >= 0.0F ? 1.0F : -1.0F;
        float signY = clipPlane.y >= 0.0F ? 1.0F : -1.0F;
        // The corner of the view frustum picked by the signs of the plane's x and y, taken back
        // from clip space through the projection terms.
        Vector4f oppositeCorner = new Vector4f(
                (signX + projection.m20()) / projection.m00(),
                (signY + projection.m21()) / projection.m11(),
                -1.0F,
                (1.0F + projection.m22()) / projection.m32());
        float denominator = clipPlane.dot(oppositeCorner);
        // A near-zero dot product would make the scale huge or infinite, so the projection is left
        // unclipped instead.
        if (Math.abs(denominator) < 1.0E-5F) return;
        clipPlane.mul(2.0F / denominator);
        projection.m02(clipPlane.x);
        projection.m12(clipPlane.y);
        // The new z row is the scaled plane plus (0,0,1,0).
        projection.m22(clipPlane.z + 1.0F);
        projection.m32(clipPlane.w);
    }

    /**
     * Record equality compares both vectors, which is what lets it serve as the captures key.
     */
    private record Plane(Vec3 point, Vec3 normal) {}

    record Surface(Vec3 point, Direction face) {}

    /**
     * Per-plane state. A lastAttemptFrame of -1 means no attempt yet, which bypasses the interval
     * check.
     */
    private static final class Capture {
        final Plane plane;
        TextureTarget target;
        boolean ready;
        long lastAttemptFrame = -1L;
        final Matrix4f viewProjection = new Matrix4f();

        Capture(Plane plane) {
            this.plane = plane;
        }
    }

    private static final class ReflectionCamera extends Camera {
        /**
         * The first call takes the level and player. Position, then yaw and pitch, are applied
         * afterwards, so the reflected values are the last ones set.
         */
        void configure(Minecraft minecraft, Vec3 position, float yaw, float pitch, float partialTick) {
            m_90575_(minecraft.f_91073_, minecraft.f_91074_, true, false, partialTick);
            m_90581_(position);
            m_90572_(yaw, pitch);
        }
    }
}
