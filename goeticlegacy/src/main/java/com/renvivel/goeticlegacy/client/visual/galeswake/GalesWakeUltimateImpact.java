/*
 * Models one player-owned burst effect from charge through release, then draws it both as a
 * translucent shell in the world and as a full-screen post-process pass. update and echoAt feed
 * server-side tick timestamps into per-instance state, and sample turns that state plus the
 * current time into an immutable Sample. renderWorld and renderScreen then consume that Sample.
 * The shaders live in static fields set by registerShaders, so every render path returns early
 * until that registration has run. clear and cancel stop sampling for good, while update keeps
 * center and direction fixed once the release tick is known.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Time is kept in ticks and turned into seconds by dividing by 20 before the static evaluators
 * shape it with smooth curves.
 */
public final class GalesWakeUltimateImpact {
    private static final double FRACTURE_SECONDS = 1.15;
    private static final double CHARGE_SECONDS = 3.0;
    private static final double CHARGE_BASE_SPEED = 0.52;
    private static final double CHARGE_SPEED_FLOOR = 0.2;
    private static final double CHARGE_SPEED_AMPLITUDE = 19.35;
    /**
     * These stay null until the registration callbacks fire; renderWorld, renderScreen and
     * pressureAvailable all check for that.
     */
    private static ShaderInstance worldShader;
    private static ShaderInstance screenShader;
    public final UUID owner;
    public final long serial;
    private Object world;
    private Vec3 center;
    private Vec3 direction;
    /**
     * A value of -1 means the tick has not been seen yet; start and draw are set once only.
     */
    private long start = -1, draw = -1, cancelled = -1;
    /**
     * NaN marks that no echo contact has arrived; evaluate turns a NaN age into Sample.NONE, so
     * the echo pulse stays silent until echoAt runs.
     */
    private double echo = Double.NaN;
    private final boolean local;
    /**
     * Screen distortion for the release or echo is allowed only when this client owns the effect
     * and saw the event within 2 ticks of it, so late-synced events do not flash the screen.
     */
    private boolean releaseScreen;
    private boolean echoScreen;

    /**
     * Holds one frame's blend of world-shell and screen-pass parameters; chargeProgress is -1
     * whenever no charge is running.
     */
    public record Sample(float radius, float worldAlpha, float warp, float chroma, float exposure, float pitch,
            float roll, float charge, float mono, float smear, float airPressure, boolean fractureWorld,
            float chargeProgress, float pressurePhase) {
        public static final Sample NONE = new Sample(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, -1, 0);

        /**
         * The shorter constructors fill the trailing fields with 0, false, -1 and 0, matching
         * NONE.
         */
        public Sample(float radius, float worldAlpha, float warp, float chroma, float exposure, float pitch,
                float roll, float charge, float mono, float smear, float airPressure, boolean fractureWorld) {
            this(radius, worldAlpha, warp, chroma, exposure, pitch, roll, charge, mono, smear, airPressure,
                    fractureWorld, -1, 0);
        }

        public Sample(float radius, float worldAlpha, float warp, float chroma, float exposure, float pitch,
                float roll, float charge, float mono, float smear) {
            this(radius, worldAlpha, warp, chroma, exposure, pitch, roll, charge, mono, smear, 0, false);
        }

        public Sample(float radius, float worldAlpha, float warp, float chroma, float exposure, float pitch,
                float roll) {
            this(radius, worldAlpha, warp, chroma, exposure, pitch, roll, 0, 0, 0);
        }

        /**
         * A sample can be visible through its shell alpha alone, while enhanced only looks at the
         * screen-pass inputs.
         */
        public boolean visible() {
            return worldAlpha > 0 || enhanced();
        }

        /**
         * Radius, pitch, roll, chargeProgress and pressurePhase are left out, so they never
         * trigger a screen pass by themselves; pitch and roll are only nonzero when warp is as
         * well.
         */
        public boolean enhanced() {
            return warp > 0 || chroma > 0 || exposure > 0 || charge > 0 || mono > 0 || smear > 0 || airPressure > 0;
        }
    }

    /**
     * color and depth are GL texture names; renderScreen rejects them if they are not textures or
     * are bound to the current draw framebuffer.
     */
    public record SceneInput(int color, int depth, int width, int height, Matrix4f view, Matrix4f projection, Vec3 camera) {
    }

