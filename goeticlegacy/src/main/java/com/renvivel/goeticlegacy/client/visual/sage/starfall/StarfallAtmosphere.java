/*
 * Darkens the fog colour and pulls in the fog distance while a Starfall scene near the camera is
 * in its sky phase. It also tells callers whether clouds should be hidden, and after the level is
 * drawn it runs one full-screen shader pass. nearest() picks the closest scene whose age falls
 * inside its sky window, and ambience() turns that age into a 0–1 strength. Every listener scales
 * its effect by that strength. The screen pass projects a focus point and the beam's two ends into
 * 0–1 screen space, binds the scene copy, depth and uniforms, and draws a quad over the whole
 * screen. It then clears its sampler bindings in a finally block. debugBoom sets a stand-alone
 * focus that drives the pass for 52 ticks when no scene is present.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.GeomancyScreenEffects;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.starfall.StarfallBoundaryClient;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallAtmosphere {
    private StarfallAtmosphere() {}

    /**
     * Smoothstep: clamps (t - a)/(b - a) to 0..1 and eases it with x²(3 - 2x). For example, a =
     * 2.3, b = 3.8 and t = 3.05 give x = 0.5, which returns 0.5.
     */
    private static double smooth(double a, double b, double t) {
        double x = Math.max(0, Math.min(1, (t - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }

    /**
     * Scans every client entity and returns the closest SageStarfallEntity that qualifies, or
     * null. Distances are compared against 256 squared, so scenes farther than 256 blocks are
     * never chosen.
     */
    private static SageStarfallEntity nearest(Vec3 camera, double now) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        SageStarfallEntity best = null;
        double bestDistance = 256.0 * 256.0;
        for (Entity entity : level.m_104735_()) {
            // A scene qualifies only once it has stopped charging and now lies in the half-open
            // window [started, started + skyTicks).
            if (entity instanceof SageStarfallEntity scene && !scene.charging() && now >= scene.started() && now - scene.started() < scene.skyTicks()) {
                double distance = scene.m_20238_(camera);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = scene;
                }
            }
        }
        return best;
    }

    /**
     * Age is converted from ticks to seconds, and the strength is the scene's reveal curve
     * multiplied by its retreat curve at that age.
     */
    private static float ambience(SageStarfallEntity scene, double now) {
        double s = (now - scene.started()) / 20.0;
        return (float) (scene.reveal(s) * scene.retreat(s));
    }

    /**
     * True when the camera entity is living and has either of the two listed effects. The fog
     * listeners then leave that effect's fog alone.
     */
    private static boolean statusFog(Camera camera) {
        return camera.m_90592_() instanceof LivingEntity living
                && (living.m_21023_(MobEffects.f_19610_) || living.m_21023_(MobEffects.f_216964_));
    }

    private static Vec3 debugFocus;
    private static double debugStart;
    /**
     * Places the debug focus a given distance ahead along the scaled vector from the eye. It keeps
     * that point's x and z but takes y from the player, and records the current level time as the
     * debug start.
     */
    public static void debugBoom(Minecraft minecraft, double distance) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        Vec3 eye = minecraft.f_91074_.m_146892_();
        Vec3 hit = eye.m_82549_(minecraft.f_91074_.m_20154_().m_82490_(distance));
        debugFocus = new Vec3(hit.f_82479_, minecraft.f_91074_.m_20186_(), hit.f_82481_);
        debugStart = minecraft.f_91073_.m_46467_();
    }

    /**
     * Returns false without any scene lookup when there is no level or no sky shader, during a
     * mirror capture, in FABULOUS graphics, or when a shader pack is reported. Boolean.TRUE.equals
     * also treats a null report as "no pack".
     */
    public static boolean hidesClouds(float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || StarfallShaders.sky == null
                || MirrorReflectionRenderer.isCapturing()
                || minecraft.f_91066_.m_232060_().m_231551_() == GraphicsStatus.FABULOUS
                || Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            return false;
        }
        double now = minecraft.f_91073_.m_46467_() + (double) partial;
        SageStarfallEntity scene = nearest(minecraft.f_91063_.m_109153_().m_90583_(), now);
        // The 0.03 threshold keeps clouds visible during the first and last faint moments of the
        // reveal.
        return scene != null && ambience(scene, now) > 0.03f;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fog(ViewportEvent.ComputeFogColor event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || statusFog(event.getCamera()) || event.getCamera().m_167685_() != FogType.NONE) return;
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        SageStarfallEntity scene = nearest(event.getCamera().m_90583_(), now);
        if (scene == null) return;
        // Strength is capped at 0.92, so some of the original colour always remains. For example,
        // red 0.5 at full ambience becomes 0.5·0.08 + 0.027·0.92 ≈ 0.065.
        float blend = ambience(scene, now) * 0.92f;
        event.setRed(event.getRed() * (1 - blend) + 0.027f * blend);
        event.setGreen(event.getGreen() * (1 - blend) + 0.034f * blend);
        event.setBlue(event.getBlue() * (1 - blend) + 0.076f * blend);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fogRange(ViewportEvent.RenderFog event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A far plane of 48 or less is left alone, as is any camera inside a fluid or other fog
        // type.
        if (minecraft.f_91073_ == null || statusFog(event.getCamera()) || event.getFarPlaneDistance() <= 48f
                || event.getCamera().m_167685_() != FogType.NONE) return;
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        SageStarfallEntity scene = nearest(event.getCamera().m_90583_(), now);
        if (scene == null) return;
        float blend = ambience(scene, now);
        if (blend <= 0.001f) return;
        // The near plane is lerped toward 40 and the far plane toward min(far, 210). For example,
        // far 320 at blend 0.5 gives 320·0.5 + 210·0.5 = 265.
        event.setNearPlaneDistance(event.getNearPlaneDistance() * (1 - blend) + 40f * blend);
        event.setFarPlaneDistance(event.getFarPlaneDistance() * (1 - blend)
                + Math.min(event.getFarPlaneDistance(), 210f) * blend);
        // Forge applies the changed fog distances only when RenderFog is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void screen(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        // The screen-effect clock advances every frame, even when the shader is missing or nothing
        // gets drawn.
        GeomancyScreenEffects.frame(System.nanoTime());
        if (StarfallShaders.screen == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        double now = minecraft.f_91073_.m_46467_() + (double) event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        float boundary = StarfallBoundaryClient.pressure(event.getPartialTick());
        SageStarfallEntity scene = nearest(camera, now);
        // Without a scene, a debug focus drives the pass for 52 ticks after debugBoom.
        boolean debug = scene == null && debugFocus != null && now >= debugStart && now - debugStart < 52.0;
        // First cheap exit, taken before any GL query when nothing could show.
        if (scene == null && !debug && boundary < 0.0001f && !GeomancyScreenEffects.visible()) return;
        RenderTarget main = minecraft.m_91385_();
        // Only draw onto the main target, and only while no extra draw buffers are attached.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) return;
        for (int i = 1; i < GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS); i++) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i) != 0) return;
        }
        float finale = 0;
        float pulse = 0;
        float charge = 0;
        double clock;
        Vec3 focus;
        // Picks the clock and focus point. An active scene wins, then the debug focus, then a
        // fallback for boundary or screen effects.
        if (scene != null) {
            clock = (now - scene.started()) / 20.0;
            // In a finale the timeline is stretched by 1.4, so every phase below happens later.
            double c = scene.finale() ? clock / 1.4 : clock;
            // Charge rises from 2.3 s to 3.8 s and fades from 8.2 s to 9.5 s.
            charge = (float) (smooth(2.3, 3.8, c) * (1 - smooth(8.2, 9.5, c)));
            // A Gaussian pulse that peaks at 4.15 s. At c = 4.39 it is e^-1 ≈ 0.37.
            pulse = (float) Math.exp(-Math.pow((c - 4.15) / 0.24, 2));
            // The focus sits 9 blocks above the ritual origin.
            focus = scene.ritualOrigin().m_82520_(0, 9.0, 0);
            finale = ambience(scene, now);
        } else if (debug) {
            clock = (now - debugStart) / 20.0;
            focus = debugFocus.m_82520_(0, 0.4, 0);
        } else {
            clock = now / 20.0;
            // The fallback focus offsets the camera horizontally by the x and z of the camera
            // vector, with the clock running on absolute level time.
            focus = camera.m_82520_(event.getCamera().m_253058_().x(), 0, event.getCamera().m_253058_().z());
        }
        // Second exit, now based on the computed energies rather than only on whether a scene
        // exists.
        if (finale + pulse + charge + boundary < 0.0001 && !GeomancyScreenEffects.visible()) return;
        // Rebuilds a view rotation from the camera angles: X by the first angle, then Y by the
        // second plus 180°. The projection is applied on top of it.
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0f));
        Matrix4f vp = new Matrix4f(event.getProjectionMatrix()).mul(view);
        Vec3 delta = focus.m_82546_(camera);
        Vector4f clip = vp.transform(new Vector4f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_, 1));
        // When w ≤ 0.05 the point is at or behind the camera, so the focus falls back to the
        // screen centre.
        float ndcX = clip.w > 0.05 ? clip.x / clip.w * 0.5f + 0.5f : 0.5f;
        float ndcY = clip.w > 0.05 ? clip.y / clip.w * 0.5f + 0.5f : 0.5f;
        // The clamp keeps an off-screen focus just past the edge. For example, clip x = 2 with w =
        // 1 maps to 1.5 and is clamped to 1.25.
        ndcX = Math.max(-0.25f, Math.min(1.25f, ndcX));
        ndcY = Math.max(-0.25f, Math.min(1.25f, ndcY));

        ShaderInstance shader = StarfallShaders.screen;
        // The outer resource wraps the whole pass, and the inner finally unbinds samplers even if
        // drawing throws.
        try (EffectRenderState renderState = new EffectRenderState()) {
            try {
                // Copies the main target first, so the shader can read the scene while drawing
                // over it.
                ScreenSceneCapture.capture(main);
                RenderSystem.setShader(() -> shader);
                boolean captureReady = ScreenSceneCapture.bind(shader, "Scene",
                        shader.m_173356_("Resolution"));
                shader.m_173356_("SceneReady").m_5985_(captureReady ? 1.0f : 0.0f);
                // Without a usable copy, the CRYSTAL texture stands in as Scene and the main
                // target's size is sent as the resolution.
                if (!captureReady) {
                    shader.m_173350_("Scene", minecraft.m_91097_()
                            .m_118506_(GeomancyScreenEffects.CRYSTAL).m_117963_());
                    shader.m_173356_("Resolution").m_7971_((float) main.f_83915_, (float) main.f_83916_);
                }
                GeomancyScreenEffects.bind(shader);

                double beamDistance = 8.0;
                // DepthReady is 1 only for a positive texture id, which tells the shader whether
                // SceneDepth can be used.
                int depth = WorldEffectDepth.sampledDepth(event);
                shader.m_173350_("SceneDepth", depth);
                RenderSystem.setShaderTexture(1, depth);
                shader.m_173356_("DepthReady").m_5985_(depth > 0 ? 1f : 0f);
                // Inverted projection and view matrices are passed alongside the depth texture.
                shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(event.getProjectionMatrix()).invert());
                shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());

                if (scene != null) {
                    Vec3 base = scene.ritualOrigin().m_82520_(0, 0.18, 0).m_82546_(camera);
                    // Beam time is continuous at 9.8 s because 9.8/1.4 and 9.8 − 2.8 both equal
                    // 7.0. After that point it runs at full speed.
                    double beamClock = scene.finale() ? clock * 0.7 : (clock <= 9.8 ? clock / 1.4 : clock - 2.8);
                    // The beam grows between 2.45 and 2.8 and shrinks between 5.4 and 6.65 on the
                    // beam clock. Its tip reaches 68 blocks and never drops below 0.18.
                    double grow = smooth(2.45, 2.8, beamClock) * (1 - smooth(5.4, 6.65, beamClock));
                    Vec3 tip = scene.ritualOrigin().m_82520_(0, Math.max(0.18, 68.0 * grow), 0).m_82546_(camera);
                    // Subtracting 0.18 sets BeamOrigin's y back to the ritual origin relative to
                    // the camera.
                    shader.m_173356_("BeamOrigin").m_5889_((float) base.f_82479_, (float) (base.f_82480_ - 0.18), (float) base.f_82481_);
                    shader.m_173356_("BeamHeight").m_5985_((float) (68.0 * grow));
                    Vector4f beamBase = vp.transform(new Vector4f((float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_, 1));
                    Vector4f beamTip = vp.transform(new Vector4f((float) tip.f_82479_, (float) tip.f_82480_, (float) tip.f_82481_, 1));
                    // If either end is behind the camera or the beam has no height, all four
                    // coordinates are set to 8. That value lies far outside the 0–1 screen range.
                    boolean beamVisible = grow > 0.001 && beamBase.w > 0.05 && beamTip.w > 0.05;
                    shader.m_173356_("Beam").m_5805_(beamVisible ? beamBase.x / beamBase.w * 0.5f + 0.5f : 8f,
                            beamVisible ? beamBase.y / beamBase.w * 0.5f + 0.5f : 8f,
                            beamVisible ? beamTip.x / beamTip.w * 0.5f + 0.5f : 8f,
                            beamVisible ? beamTip.y / beamTip.w * 0.5f + 0.5f : 8f);
                    // The camera-to-base distance replaces the default of 8 and scales BeamRadius
                    // below.
                    beamDistance = base.m_82553_();
                } else {
                    shader.m_173356_("Beam").m_5805_(8f, 8f, 8f, 8f);
                    shader.m_173356_("BeamHeight").m_5985_(0.0f);
                }
                // The radius shrinks with distance, and the distance is floored at 2. For example,
                // with m11 = 1 and distance 8 it is 0.025 + 0.85/8·0.5 ≈ 0.078.
                shader.m_173356_("BeamRadius").m_5985_((float) (0.025
                        + event.getProjectionMatrix().m11() * 0.85 / Math.max(2.0, beamDistance) * 0.5));
                shader.m_173356_("Clock").m_5985_((float) clock);
                shader.m_173356_("Energy").m_5805_(charge, pulse, 0, finale);
                shader.m_173356_("Boundary").m_7971_(boundary, StarfallBoundaryClient.high(event.getPartialTick()));
                shader.m_173356_("Focus").m_7971_(ndcX, ndcY);
                shader.m_173356_("WarpEnabled").m_5985_(SpellVisualConfig.WARP.get() ? 1.0f : 0.0f);
                // A valid scene copy is drawn over without blending. The crystal fallback is
                // alpha-blended instead.
                if (captureReady) RenderSystem.disableBlend();
                else { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); }
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                // Four clip-space corners from −1 to 1, drawn as a triangle strip, cover the whole
                // viewport whatever the matrices are.
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
                buffer.m_5483_(-1, -1, 0).m_5752_();
                buffer.m_5483_(1, -1, 0).m_5752_();
                buffer.m_5483_(-1, 1, 0).m_5752_();
                buffer.m_5483_(1, 1, 0).m_5752_();
                BufferUploader.m_231202_(buffer.m_231175_());
            } finally {
                // Every sampler the pass may have bound is reset to 0 before the shader is
                // cleared.
                shader.m_173350_("Scene", 0);
                shader.m_173350_("SceneDepth", 0);
                shader.m_173350_("Crystal", 0);
                shader.m_173350_("PortalFlow", 0);
                shader.m_173350_("PortalVeins", 0);
                shader.m_173362_();
            }
        }
    }
}
