/*
 * Renders planar mirror reflections. For each requested plane it captures the level from a camera
 * mirrored across that plane into an offscreen texture target, then feeds that texture into mirror
 * shaders. requestPlanes stores an ordered, deduplicated list of planes. captureFrame walks that
 * list: it sizes each plane's target, applies throttling, builds the mirrored camera and an
 * oblique projection, renders the level and extra layers inside a ReflectionRenderContext, and
 * marks the capture ready. bind and bindNested then upload the texture and its view-projection, or
 * fallback values. All state is static and shared: captures keyed by plane, a queue of targets
 * waiting to be destroyed, capture flags that other renderers read mid-capture, and cadence
 * counters. Failures set a per-session latch that only onDisconnect clears.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.diagnostics.ClientDiagnostics;
import com.renvivel.goeticlegacy.client.mindmirror.MindCourtEffects;
import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtBoundaryRenderer;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.mixin.render.GameRendererAccessor;
import com.renvivel.goeticlegacy.mixin.render.ReflectionLevelRendererAccessor;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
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
     * Compared with the current level's dimension location in renderPostLevelMirrorLayers to
     * decide whether proxies and the court boundary are drawn into the reflection.
     */
    private static final ResourceLocation PERSONAL_COURT_ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "personal_court"
    );
    /**
     * Distance, in blocks, that applyMirrorClipPlane moves the clip plane along the mirror normal
     * before clipping.
     */
    private static final float CLIP_EPSILON = 0.01F;
    /**
     * Resolution cap for every plane after the first. For example, a preset scale of 1.0 gives
     * secondaries 0.75, while a preset of 0.5 stays 0.5.
     */
    private static final float SECONDARY_MAX_SCALE = 0.75F;
    /**
     * When the camera is closer than this to the plane, projecting the mirror bounds is skipped
     * and the whole target is used as the scissor.
     */
    private static final double MIN_SCISSOR_PLANE_DISTANCE = 0.10D;
    private static final long DIAGNOSTIC_INTERVAL_NS = 3_000_000_000L;
    private static final long PERFORMANCE_WARNING_INTERVAL_NS = 10_000_000_000L;
    private static final int THROTTLED_MIN_INTERVAL_FRAMES = 2;
    /**
     * Together with REALTIME_EXIT_BUDGET_NS this forms a hysteresis band. Above 7 ms the smoothed
     * cost switches to throttled cadence, below 5 ms it returns to realtime, and in between the
     * current mode is kept.
     */
    private static final long REALTIME_ENTER_BUDGET_NS = 5_000_000L;
    private static final long REALTIME_EXIT_BUDGET_NS = 7_000_000L;
    /** Stationary camera -> ~30 Hz cadence. */
    private static final long IDLE_CAPTURE_PERIOD_NS = 33_000_000L;
    /** Per-frame temporal convergence stages for multi-plane rotation. */
    private static final int TEMPORAL_CONVERGENCE_FRAMES = 6;
    /**
     * Squared distance, so the camera counts as unmoved only within 1e-4 blocks of the remembered
     * position.
     */
    private static final double IDLE_POS_SQ_EPSILON = 1.0e-8D;
    private static final float IDLE_ANGLE_EPSILON = 0.01F;
    private static final double IDLE_FOV_EPSILON = 0.01D;
    /**
     * Lower and upper clamps for targetCapturePeriodNs while throttled.
     */
    private static final long MIN_THROTTLED_PERIOD_NS = 16_000_000L;
    private static final long MAX_CAPTURE_PERIOD_NS = 200_000_000L;
    /**
     * The throttled period is this many times the smoothed capture cost.
     */
    private static final long CAPTURE_BUDGET_MULTIPLIER = 4L;
    /**
     * A single frame's total capture time at or above SLOW_CAPTURE_NS forces throttling. At or
     * above SEVERE_CAPTURE_NS it also suspends captures for FUSE_COOLDOWN_FRAMES.
     */
    private static final long SLOW_CAPTURE_NS = 40_000_000L;
    private static final long SEVERE_CAPTURE_NS = 250_000_000L;
    private static final long FUSE_COOLDOWN_FRAMES = 120L;
    /**
     * Upper bound for maxActivePlanes, whatever the configured value.
     */
    static final int HARD_MAX_PLANES = 3;

    /**
     * Immutable and ordered: index 0 is the primary plane, which gets full preset resolution and
     * no rotation throttling.
     */
    private static List<PlaneRequest> requested = List.of();
    /**
     * Insertion-ordered, so readyTarget and captureSummary see planes in the order their captures
     * were first created.
     */
    private static final Map<Plane, Capture> captures = new LinkedHashMap<>();
    /**
     * Targets already detached from their Capture but not yet destroyed. While this is non-empty,
     * captureFrame allocates nothing and renders nothing.
     */
    private static final List<TextureTarget> pendingTargets = new ArrayList<>();
    /**
     * nanoTime deadline for the next retirement warning; zero means none has been logged yet.
     */
    private static long nextRetirementWarning;
    /**
     * True only while one plane is being rendered. It blocks reentrant captureFrame calls and is
     * exposed through isCapturing and isolatesTerrain.
     */
    private static boolean capturing;
    private static boolean isolateTerrain;
    /**
     * Plane whose target is currently being drawn. bindNested refuses it so a reflection never
     * samples its own half-written texture.
     */
    private static Plane activeCapturingPlane;
    /**
     * Latched when capture preparation fails or a context restore fails. It keeps candidateEnabled
     * false until onDisconnect.
     */
    private static boolean sessionRestoreFailed;
    /**
     * Level the existing targets were built for; any change releases them.
     */
    private static ClientLevel captureLevel;

    /**
     * Advanced only by captureFrame calls that pass every early gate, so suspension and throttle
     * intervals count real capture attempts, not rendered frames.
     */
    private static long captureFrameIndex;
    /**
     * Exponentially smoothed capture time per frame; zero means no sample yet.
     */
    private static long emaCaptureDurationNs;
    private static boolean throttledCadence;
    /**
     * Non-diagnostic captures are skipped while captureFrameIndex is below this value.
     */
    private static long suspendedUntilFrame = -1L;

    /**
     * Independent nanoTime deadlines, so bind, capture and performance logs each keep their own
     * rate limit.
     */
    private static long nextBindDiagnostic;
    private static long nextCaptureDiagnostic;
    private static long nextPerformanceWarning;

    private static long nextPerformanceStats;
    /**
     * Lifetime counters for CAPTURE_STATS, cleared only by reset.
     */
    private static long successfulCaptureCount;
    private static long totalCaptureDurationNs;
    private static long maximumCaptureDurationNs;

    /**
     * Start at -1 so the first reportSurfaceSelection always logs. lastSurfaceBlocks is also read
     * by captureFrame to decide whether an idle frame is worth logging.
     */
    private static int lastSurfaceBlocks = -1;
    private static int lastSurfaceCandidates = -1;
    private static int lastSurfaceRequested = -1;
    /**
     * Ensures CAPTURE_DISABLED is logged once until reset.
     */
    private static boolean reflectionDisabledLogged;
    /**
     * Each phase name is logged once until reset clears this set.
     */
    private static final Set<String> loggedPhases = new HashSet<>();

    /**
     * Value equality makes it a map key. Since plane() normalizes the point, all faces lying on
     * one plane with the same normal share one Plane and one capture.
     */
    record Plane(Vec3 point, Vec3 normal) {}

    /** Candidate enumeration used to cap active reflection cameras per frame. */
    record Surface(Vec3 point, Direction face, MirrorScissorMath.PlaneBounds bounds) {
        /**
         * A surface built without bounds later gets a full-target scissor instead of a projected
         * one.
         */
        Surface(Vec3 point, Direction face) {
            this(point, face, null);
        }
    }

    /**
     * Keeps the face and bounds alongside the normalized plane because scissor projection needs
     * the actual surface extent, not just the infinite plane.
     */
    record PlaneRequest(Plane plane, Direction face, MirrorScissorMath.PlaneBounds bounds) {
    }

    /**
     * Per-plane state: the render target, whether it currently holds a finished image, and the
     * camera and timing data used to decide whether to skip a capture.
     */
    private static final class Capture {
        final Plane plane;
        TextureTarget target;
        boolean ready;
        /**
         * Screen size the capture was set up for. When it changes, all readiness and timing state
         * resets before the next capture.
         */
        int sourceWidth;
        int sourceHeight;
        /**
         * -1 means never attempted, which makes shouldSkipPlaneCapture always capture.
         */
        long lastAttemptFrame = -1L;
        /**
         * Zero means unknown, which disables the time-based skips.
         */
        long lastCaptureStartNs;
        /**
         * Counts successful captures, up to TEMPORAL_CONVERGENCE_FRAMES. Below that cap,
         * multi-plane throttling is bypassed.
         */
        int convergenceFrames;
        boolean hasCameraState;
        double lastCamX;
        double lastCamY;
        double lastCamZ;
        float lastCamYaw;
        float lastCamPitch;
        double lastFov;
        /**
         * Written before rendering and uploaded by bindInternal. Once ready is true it matches the
         * texture contents.
         */
        final Matrix4f viewProjection = new Matrix4f();
        /**
         * Per-plane visibility state handed to prepareVisibility on non-diagnostic captures.
         */
        final VanillaMirrorVisibility visibility = new VanillaMirrorVisibility();

        Capture(Plane plane) {
            this.plane = plane;
        }

        /**
         * Called only after a successful capture, so matchesCamera compares against the camera of
         * the last finished image.
         */
        void rememberCamera(Vec3 pos, float yaw, float pitch, double fov) {
            this.lastCamX = pos.f_82479_;
            this.lastCamY = pos.f_82480_;
            this.lastCamZ = pos.f_82481_;
            this.lastCamYaw = yaw;
            this.lastCamPitch = pitch;
            this.lastFov = fov;
            this.hasCameraState = true;
        }

        /**
         * All four tolerances must hold. For example, a 5e-5 block move gives a squared distance
         * of 2.5e-9 and still matches, while a 1e-3 block move gives 1e-6 and does not. Without
         * stored state it never matches.
         */
        boolean matchesCamera(Vec3 pos, float yaw, float pitch, double fov) {
            if (!this.hasCameraState) {
                return false;
            }
            double dx = pos.f_82479_ - this.lastCamX;
            double dy = pos.f_82480_ - this.lastCamY;
            double dz = pos.f_82481_ - this.lastCamZ;
            return dx * dx + dy * dy + dz * dz < IDLE_POS_SQ_EPSILON
                    && Math.abs(yaw - this.lastCamYaw) < IDLE_ANGLE_EPSILON
                    && Math.abs(pitch - this.lastCamPitch) < IDLE_ANGLE_EPSILON
                    && Math.abs(fov - this.lastFov) < IDLE_FOV_EPSILON;
        }
    }

    /**
     * Reflections need both the capability check and an intact session; either one failing sends
     * bind to fallback.
     */
    static boolean candidateEnabled() {
        return !sessionRestoreFailed && MirrorRenderCapabilities.planarReflection();
    }

    static boolean candidateRestoreBlocked() {
        return sessionRestoreFailed;
    }

    /**
     * The configured plane count, bounded by 1 and HARD_MAX_PLANES. requestPlanes uses it as the
     * list cap.
     */
    static int maxActivePlanes() {
        return Mth.m_14045_(ClientConfig.MIRROR_MAX_PLANES.get(), 1, HARD_MAX_PLANES);
    }

    /**
     * Returns the target of the first ready capture in insertion order, or null when none is
     * ready.
     */
    static TextureTarget readyTarget() {
        return captures.values().stream()
                .filter(capture -> capture.ready)
                .map(capture -> capture.target)
                .findFirst()
                .orElse(null);
    }

    /**
     * True only during a capture that set isolateTerrain, and false again once the finally block
     * clears both flags.
     */
    public static boolean isolatesTerrain() {
        return capturing && isolateTerrain;
    }

    static Vec3 facePoint(BlockPos pos, Direction face) {
        return Vec3.m_82512_(pos).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5D));
    }

    /**
     * Disconnect lifecycle. The next session gets a fresh failure latch.
     */
    public static void onDisconnect() {
        // reset deliberately leaves the failure latch alone, so it is cleared here, only on
        // disconnect.
        reset();
        sessionRestoreFailed = false;
    }

    /**
     * Keeps the caller's order, drops any surface whose normalized plane is already present, and
     * stops at the plane limit. For example, with a limit of 2, surfaces A, B (coplanar with A)
     * and C give [A, C]. The first listed surface wins, including its face and bounds.
     */
    public static void requestPlanes(Collection<Surface> surfaces) {
        int limit = maxActivePlanes();
        ArrayList<PlaneRequest> nextList = new ArrayList<>(limit);
        for (Surface surface : surfaces) {
            Plane plane = plane(surface.point(), surface.face());
            boolean duplicate = false;
            for (PlaneRequest existing : nextList) {
                if (existing.plane().equals(plane)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) {
                continue;
            }
            nextList.add(new PlaneRequest(plane, surface.face(), surface.bounds()));
            if (nextList.size() >= limit) {
                break;
            }
        }
        // An immutable snapshot, so captureFrame iterates a list that cannot change under it.
        List<PlaneRequest> next = List.copyOf(nextList);
        // Logs only when the plane sequence changes. Changes to bounds or face alone are not
        // reported.
        if (!samePlanes(next, requested) && ClientDiagnostics.mirror()) {
            LOGGER.info("[MirrorReflection] REQUEST_UPDATE count={} planes={}", next.size(), describeRequests(next));
        }
        requested = next;
    }

    /**
     * Order-sensitive comparison of planes only: the same planes in another order count as
     * different.
     */
    private static boolean samePlanes(List<PlaneRequest> a, List<PlaneRequest> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).plane().equals(b.get(i).plane())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches by normalized plane, so any face point on a requested plane reports true.
     */
    static boolean isActivePlane(Vec3 point, Direction face) {
        Plane target = plane(point, face);
        for (PlaneRequest req : requested) {
            if (req.plane().equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Projects the point onto the normal so every point on the plane yields the same stored point.
     * For example, normal (0,0,-1) with point (3.5,64,7) gives a dot product of -7 and a stored
     * point of (0,0,7).
     */
    static Plane plane(Vec3 point, Direction face) {
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        return new Plane(normal.m_82490_(point.m_82526_(normal)), normal);
    }

    public static void clearRequests() {
        if (!requested.isEmpty() && ClientDiagnostics.mirror()) {
            LOGGER.info("[MirrorReflection] REQUEST_CLEAR previous={}", describeRequests(requested));
        }
        requested = List.of();
    }

    /**
     * Drops requests, buffers and targets, then zeroes cadence, suspension and statistics so the
     * next session starts in realtime cadence with fresh logs.
     */
    public static void reset() {
        clearRequests();
        MirrorCaptureBuffers.discardForLifecycle();
        releaseTargets();
        captureLevel = null;
        ScreenSceneCapture.reset();
        captureFrameIndex = 0L;
        emaCaptureDurationNs = 0L;
        throttledCadence = false;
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
     * Stores the counts whether or not diagnostics are on, so logging happens only when one of the
     * three numbers changes.
     */
    public static void reportSurfaceSelection(int mirrorBlocks, int candidatePlanes, int selectedPlanes, Vec3 camera) {
        if (mirrorBlocks != lastSurfaceBlocks
                || candidatePlanes != lastSurfaceCandidates
                || selectedPlanes != lastSurfaceRequested) {
            if (ClientDiagnostics.mirror()) {
                LOGGER.info(
                        "[MirrorReflection] SURFACE_SCAN blocks={} candidates={} selected={} camera={}",
                        mirrorBlocks,
                        candidatePlanes,
                        selectedPlanes,
                        format(camera)
                );
            }
            lastSurfaceBlocks = mirrorBlocks;
            lastSurfaceCandidates = candidatePlanes;
            lastSurfaceRequested = selectedPlanes;
        }
    }

    public static boolean isCapturing() {
        return capturing;
    }

    static Plane activeCapturingPlane() {
        return activeCapturingPlane;
    }

    /**
     * Top-level binding at full attenuation. Returns true only when a ready reflection texture was
     * bound; otherwise the fallback values are in place.
     */
    public static boolean bind(ShaderInstance shader, Vec3 point, Direction face) {
        return bindInternal(shader, point, face, 1.0F, false);
    }

    /**
     * Used while a reflection is itself being rendered. It refuses the plane currently being
     * captured and never writes the bind logs.
     */
    static boolean bindNested(ShaderInstance shader, Vec3 point, Direction face, float attenuation) {
        return bindInternal(shader, point, face, attenuation, true);
    }

    private static boolean bindInternal(ShaderInstance shader, Vec3 point, Direction face, float attenuation,
                                        boolean nested) {
        if (!candidateEnabled()) {
            bindFallback(shader);
            return false;
        }
        // Both uniforms are required; a shader lacking either always gets the fallback.
        Uniform readyUniform = shader.m_173348_("ReflectionReady");
        Uniform projectionUniform = shader.m_173348_("ReflectionViewProjection");
        if (readyUniform == null || projectionUniform == null) {
            bindFallback(shader);
            return false;
        }
        Plane requestedPlane = plane(point, face);
        // Sampling the target that is being drawn would read an incomplete image, so that plane
        // gets the fallback instead.
        if (nested && requestedPlane.equals(activeCapturingPlane)) {
            bindFallback(shader);
            return false;
        }
        Capture captured = captures.get(requestedPlane);
        // The first missing stage names the reason: no capture entry, then no target, then no
        // finished image.
        String failure = captured == null ? "NO_CAPTURE"
                : captured.target == null ? "NO_TARGET"
                : !captured.ready ? "NOT_READY"
                        : null;
        if (failure != null) {
            bindFallback(shader);
            if (!nested && shouldLogBind()) {
                LOGGER.info(
                        "[MirrorReflection] BIND_MISS reason={} plane={} requested={} captures={}",
                        failure,
                        describe(requestedPlane),
                        describeRequests(requested),
                        captureSummary()
                );
            }
            return false;
        }

        // The sampler, the matching view-projection and the ready flag are set together so the
        // shader never pairs a texture with another plane's matrix. Attenuation is optional.
        shader.m_173350_("ReflectionSampler", captured.target.m_83975_());
        projectionUniform.m_5679_(captured.viewProjection);
        readyUniform.m_142617_(1);
        Uniform attenuationUniform = shader.m_173348_("ReflectionAttenuation");
        if (attenuationUniform != null) {
            attenuationUniform.m_5985_(attenuation);
        }
        if (!nested && shouldLogBind()) {
            LOGGER.info(
                    "[MirrorReflection] BIND_OK plane={} texture={} size={}x{} captures={}",
                    describe(captured.plane),
                    captured.target.m_83975_(),
                    captured.target.f_83915_,
                    captured.target.f_83916_,
                    captureSummary()
            );
        }
        return true;
    }

    /**
     * Clears the ready flag, sets neutral attenuation and points the sampler at the
     * missing-texture atlas sprite, so the sampler never refers to a reflection target.
     */
    static void bindFallback(ShaderInstance shader) {
        shader.m_173356_("ReflectionReady").m_142617_(0);
        Uniform attenuationUniform = shader.m_173348_("ReflectionAttenuation");
        if (attenuationUniform != null) {
            attenuationUniform.m_5985_(1.0F);
        }
        shader.m_173350_("ReflectionSampler", MissingTextureAtlasSprite.m_118080_().m_117963_());
    }

    /**
     * Detaches every target into the retirement queue before destroying any, so a failed
     * destruction leaves them queued rather than still attached to captures.
     */
    private static void releaseTargets() {
        if (captures.isEmpty()) {
            return;
        }
        for (Capture capture : captures.values()) {
            capture.ready = false;
            if (capture.target != null) {
                pendingTargets.add(capture.target);
                capture.target = null;
            }
        }
        captures.clear();
        retryTargetRetirement();
    }

    /**
     * Captures whose plane is no longer requested lose their target to the retirement queue.
     * Retirement is attempted only when something was evicted.
     */
    private static void evictUnusedTargets() {
        if (captures.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Plane, Capture>> it = captures.entrySet().iterator();
        boolean evictedAny = false;
        while (it.hasNext()) {
            Map.Entry<Plane, Capture> entry = it.next();
            boolean stillRequested = false;
            for (PlaneRequest req : requested) {
                if (req.plane().equals(entry.getKey())) {
                    stillRequested = true;
                    break;
                }
            }
            if (!stillRequested) {
                Capture capture = entry.getValue();
                capture.ready = false;
                if (capture.target != null) {
                    pendingTargets.add(capture.target);
                    capture.target = null;
                }
                it.remove();
                evictedAny = true;
            }
        }
        if (evictedAny) {
            retryTargetRetirement();
        }
    }

    /**
     * Binds the fallback first so the mirror shader no longer names a texture about to be
     * destroyed. Targets are destroyed from the end and removed only after their destruction
     * returns, so a throwing target stays queued for the next attempt.
     */
    static void retryTargetRetirement() {
        if (pendingTargets.isEmpty()) {
            return;
        }
        try {
            ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
            if (shader != null) {
                bindFallback(shader);
            }
            try (EffectRenderState ignored = new EffectRenderState()) {
                while (!pendingTargets.isEmpty()) {
                    int last = pendingTargets.size() - 1;
                    TextureTarget target = pendingTargets.get(last);
                    target.m_83930_();
                    pendingTargets.remove(last);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            long now = System.nanoTime();
            // The subtraction form of the deadline test stays correct across nanoTime wraparound.
            // The warning repeats at most every ten seconds.
            if (nextRetirementWarning == 0L || now - nextRetirementWarning >= 0L) {
                nextRetirementWarning = now + PERFORMANCE_WARNING_INTERVAL_NS;
                LOGGER.warn(
                        "[MirrorReflection] Could not finish retiring reflection targets remaining={}",
                        pendingTargets.size(),
                        failure
                );
            }
        }
    }

    /**
     * Test hook: replaces the requests with one fixed plane, runs the diagnostic capture path, and
     * returns the target only if that capture finished.
     */
    static TextureTarget captureForProbe(float partialTick) {
        if (!MirrorDesktopObservations.ENABLED) {
            throw new IllegalStateException("Reflection probe disabled");
        }
        Plane plane = plane(new Vec3(7.0D, 184.0D, 0.0D), Direction.NORTH);
        requested = List.of(new PlaneRequest(plane, Direction.NORTH, null));
        captureFrame(partialTick, true);
        Capture capture = captures.get(plane);
        return capture != null && capture.ready ? capture.target : null;
    }

    /**
     * An UnsafeMainState failure is rethrown untouched. Any other failure marks every capture not
     * ready and latches the session off, so later binds fall back.
     */
    public static void captureFrame(float partialTick) {
        try {
            captureFrame(partialTick, false);
        } catch (ReflectionRenderContext.UnsafeMainState failure) {
            throw failure;
        } catch (RuntimeException | LinkageError failure) {
            captures.values().forEach(capture -> capture.ready = false);
            sessionRestoreFailed = true;
            MirrorRenderCapabilities.failFirstReflection();
            LOGGER.error("[MirrorReflection] Capture preparation failed; disabled for this session", failure);
        }
    }

    /**
     * Gates run in order: reentry, level change, disabled or off-world, pending retirement,
     * eviction, empty requests, shader pack (diagnostic only), transparency chain,
     * first-reflection capability, then suspension. Surviving planes are captured one after
     * another in request order.
     */
    private static void captureFrame(float partialTick, boolean diagnostic) {
        if (capturing) {
            if (shouldLogCapture()) {
                LOGGER.info("[MirrorReflection] CAPTURE_SKIP reason=REENTRANT");
            }
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // A new level invalidates every target. Requests are kept in diagnostic mode because
        // captureForProbe has just installed them.
        if (captureLevel != minecraft.f_91073_) {
            MirrorCaptureBuffers.discardForLifecycle();
            releaseTargets();
            captureLevel = minecraft.f_91073_;
            if (!diagnostic) {
                clearRequests();
            }
        }
        // && binds tighter than ||, so the capability check is skipped only in diagnostic mode,
        // but a missing level or player always stops here.
        if (!diagnostic && !candidateEnabled()
                || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            // Disabled/off-world state must still release capture memory. Requests from the previous world
            // are cleared so a new level cannot sample stale geometry.
            requested = List.of();
            try {
                releaseTargets();
            } finally {
                // In the finally block so buffers are still discarded in disabled mode even when
                // releasing targets throws.
                if (minecraft.f_91073_ != null
                        && ClientConfig.MIRROR_PLANAR_MODE.get() == ClientConfig.MirrorPlanarMode.DISABLED) {
                    MirrorCaptureBuffers.discardForLifecycle();
                }
            }
            if (ClientDiagnostics.mirror() && !reflectionDisabledLogged) {
                LOGGER.info("[MirrorReflection] CAPTURE_DISABLED mode={}", ClientConfig.MIRROR_COMPATIBILITY_MODE.get());
                reflectionDisabledLogged = true;
            }
            return;
        }

        // Finish retirement of evicted textures before allocating replacements.
        if (!pendingTargets.isEmpty()) {
            retryTargetRetirement();
        }
        // Nothing is allocated or rendered this frame while any target or buffer still awaits
        // retirement.
        if (!pendingTargets.isEmpty() || MirrorCaptureBuffers.retirementPending()) {
            return;
        }
        // Eviction can itself leave targets that failed to be destroyed, which also stops this
        // frame.
        evictUnusedTargets();
        if (!pendingTargets.isEmpty()) {
            return;
        }
        if (requested.isEmpty()) {
            if (lastSurfaceBlocks > 0 || !captures.isEmpty()) {
                if (shouldLogCapture()) {
                    LOGGER.info("[MirrorReflection] CAPTURE_IDLE reason=NO_REQUEST captures={}", captureSummary());
                }
            }
            return;
        }
        logCapturePhase("REQUESTED");
        // Diagnostic captures consult the shader-pack check directly and invalidate existing
        // images when it refuses.
        if (diagnostic && !ShaderPackDetector.canCaptureMirror(true)) {
            captures.values().forEach(capture -> capture.ready = false);
            if (shouldLogCapture()) {
                LOGGER.info(
                        "[MirrorReflection] CAPTURE_SKIP reason=SHADER_PACK_ACTIVE_OR_UNKNOWN requested={}",
                        describeRequests(requested)
                );
            }
            return;
        }
        // When Minecraft.m_91085_() is true or the level renderer has a transparency chain, all
        // targets are released and nothing is captured.
        if (Minecraft.m_91085_() || ((ReflectionLevelRendererAccessor) minecraft.f_91060_).goeticlegacy$getTransparencyChain() != null) {
            releaseTargets();
            return;
        }
        if (!diagnostic && !MirrorRenderCapabilities.beginFirstReflection()) {
            return;
        }

        // Incremented only after every gate above has passed, so suspension frames count capture
        // attempts.
        long frameIndex = captureFrameIndex++;
        long nowNs = System.nanoTime();
        // Diagnostic probes ignore the fuse cooldown.
        if (!diagnostic && frameIndex < suspendedUntilFrame) {
            return;
        }

        // The source camera is read once, so every plane this frame mirrors the same pose.
        Camera source = minecraft.f_91063_.m_109153_();
        Vec3 sourcePos = source.m_90583_();
        float sourceYaw = source.m_90590_();
        float sourcePitch = source.m_90589_();
        double fov = ((GameRendererAccessor) minecraft.f_91063_).goeticlegacy$getFov(source, partialTick, true);
        int sourceWidth = minecraft.m_91385_().f_83915_;
        int sourceHeight = minecraft.m_91385_().f_83916_;
        float baseScale = ClientConfig.MIRROR_RESOLUTION_PRESET.get().scale();

        boolean idleThrottleEnabled = !diagnostic && ClientConfig.MIRROR_IDLE_THROTTLE.get();
        // Example: three requests give one primary and two secondaries that rotate when throttled.
        int secondaryCount = Math.max(0, requested.size() - 1);
        boolean multiPlane = requested.size() > 1;
        long frameCaptureTotalNs = 0L;
        int planesCaptured = 0;
        boolean anyFailed = false;

        for (int planeIndex = 0; planeIndex < requested.size(); planeIndex++) {
            PlaneRequest req = requested.get(planeIndex);
            Plane plane = req.plane();
            Capture captured = captures.computeIfAbsent(plane, Capture::new);
            boolean primary = planeIndex == 0;
            float planeScale = primary ? baseScale : Math.min(baseScale, SECONDARY_MAX_SCALE);
            // For example, a 1920x1080 screen at preset 1.0 gives the primary 1920x1080 and
            // secondaries 0.75, so 1440x810. The max of 1 keeps tiny scales from producing a
            // zero-size target.
            int width = Math.max(1, Math.round(sourceWidth * planeScale));
            int height = Math.max(1, Math.round(sourceHeight * planeScale));
            // A screen resize invalidates the old image and timing, and restarts convergence.
            if (captured.sourceWidth != sourceWidth || captured.sourceHeight != sourceHeight) {
                captured.ready = false;
                captured.lastAttemptFrame = -1L;
                captured.lastCaptureStartNs = 0L;
                captured.convergenceFrames = 0;
                captured.sourceWidth = sourceWidth;
                captured.sourceHeight = sourceHeight;
            }
            // Created within an EffectRenderState so allocation does not leave render state
            // changed.
            if (captured.target == null) {
                try (EffectRenderState ignored = new EffectRenderState()) {
                    captured.target = new TextureTarget(width, height, true, Minecraft.f_91002_);
                    captured.target.m_83936_(GL11.GL_LINEAR);
                }
                captured.convergenceFrames = 0;
                logCapturePhase("TARGET_CREATED");
                if (ClientDiagnostics.mirror()) {
                    LOGGER.info(
                            "[MirrorReflection] TARGET_CREATE plane={} fbo={} texture={} size={}x{} textureValid={}",
                            describe(plane),
                            captured.target.f_83920_,
                            captured.target.m_83975_(),
                            width,
                            height,
                            GL11.glIsTexture(captured.target.m_83975_())
                    );
                }
            } else if (captured.target.f_83915_ != width || captured.target.f_83916_ != height) {
                ShaderInstance shader = ModShaders.getMirrorAnomalyShader();
                if (shader != null) {
                    bindFallback(shader);
                }
                captured.ready = false;
                try (EffectRenderState ignored = new EffectRenderState()) {
                    captured.target.m_83941_(width, height, Minecraft.f_91002_);
                    captured.target.m_83936_(GL11.GL_LINEAR);
                }
                captured.lastAttemptFrame = -1L;
                captured.lastCaptureStartNs = 0L;
                captured.convergenceFrames = 0;
                if (ClientDiagnostics.mirror()) {
                    LOGGER.info(
                            "[MirrorReflection] TARGET_RESIZE plane={} fbo={} texture={} size={}x{} textureValid={}",
                            describe(plane),
                            captured.target.f_83920_,
                            captured.target.m_83975_(),
                            width,
                            height,
                            GL11.glIsTexture(captured.target.m_83975_())
                    );
                }
            }

            // Diagnostic captures are never throttled.
            if (!diagnostic && shouldSkipPlaneCapture(captured, planeIndex, secondaryCount, multiPlane,
                    frameIndex, nowNs, idleThrottleEnabled, sourcePos, sourceYaw, sourcePitch, fov)) {
                continue;
            }

            Vec3 reflectedPosition = reflectPoint(sourcePos, plane);
            // Yaw and pitch are rebuilt from the mirrored look vector. The vertical component is
            // clamped to [-1,1] so asin cannot return NaN from rounding error.
            Vec3 reflectedLook = reflectVector(new Vec3(source.m_253058_()), plane.normal).m_82541_();
            float reflectedYaw = (float) Math.toDegrees(Math.atan2(-reflectedLook.f_82479_, reflectedLook.f_82481_));
            float reflectedPitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(reflectedLook.f_82480_, -1.0D, 1.0D)));
            ReflectionCamera camera = new ReflectionCamera();
            camera.configure(minecraft, reflectedPosition, reflectedYaw, reflectedPitch, partialTick);

            // Pitch is applied before yaw plus 180 degrees to build the mirrored view rotation.
            PoseStack cameraPose = new PoseStack();
            cameraPose.m_252781_(Axis.f_252529_.m_252977_(reflectedPitch));
            cameraPose.m_252781_(Axis.f_252436_.m_252977_(reflectedYaw + 180.0F));
            // Copied, so the unclipped perspective projection remains available for layers that
            // must not use the oblique one.
            Matrix4f baseProjection = new Matrix4f(minecraft.f_91063_.m_253088_(fov));
            Matrix4f projection = new Matrix4f(baseProjection);
            applyMirrorClipPlane(projection, cameraPose.m_85850_().m_252922_(), reflectedPosition, plane);
            Matrix4f reflectedView = new Matrix4f(cameraPose.m_85850_().m_252922_())
                    .translate((float) -reflectedPosition.f_82479_, (float) -reflectedPosition.f_82480_,
                            (float) -reflectedPosition.f_82481_);
            // Oblique projection times the translated mirrored view. Scissor projection uses it,
            // and bindInternal uploads it so the shader projects mirror fragments into the
            // texture.
            Matrix4f candidateViewProjection = new Matrix4f(projection).mul(reflectedView);

            double planeDistance = Math.abs(sourcePos.m_82546_(plane.point).m_82526_(plane.normal));
            MirrorScissorMath.ScissorRect scissor;
            // The full target is used for diagnostics, surfaces without bounds, or a camera almost
            // on the plane, where projecting the bounds is skipped.
            if (diagnostic || req.bounds() == null || planeDistance < MIN_SCISSOR_PLANE_DISTANCE) {
                scissor = new MirrorScissorMath.ScissorRect(0, 0, captured.target.f_83915_, captured.target.f_83916_);
            } else {
                scissor = MirrorScissorMath.project(req.bounds(), req.face(), candidateViewProjection,
                        captured.target.f_83915_, captured.target.f_83916_, 4);
            }
            // The mirror is off screen. Skipping before the attempt bookkeeping keeps the previous
            // image ready and its timestamps unchanged.
            if (!diagnostic && scissor.isEmpty()) {
                continue;
            }

            // Readiness drops before rendering so binds fall back instead of sampling a half-drawn
            // image. The matrix is set now so it matches once ready turns true.
            captured.lastAttemptFrame = frameIndex;
            captured.lastCaptureStartNs = nowNs;
            captured.viewProjection.set(candidateViewProjection);
            captured.ready = false;

            Matrix3f inverseViewRotation = new Matrix3f(cameraPose.m_85850_().m_252943_()).invert();
            TextureTarget target = captured.target;
            // Both flags are set before the try block and cleared in its finally block, so they
            // cover exactly this plane's render.
            isolateTerrain = !diagnostic || MirrorDesktopObservations.usesVisibilityOnlySetup();
            capturing = true;
            activeCapturingPlane = plane;
            long captureStarted = System.nanoTime();
            boolean succeeded = false;
            try {
                logCapturePhase("CONTEXT_ENTER_BEGIN");
                // Closing the context restores the main render state. ready is set only after that
                // close returns.
                try (ReflectionRenderContext context = ReflectionRenderContext.enter(minecraft, target,
                        !diagnostic || MirrorDesktopObservations.shouldRestoreSectionMarks(), scissor)) {
                    logCapturePhase("CONTEXT_ENTERED");

                    // The oblique projection and inverse mirrored rotation are installed before
                    // the level pass, so level rendering and visibility both see the mirrored
                    // camera.
                    minecraft.f_91063_.m_252879_(projection);
                    RenderSystem.setInverseViewRotationMatrix(inverseViewRotation);
                    context.prepareVisibility(camera, cameraPose, reflectedPosition, projection,
                            diagnostic ? null : captured.visibility);
                    logCapturePhase("VISIBILITY_READY");
                    logCapturePhase("RENDER_LEVEL_BEGIN");
                    minecraft.f_91060_.m_109599_(cameraPose, partialTick, 0L, false, camera,
                            minecraft.f_91063_, minecraft.f_91063_.m_109154_(), projection);
                    logCapturePhase("RENDER_LEVEL_RETURNED");
                    if (!diagnostic) {
                        renderPostLevelMirrorLayers(minecraft, target, context, scissor, camera, baseProjection,
                                projection, plane, partialTick);
                    }
                    if (diagnostic) {
                        MirrorDesktopObservations.insideCapture();
                    }
                }
                logCapturePhase("CONTEXT_RESTORED");
                if (!diagnostic) {
                    MirrorRenderCapabilities.finishFirstReflection();
                }
                captured.ready = true;
                captured.rememberCamera(sourcePos, sourceYaw, sourcePitch, fov);
                // Increments once per successful capture and stops at the cap.
                if (captured.convergenceFrames < TEMPORAL_CONVERGENCE_FRAMES) {
                    captured.convergenceFrames++;
                }
                if (shouldLogCapture()) {
                    LOGGER.info(
                            "[MirrorReflection] CAPTURE_OK plane={} scissor={}x{}@{},{} fbo={} tex={} ready={}",
                            describe(plane),
                            scissor.width(),
                            scissor.height(),
                            scissor.x(),
                            scissor.y(),
                            target.f_83920_,
                            target.m_83975_(),
                            captured.ready
                    );
                }
                logCapturePhase("CAPTURE_READY");
                succeeded = true;
            } catch (RuntimeException | LinkageError failure) {
                captured.ready = false;
                anyFailed = true;
                try {
                    MirrorCaptureBuffers.discard();
                } catch (RuntimeException | LinkageError cleanup) {
                    failure.addSuppressed(cleanup);
                }
                if (!diagnostic) {
                    MirrorRenderCapabilities.failFirstReflection();
                }
                if (ReflectionRenderContext.restoreFailed(failure)) {
                    sessionRestoreFailed = true;
                    minecraft.f_91060_.m_109826_();
                }
                LOGGER.error(
                        "[MirrorReflection] CAPTURE_FAILED plane={} targetFbo={} texture={}",
                        describe(plane),
                        target.f_83920_,
                        target.m_83975_(),
                        failure
                );
                // This may throw for an unsafe main state. Otherwise the loop stops, so remaining
                // planes wait for a later frame.
                ReflectionRenderContext.rethrowUnsafeMainState(failure);
                break;
            } finally {
                activeCapturingPlane = null;
                capturing = false;
                isolateTerrain = false;
                long durationNs = System.nanoTime() - captureStarted;
                frameCaptureTotalNs += durationNs;
                if (succeeded) {
                    planesCaptured++;
                }
            }
        }
        // Only frames that rendered or failed feed the budget. Any failure makes the whole frame
        // count as unsuccessful.
        if (planesCaptured > 0 || anyFailed) {
            updateCaptureBudget(frameIndex, frameCaptureTotalNs, !anyFailed && planesCaptured > 0);
        }
    }

    /** Plane-scope throttling and convergence gate. */
    private static boolean shouldSkipPlaneCapture(Capture captured, int planeIndex, int secondaryCount,
                                                  boolean multiPlane, long frameIndex, long nowNs,
                                                  boolean idleThrottleEnabled, Vec3 camPos, float camYaw,
                                                  float camPitch, double fov) {
        // A plane with no finished image or no recorded attempt is always captured.
        if (!captured.ready || captured.lastAttemptFrame < 0L) {
            return false;
        }

        // With several planes, each is captured at full rate until six successful captures
        // accumulate.
        if (multiPlane && captured.convergenceFrames < TEMPORAL_CONVERGENCE_FRAMES) {
            return false;
        }

        // Idle throttle: an unchanged camera within 33 ms of the last start skips, giving roughly
        // 30 Hz.
        boolean stationary = idleThrottleEnabled && captured.matchesCamera(camPos, camYaw, camPitch, fov);
        if (stationary && captured.lastCaptureStartNs != 0L
                && nowNs - captured.lastCaptureStartNs < IDLE_CAPTURE_PERIOD_NS) {
            return true;
        }

        if (throttledCadence) {
            // Rotation applies only with at least two secondaries. For example, with two
            // secondaries on frame 5, plane 1 gives 6 mod 2 = 0 and renders, while plane 2 gives 7
            // mod 2 = 1 and skips; on frame 6 they swap.
            if (planeIndex > 0 && secondaryCount > 1
                    && Math.floorMod(frameIndex + planeIndex, secondaryCount) != 0) {
                return true;
            }
            // Throttled planes also wait at least two capture attempts and the budgeted wall-clock
            // period.
            if (frameIndex - captured.lastAttemptFrame < THROTTLED_MIN_INTERVAL_FRAMES) {
                return true;
            }
            if (captured.lastCaptureStartNs != 0L
                    && nowNs - captured.lastCaptureStartNs < targetCapturePeriodNs()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Renders the non-vanilla layers into the reflection target after the vanilla level pass.
     */
    private static void renderPostLevelMirrorLayers(
            Minecraft minecraft,
            TextureTarget target,
            ReflectionRenderContext context,
            MirrorScissorMath.ScissorRect scissor,
            Camera reflectionCamera,
            Matrix4f baseProjection,
            Matrix4f obliqueProjection,
            Plane plane,
            float partialTick
    ) {
        // Without a level there is nothing to draw, and the vanilla pass result is kept as is.
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // The target call and the scissor are repeated before each layer group, so every group
        // starts on the reflection target with the same scissor regardless of what the previous
        // group changed.
        target.m_83947_(true);
        context.applyScissor(scissor);
        if (MindCourtEffects.isCustomSkyDimension(level)) {
            try (EffectRenderState ignored = new EffectRenderState()) {
                target.m_83947_(true);
                context.applyScissor(scissor);
                MindCourtEffects.renderForMirror(level, partialTick, reflectionCamera, baseProjection);
                if (PERSONAL_COURT_ID.equals(level.m_46472_().m_135782_())) {
                    // Proxies use the normal perspective projection; the boundary uses the oblique one.
                    MegastructureProxyRenderer.renderForMirror(reflectionCamera, baseProjection, partialTick,
                            plane.point(), plane.normal());
                    PersonalCourtBoundaryRenderer.renderForMirror(reflectionCamera, obliqueProjection);
                }
            }
        }

        // OFF draws no nested mirrors. TEMPORAL passes true, and any other mode false, to
        // drawMirrorsInsideReflection.
        ClientConfig.MirrorRecursionMode recursionMode = ClientConfig.MIRROR_RECURSION_MODE.get();
        if (recursionMode != ClientConfig.MirrorRecursionMode.OFF) {
            target.m_83947_(true);
            context.applyScissor(scissor);
            AnomalySurfaceRenderer.drawMirrorsInsideReflection(level, reflectionCamera, obliqueProjection,
                    plane, recursionMode == ClientConfig.MirrorRecursionMode.TEMPORAL);
        }
    }

    private static void logCapturePhase(String phase) {
        if (loggedPhases.add(phase)) {
            LOGGER.info("[MirrorReflection] phase={}", phase);
        }
    }

    /**
     * Zero in realtime cadence disables the time-based skip. For example, a smoothed 10 ms gives
     * 40 ms, a smoothed 3 ms gives 12 ms clamped up to 16 ms, and a smoothed 80 ms gives 320 ms
     * clamped down to 200 ms.
     */
    private static long targetCapturePeriodNs() {
        if (!throttledCadence) {
            return 0L;
        }
        long budgeted = emaCaptureDurationNs <= 0L
                ? MIN_THROTTLED_PERIOD_NS
                : emaCaptureDurationNs * CAPTURE_BUDGET_MULTIPLIER;
        return Math.min(MAX_CAPTURE_PERIOD_NS, Math.max(MIN_THROTTLED_PERIOD_NS, budgeted));
    }

    /**
     * The smoothing keeps three quarters of the old value: an old 8 ms and a new 4 ms give
     * (24+4)/4 = 7 ms. The first sample replaces zero directly. The mode then switches with
     * hysteresis.
     */
    private static void updateCaptureBudget(long frameIndex, long durationNs, boolean succeeded) {
        if (succeeded) {
            successfulCaptureCount += 1L;
            totalCaptureDurationNs += durationNs;
            maximumCaptureDurationNs = Math.max(maximumCaptureDurationNs, durationNs);
            emaCaptureDurationNs = emaCaptureDurationNs == 0L
                    ? durationNs
                    : ((emaCaptureDurationNs * 3L + durationNs) >>> 2);
            if (!throttledCadence && emaCaptureDurationNs > REALTIME_EXIT_BUDGET_NS) {
                throttledCadence = true;
            } else if (throttledCadence && emaCaptureDurationNs < REALTIME_ENTER_BUDGET_NS) {
                throttledCadence = false;
            }
            logPerformanceStats(durationNs);
        }
        // The fuse overrides the smoothed value just computed: it forces 50 ms, throttles, and
        // suspends captures for 120 attempts after any failure or a total of 250 ms or more.
        if (!succeeded || durationNs >= SEVERE_CAPTURE_NS) {
            emaCaptureDurationNs = 50_000_000L;
            throttledCadence = true;
            suspendedUntilFrame = frameIndex + FUSE_COOLDOWN_FRAMES;
            logPerformanceWarning(
                    "[MirrorReflection] CAPTURE_FUSE durationMs={} cooldownFrames={}",
                    durationNs / 1_000_000.0D,
                    FUSE_COOLDOWN_FRAMES
            );
            return;
        }
        // Slow frames raise the smoothed value to at least this frame's cost, which lengthens
        // targetCapturePeriodNs at once.
        if (durationNs >= SLOW_CAPTURE_NS) {
            emaCaptureDurationNs = Math.max(emaCaptureDurationNs, durationNs);
            throttledCadence = true;
            logPerformanceWarning(
                    "[MirrorReflection] CAPTURE_SLOW durationMs={} targetPeriodMs={}",
                    durationNs / 1_000_000.0D,
                    targetCapturePeriodNs() / 1_000_000.0D
            );
        }
    }

    /**
     * Called only after the success counter is incremented, so the average never divides by zero.
     */
    private static void logPerformanceStats(long durationNs) {
        if (!ClientDiagnostics.mirror()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextPerformanceStats) {
            return;
        }
        double averageMs = totalCaptureDurationNs / (double) successfulCaptureCount / 1_000_000.0D;
        LOGGER.info(
                "[MirrorReflection] CAPTURE_STATS lastMs={} averageMs={} maxMs={} captures={} active={} targetPeriodMs={}",
                durationNs / 1_000_000.0D,
                averageMs,
                maximumCaptureDurationNs / 1_000_000.0D,
                successfulCaptureCount,
                captures.size(),
                targetCapturePeriodNs() / 1_000_000.0D
        );
        nextPerformanceStats = now + DIAGNOSTIC_INTERVAL_NS;
    }

    private static boolean shouldLogBind() {
        if (!ClientDiagnostics.mirror()) {
            return false;
        }
        long now = System.nanoTime();
        if (now < nextBindDiagnostic) {
            return false;
        }
        nextBindDiagnostic = now + DIAGNOSTIC_INTERVAL_NS;
        return true;
    }

    private static boolean shouldLogCapture() {
        if (!ClientDiagnostics.mirror()) {
            return false;
        }
        long now = System.nanoTime();
        if (now < nextCaptureDiagnostic) {
            return false;
        }
        nextCaptureDiagnostic = now + DIAGNOSTIC_INTERVAL_NS;
        return true;
    }

    /**
     * CAPTURE_SLOW and CAPTURE_FUSE share one ten-second deadline, so one can suppress the other.
     */
    private static void logPerformanceWarning(String message, Object... args) {
        long now = System.nanoTime();
        if (now >= nextPerformanceWarning) {
            LOGGER.warn(message, args);
            nextPerformanceWarning = now + PERFORMANCE_WARNING_INTERVAL_NS;
        }
    }

    private static String captureSummary() {
        if (captures.isEmpty()) {
            return "[]";
        }
        StringBuilder result = new StringBuilder("[");
        for (Capture capture : captures.values()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append(describe(capture.plane))
                    .append(" ready=").append(capture.ready);
            if (capture.target != null) {
                result.append(" tex=").append(capture.target.m_83975_());
            }
        }
        return result.append(']').toString();
    }

    /**
     * Lists only planes; faces and bounds are omitted.
     */
    private static String describeRequests(Collection<PlaneRequest> requests) {
        return requests.stream().map(PlaneRequest::plane).map(MirrorReflectionRenderer::describe).toList().toString();
    }

    private static String describe(Plane plane) {
        return "{point=" + format(plane.point) + ", normal=" + format(plane.normal) + "}";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in logs whatever the system locale.
     */
    private static String format(Vec3 value) {
        return String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)", value.f_82479_, value.f_82480_, value.f_82481_);
    }

    /**
     * Mirrors the point across the plane. For example, plane point (0,0,7), normal (0,0,-1) and
     * point (0,0,10): (p - q)·n = -3, and p - n·(-6) = (0,0,4).
     */
    private static Vec3 reflectPoint(Vec3 point, Plane plane) {
        return point.m_82546_(plane.normal.m_82490_(2.0D * point.m_82546_(plane.point).m_82526_(plane.normal)));
    }

    /**
     * Same reflection through the origin for directions. For example, (0,0,1) against normal
     * (0,0,-1) gives dot -1, so the result is (0,0,-1).
     */
    private static Vec3 reflectVector(Vec3 vector, Vec3 normal) {
        return vector.m_82546_(normal.m_82490_(2.0D * vector.m_82526_(normal)));
    }

    /**
     * Builds the mirror plane in view space, moved by CLIP_EPSILON along the normal, and uses it
     * as an oblique near plane so geometry on the far side of the mirror is clipped.
     */
    private static void applyMirrorClipPlane(Matrix4f projection, Matrix4f viewRotation, Vec3 cameraPosition, Plane plane) {
        Vector3f pointInView = new Vector3f(
                (float) (plane.point.f_82479_ + plane.normal.f_82479_ * CLIP_EPSILON - cameraPosition.f_82479_),
                (float) (plane.point.f_82480_ + plane.normal.f_82480_ * CLIP_EPSILON - cameraPosition.f_82480_),
                (float) (plane.point.f_82481_ + plane.normal.f_82481_ * CLIP_EPSILON - cameraPosition.f_82481_)
        );
        viewRotation.transformPosition(pointInView);
        Vector3f normalInView = new Vector3f((float) plane.normal.f_82479_, (float) plane.normal.f_82480_,
                (float) plane.normal.f_82481_);
        viewRotation.transformDirection(normalInView).normalize();
        Vector4f clipPlane = new Vector4f(normalInView, -normalInView.dot(pointInView));
        // The sign is normalized so w is not positive.
        if (clipPlane.w > 0.0F) {
            clipPlane.negate();
        }

        // Corner of the frustum opposite the plane; the plane is then scaled so this corner lands
        // on the far clip plane.
        float signX = clipPlane.x >= 0.0F ? 1.0F : -1.0F;
        float signY = clipPlane.y >= 0.0F ? 1.0F : -1.0F;
        Vector4f oppositeCorner = new Vector4f(
                (signX + projection.m20()) / projection.m00(),
                (signY + projection.m21()) / projection.m11(),
                -1.0F,
                (1.0F + projection.m22()) / projection.m32()
        );
        float denominator = clipPlane.dot(oppositeCorner);
        // A near-zero denominator would blow up the scale, so the projection is left unchanged.
        if (Math.abs(denominator) < 1.0e-5F) {
            return;
        }
        clipPlane.mul(2.0F / denominator);

        // These four entries form the projection's third row, which becomes the scaled plane plus
        // the unit w row.
        projection.m02(clipPlane.x);
        projection.m12(clipPlane.y);
        projection.m22(clipPlane.z + 1.0F);
        projection.m32(clipPlane.w);
    }

    private static final class ReflectionCamera extends Camera {
        /**
         * Runs the base setup with the current level and player, then overrides it with the
         * mirrored position and angles.
         */
        void configure(Minecraft minecraft, Vec3 position, float yaw, float pitch, float partialTick) {
            m_90575_(minecraft.f_91073_, minecraft.f_91074_, true, false, partialTick);
            m_90581_(position);
            m_90572_(yaw, pitch);
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private MirrorReflectionRenderer() {
    }
}