    public GalesWakeUltimateImpact(Object world, UUID owner, long serial, boolean local) {
        this.world = world;
        this.owner = owner;
        this.serial = serial;
        this.local = local;
    }

    /**
     * Negative tick arguments mean "not yet known". While the charge runs, center follows
     * frozenCenter on each call. Once drawTicks first arrives, center and direction are captured
     * and never updated again.
     */
    public void update(long startTicks, long drawTicks, long cancelTicks, Vec3 frozenCenter, Vec3 frozenDirection,
            double observedTicks) {
        if (world == null) {
            return;
        }
        if (start < 0 && startTicks >= 0) {
            start = startTicks;
        }
        // This branch and the next both check draw < 0, so after release the center stops tracking
        // later frozenCenter values.
        if (draw < 0 && drawTicks < 0 && start >= 0) {
            center = frozenCenter;
        }
        if (draw < 0 && drawTicks >= 0) {
            draw = drawTicks;
            // For example, drawTicks 100 with observedTicks 101.5 gives a difference of 1.5, so
            // releaseScreen is true; at 103 it is false.
            releaseScreen = local && observedTicks - drawTicks <= 2;
            center = frozenCenter;
            direction = frozenDirection.m_82541_();
        }
        // Cancellation is re-applied on each call with a non-negative tick and overwrites the
        // earlier cancel tick.
        if (cancelTicks >= 0) {
            cancel(cancelTicks);
        }
    }

    public void echoAt(double contactTicks, double observedTicks) {
        // Only the first finite contact counts; later calls are ignored because echo is already
        // finite.
        if (world == null || !Double.isFinite(contactTicks) || Double.isFinite(echo)) {
            return;
        }
        echo = contactTicks;
        echoScreen = local && observedTicks - contactTicks <= 2;
    }

    /**
     * Returns NONE after clear, after cancel, or when asked about a world other than the stored
     * one, compared by reference.
     */
    public Sample sample(Object currentWorld, double nowTicks, float screenScale) {
        if (world == null || world != currentWorld || cancelled >= 0) {
            return Sample.NONE;
        }
        // Before release only the local owner sees the charge, timed from start; other players see
        // nothing until draw is known.
        if (draw < 0) {
            return start >= 0 && local ? evaluateCharge((nowTicks - start) / 20, screenScale) : Sample.NONE;
        }
        double age = (nowTicks - draw) / 20;
        Sample release = evaluate(age, screenScale, releaseScreen, false);
        // When echo is still NaN, echoAge is NaN and windEcho is NONE.
        double echoAge = (nowTicks - echo) / 20;
        Sample windEcho = evaluate(echoAge, screenScale, echoScreen, true);
        // The shell comes from whichever pulse is brighter in the world, but the screen terms come
        // from the release for as long as it is enhanced, falling back to the echo after that.
        Sample worldPulse = windEcho.worldAlpha() > release.worldAlpha() ? windEcho : release;
        Sample screenPulse = release.enhanced() ? release : windEcho;
        return new Sample(worldPulse.radius(), worldPulse.worldAlpha(), screenPulse.warp(), screenPulse.chroma(),
                screenPulse.exposure(), screenPulse.pitch(), screenPulse.roll(), screenPulse.charge(),
                screenPulse.mono(), screenPulse.smear(), release.airPressure(), worldPulse.fractureWorld(),
                screenPulse.chargeProgress(), screenPulse.pressurePhase());
    }

    /**
     * Covers the charge window plus 0.35 s of fade-out, so ages from 3.35 s on give NONE.
     */
    public static Sample evaluateCharge(double ageSeconds, float screenScale) {
        if (!Double.isFinite(ageSeconds) || ageSeconds < 0 || ageSeconds >= CHARGE_SECONDS + 0.35) {
            return Sample.NONE;
        }
        // NaN scale counts as 0, which zeroes pressure while still reporting progress and phase.
        float scale = Float.isFinite(screenScale) ? Math.max(0, Math.min(1, screenScale)) : 0;
        // Ramps in over 0.30 s, holds at 0.62 of full, climbs to full between 2.25 and 2.95 s,
        // then fades out between 3.05 and 3.35 s; at age 1.0 with scale 1 this gives 0.62.
        float pressure = (float) (smooth(0, 0.30, ageSeconds) * (0.62 + 0.38 * smooth(2.25, 2.95, ageSeconds))
                * (1 - smooth(3.05, 3.35, ageSeconds))) * scale;
        float progress = (float) chargeProgress(ageSeconds);
        float phase = (float) chargePhase(ageSeconds);
        // The same pressure value goes into both charge and airPressure, with a fixed radius of
        // 1.45.
        return new Sample(1.45F, 0, 0, 0, 0, 0, 0, pressure, 0, 0, pressure, false, progress, phase);
    }

