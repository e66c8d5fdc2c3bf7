/*
 * Runs a client-side cut effect: a blade drawn in the world, then a screen-space split that
 * cracks, freezes the frame and lets shards fall away. start() places a diagonal blade in front of
 * the eye and records the game tick, and the event handlers in this class measure seconds from
 * that tick through time(). stop() clears all of the shared static state, and the tick handler
 * calls it whenever the level, player, overlay or screen shader changes. In the local preview this
 * class does the projection, layout, freeze and shard drawing itself, while the authoritative mode
 * hands each frame to the stage A and volume helpers. Optional development-only flags take
 * screenshots at fixed times and then call m_91395_ on the client.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateComposition;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateGeometry;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered on the client side only, so all of this state lives on the render thread and the
 * static handlers below fire without any explicit registration call.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeCutPreview {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalesWakeCutPreview.class);
    /**
     * True only outside production and only when the named JVM system property is set, so normal
     * play never auto-starts a preview or takes screenshots.
     */
    private static final boolean AUTO_CAPTURE = !FMLEnvironment.production
            && Boolean.getBoolean("goeticlegacy.galeswakeCutAutoCapture");
    private static final boolean VOLUME_CAPTURE = !FMLEnvironment.production
            && Boolean.getBoolean("goeticlegacy.galeswakeVolumeCapture");
    // Screenshot times in seconds after the preview starts.
    private static final double[] CAPTURE_TIMES = {
        0.48, 1.02, 1.30, 1.72, 2.80, 3.55, 5.00
    };
    // Screenshot times in seconds after the authoritative draw tick.
    private static final double[] VOLUME_DRAW_TIMES = {
        0.15, 0.40, 0.70, 1.05, 1.25, 1.45, 1.75, 2.10, 2.50, 2.90
    };

    /**
     * Level the effect was started in; null means no effect is running, and active() also compares
     * it against the client's current level.
     */
    private static ClientLevel level;
    private static Vec3 bladeStart;
    private static Vec3 bladeEnd;
    /**
     * Game tick that time() counts from; startAuthoritative overwrites it with the server-given
     * start so the client effect lines up with that tick.
     */
    private static long startTick;
    /**
     * Tick from which the volume screenshots are timed; -1 disables them.
     */
    private static long volumeDrawTick;
    /**
     * Blade endpoints projected to 0..1 screen coordinates by project(); they feed the shader
     * uniforms and the layout seed geometry.
     */
    private static GalesWakeCutLayout.Point cutA;
    private static GalesWakeCutLayout.Point cutB;
    /**
     * Crack and shard layout, built once when the projection locks at 0.88 s; the preview later
     * stops once every one of its cells has left the screen.
     */
    private static GalesWakeCutLayout layout;
    /**
     * Copy of the main color buffer taken at 1.4 s, sampled by the shard shader; stop() destroys
     * it.
     */
    private static TextureTarget frozen;
    /**
     * Screen shader instance seen at start; a different instance later means the shader was
     * reloaded, and the tick handler stops the effect.
     */
    private static ShaderInstance registeredScreen;
    /**
     * Last seen main target size in pixels; edgeQuad uses it for aspect-correct line widths.
     */
    private static int width;
    private static int height;
    /**
     * Set once the cut endpoints and layout are fixed; after that a resize stops the effect
     * instead of reprojecting.
     */
    private static boolean projectionLocked;
    /**
     * Set when the freeze copy fails; renderCutScreen then draws nothing more for this run.
     */
    private static boolean captureFailed;
    private static boolean autoStarted;
    /**
     * Counts consecutive ready ticks before auto-capture starts; any tick that is not ready sets
     * it back to zero.
     */
    private static int autoWarmupTicks;
    /**
     * Next index into whichever screenshot schedule is active; start() resets it.
     */
    private static int captureIndex;
    /**
     * True when the effect was started from a given tick; the blade handler and the local screen
     * path are skipped then.
     */
    private static boolean authoritative;

    private GalesWakeCutPreview() {
    }

    /**
     * Starting always stops any running effect first, so helpers and the frozen target from a
     * previous run are released.
     */
    public static void start(ClientLevel owner, Vec3 eye, Vec3 look) {
        stop();
        Vec3 forward = look.m_82541_();
        // Crossing the view direction with world up gives the screen-right direction; looking
        // almost straight up or down makes it near zero, so world X is used instead.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 0.01) {
            right = new Vec3(1, 0, 0);
        }
        right = right.m_82541_();
        // Up is rebuilt from right and forward so all three are perpendicular even when the look
        // vector has a vertical tilt.
        Vec3 up = right.m_82537_(forward).m_82541_();
        Vec3 center = eye.m_82549_(forward.m_82490_(6.0));
        // The blade runs from lower-left to upper-right, 6 blocks ahead of the eye: each end is
        // 3.35 along right and 1.8 along up from the center, about 7.6 blocks end to end.
        bladeStart = center.m_82546_(right.m_82490_(3.35))
                .m_82546_(up.m_82490_(1.8));
        bladeEnd = center.m_82549_(right.m_82490_(3.35))
                .m_82549_(up.m_82490_(1.8));
        level = owner;
        startTick = owner.m_46467_();
        registeredScreen = ModShaders.getGalesWakeCutScreenShader();
        captureIndex = 0;
        volumeDrawTick = -1;
    }

    /**
     * Used when a start tick comes from elsewhere; it sets up the same blade as start() but keeps
     * the given tick as the time origin.
     */
    public static void startAuthoritative(ClientLevel owner, Vec3 eye, Vec3 look, long start) {
        // An event older than 28 ticks (1.4 s) is dropped and any current effect is stopped; for
        // example start 100 at game time 130 is 30 ticks late and is ignored.
        if (owner.m_46467_() - start > 28L) {
            stop();
            return;
        }
        start(owner, eye, look);
        startTick = start;
        authoritative = true;
        // Volume screenshots are timed from 5 ticks (0.25 s) after the start, matching the 0.25 s
        // offset the render paths subtract.
        volumeDrawTick = start + 5L;
        if (VOLUME_CAPTURE) {
            LOGGER.info("Volume A3 authoritative DRAW tick {}, now {}, enabled {}",
                    volumeDrawTick, owner.m_46467_(), GalesWakeCutVolumePreview.enabled());
        }
        // Stage A always begins; the volume screen begins only when volume preview is on, and it
        // is paired with either the cell helper or the shard helper, never both.
        GalesWakeCutStageA.begin(eye);
        if (GalesWakeCutVolumePreview.enabled()) {
            GalesWakeCutVolumeScreen.begin(eye, look);
            if (GalesWakeCutVolumeCells.enabled()) {
                GalesWakeCutVolumeCells.begin(eye, look);
            } else {
                GalesWakeCutVolumeShards.begin(eye, look);
            }
        }
    }

    /**
     * Resets every helper and field, so it can be called at any time, even when nothing is
     * running.
     */
    public static void stop() {
        GalesWakeCutStageA.reset();
        GalesWakeCutVolumeScreen.reset();
        GalesWakeCutVolumeShards.reset();
        GalesWakeCutVolumeCells.reset();
        level = null;
        authoritative = false;
        volumeDrawTick = -1;
        bladeStart = null;
        bladeEnd = null;
        cutA = null;
        cutB = null;
        layout = null;
        projectionLocked = false;
        captureFailed = false;
        // The Frozen sampler is pointed back at texture 0 before the target is destroyed, so the
        // shard shader does not keep the deleted texture bound.
        if (frozen != null) {
            ShaderInstance shader = ModShaders.getGalesWakeCutShardShader();
            if (shader != null) {
                shader.m_173350_("Frozen", 0);
            }
            frozen.m_83930_();
            frozen = null;
        }
    }

    /**
     * Runs once per client tick, at the END phase only; it handles the auto-start warmup, the
     * shutdown checks and the screenshot schedule.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (AUTO_CAPTURE && !autoStarted) {
            // Ready means a level and player exist, no screen or overlay is open and the screen
            // shader has loaded; 60 ready ticks in a row (3 s at 20 ticks per second) start a
            // preview from the player's eye and view direction.
            if (minecraft.f_91073_ != null && minecraft.f_91074_ != null
                    && minecraft.f_91080_ == null && minecraft.m_91265_() == null
                    && ModShaders.getGalesWakeCutScreenShader() != null) {
                if (++autoWarmupTicks >= 60) {
                    autoStarted = true;
                    start(minecraft.f_91073_, minecraft.f_91074_.m_146892_(), minecraft.f_91074_.m_20154_());
                }
            } else {
                autoWarmupTicks = 0;
            }
        }
        if (level == null) {
            return;
        }
        // The effect cannot outlive its world or player, or survive an overlay or a shader reload,
        // so each of these conditions stops it.
        if (minecraft.f_91073_ != level || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
                || minecraft.m_91265_() != null
                || registeredScreen != ModShaders.getGalesWakeCutScreenShader()) {
            stop();
            return;
        }
        // Takes at most one screenshot per tick, and only when the next scheduled time has passed;
        // for example with volumeDrawTick 100, tick 103 gives 3 / 20 = 0.15 s and takes shot 0.
        if (VOLUME_CAPTURE && authoritative && volumeDrawTick >= 0
                && captureIndex < VOLUME_DRAW_TIMES.length
                && (level.m_46467_() - volumeDrawTick) / 20.0
                        >= VOLUME_DRAW_TIMES[captureIndex]) {
            // The index is copied before it advances so the file name and the log callback refer
            // to this shot, not the next one.
            int index = captureIndex++;
            Screenshot.m_92295_(minecraft.f_91069_,
                    String.format("gw-a4-r2-shard-%02d-%.2fs.png",
                            index, VOLUME_DRAW_TIMES[index]),
                    minecraft.m_91385_(),
                    message -> LOGGER.info("Volume DRAW capture {}: {}",
                            index, message.getString()));
        } else if (AUTO_CAPTURE && !authoritative && captureIndex < CAPTURE_TIMES.length
                && (level.m_46467_() - startTick) / 20.0 >= CAPTURE_TIMES[captureIndex]) {
            int index = captureIndex++;
            Screenshot.m_92295_(minecraft.f_91069_,
                    String.format("gw-cut-%02d-%.2fs.png", index, CAPTURE_TIMES[index]),
                    minecraft.m_91385_(),
                    message -> LOGGER.info("Cut capture {}: {}", index, message.getString()));
        }
        // Six seconds after the start, later than the last scheduled shot at 5 s, m_91395_ is
        // called on the client.
        if (AUTO_CAPTURE && !authoritative
                && (level.m_46467_() - startTick) / 20.0 > 6.0) {
            minecraft.m_91395_();
        }
        // The volume run is likewise ended 3.2 s after its draw tick, after the final 2.9 s shot.
        if (VOLUME_CAPTURE && authoritative && volumeDrawTick >= 0
                && (level.m_46467_() - volumeDrawTick) / 20.0
                        > 3.2) {
            minecraft.m_91395_();
        }
    }

    /**
     * Leaving the server clears both this effect and the shared composition state so nothing is
     * kept for the next world.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
        GalesWakeUltimateComposition.clear();
    }

    /**
     * High priority, so the blade is drawn before the screen pass that runs at lowest priority in
     * the same stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void renderBlade(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !active() || authoritative) {
            return;
        }
        double time = time(event);
        drawBlade(event, bladeStart, bladeEnd, time);
    }

    /**
     * World part of the authoritative effect: blade endpoints come from the shared geometry, and
     * the volume or stage A helpers get the time shifted back by 0.25 s.
     */
    public static void renderWorld(RenderLevelStageEvent event, Vec3 eye, Vec3 look, double time) {
        GalesWakeUltimateGeometry cut = GalesWakeUltimateGeometry.from(eye, look);
        drawBlade(event, cut.a(), cut.b(), time);
        if (GalesWakeCutVolumePreview.enabled()) {
            GalesWakeCutVolumePreview.render(event, eye, look, time - 0.25);
        } else {
            GalesWakeCutStageA.world(event, eye, look, time - 0.25);
        }
    }

    public static void renderRift(RenderLevelStageEvent event, GalesWakeUltimateGeometry cut,
            Vec3 look, double time, boolean sceneReady) {
        drawWorldRift(event, cut.a(), cut.b(), look, time, sceneReady);
    }

    /**
     * Always reports false.
     */
    public static boolean isAuthoritativeScreenDominant() {
        return false;
    }

    /**
     * Draws only while time is between 0 and 1.6 s; at any other time nothing is drawn.
     */
    static void drawBlade(RenderLevelStageEvent event, Vec3 start, Vec3 end, double time) {
        if (time < 0.0) {
            return;
        }
        if (time > 1.6) {
            return;
        }
        ShaderInstance shader = ModShaders.getGalesWakeCutBladeShader();
        if (shader == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Half-width offset of the blade quad, perpendicular to the blade and the view ray.
        Vec3 normal = end.m_82546_(start).m_82537_(
                camera.m_82546_(start.m_82549_(end).m_82490_(0.5))).m_82541_()
                .m_82490_(0.25);
        if (!Double.isFinite(normal.f_82479_)) {
            return;
        }
        // The view matrix holds only rotation, so the vertices are written relative to the camera
        // by bladeVertex.
        try (EffectRenderState state = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.getModelViewMatrix().set(viewMatrix(event));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("EffectTime").m_5985_((float) time);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            // Two triangles make one quad: u runs 0 to 1 from start to end, v is 1 on the +normal
            // side and 0 on the -normal side.
            bladeVertex(builder, start.m_82549_(normal), camera, 0, 1);
            bladeVertex(builder, start.m_82546_(normal), camera, 0, 0);
            bladeVertex(builder, end.m_82549_(normal), camera, 1, 1);
            bladeVertex(builder, end.m_82549_(normal), camera, 1, 1);
            bladeVertex(builder, start.m_82546_(normal), camera, 0, 0);
            bladeVertex(builder, end.m_82546_(normal), camera, 1, 0);
            BufferUploader.m_231202_(builder.m_231175_());
            shader.m_173362_();
        }
    }

    /**
     * Same quad as the blade, but the side vector comes from the look direction rather than the
     * camera, and the shader gets a Distortion flag.
     */
    private static void drawWorldRift(RenderLevelStageEvent event, Vec3 start, Vec3 end,
            Vec3 look, double time, boolean sceneReady) {
        ShaderInstance shader = GalesWakeWindPreviewShaders.riftShader();
        if (shader == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Widen the rift perpendicular to both the cut and the look direction.
        Vec3 edge = end.m_82546_(start).m_82537_(look);
        // A cut almost parallel to the look direction leaves no usable side vector, so nothing is
        // drawn.
        if (edge.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3 normal = edge.m_82541_().m_82490_(0.28);
        try (EffectRenderState state = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.getModelViewMatrix().set(viewMatrix(event));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("EffectTime").m_5985_((float) time);
            // Distortion is 1 only when the caller reports the scene is ready, letting the shader
            // choose between distorting and plain drawing.
            shader.m_173356_("Distortion").m_5985_(sceneReady ? 1.0F : 0.0F);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            bladeVertex(builder, start.m_82549_(normal), camera, 0, 1);
            bladeVertex(builder, start.m_82546_(normal), camera, 0, 0);
            bladeVertex(builder, end.m_82549_(normal), camera, 1, 1);
            bladeVertex(builder, end.m_82549_(normal), camera, 1, 1);
            bladeVertex(builder, start.m_82546_(normal), camera, 0, 0);
            bladeVertex(builder, end.m_82546_(normal), camera, 1, 0);
            BufferUploader.m_231202_(builder.m_231175_());
            shader.m_173362_();
        }
    }

    /**
     * Lowest priority, so the screen split reads the frame after the other after-level passes have
     * drawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderScreen(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // The volume screen's per-frame flag is cleared before rendering, so appliedThisFrame
        // reflects only this frame.
        GalesWakeCutVolumeScreen.clearFrame();
        renderCutScreen(event);
        // With cells, displacement depends on whether the volume screen ran this frame; otherwise
        // it starts 0.1 s after the 0.25 s offset, so at time 0.35 s or later while running and
        // not failed.
        boolean displaced = GalesWakeCutVolumeCells.enabled()
                ? GalesWakeCutVolumeScreen.appliedThisFrame()
                : active() && !captureFailed
                        && time(event) - 0.25
                                >= 0.1;
        GalesWakeUltimateComposition.renderImpact(event, displaced);
    }

    /**
     * Picks one of three authoritative paths or the local preview; each authoritative path hands
     * the 0.25 s shifted time to its helpers.
     */
    private static void renderCutScreen(RenderLevelStageEvent event) {
        if (!active() || captureFailed) {
            return;
        }
        if (authoritative) {
            if (GalesWakeCutVolumePreview.enabled()) {
                if (GalesWakeCutVolumeCells.enabled()) {
                    if (GalesWakeCutVolumeScreen.contentEnabled()) {
                        GalesWakeCutVolumeScreen.render(event, time(event) - 0.25);
                    }
                    GalesWakeCutVolumeCells.render(event, time(event) - 0.25);
                    // The volume effects end once the shifted time passes 6.1 s, that is 6.35 s
                    // after the start.
                    if (time(event) - 0.25
                            > 6.1) {
                        stop();
                    }
                    return;
                }
                GalesWakeCutVolumeShards.capture(event, time(event) - 0.25);
                GalesWakeCutVolumeScreen.render(event, time(event) - 0.25);
                GalesWakeCutVolumeShards.render(event, time(event) - 0.25);
                if (time(event) - 0.25
                        > 6.1) {
                    stop();
                }
                return;
            }
            // Stage A reports through its return value when it has finished, and that ends the
            // effect.
            if (!GalesWakeCutStageA.screen(event, time(event) - 0.25)) {
                stop();
            }
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        // Targets smaller than 16 pixels on a side are skipped for this frame but do not stop the
        // effect.
        if (main == null || main.f_83915_ < 16 || main.f_83916_ < 16) {
            return;
        }
        // A new size is recorded before projection; once the layout is locked it was built for the
        // old size, so a resize ends the effect.
        if (width != main.f_83915_ || height != main.f_83916_) {
            width = main.f_83915_;
            height = main.f_83916_;
            if (projectionLocked) {
                stop();
                return;
            }
        }
        double time = time(event);
        // From 2.4 s on, the preview ends when there is no layout or every cell has fallen off
        // screen.
        if (time >= 2.4 && (layout == null || layout.cells.stream().allMatch(
                cell -> outside(cell, fall(cell, time))))) {
            stop();
            return;
        }
        // The cut endpoints follow the camera every frame until 0.88 s; then they are frozen and
        // the layout is built once from them with a fixed seed, so each run cracks the same way
        // for the same endpoints.
        if (!projectionLocked) {
            if (!project(event)) {
                return;
            }
            if (time >= 0.88) {
                projectionLocked = true;
                layout = GalesWakeCutLayout.create(width, height, cutA, cutB, 7153L);
            }
        }
        ShaderInstance screen = ModShaders.getGalesWakeCutScreenShader();
        if (screen == null) {
            return;
        }
        // The frame is copied once, at the first frame at or after 1.4 s; a failed copy blocks
        // later frames, and this frame carries on without shards.
        if (time >= 1.4 && frozen == null && !freeze(main)) {
            captureFailed = true;
        }
        // The live scene is copied and bound as Scene every frame; if binding fails the frame
        // draws nothing more.
        ScreenSceneCapture.capture(main);
        if (!ScreenSceneCapture.bind(screen, "Scene",
                screen.m_173356_("Resolution"))) {
            return;
        }
        try (EffectRenderState state = new EffectRenderState()) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            screen.m_173356_("CutA").m_7971_((float) cutA.x(), (float) cutA.y());
            screen.m_173356_("CutB").m_7971_((float) cutB.x(), (float) cutB.y());
            screen.m_173356_("Time").m_5985_((float) time);
            // Each uniform is a smoothstep ramp over a time window; Flash rises over 0.89 to 0.915
            // s and falls over 0.95 to 1.04 s, so at 0.9025 s it is 0.5 × (1 − 0) = 0.5.
            screen.m_173356_("Break").m_5985_((float) smooth(0.89, 0.96, time));
            screen.m_173356_("Open").m_5985_((float) smooth(0.61, 0.96, time));
            screen.m_173356_("Flash").m_5985_((float) (smooth(0.89, 0.915, time)
                    * (1.0 - smooth(0.950, 1.040, time))));
            RenderSystem.setShader(() -> screen);
            fullScreen();
            screen.m_173362_();
            // Cracks show until 1.58 s. Shards need both the layout and the frozen copy; the wide
            // edge glow (mode 1) starts at 1.57 s and is drawn under the shards, the thin outline
            // (mode 2) on top.
            if (layout != null) {
                if (time < 1.58) {
                    drawCracks(time);
                }
                if (time >= 1.4 && frozen != null) {
                    if (time >= 1.57) {
                        drawEdges(time, 1);
                    }
                    drawShards(time);
                    drawEdges(time, 2);
                }
            }
        }
    }

    /**
     * Running means a level and blade are set and the client is still in that level.
     */
    private static boolean active() {
        return level != null && Minecraft.m_91087_().f_91073_ == level && bladeStart != null;
    }

    /**
     * Seconds since the start tick, counting the frame's partial tick; for example 30 ticks with
     * partial 0.5 gives 30.5 / 20 = 1.525 s.
     */
    private static double time(RenderLevelStageEvent event) {
        return (level.m_46467_() - startTick + event.getPartialTick()) / 20.0;
    }

    /**
     * Projects both blade ends to 0..1 screen coordinates and stores them only when the result is
     * usable.
     */
    private static boolean project(RenderLevelStageEvent event) {
        Matrix4f view = viewMatrix(event);
        Vector4f first = clip(bladeStart.m_82546_(event.getCamera().m_90583_()), view,
                event.getProjectionMatrix());
        Vector4f last = clip(bladeEnd.m_82546_(event.getCamera().m_90583_()), view,
                event.getProjectionMatrix());
        // A w near or below zero means a point is at or behind the camera, where dividing by w
        // would flip or blow up.
        if (first.w <= 0.01 || last.w <= 0.01) {
            return false;
        }
        // Dividing by w gives −1..1 device coordinates; the × 0.5 + 0.5 maps them to 0..1.
        double ax = first.x / first.w * 0.5 + 0.5;
        double ay = first.y / first.w * 0.5 + 0.5;
        double bx = last.x / last.w * 0.5 + 0.5;
        double by = last.y / last.w * 0.5 + 0.5;
        // Rejects non-finite results and ends closer than 5% of the screen, which would give a
        // degenerate cut line.
        if (!Double.isFinite(ax + ay + bx + by)
                || Math.hypot(ax - bx, ay - by) < 0.05) {
            return false;
        }
        cutA = new GalesWakeCutLayout.Point(ax, ay);
        cutB = new GalesWakeCutLayout.Point(bx, by);
        return true;
    }

    /**
     * Rotation-only view matrix built from the camera's two angles, with no translation, so every
     * caller passes camera-relative positions.
     */
    private static Matrix4f viewMatrix(RenderLevelStageEvent event) {
        return new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
    }

    private static Vector4f clip(Vec3 relative, Matrix4f view, Matrix4f projection) {
        return new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1.0F).mul(view).mul(projection);
    }

    /**
     * Copies the main color buffer into a new target of the same size, with no depth attachment,
     * by a nearest-filter blit between read and draw framebuffers.
     */
    private static boolean freeze(RenderTarget main) {
        try (EffectRenderState state = new EffectRenderState()) {
            TextureTarget target = new TextureTarget(main.f_83915_, main.f_83916_,
                    false, Minecraft.f_91002_);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // If either framebuffer is incomplete the new target is destroyed at once and the copy
            // is reported as failed.
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                target.m_83930_();
                return false;
            }
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, target.f_83915_, target.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            frozen = target;
            return true;
        } catch (RuntimeException error) {
            LOGGER.warn("Gales Wake cut freeze failed; keeping world blade only", error);
            return false;
        }
    }

    /**
     * Four position-only vertices at the −1..1 corners drawn as a strip form two triangles
     * covering the whole screen.
     */
    private static void fullScreen() {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1, -1, 0).m_5752_();
        builder.m_5483_(1, -1, 0).m_5752_();
        builder.m_5483_(-1, 1, 0).m_5752_();
        builder.m_5483_(1, 1, 0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Crack lines fade in over 0.95 to 1.08 s and out over 1.44 to 1.58 s, while Progress grows
     * from 0.94 to 1.31 s; each edge gets its own reveal range from the layout.
     */
    private static void drawCracks(double time) {
        ShaderInstance shader = edgeShader(time, 0, (float) (smooth(0.95, 1.08, time)
                * (1.0 - smooth(1.44, 1.58, time))));
        shader.m_173356_("Progress").m_5985_((float) smooth(0.94, 1.31, time));
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        for (GalesWakeCutLayout.Edge edge : layout.edges) {
            edgeQuad(builder, layout.x(edge.a()), layout.y(edge.a()), layout.x(edge.b()),
                    layout.y(edge.b()), 9.0 / height, edge.revealA(), edge.revealB(), 0.0);
        }
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
    }

    /**
     * Mode 1 is a wide glow (11 / height) whose opacity ramps over 1.57 to 1.78 s; mode 2 is a
     * thin line (1.5 / height) at a fixed 0.85.
     */
    private static void drawEdges(double time, int mode) {
        ShaderInstance shader = edgeShader(time, mode, mode == 1 ? (float) smooth(1.57, 1.78, time) : 0.85F);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        for (GalesWakeCutLayout.Cell cell : layout.cells) {
            double fall = fall(cell, time);
            // A cell is drawn only after its own release time, 1.42 s plus its delay, and only
            // while part of it is still on screen.
            if (time < 1.42 + cell.delay() || outside(cell, fall)) {
                continue;
            }
            List<GalesWakeCutLayout.Point> polygon = cell.polygon();
            double perimeter = 0.0;
            // The perimeter is summed first so each side can carry a 0..1 fraction of the distance
            // around the outline.
            for (int i = 0; i < polygon.size(); i++) {
                perimeter += distance(polygon.get(i), polygon.get((i + 1) % polygon.size()));
            }
            double traveled = 0.0;
            for (int i = 0; i < polygon.size(); i++) {
                GalesWakeCutLayout.Point p = polygon.get(i);
                GalesWakeCutLayout.Point q = polygon.get((i + 1) % polygon.size());
                double segment = distance(p, q);
                // A per-cell phase in 0..1 taken from the index; for example index 3 gives 111 mod
                // 53 = 5, so 5 / 53 ≈ 0.094.
                double phase = ((cell.index() * 37) % 53) / 53.0;
                double x1 = transformedX(cell, p, fall);
                double y1 = transformedY(cell, p, fall);
                double x2 = transformedX(cell, q, fall);
                double y2 = transformedY(cell, q, fall);
                edgeQuad(builder, x1, y1, x2, y2, (mode == 1 ? 11.0 : 1.5) / height,
                        traveled / perimeter, (traveled + segment) / perimeter, phase);
                traveled += segment;
            }
        }
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
    }

    /**
     * Draws every released cell as a piece of the frozen frame, fading in over 1.4 to 1.53 s;
     * without the frozen copy or shader nothing is drawn.
     */
    private static void drawShards(double time) {
        ShaderInstance shader = ModShaders.getGalesWakeCutShardShader();
        if (shader == null || frozen == null) {
            return;
        }
        shader.m_173350_("Frozen", frozen.m_83975_());
        RenderSystem.setShaderTexture(0, frozen.m_83975_());
        shader.m_173356_("Opacity").m_5985_((float) smooth(1.4, 1.53, time));
        RenderSystem.enableBlend();
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        for (GalesWakeCutLayout.Cell cell : layout.cells) {
            double fall = fall(cell, time);
            if (time < 1.42 + cell.delay() || outside(cell, fall)) {
                continue;
            }
            List<GalesWakeCutLayout.Point> polygon = cell.polygon();
            // Each polygon is cut into a fan from its first point, so n points give n − 2
            // triangles.
            for (int i = 1; i < polygon.size() - 1; i++) {
                shardVertex(builder, cell, polygon.get(0), fall);
                shardVertex(builder, cell, polygon.get(i), fall);
                shardVertex(builder, cell, polygon.get(i + 1), fall);
            }
        }
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
    }

    /**
     * Sets the uniforms shared by cracks and edges and makes this shader current, so callers must
     * build their vertices after calling it.
     */
    private static ShaderInstance edgeShader(double time, int mode, float opacity) {
        ShaderInstance shader = ModShaders.getGalesWakeCutEdgeShader();
        shader.m_173356_("Resolution").m_7971_(width, height);
        shader.m_173356_("CutA").m_7971_((float) cutA.x(), (float) cutA.y());
        shader.m_173356_("CutB").m_7971_((float) cutB.x(), (float) cutB.y());
        shader.m_173356_("Open").m_5985_((float) smooth(0.61, 0.96, time));
        shader.m_173356_("EffectTime").m_5985_((float) time);
        shader.m_173356_("Opacity").m_5985_(opacity);
        shader.m_173356_("Mode").m_142617_(mode);
        RenderSystem.enableBlend();
        RenderSystem.setShader(() -> shader);
        return shader;
    }

    /**
     * Builds a band around one segment as two triangles. The side vector is worked out in pixels
     * and turned back into layout units, so the band keeps the same on-screen thickness whatever
     * its direction.
     */
    private static void edgeQuad(BufferBuilder out, double x1, double y1, double x2, double y2,
                                 double halfWidth, double along1, double along2, double phase) {
        double length = Math.hypot((x2 - x1) * width, (y2 - y1) * height);
        // Segments shorter than 0.01 pixels are skipped so the division by length cannot blow up.
        if (length < 0.01) {
            return;
        }
        // For a horizontal segment nx is 0 and ny is ±halfWidth; for a vertical one ny is 0 and nx
        // is ±halfWidth × height / width, the same pixel thickness on the other axis.
        double nx = -(y2 - y1) * height / length * halfWidth * height / width;
        double ny = (x2 - x1) * width / length * halfWidth;
        edgeVertex(out, x1 - nx, y1 - ny, -1, along1, phase);
        edgeVertex(out, x1 + nx, y1 + ny, 1, along1, phase);
        edgeVertex(out, x2 - nx, y2 - ny, -1, along2, phase);
        edgeVertex(out, x2 - nx, y2 - ny, -1, along2, phase);
        edgeVertex(out, x1 + nx, y1 + ny, 1, along1, phase);
        edgeVertex(out, x2 + nx, y2 + ny, 1, along2, phase);
    }

    /**
     * across is −1 or +1 on the two sides, along is the fraction along the outline, and the phase
     * rides in the red channel of the color.
     */
    private static void edgeVertex(BufferBuilder out, double x, double y, double across,
                                   double along, double phase) {
        out.m_5483_(x, y, 0).m_7421_((float) across, (float) along)
                .m_85950_((float) phase, 0, 0, 1).m_5752_();
    }

    /**
     * The position follows the falling cell, but the texture coordinate comes from the point's
     * rest position mapped from −1..1 to 0..1, so each shard carries the frozen pixels that were
     * under it.
     */
    private static void shardVertex(BufferBuilder out, GalesWakeCutLayout.Cell cell,
                                    GalesWakeCutLayout.Point point, double fall) {
        out.m_5483_(transformedX(cell, point, fall), transformedY(cell, point, fall), 0)
                .m_7421_((float) ((layout.x(point) + 1.0) * 0.5), (float) ((point.y() + 1.0) * 0.5))
                .m_5752_();
    }

    /**
     * Turns a cell point around the cell center by spin × fall and adds drift × fall sideways; x
     * goes through layout.x while y is used as stored.
     */
    private static double transformedX(GalesWakeCutLayout.Cell cell,
                                       GalesWakeCutLayout.Point point, double fall) {
        double x = layout.x(point) - layout.x(cell.center());
        double y = point.y() - cell.center().y();
        double angle = cell.spin() * fall;
        return layout.x(cell.center()) + x * Math.cos(angle)
                - y * Math.sin(angle) + cell.drift() * fall;
    }

    private static double transformedY(GalesWakeCutLayout.Cell cell,
                                       GalesWakeCutLayout.Point point, double fall) {
        double x = layout.x(point) - layout.x(cell.center());
        double y = point.y() - cell.center().y();
        double angle = cell.spin() * fall;
        // The vertical drop is 0.1 × fall + 0.62 × fall²; for example after one second of fall a
        // point drops by 0.72.
        return cell.center().y() + x * Math.sin(angle) + y * Math.cos(angle)
                - 0.1 * fall - 0.62 * fall * fall;
    }

    /**
     * A cell counts as gone only when every point lies left of −1, right of 1 or below −1; there
     * is no test against the top edge.
     */
    private static boolean outside(GalesWakeCutLayout.Cell cell, double fall) {
        for (GalesWakeCutLayout.Point point : cell.polygon()) {
            if (transformedX(cell, point, fall) >= -1
                    && transformedX(cell, point, fall) <= 1
                    && transformedY(cell, point, fall) >= -1) {
                return false;
            }
        }
        return true;
    }

    private static double distance(GalesWakeCutLayout.Point from, GalesWakeCutLayout.Point to) {
        return Math.hypot(layout.x(from) - layout.x(to), from.y() - to.y());
    }

    /**
     * Seconds since this cell was released at 1.42 s plus its delay, held at 0 before that.
     */
    private static double fall(GalesWakeCutLayout.Cell cell, double time) {
        return Math.max(0.0, time - 1.42 - cell.delay());
    }

    /**
     * Smoothstep: the value is clamped to the 0..1 position between from and to, then eased; for
     * example from 0.61 to 0.96 at 0.785 gives t = 0.5 and a result of 0.5.
     */
    private static double smooth(double from, double to, double value) {
        double t = Math.max(0.0, Math.min(1.0, (value - from) / (to - from)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Writes the point relative to the camera, which is why the view matrix can hold rotation
     * only.
     */
    private static void bladeVertex(BufferBuilder out, Vec3 point, Vec3 camera, float u, float v) {
        Vec3 relative = point.m_82546_(camera);
        out.m_5483_(relative.f_82479_, relative.f_82480_, relative.f_82481_)
                .m_7421_(u, v).m_5752_();
    }
}
