/*
 * Turns the tick times of one cast into per-frame effect strengths and draws them as a translucent
 * sphere shell in the world and as a full-screen pass. update latches the start, release (draw)
 * and cancel ticks, and echoAt latches an echo contact time. sample then converts these into a
 * Sample. Before release it gives charge pressure, and only to the local caster. After release it
 * combines a long release pulse with a short echo pulse. renderWorld and renderScreen read that
 * Sample together with the frozen center and direction. The two shaders are static and stay null
 * until registerShaders runs, and until then both render paths return without drawing.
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

public final class GalesWakeUltimateImpact {
    /**
     * The fracture wave starts 1.15 s after release, so fractureAge below is negative before then
     * and its smooth terms clamp to 0.
     */
    private static final double FRACTURE_SECONDS = 1.15;
    private static ShaderInstance worldShader;
    private static ShaderInstance screenShader;

    public record Sample(float radius, float worldAlpha, float warp, float chroma, float exposure,
                         float pitch, float roll, float charge, float mono, float smear,
                         float airPressure, boolean fractureWorld) {
        /**
         * All zeros, so visible() and enhanced() are both false.
         */
        public static final Sample NONE = new Sample(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        public Sample(float radius, float worldAlpha, float warp, float chroma, float exposure,
                      float pitch, float roll, float charge, float mono, float smear) {
            this(radius, worldAlpha, warp, chroma, exposure, pitch, roll, charge, mono, smear, 0F, false);
        }

        public Sample(float radius, float worldAlpha, float warp, float chroma, float exposure,
                      float pitch, float roll) {
            this(radius, worldAlpha, warp, chroma, exposure, pitch, roll, 0F, 0F, 0F);
        }

        public boolean visible() { return worldAlpha > 0F || enhanced(); }

        /**
         * Radius, worldAlpha, pitch and roll are left out; pitch and roll swing negative anyway.
         */
        public boolean enhanced() {
            return warp > 0F || chroma > 0F || exposure > 0F || charge > 0F
                    || mono > 0F || smear > 0F || airPressure > 0F;
        }
    }

    public final UUID owner;
    public final long serial;
    private final boolean local;
    /**
     * Held as an Object and compared by identity with the current world; set to null by clear(),
     * which turns update, echoAt and sample into no-ops.
     */
    private Object world;
    /**
     * -1 means the tick has not been seen yet; each of these is latched at most once, except that
     * cancel can overwrite cancelled.
     */
    private long start = -1L;
    private long draw = -1L;
    private long cancelled = -1L;
    /**
     * NaN means no echo; it then makes echoAge NaN, so evaluate returns NONE for the echo.
     */
    private double echo = Double.NaN;
    private Vec3 center;
    private Vec3 direction;
    /**
     * True only for the local caster when the event was observed within 2 ticks, so a release
     * first seen 3 ticks late gets no screen pulse.
     */
    private boolean releaseScreen;
    private boolean echoScreen;

    public GalesWakeUltimateImpact(Object world, UUID owner, long serial, boolean local) {
        this.world = world;
        this.owner = owner;
        this.serial = serial;
        this.local = local;
    }

    /**
     * Safe to call repeatedly with the same ticks. For example, update(100, -1, -1, c, d, 100)
     * sets start=100 and tracks c, and a later update(100, 140, -1, c2, d2, 141) latches draw=140
     * and releaseScreen=local.
     */
    public void update(long startTicks, long drawTicks, long cancelTicks,
                       Vec3 frozenCenter, Vec3 frozenDirection, double observedTicks) {
        if (world == null) return;
        if (start < 0L && startTicks >= 0L) start = startTicks;
        // While charging, the center follows each new frozenCenter; it stops moving once draw is
        // latched.
        if (draw < 0L && drawTicks < 0L && start >= 0L) center = frozenCenter;
        if (draw < 0L && drawTicks >= 0L) {
            draw = drawTicks;
            releaseScreen = local && observedTicks - drawTicks <= 2.0;
            center = frozenCenter;
            direction = frozenDirection.m_82541_();
        }
        if (cancelTicks >= 0L) cancel(cancelTicks);
    }

    /** Starts the echo once; later calls are ignored. */
    public void echoAt(double contactTicks, double observedTicks) {
        if (world == null || !Double.isFinite(contactTicks) || Double.isFinite(echo)) return;
        echo = contactTicks;
        echoScreen = local && observedTicks - contactTicks <= 2.0;
    }

    public Sample sample(Object currentWorld, double nowTicks, float screenScale) {
        // A cancelled cast returns NONE for good, whatever tick was passed to cancel.
        if (world == null || world != currentWorld || cancelled >= 0L) return Sample.NONE;
        // Before release only the local caster gets anything, namely charge pressure that starts
        // from the latched start tick.
        if (draw < 0L) {
            return start >= 0L && local
                    ? evaluateCharge((nowTicks - start) / 20.0, screenScale)
                    : Sample.NONE;
        }

        double age = (nowTicks - draw) / 20.0;
        Sample release = evaluate(age, screenScale, releaseScreen, false);
        // Ticks are divided by 20 to give seconds.
        double echoAge = (nowTicks - echo) / 20.0;
        Sample windEcho = evaluate(echoAge, screenScale, echoScreen, true);
        // The world shell takes radius, alpha and fracture flag from whichever pulse is brighter.
        // The screen terms come from the release while any of them is positive, and otherwise from
        // the echo.
        Sample worldPulse = windEcho.worldAlpha() > release.worldAlpha() ? windEcho : release;
        Sample screenPulse = release.enhanced() ? release : windEcho;
        // The world shell follows the stronger pulse; screen effects prefer the release over the echo.
        return new Sample(worldPulse.radius(), worldPulse.worldAlpha(),
                screenPulse.warp(), screenPulse.chroma(), screenPulse.exposure(), screenPulse.pitch(),
                screenPulse.roll(), screenPulse.charge(), screenPulse.mono(), screenPulse.smear(),
                release.airPressure(), worldPulse.fractureWorld());
    }

    /** Charge-up pressure; screen only, with no world pulse. */
    public static Sample evaluateCharge(double ageSeconds, float screenScale) {
        // The charge window is 3.35 s. At 1.0 s pressure = 1 × (0.62 + 0) × 1 = 0.62 × scale.
        // Between 2.95 s and 3.05 s it reaches the full scale, then fades to 0 at 3.35 s.
        if (!Double.isFinite(ageSeconds) || ageSeconds < 0D || ageSeconds >= 3.35D) return Sample.NONE;
        float scale = Float.isFinite(screenScale)
                ? Math.max(0F, Math.min(1F, screenScale)) : 0F;
        float pressure = (float) (smooth(0D, 0.30D, ageSeconds)
                * (0.62D + 0.38D * smooth(2.25D, 2.95D, ageSeconds))
                * (1D - smooth(3.05D, 3.35D, ageSeconds))) * scale;
        return new Sample(0F, 0F, 0F, 0F, 0F, 0F, 0F, pressure, 0F, 0F);
    }

    /**
     * The release pulse lasts 3.75 s and the echo 0.24 s. The screen envelope rises over 0.035 s
     * and is gone by 0.32 s for a release or 0.24 s for an echo.
     */
    public static Sample evaluate(double ageSeconds, float screenScale, boolean screen, boolean echo) {
        double end = echo ? 0.24D : 3.75D;
        if (!Double.isFinite(ageSeconds) || ageSeconds < 0D || ageSeconds >= end) return Sample.NONE;
        double screenEnd = echo ? 0.24D : 0.32D;
        double screenEnvelope = ageSeconds < screenEnd
                ? smooth(0D, 0.035D, ageSeconds) * (1D - smooth(echo ? 0.07D : 0.10D, screenEnd, ageSeconds))
                : 0D;
        double worldEnvelope = smooth(0D, 0.045D, ageSeconds)
                * (1D - smooth(echo ? 0.07D : 0.29D, echo ? 0.24D : 0.62D, ageSeconds));
        double fractureAge = ageSeconds - FRACTURE_SECONDS;
        float firstWave = (float) (worldEnvelope * (echo ? 0.13D : 0.42D));
        float fractureWave = echo ? 0F
                : (float) (smooth(0D, 0.055D, fractureAge)
                * (1D - smooth(0.18D, 0.72D, fractureAge)) * 0.98D);
        float disturbedAir = echo ? 0F
                : (float) (0.28D * smooth(0.18D, 0.42D, fractureAge)
                * (1D - smooth(0.95D, 1.65D, fractureAge)));
        float worldAlpha = Math.max(firstWave, fractureWave);
        // The fracture front takes over once its wave outshines the first wave or disturbed air is
        // still present. The radius then restarts from fractureAge.
        boolean fractureFront = fractureWave > firstWave || disturbedAir > 0F;
        // The radius grows 32 units per second from 0.65. At age 0.2 the first wave is active:
        // alpha 0.42, radius 7.05. At age 1.25 fractureAge is 0.10: alpha 0.98, radius 3.85 around
        // the shifted fracture origin.
        float radius = fractureFront
                ? (float) (0.65D + 32D * fractureAge)
                : (float) (0.65D + 32D * ageSeconds);
        // When screen is false, scale is 0, so every screen term vanishes while radius and
        // worldAlpha remain.
        float scale = screen && Float.isFinite(screenScale) ? Math.max(0F, Math.min(1F, screenScale)) : 0F;
        float pulse = (float) screenEnvelope;
        // A short spike between 1.07 s and 1.55 s that adds to mono and smear around the fracture.
        double fracture = smooth(1.07D, 1.17D, ageSeconds)
                * (1D - smooth(1.36D, 1.55D, ageSeconds));
        float manga = echo ? 0F
                : (float) ((0.62D * smooth(0.025D, 0.105D, ageSeconds) + 0.38D * fracture)
                * (1D - 0.18D * smooth(1.42D, 1.85D, ageSeconds))
                * (1D - smooth(2.50D, 3.75D, ageSeconds))) * scale;
        // Goes into the charge slot: it starts at the full scale at release and falls to 0 by 0.13
        // s, following on from evaluateCharge.
        float pressure = echo ? 0F
                : (float) (1D - smooth(0D, 0.13D, ageSeconds)) * scale;
        // Pitch and roll are sine oscillations (103 and 89 rad/s) scaled by the screen envelope,
        // so they die out with it.
        return new Sample(radius, worldAlpha,
                pulse * scale * (echo ? 0.005F : 0.045F), pulse * scale * (echo ? 0F : 0.006F),
                pulse * scale * (echo ? 0F : 0.18F),
                (float) (Math.sin(ageSeconds * 103D) * pulse * scale * (echo ? 0.12D : 0.65D)),
                (float) (Math.sin(ageSeconds * 89D + 0.7D) * pulse * scale * (echo ? 0.08D : 0.42D)),
                pressure, manga,
                manga * (float) (0.016D + 0.080D * fracture + 0.059D * (1D - smooth(0.16D, 0.45D, ageSeconds))),
                Math.max(fractureWave, disturbedAir) * scale, fractureFront);
    }

    public void cancel(long tick) {
        cancelled = tick;
        releaseScreen = false;
        echoScreen = false;
    }

    /**
     * Drops the world and geometry but leaves the ticks as they are; sample returns NONE from then
     * on.
     */
    public void clear() {
        world = null;
        center = null;
        direction = null;
    }

    public Vec3 center() { return center; }

    /**
     * Each callback fills its static field. The world shader's vertex format must match what
     * worldVertex emits, and the screen shader's must match the bare corners renderScreen emits.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("gales_wake_ultimate_impact_world"), DefaultVertexFormat.f_85818_),
                shader -> worldShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("gales_wake_ultimate_impact_screen"), DefaultVertexFormat.f_85814_),
                shader -> screenShader = shader);
    }

    /**
     * color and depth are texture ids that are sampled as Scene and SceneDepth.
     */
    public record SceneInput(int color, int depth, int width, int height,
                             Matrix4f view, Matrix4f projection, Vec3 camera) {}

    public void renderWorld(Sample sample, Vec3 camera, Matrix4f view, Matrix4f projection) {
        renderWorld(sample, camera, view, projection, worldShader);
    }

    public void renderWorld(Sample sample, Vec3 camera, Matrix4f view, Matrix4f projection,
                            ShaderInstance shader) {
        // Skipped when the squared distance from the camera is beyond 64 squared, or when nothing
        // is visible in the world.
        if (center == null || direction == null || shader == null || sample.worldAlpha <= 0F
                || center.m_82557_(camera) > 64D * 64D) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(projection);
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // The shell is depth-tested against the scene but writes no depth, so its translucent
            // faces do not hide one another; culling is off so both faces draw.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("ModelViewMat").m_5679_(new Matrix4f());
            shader.m_173356_("ProjMat").m_5679_(projection);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            // 12 × 32 = 384 quads, each emitting its four corners, so shared vertices are
            // recomputed.
            final int latitudes = 12;
            final int longitudes = 32;
            for (int i = 0; i < latitudes; i++) {
                for (int j = 0; j < longitudes; j++) {
                    worldVertex(buffer, view, camera, sample, j / (double) longitudes, i / (double) latitudes);
                    worldVertex(buffer, view, camera, sample, (j + 1) / (double) longitudes, i / (double) latitudes);
                    worldVertex(buffer, view, camera, sample, (j + 1) / (double) longitudes, (i + 1) / (double) latitudes);
                    worldVertex(buffer, view, camera, sample, j / (double) longitudes, (i + 1) / (double) latitudes);
                }
            }
            BufferUploader.m_231202_(buffer.m_231175_());
            shader.m_173362_();
        }
    }

    /**
     * u maps to longitude 0 to 2π and v to latitude 0 to π; the normal's y is cos(latitude), so v
     * = 0 is the top pole.
     */
    private void worldVertex(BufferBuilder buffer, Matrix4f view, Vec3 camera, Sample sample, double u, double v) {
        // Sphere vertex: alpha peaks at the silhouette and fades on the side facing away from the direction.
        double longitude = u * Math.PI * 2D;
        double latitude = v * Math.PI;
        Vec3 normal = new Vec3(Math.cos(longitude) * Math.sin(latitude),
                Math.cos(latitude), Math.sin(longitude) * Math.sin(latitude));
        // During the fracture the sphere is centered 6 units along the direction, the same offset
        // renderScreen uses for its wave center.
        Vec3 origin = sample.fractureWorld() ? center.m_82549_(direction.m_82490_(6.0D)) : center;
        Vec3 point = origin.m_82549_(normal.m_82490_(sample.radius));
        // Works out to 1 where the surface is edge-on to the camera and 0 where it faces the
        // camera, cubed to narrow the rim.
        double rim = Math.pow(1D - Math.abs(normal.m_82526_(camera.m_82546_(point).m_82541_())), 3D);
        // The alpha is 0 where the normal points away from the direction (dot ≤ -0.65) and full
        // from -0.05 upward.
        double front = smooth(-0.65D, -0.05D, normal.m_82526_(direction));
        Vec3 relative = point.m_82546_(camera);
        buffer.m_252986_(view, (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .m_85950_(0.58F, 0.94F, 0.84F, (float) (sample.worldAlpha * rim * front))
                .m_7421_((float) u, (float) v).m_5752_();
    }

    /**
     * Returns false when there is no center. The fracture offset is applied only when a direction
     * exists.
     */
    public boolean renderScreen(Sample sample, SceneInput input) {
        return center != null && renderScreen(sample, input,
                sample.fractureWorld && direction != null ? center.m_82549_(direction.m_82490_(6D)) : center,
                screenShader);
    }

    public static boolean renderScreen(Sample sample, SceneInput input, Vec3 waveCenter,
                                       ShaderInstance shader) {
        // Sampling a texture that is also attached to the bound draw framebuffer would read and
        // write it in one pass, so that case is refused along with missing textures.
        if (shader == null || !sample.enhanced() || input == null || input.width <= 0 || input.height <= 0
                || !GL11.glIsTexture(input.color) || !GL11.glIsTexture(input.depth)
                || attachedToDraw(input.color) || attachedToDraw(input.depth)) return false;
        Matrix4f transform = new Matrix4f(input.projection).mul(input.view);
        Matrix4f inverse = new Matrix4f(transform).invert();
        // A singular view-projection gives a non-finite inverse, and the pass is skipped instead
        // of reconstructing garbage positions.
        if (!inverse.isFinite()) return false;
        // The wave center is sent relative to the camera.
        Vec3 relative = waveCenter.m_82546_(input.camera);
        try (EffectRenderState ignored = new EffectRenderState()) {
            shader.m_173350_("Scene", input.color);
            shader.m_173350_("SceneDepth", input.depth);
            RenderSystem.setShaderTexture(0, input.color);
            RenderSystem.setShaderTexture(1, input.depth);
            shader.m_173356_("Resolution").m_7971_(input.width, input.height);
            shader.m_173356_("ViewProjection").m_5679_(transform);
            shader.m_173356_("InverseViewProjection").m_5679_(inverse);
            shader.m_173356_("WaveCenter").m_5889_((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
            shader.m_173356_("Radius").m_5985_(sample.radius);
            shader.m_173356_("ProjectionY").m_5985_(input.projection.m11());
            shader.m_173356_("AirPressure").m_5985_(sample.airPressure);
            shader.m_173356_("Warp").m_5985_(sample.warp);
            shader.m_173356_("Chroma").m_5985_(sample.chroma);
            shader.m_173356_("Exposure").m_5985_(sample.exposure);
            shader.m_173356_("Charge").m_5985_(sample.charge);
            shader.m_173356_("Mono").m_5985_(sample.mono);
            shader.m_173356_("Smear").m_5985_(sample.smear);
            // With depth test and blending off, the quad's output replaces every covered pixel.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            // Four clip-space corners drawn as a triangle strip make two triangles that cover the
            // whole viewport.
            buffer.m_5483_(-1, -1, 0).m_5752_();
            buffer.m_5483_(1, -1, 0).m_5752_();
            buffer.m_5483_(-1, 1, 0).m_5752_();
            buffer.m_5483_(1, 1, 0).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
            shader.m_173362_();
            return true;
        }
    }

    private static boolean attachedToDraw(int texture) {
        // Binding 0 is the default framebuffer, which has no texture attachments.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == 0) return false;
        // Checks every colour attachment slot and then the depth attachment; stencil is not
        // checked.
        int count = GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS);
        for (int i = 0; i < count; i++) {
            int attachment = GL30.GL_COLOR_ATTACHMENT0 + i;
            if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL30.GL_TEXTURE
                    && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == texture) return true;
        }
        return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL30.GL_TEXTURE
                && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == texture;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Clamped smoothstep between two edges; for example, smooth(0, 0.3, 0.15) = 0.5, and values
     * past either edge give 0 or 1.
     */
    private static double smooth(double edge0, double edge1, double value) {
        double t = Math.max(0D, Math.min(1D, (value - edge0) / (edge1 - edge0)));
        return t * t * (3D - 2D * t);
    }
}