    public static double chargeProgress(double ageSeconds) {
        if (!Double.isFinite(ageSeconds)) {
            return 0;
        }
        return Math.max(0, Math.min(1, ageSeconds / CHARGE_SECONDS));
    }

    /**
     * Speed grows as progress to the power 2.2: at 0 it is 0.52 × 0.2 = 0.104, and at 1 it is 0.52
     * × 19.55 = 10.166.
     */
    public static double chargeRate(double progress) {
        double p = Math.max(0, Math.min(1, Double.isFinite(progress) ? progress : 0));
        return CHARGE_BASE_SPEED * (CHARGE_SPEED_FLOOR + CHARGE_SPEED_AMPLITUDE * Math.pow(p, 2.2));
    }

    /**
     * The constant 18.140625 is 19.35 × 3 / 3.2, the integral of the power term over the 3 s
     * window. At age 3 the phase is 0.52 × (0.6 + 18.140625) ≈ 9.745, and every later second adds
     * 10.166.
     */
    public static double chargePhase(double ageSeconds) {
        if (!Double.isFinite(ageSeconds) || ageSeconds <= 0) {
            return 0;
        }
        double t = Math.min(CHARGE_SECONDS, ageSeconds);
        double p = t / CHARGE_SECONDS;
        // Integral of chargeRate over the charge window; continues at the full rate afterwards.
        double phase = CHARGE_BASE_SPEED * (CHARGE_SPEED_FLOOR * t + 18.140625 * Math.pow(p, 3.2));
        return ageSeconds <= CHARGE_SECONDS ? phase : phase + (ageSeconds - CHARGE_SECONDS) * chargeRate(1);
    }

    /**
     * The release lasts 3.75 s and the echo 0.24 s. A second fracture wave starts at
     * FRACTURE_SECONDS and takes over the shell radius and origin.
     */
    public static Sample evaluate(double ageSeconds, float screenScale, boolean screen, boolean echo) {
        double end = echo ? 0.24 : 3.75;
        if (!Double.isFinite(ageSeconds) || ageSeconds < 0 || ageSeconds >= end) {
            return Sample.NONE;
        }
        double screenEnd = echo ? 0.24 : 0.32;
        // The screen pulse fades in over 0.035 s and fades out from 0.10 s (echo 0.07 s), reaching
        // zero at 0.32 s (echo 0.24 s).
        double screenEnvelope = ageSeconds < screenEnd ? smooth(0, 0.035, ageSeconds)
                * (1 - smooth(echo ? 0.07 : 0.10, screenEnd, ageSeconds)) : 0;
        double worldEnvelope = smooth(0, 0.045, ageSeconds)
                * (1 - smooth(echo ? 0.07 : 0.29, echo ? 0.24 : 0.62, ageSeconds));
        double fractureAge = ageSeconds - FRACTURE_SECONDS;
        float firstWave = (float) (worldEnvelope * (echo ? 0.13 : 0.42));
        // Before 1.15 s fractureAge is negative, so smooth returns 0 and both fracture terms stay
        // zero.
        float fractureWave = echo ? 0 : (float) (smooth(0, 0.055, fractureAge)
                * (1 - smooth(0.18, 0.72, fractureAge)) * 0.98);
        float disturbedAir = echo ? 0 : (float) (0.28 * smooth(0.18, 0.42, fractureAge)
                * (1 - smooth(0.95, 1.65, fractureAge)));
        float worldAlpha = Math.max(firstWave, fractureWave);
        // fractureWorld stays true through the disturbed-air tail, up to 1.65 s after the
        // fracture, even after the shell wave has faded.
        boolean fractureFront = fractureWave > firstWave || disturbedAir > 0;
        // The shell grows at 32 blocks per second from 0.65. At age 0.5 the radius is 16.65. At
        // age 1.2 it restarts from the fracture: 0.65 + 32 × 0.05 = 2.25.
        float radius = fractureFront ? (float) (0.65 + 32 * fractureAge) : (float) (0.65 + 32 * ageSeconds);
        // Screen terms are zeroed unless screen is set; this is how releaseScreen and echoScreen
        // gate distortion to the owner.
        float scale = screen && Float.isFinite(screenScale) ? Math.max(0, Math.min(1, screenScale)) : 0;
        float pulse = (float) screenEnvelope;
        double fracture = smooth(1.07, 1.17, ageSeconds) * (1 - smooth(1.36, 1.55, ageSeconds));
        // manga drives both mono and smear; it ramps in early, gets a bump from the fracture
        // window between 1.07 and 1.55 s, and fades out by 3.75 s.
        float manga = echo ? 0 : (float) ((0.62 * smooth(0.025, 0.105, ageSeconds) + 0.38 * fracture)
                * (1 - 0.18 * smooth(1.42, 1.85, ageSeconds))
                * (1 - smooth(2.50, 3.75, ageSeconds))) * scale;
        // The release air pressure starts at full and is gone after 0.13 s.
        float pressure = echo ? 0 : (float) (1 - smooth(0, 0.13, ageSeconds)) * scale;
        return new Sample(radius, worldAlpha, pulse * scale * (echo ? 0.005F : 0.045F),
                echo ? 0 : pulse * scale * 0.006F, echo ? 0 : pulse * scale * 0.18F,
                (float) (Math.sin(ageSeconds * 103) * pulse * scale * (echo ? 0.12 : 0.65)),
                (float) (Math.sin(ageSeconds * 89 + 0.7) * pulse * scale * (echo ? 0.08 : 0.42)), pressure,
                manga, manga * (float) (0.016 + 0.08 * fracture + 0.059 * (1 - smooth(0.16, 0.45, ageSeconds))),
                Math.max(fractureWave, disturbedAir) * scale, fractureFront);
    }

    /**
     * Also drops both screen flags, so screen pulses stay off even if evaluate is later called on
     * this state.
     */
    public void cancel(long tick) {
        cancelled = tick;
        releaseScreen = false;
        echoScreen = false;
    }

    /**
     * Nulling world disables update, echoAt and sample; nulling center makes both render paths
     * return early.
     */
    public void clear() {
        world = null;
        center = null;
        direction = null;
    }

    public Vec3 center() {
        return center;
    }

    /**
     * Throws IOException if a shader resource fails to load; each callback stores the finished
     * shader in its static field.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("gales_wake_ultimate_impact_world"), DefaultVertexFormat.f_85818_), shader -> worldShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("gales_wake_ultimate_impact_screen"), DefaultVertexFormat.f_85814_), shader -> screenShader = shader);
    }

    public void renderWorld(Sample sample, Vec3 camera, Matrix4f view, Matrix4f projection) {
        renderWorld(sample, camera, view, projection, worldShader);
    }

    /**
     * Skips drawing when the shell is not visible, no release direction exists yet, or the center
     * is past the 64 × 64 threshold from the camera by m_82557_.
     */
    public void renderWorld(Sample sample, Vec3 camera, Matrix4f view, Matrix4f projection, ShaderInstance shader) {
        if (center == null || direction == null || shader == null || sample.worldAlpha <= 0
                || center.m_82557_(camera) > 64 * 64) {
            return;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            // The view matrix is passed to each vertex call instead of to the model-view uniform,
            // which is why ModelViewMat is identity here.
            RenderSystem.getProjectionMatrix().set(projection);
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth is tested but not written, so the translucent shell does not hide whatever is
            // drawn after it.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("ModelViewMat").m_5679_(new Matrix4f());
            shader.m_173356_("ProjMat").m_5679_(projection);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            // A 12 × 32 grid gives 384 quads (1536 vertices), each built from its four corners in
            // (u, v) space.
            for (int latitude = 0; latitude < 12; latitude++) {
                for (int longitude = 0; longitude < 32; longitude++) {
                    worldVertex(buffer, view, camera, sample, longitude / 32D, latitude / 12D);
                    worldVertex(buffer, view, camera, sample, (longitude + 1) / 32D, latitude / 12D);
                    worldVertex(buffer, view, camera, sample, (longitude + 1) / 32D, (latitude + 1) / 12D);
                    worldVertex(buffer, view, camera, sample, longitude / 32D, (latitude + 1) / 12D);
                }
            }
            BufferUploader.m_231202_(buffer.m_231175_());
            shader.m_173362_();
        }
    }

    /**
     * u maps to longitude 0..2π and v to latitude 0..π measured from the +Y pole, so v = 0 sits at
     * the top of the sphere.
     */
    private void worldVertex(BufferBuilder buffer, Matrix4f view, Vec3 camera, Sample sample, double u, double v) {
        double longitude = u * Math.PI * 2;
        double latitude = v * Math.PI;
        Vec3 normal = new Vec3(Math.cos(longitude) * Math.sin(latitude), Math.cos(latitude),
                Math.sin(longitude) * Math.sin(latitude));
        // The fracture wave is centered 6 units along the release direction rather than at the
        // impact center.
        Vec3 origin = sample.fractureWorld() ? center.m_82549_(direction.m_82490_(6)) : center;
        Vec3 point = origin.m_82549_(normal.m_82490_(sample.radius));
        // Alpha is strongest at the silhouette: a face turned halfway (dot 0.5) keeps 0.5³ =
        // 0.125, and one facing the camera keeps 0.
        double rim = Math.pow(1 - Math.abs(normal.m_82526_(camera.m_82546_(point).m_82541_())), 3);
        // Points whose normal dot direction is at or below -0.65 vanish and those at or above
        // -0.05 are full, which fades the trailing side of the shell.
        double front = smooth(-0.65, -0.05, normal.m_82526_(direction));
        // Positions are sent relative to the camera so the float conversion keeps precision far
        // from the world origin.
        Vec3 relative = point.m_82546_(camera);
        buffer.m_252986_(view, (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .m_85950_(0.58F, 0.94F, 0.84F, (float) (sample.worldAlpha * rim * front)).m_7421_((float) u, (float) v).m_5752_();
    }

    public boolean renderScreen(Sample sample, SceneInput input) {
        return renderScreen(sample, input, false);
    }

    public boolean renderScreen(Sample sample, SceneInput input, boolean preserveSceneDetail) {
        return renderScreen(sample, input, preserveSceneDetail, 0);
    }

    /**
     * Returns false without drawing when center is unknown; the wave origin takes the same 6-unit
     * fracture offset as the world shell.
     */
    public boolean renderScreen(Sample sample, SceneInput input, boolean preserveSceneDetail, float effectTime) {
        return center != null
                && renderScreen(sample, input, sample.fractureWorld() && direction != null
                ? center.m_82549_(direction.m_82490_(6)) : center, screenShader, preserveSceneDetail,
                effectTime);
    }

    /**
     * Builds a Sample whose only enhanced term is airPressure, so nothing is drawn unless strength
     * is positive; phase is also passed as the effect time.
     */
    public static boolean renderWorldPressure(SceneInput input, Vec3 center, float radius, float strength,
            float progress, float phase, float minimumProjectedRadius) {
        Sample pressure = new Sample(radius, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                strength, false, progress, phase);
        return renderScreen(pressure, input, center, screenShader, true, phase, minimumProjectedRadius);
    }

    public static boolean pressureAvailable() {
        return screenShader != null;
    }

    public static boolean renderScreen(Sample sample, SceneInput input, Vec3 waveCenter, ShaderInstance shader) {
        return renderScreen(sample, input, waveCenter, shader, false, 0);
    }

    public static boolean renderScreen(Sample sample, SceneInput input, Vec3 waveCenter, ShaderInstance shader,
            boolean preserveSceneDetail) {
        return renderScreen(sample, input, waveCenter, shader, preserveSceneDetail, 0);
    }

    public static boolean renderScreen(Sample sample, SceneInput input, Vec3 waveCenter, ShaderInstance shader,
            boolean preserveSceneDetail, float effectTime) {
        return renderScreen(sample, input, waveCenter, shader, preserveSceneDetail, effectTime, 0.11F);
    }

    /**
     * Returns true only when the full-screen pass was actually drawn, so callers can tell whether
     * the scene was replaced.
     */
    private static boolean renderScreen(Sample sample, SceneInput input, Vec3 waveCenter, ShaderInstance shader,
            boolean preserveSceneDetail, float effectTime, float minimumProjectedRadius) {
        // Sampling a texture that is also the render target would create a read-write feedback
        // loop, so those inputs are refused.
        if (shader == null || !sample.enhanced() || input == null || input.width <= 0 || input.height <= 0
                || !GL11.glIsTexture(input.color) || !GL11.glIsTexture(input.depth)
                || attachedToDraw(input.color) || attachedToDraw(input.depth)) {
            return false;
        }
        // The shader rebuilds world positions from depth using the inverse; a singular
        // view-projection gives a non-finite inverse and aborts the pass.
        Matrix4f transform = new Matrix4f(input.projection).mul(input.view);
        Matrix4f inverse = new Matrix4f(transform).invert();
        if (!inverse.isFinite()) {
            return false;
        }
        Vec3 relative = waveCenter.m_82546_(input.camera);
        try (EffectRenderState ignored = new EffectRenderState()) {
            shader.m_173350_("Scene", input.color);
            shader.m_173350_("SceneDepth", input.depth);
            RenderSystem.setShaderTexture(0, input.color);
            RenderSystem.setShaderTexture(1, input.depth);
            shader.m_173356_("Resolution").m_7971_(input.width, input.height);
            shader.m_173356_("ViewProjection").m_5679_(transform);
            shader.m_173356_("InverseViewProjection").m_5679_(inverse);
            shader.m_173356_("WaveCenter").m_5889_((float) relative.f_82479_, (float) relative.f_82480_,
                    (float) relative.f_82481_);
            shader.m_173356_("EffectTime").m_5985_(Math.max(0, Float.isFinite(effectTime) ? effectTime : 0));
            shader.m_173356_("Radius").m_5985_(sample.radius);
            shader.m_173356_("ProjectionY").m_5985_(input.projection.m11());
            shader.m_173356_("AirPressure").m_5985_(sample.airPressure);
            shader.m_173356_("PressureRadiusFloor").m_5985_(Math.max(0, minimumProjectedRadius));
            shader.m_173356_("Warp").m_5985_(sample.warp);
            shader.m_173356_("Chroma").m_5985_(sample.chroma);
            shader.m_173356_("Exposure").m_5985_(sample.exposure);
            shader.m_173356_("Charge").m_5985_(sample.charge);
            shader.m_173356_("ChargeProgress").m_5985_(sample.chargeProgress);
            shader.m_173356_("PressurePhase").m_5985_(sample.pressurePhase);
            shader.m_173356_("Mono").m_5985_(sample.mono);
            shader.m_173356_("SceneDetail").m_5985_(preserveSceneDetail ? 1.0F : 0.0F);
            shader.m_173356_("Smear").m_5985_(sample.smear);
            // With blending and depth testing off, the shader output replaces every covered pixel,
            // so it must write the whole scene color itself.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Four clip-space corners in a triangle strip cover the viewport with two triangles.
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            buffer.m_5483_(-1, -1, 0).m_5752_();
            buffer.m_5483_(1, -1, 0).m_5752_();
            buffer.m_5483_(-1, 1, 0).m_5752_();
            buffer.m_5483_(1, 1, 0).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
            shader.m_173362_();
            return true;
        }
    }

    /**
     * Seconds since release, or since charge start before release; 0 if neither is known, and
     * never negative.
     */
    public float screenTime(double nowTicks) {
        long anchor = draw >= 0 ? draw : start;
        return anchor < 0 || !Double.isFinite(nowTicks)
                ? 0 : (float) Math.max(0, (nowTicks - anchor) / 20);
    }

    // Whether the texture is attached to the currently bound draw framebuffer, so sampling it would feed back.
    private static boolean attachedToDraw(int texture) {
        // Binding 0 is the default framebuffer, whose buffers are not textures, so no texture can
        // be attached there.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == 0) {
            return false;
        }
        // Checks every color attachment slot the driver reports, matching only those whose object
        // type is a texture with this name.
        int count = GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS);
        for (int i = 0; i < count; i++) {
            int attachment = GL30.GL_COLOR_ATTACHMENT0 + i;
            if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_TEXTURE
                    && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == texture) {
                return true;
            }
        }
        // Only the depth attachment point is checked here, after the color slots.
        return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_TEXTURE
                && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == texture;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Smoothstep: clamps the position of value between a and b to 0..1 and then applies 3t² − 2t³;
     * the midpoint gives 0.5.
     */
    private static double smooth(double a, double b, double value) {
        double t = Math.max(0, Math.min(1, (value - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}
