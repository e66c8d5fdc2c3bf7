/*
 * Runs the client side of the Gales Wake cut effect. start or startAuthoritative fills the shared
 * static run state (level, blade ends, startTick, the authoritative flag), and stop clears that
 * state and resets every helper. At the end of each client tick the run is checked against the
 * level, player and screen shader it began with, and stopped if any has changed; when the
 * development capture properties are set, the tick also takes timed screenshots and calls m_91395_
 * after a fixed span. In the AFTER_LEVEL render stage, handlers ordered by priority capture the
 * owned scene and draw the world blade. renderScreen then hands authoritative runs to the
 * space-break, owned-scene, cell or stage-A helpers. For local runs it projects the blade to the
 * screen, locks a cell layout at .88 s, freezes the frame at 1.40 s and draws cracks, falling
 * shards and outlines from that frame.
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
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeCutPreview {

    private static final Logger LOGGER = LoggerFactory.getLogger(GalesWakeCutPreview.class);
    /**
     * Read once when the class loads, so changing the property later has no effect; both capture
     * modes stay off whenever FMLEnvironment.production is true.
     */
    private static final boolean AUTO_CAPTURE = !FMLEnvironment.production
            && Boolean.getBoolean("goeticlegacy.galeswakeCutAutoCapture");
    private static final boolean VOLUME_CAPTURE = !FMLEnvironment.production
            && Boolean.getBoolean("goeticlegacy.galeswakeVolumeCapture");
    /**
     * Unlike the two flags above, this property is read again on every call, so each call site
     * picks the space-break or legacy path at that moment; setting the property selects the legacy
     * path.
     */
    private static boolean useSpaceBreak() {
        return !Boolean.getBoolean("goeticlegacy.galeswakeLegacySceneFragments");
    }

    /**
     * Seconds since startTick at which a local auto-capture run takes one screenshot each, in
     * order. VOLUME_DRAW_TIMES does the same for authoritative volume runs but counts from
     * volumeDrawTick, so .15 fires 3 ticks after it.
     */
    private static final double[] CAPTURE_TIMES = { .48, 1.02, 1.30, 1.72, 2.80, 3.55, 5.00 };
    private static final double[] VOLUME_DRAW_TIMES = { .15, .40, .70, 1.05, 1.25, 1.45, 1.75, 2.10, 2.50, 2.90 };
    /**
     * Run state shared by every handler. active() treats non-null level and bladeStart as a
     * running cut; stop() resets most of these, but not startTick, captureIndex, width or height.
     */
    private static ClientLevel level;
    private static Vec3 bladeStart;
    private static Vec3 bladeEnd;
    private static long startTick;
    private static long volumeDrawTick;
    /**
     * Blade ends projected into 0..1 screen coordinates; project() refreshes them every frame
     * until projectionLocked, after which they feed the layout and the shader uniforms unchanged.
     */
    private static GalesWakeCutLayout.Point cutA;
    private static GalesWakeCutLayout.Point cutB;
    private static GalesWakeCutLayout layout;
    /**
     * Copy of the main colour buffer taken once at 1.40 s; it is owned here and released only in
     * stop().
     */
    private static TextureTarget frozen;
    private static ShaderInstance registeredScreen;
    /**
     * Last seen main target size in pixels; a change after projectionLocked ends a local run
     * because the layout was built for the old size.
     */
    private static int width;
    private static int height;
    private static boolean projectionLocked;
    private static boolean captureFailed;
    private static boolean autoStarted;
    /**
     * Counts consecutive qualifying ticks before auto-capture starts a run; any tick that fails
     * the checks resets it to zero.
     */
    private static int autoWarmupTicks;
    private static int captureIndex;
    /**
     * Set only by startAuthoritative; it routes renderScreen to the helper paths and keeps
     * renderBlade from drawing the local blade.
     */
    private static boolean authoritative;
    private static boolean displacedThisFrame;

    private GalesWakeCutPreview() {
    }

    /**
     * Rebuilds the run from scratch: stop() runs first so nothing from an earlier cut survives.
     * Three directions f, r and u are then derived from look and a fixed up vector, and the two
     * blade ends are placed on opposite sides of a point 6 units out from eye, offset by 3.35
     * along r and 1.8 along u, which gives a diagonal stroke.
     */
    public static void start(ClientLevel owner, Vec3 eye, Vec3 look) {
        stop();
        Vec3 f = look.m_82541_();
        Vec3 r = f.m_82537_(new Vec3(0, 1, 0));
        // A look close to the up vector leaves r too short to use, so a fixed x direction replaces
        // it.
        if (r.m_82556_() < .01)
            r = new Vec3(1, 0, 0);
        r = r.m_82541_();
        Vec3 u = r.m_82537_(f).m_82541_();
        Vec3 center = eye.m_82549_(f.m_82490_(6));
        bladeStart = center.m_82546_(r.m_82490_(3.35)).m_82546_(u.m_82490_(1.8));
        bladeEnd = center.m_82549_(r.m_82490_(3.35)).m_82549_(u.m_82490_(1.8));
        level = owner;
        startTick = owner.m_46467_();
        // The instance is remembered so that tick() can stop the run when a shader reload swaps in
        // a different instance.
        registeredScreen = ModShaders.getGalesWakeCutScreenShader();
        captureIndex = 0;
        // -1 means there is no volume draw reference, which turns off the volume screenshot and
        // exit checks in tick().
        volumeDrawTick = -1;
    }

    /**
     * Starts a run whose start tick comes from elsewhere, so the timeline lines up with start
     * rather than with when this call arrives. For example, start 100 with now 110 makes time()
     * read .5 s at once, while now 129 (29 ticks late) cancels the run instead.
     */
    public static void startAuthoritative(ClientLevel owner, Vec3 eye, Vec3 look, long start) {
        long now = owner.m_46467_();
        // Never replay an old opening.
        if (now - start > 28) {
            stop();
            return;
        }
        start(owner, eye, look);
        // Replaces the tick that start() read from the level, so that time() is measured from the
        // given start.
        startTick = start;
        authoritative = true;
        // Volume captures and the volume exit count from 5 ticks after start.
        volumeDrawTick = start + 5L;
        if (VOLUME_CAPTURE) {
            LOGGER.info("Volume A3 authoritative DRAW tick {}, now {}, enabled {}",
                    volumeDrawTick, now, GalesWakeCutVolumePreview.enabled());
        }
        GalesWakeCutStageA.begin(eye);
        GalesWakeCutEvent cut = GalesWakeCutEvent.capture(eye, look);
        // With space break on, the cells are begun here whatever the volume preview says; with it
        // off, they are begun only inside the volume-preview branch below, together with the owned
        // scene.
        if (useSpaceBreak()) { GalesWakeSpaceBreak.begin(cut); GalesWakeSpaceBreakGeometry.begin(cut); }
        if (useSpaceBreak()) GalesWakeCutVolumeCells.begin(cut);
        if (GalesWakeCutVolumePreview.enabled()) {
            GalesWakeCutVolumeScreen.begin(cut);
            if (!useSpaceBreak()) {
                GalesWakeCutVolumeCells.begin(cut);
                GalesWakeOwnedScene.begin(eye, look);
            }
        }
    }

    /**
     * Can be called while idle: it resets every helper unconditionally and touches frozen only
     * when one exists.
     */
    public static void stop() {
        GalesWakeCutStageA.reset();
        GalesWakeSpaceBreak.reset(); GalesWakeSpaceBreakGeometry.reset();
        GalesWakeCutVolumeScreen.reset();
        GalesWakeOwnedScene.reset();
        GalesWakeCutVolumeShards.reset();
        GalesWakeCutVolumeCells.reset();
        level = null;
        authoritative = false;
        volumeDrawTick = -1;
        bladeStart = bladeEnd = null;
        cutA = cutB = null;
        layout = null;
        projectionLocked = captureFailed = false;
        if (frozen != null) {
            ShaderInstance shard = ModShaders.getGalesWakeCutShardShader();
            // The shard shader's Frozen sampler is pointed at 0 before the target is released, so
            // the shader no longer names its texture.
            if (shard != null)
                shard.m_173350_("Frozen", 0);
            frozen.m_83930_();
            frozen = null;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each check below runs once per client tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Auto-capture waits for 60 consecutive ticks in which a level and a player exist,
        // f_91080_ and m_91265_() are null and the screen shader is loaded, then starts one local
        // run from the player's view; autoStarted limits this to one run per class load.
        if (AUTO_CAPTURE && !autoStarted) {
            if (minecraft.f_91073_ != null && minecraft.f_91074_ != null
                    && minecraft.f_91080_ == null && minecraft.m_91265_() == null
                    && ModShaders.getGalesWakeCutScreenShader() != null) {
                if (++autoWarmupTicks >= 60) {
                    autoStarted = true;
                    start(minecraft.f_91073_, minecraft.f_91074_.m_146892_(),
                            minecraft.f_91074_.m_20154_());
                }
            } else {
                autoWarmupTicks = 0;
            }
        }
        if (level == null)
            return;
        // Stops the run when the client's level differs from the one the run started in, the
        // player is missing or fails m_6084_(), m_91265_() returns something, or the screen shader
        // instance has changed since start.
        if (minecraft.f_91073_ != level || minecraft.f_91074_ == null
                || !minecraft.f_91074_.m_6084_() || minecraft.m_91265_() != null
                || registeredScreen != ModShaders.getGalesWakeCutScreenShader()) {
            stop();
        } else {
            // Takes at most one screenshot per tick: captureIndex advances by one per shot, so
            // several overdue times are taken on successive ticks. The volume series needs an
            // authoritative run and the local series a non-authoritative one.
            if (VOLUME_CAPTURE && authoritative && volumeDrawTick >= 0
                    && captureIndex < VOLUME_DRAW_TIMES.length
                    && (level.m_46467_() - volumeDrawTick) / 20D >= VOLUME_DRAW_TIMES[captureIndex]) {
                // index is copied before the increment so the lambda logs the shot it belongs to.
                int index = captureIndex++;
                Screenshot.m_92295_(minecraft.f_91069_,
                        String.format("gw-a4-r2-shard-%02d-%.2fs.png", index, VOLUME_DRAW_TIMES[index]),
                        minecraft.m_91385_(), message -> LOGGER.info("Volume DRAW capture {}: {}", index, message.getString()));
            } else if (AUTO_CAPTURE && !authoritative && captureIndex < CAPTURE_TIMES.length
                    && (level.m_46467_() - startTick) / 20D >= CAPTURE_TIMES[captureIndex]) {
                int index = captureIndex++;
                Screenshot.m_92295_(minecraft.f_91069_,
                        String.format("gw-cut-%02d-%.2fs.png", index, CAPTURE_TIMES[index]),
                        minecraft.m_91385_(), message -> LOGGER.info("Cut capture {}: {}", index, message.getString()));
            }
            // Once every capture time has passed, m_91395_() is called: 6 s into a local run, or
            // 3.2 s past volumeDrawTick in a volume run.
            if (AUTO_CAPTURE && !authoritative && (level.m_46467_() - startTick) / 20D > 6)
                minecraft.m_91395_();
            if (VOLUME_CAPTURE && authoritative && volumeDrawTick >= 0
                    && (level.m_46467_() - volumeDrawTick) / 20D > 3.2)
                minecraft.m_91395_();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears both this run and the composition state so nothing carries over into the next
        // connection.
        stop();
        GalesWakeUltimateComposition.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void renderBlade(RenderLevelStageEvent event) {
        // Draws for local runs only; authoritative runs get their blade through renderWorld and
        // renderPostCompositionBlades.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !active()
                || authoritative)
            return;
        double time = time(event);
        drawBlade(event, bladeStart, bladeEnd, time);
    }

    /** Authoritative world-space overlay hook. */
    public static void renderWorld(RenderLevelStageEvent event, Vec3 origin, Vec3 look,
            double cutTime) {
        // The blade ends come from the shared geometry for origin and look, not from the ends that
        // start() stored. The volume or stage-A layers and the space-break geometry run .25 s
        // behind the blade.
        GalesWakeUltimateGeometry cut = GalesWakeUltimateGeometry.from(origin, look);
        drawBlade(event, cut.a(), cut.b(), cutTime);
        if (GalesWakeCutVolumePreview.enabled()) {
            GalesWakeCutVolumePreview.render(event, origin, look, cutTime - .25);
        } else {
            GalesWakeCutStageA.world(event, origin, look, cutTime - .25);
        }
        if (useSpaceBreak()) GalesWakeSpaceBreakGeometry.renderWorld(event, cutTime - .25);
    }

    public static void renderRift(RenderLevelStageEvent event, GalesWakeUltimateGeometry cut,
            Vec3 look, double cutTime, boolean sceneReady) {
        drawWorldRift(event, cut.a(), cut.b(), look, cutTime, sceneReady);
    }

    public static boolean isAuthoritativeScreenDominant() {
        return false;
    }

    /**
     * Draws the blade as one quad of two triangles spanning its two ends, only while cutTime is
     * between 0 and 1.6 s. side is formed from the blade direction and the direction from the
     * blade midpoint to the camera, scaled to a .25 half-width, so the strip keeps facing the
     * viewer as the camera moves. u runs 0 to 1 along the blade and v runs 0 to 1 across it.
     */
    static void drawBlade(RenderLevelStageEvent event, Vec3 bladeStart, Vec3 bladeEnd, double cutTime) {
        if (cutTime < 0 || cutTime > 1.6)
            return;
        ShaderInstance shader = ModShaders.getGalesWakeCutBladeShader();
        if (shader == null)
            return;
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 edge = bladeEnd.m_82546_(bladeStart);
        Vec3 across = bladeStart.m_82549_(bladeEnd).m_82490_(.5);
        Vec3 side = edge.m_82537_(camera.m_82546_(across)).m_82541_().m_82490_(.25);
        // A non-finite side skips the frame instead of emitting broken vertices.
        if (!Double.isFinite(side.f_82479_))
            return;

        try (EffectRenderState state = new EffectRenderState()) {
            // The view matrix carries rotation only, which is why bladeVertex makes every position
            // relative to the camera.
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.getModelViewMatrix().set(viewMatrix(event));
            RenderSystem.enableDepthTest();
            // The depth test stays on so terrain hides the blade, but depth writes are off so the
            // translucent strip does not hide what is drawn after it.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("EffectTime").m_5985_((float) cutTime);

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            // The two triangles share the start-minus and end-plus corners; these repeated
            // vertices form the quad's diagonal.
            bladeVertex(buffer, bladeStart.m_82549_(side), camera, 0, 1);
            bladeVertex(buffer, bladeStart.m_82546_(side), camera, 0, 0);
            bladeVertex(buffer, bladeEnd.m_82549_(side), camera, 1, 1);
            bladeVertex(buffer, bladeEnd.m_82549_(side), camera, 1, 1);
            bladeVertex(buffer, bladeStart.m_82546_(side), camera, 0, 0);
            bladeVertex(buffer, bladeEnd.m_82546_(side), camera, 1, 0);
            BufferUploader.m_231202_(buffer.m_231175_());
            shader.m_173362_();
        }
    }

    /**
     * Uses the same quad layout as drawBlade, but side comes from the blade direction and look
     * rather than the camera, with a .28 half-width, so the rift keeps the orientation of the cut
     * instead of turning toward the viewer. It also sets the default blend function and a
     * Distortion of 1 or 0 taken from sceneReady.
     */
    private static void drawWorldRift(RenderLevelStageEvent event, Vec3 bladeStart, Vec3 bladeEnd,
            Vec3 look, double cutTime, boolean sceneReady) {
        ShaderInstance shader = GalesWakeWindPreviewShaders.riftShader();
        if (shader == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 edge = bladeEnd.m_82546_(bladeStart).m_82537_(look);
        // A blade lying along look leaves no usable side, so nothing is drawn.
        if (edge.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3 side = edge.m_82541_().m_82490_(0.28);
        try (EffectRenderState state = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.getModelViewMatrix().set(viewMatrix(event));
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("EffectTime").m_5985_((float) cutTime);
            shader.m_173356_("Distortion").m_5985_(sceneReady ? 1.0F : 0.0F);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            bladeVertex(buffer, bladeStart.m_82549_(side), camera, 0, 1);
            bladeVertex(buffer, bladeStart.m_82546_(side), camera, 0, 0);
            bladeVertex(buffer, bladeEnd.m_82549_(side), camera, 1, 1);
            bladeVertex(buffer, bladeEnd.m_82549_(side), camera, 1, 1);
            bladeVertex(buffer, bladeStart.m_82546_(side), camera, 0, 0);
            bladeVertex(buffer, bladeEnd.m_82546_(side), camera, 1, 0);
            BufferUploader.m_231202_(buffer.m_231175_());
            shader.m_173362_();
        }
    }

    /** Captures the owned scene source at the highest priority, before the other stage handlers. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureOwnedSource(RenderLevelStageEvent event) {
        // Only the owned-scene path needs this capture: an authoritative run with space break off,
        // capture still working and the volume preview on. The .25 s offset matches the other
        // authoritative layers.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
                && active() && authoritative && !useSpaceBreak()
                && !captureFailed && GalesWakeCutVolumePreview.enabled()) {
            GalesWakeOwnedScene.capture(event, time(event) - .25);
        }
    }

    /**
     * Runs at LOW priority, before GalesWakeUltimateClient.renderComposition, which closes the
     * world tail at LOWEST: impact, Sage screen, afterScreenComposition, then the rifts.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void renderScreen(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        // Per-frame flags are cleared first, so appliedThisFrame reflects only this frame's work
        // by the time displacedThisFrame is computed.
        GalesWakeCutVolumeScreen.clearFrame();
        GalesWakeOwnedScene.clearFrame();
        GalesWakeSpaceBreak.clearFrame();
        renderCutScreen(event);
        renderPostCompositionBlades(event);
        // With cells enabled, the volume screen's own flag decides; otherwise a local run counts
        // as displaced once its delayed time reaches .10 s.
        displacedThisFrame = GalesWakeSpaceBreak.appliedThisFrame()
                || GalesWakeOwnedScene.appliedThisFrame()
                || (GalesWakeCutVolumeCells.enabled()
                ? GalesWakeCutVolumeScreen.appliedThisFrame()
                : active() && !captureFailed && time(event) - .25 >= .10);
    }

    /** Whether this frame's scene replacement displaced the scene colour, as read by the impact. */
    public static boolean spatialColorDisplacedThisFrame() {
        return displacedThisFrame;
    }

    /** Runs once the world-tail screen composition has been drawn into the main target. */
    public static void afterScreenComposition(RenderTarget main) {
        GalesWakeOwnedSceneDiagnostics.afterPost(main);
    }

    /**
     * Redraws the blade and volume layers on top after an owned-scene or space-break replacement
     * has covered the scene this frame. It uses the cut recorded by the cells helper and draws
     * only for delayed times from .1 to 2.25 s.
     */
    private static void renderPostCompositionBlades(RenderLevelStageEvent event) {
        if (!authoritative || !GalesWakeCutVolumePreview.enabled()
                || (!GalesWakeOwnedScene.appliedThisFrame()
                && !GalesWakeSpaceBreak.appliedThisFrame())) return;
        GalesWakeCutEvent c = GalesWakeCutVolumeCells.event();
        if (c == null) return;
        double t = time(event) - .25;
        if (t < .1 || t > 2.25) return;
        GalesWakeUltimateGeometry cut = GalesWakeUltimateGeometry.from(c.origin(), c.look());
        drawBlade(event, cut.a(), cut.b(), t);
        GalesWakeCutVolumePreview.render(event, c.origin(), c.look(), t);
        if (GalesWakeSpaceBreak.appliedThisFrame()) GalesWakeSpaceBreakGeometry.renderWorld(event, t);
    }

    private static void renderCutScreen(RenderLevelStageEvent event) {
        if (!active() || captureFailed)
            return;
        // Authoritative runs go to one helper: space break when enabled; otherwise the owned scene
        // or cells when the volume preview is on; otherwise stage A. Each path is fed the time .25
        // s behind the blade.
        if (authoritative) {
            if (useSpaceBreak()) {
                GalesWakeSpaceBreak.render(event, time(event) - .25);
                return;
            }
            if (GalesWakeCutVolumePreview.enabled()) {
                // The owned scene and the cells are mutually exclusive.
                if (GalesWakeOwnedScene.render(event, time(event) - .25)) return;
                GalesWakeCutVolumeCells.render(event, time(event) - .25);
                // The cells path ends the run 6.10 s after the delayed start; stage A ends it when
                // its screen call returns false.
                if (time(event) - .25 > 6.10) stop();
            } else if (!GalesWakeCutStageA.screen(event, time(event) - .25)) {
                stop();
            }
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        // Targets smaller than 16 pixels on either side are skipped.
        if (main == null || main.f_83915_ < 16 || main.f_83916_ < 16)
            return;
        if (width != main.f_83915_ || height != main.f_83916_) {
            width = main.f_83915_;
            height = main.f_83916_;
            // Before locking, a resize does no harm because project() runs again; after locking,
            // the layout and the frozen frame no longer match the target, so the run stops.
            if (projectionLocked) {
                stop();
                return;
            }
        }
        double time = time(event);
        // From 2.40 s on, the run ends when there is no layout or every cell has left the screen.
        if (time >= 2.40 && (layout == null || layout.cells.stream()
                .allMatch(cell -> outside(cell, fall(cell, time))))) {
            stop();
            return;
        }
        // The projection follows the camera until .88 s, then the ends are locked and the layout
        // is built once from them with the constant 7153L. A frame in which project() fails draws
        // nothing.
        if (!projectionLocked) {
            if (!project(event))
                return;
            if (time >= .88) {
                projectionLocked = true;
                layout = GalesWakeCutLayout.create(width, height, cutA, cutB, 7153L);
            }
        }

        ShaderInstance screen = ModShaders.getGalesWakeCutScreenShader();
        if (screen == null)
            return;
        // The frame is frozen once, at the first frame past 1.40 s. A failed freeze sets
        // captureFailed, which ends all screen drawing from the next frame on, while renderBlade
        // keeps drawing the world blade.
        if (time >= 1.40 && frozen == null && !freeze(main))
            captureFailed = true;
        // The current scene is copied every frame for the Scene sampler; if binding fails, the
        // frame is left as it is.
        ScreenSceneCapture.capture(main);
        if (!ScreenSceneCapture.bind(screen, "Scene", screen.m_173356_("Resolution")))
            return;
        try (EffectRenderState state = new EffectRenderState()) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            screen.m_173356_("CutA").m_7971_((float) cutA.x(), (float) cutA.y());
            screen.m_173356_("CutB").m_7971_((float) cutB.x(), (float) cutB.y());
            screen.m_173356_("Time").m_5985_((float) time);
            // Break ramps up from .89 to .96 s and Open from .61 to .96 s; for example, Open is .5
            // at .785 s. Flash is full between .915 and .95 s and gone by 1.04 s.
            screen.m_173356_("Break").m_5985_((float) smooth(.89, .96, time));
            screen.m_173356_("Open").m_5985_((float) smooth(.61, .96, time));
            screen.m_173356_("Flash").m_5985_(
                    (float) (smooth(.89, .915, time) * (1 - smooth(.95, 1.04, time))));
            RenderSystem.setShader(() -> screen);
            fullScreen();
            screen.m_173362_();
            if (layout == null)
                return;
            // Cracks are drawn until 1.58 s. Shards and their outlines need the frozen frame: the
            // thick mode 1 outline is added from 1.57 s, and the thin mode 2 outline is drawn over
            // the shards.
            if (time < 1.58)
                drawCracks(time);
            if (time >= 1.40 && frozen != null) {
                if (time >= 1.57)
                    drawEdges(time, 1);
                drawShards(time);
                drawEdges(time, 2);
            }
        }
    }

    private static boolean active() {
        // A run counts as active only while the client is still in the level it started in and the
        // blade ends exist.
        return level != null && Minecraft.m_91087_().f_91073_ == level && bladeStart != null;
    }

    private static double time(RenderLevelStageEvent event) {
        // Ticks since startTick plus the partial tick, divided by 20; for example, 30 ticks in
        // with a partial tick of .5 gives 1.525 s.
        return (level.m_46467_() - startTick + event.getPartialTick()) / 20D;
    }

    /**
     * Projects both blade ends through the view and projection matrices and maps them from -1..1
     * to 0..1; for example, an x/w of -.4 becomes .3. It returns false, leaving cutA and cutB
     * unchanged, when either w is .01 or less, a result is not finite, or the ends land less than
     * .05 apart.
     */
    private static boolean project(RenderLevelStageEvent event) {
        Matrix4f view = viewMatrix(event);
        Vector4f start = clip(bladeStart.m_82546_(event.getCamera().m_90583_()), view, event.getProjectionMatrix());
        Vector4f end = clip(bladeEnd.m_82546_(event.getCamera().m_90583_()), view, event.getProjectionMatrix());
        if (start.w <= .01 || end.w <= .01)
            return false;
        double ax = start.x / start.w * .5 + .5;
        double ay = start.y / start.w * .5 + .5;
        double bx = end.x / end.w * .5 + .5;
        double by = end.y / end.w * .5 + .5;
        if (!Double.isFinite(ax + ay + bx + by) || Math.hypot(ax - bx, ay - by) < .05)
            return false;
        cutA = new GalesWakeCutLayout.Point(ax, ay);
        cutB = new GalesWakeCutLayout.Point(bx, by);
        return true;
    }

    /**
     * Rotation-only view matrix built from the camera's two angles, the second offset by 180
     * degrees; callers must pass positions relative to the camera.
     */
    private static Matrix4f viewMatrix(RenderLevelStageEvent event) {
        return new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180));
    }

    private static Vector4f clip(Vec3 relative, Matrix4f view, Matrix4f projection) {
        return new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                (float) relative.f_82481_, 1).mul(view).mul(projection);
    }

    /**
     * Copies the main target's colour into a new TextureTarget of the same size using a
     * nearest-filter blit. If the read or draw framebuffer is incomplete, the new target is
     * released and false is returned; a RuntimeException is logged and also returns false, leaving
     * frozen null.
     */
    private static boolean freeze(RenderTarget main) {
        try (EffectRenderState state = new EffectRenderState()) {
            TextureTarget target = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                target.m_83930_();
                return false;
            }
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, target.f_83915_,
                    target.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            frozen = target;
            return true;
        } catch (RuntimeException error) {
            LOGGER.warn("Gales Wake cut freeze failed; keeping world blade only", error);
            return false;
        }
    }

    /**
     * Four positions covering -1..1 in x and y, drawn as a strip exactly as given, with no
     * matrices applied.
     */
    private static void fullScreen() {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1, -1, 0).m_5752_();
        buffer.m_5483_(1, -1, 0).m_5752_();
        buffer.m_5483_(-1, 1, 0).m_5752_();
        buffer.m_5483_(1, 1, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Draws every layout edge as a band 9 pixels wide, passing each edge's revealA and revealB as
     * the along values alongside a Progress that ramps from .94 to 1.31 s. Opacity fades in from
     * .95 to 1.08 s and out from 1.44 to 1.58 s.
     */
    private static void drawCracks(double time) {
        ShaderInstance shader = edgeShader(time, 0,
                (float) (smooth(.95, 1.08, time) * (1 - smooth(1.44, 1.58, time))));
        shader.m_173356_("Progress").m_5985_((float) smooth(.94, 1.31, time));
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        for (GalesWakeCutLayout.Edge edge : layout.edges)
            edgeQuad(buffer, layout.x(edge.a()), layout.y(edge.a()), layout.x(edge.b()), layout.y(edge.b()),
                    9D / height, edge.revealA(), edge.revealB(), 0);
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    /**
     * Outlines each falling cell along its moved polygon. The along value is the fraction of the
     * perimeter walked so far, so a square with equal sides gives 0, .25, .5, .75 and 1 at its
     * corners. The shatter value comes from the cell index: index 2 gives 74 % 53 = 21, so 21/53.
     * Mode 1 bands are 11 pixels wide and fade in from 1.57 to 1.78 s; mode 2 bands are 1.5 pixels
     * wide at .85 opacity.
     */
    private static void drawEdges(double time, int mode) {
        ShaderInstance shader = edgeShader(time, mode, mode == 1
                ? (float) smooth(1.57, 1.78, time) : .85F);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        for (GalesWakeCutLayout.Cell cell : layout.cells) {
            double progress = fall(cell, time);
            // Skips cells that are not yet released or are already fully off screen, the same rule
            // drawShards uses.
            if (time < 1.42 + cell.delay() || outside(cell, progress))
                continue;
            List<GalesWakeCutLayout.Point> polygon = cell.polygon();
            double length = 0;
            for (int i = 0; i < polygon.size(); i++)
                length += distance(polygon.get(i), polygon.get((i + 1) % polygon.size()));
            double walked = 0;
            for (int i = 0; i < polygon.size(); i++) {
                GalesWakeCutLayout.Point first = polygon.get(i);
                GalesWakeCutLayout.Point second = polygon.get((i + 1) % polygon.size());
                double segment = distance(first, second);
                double hash = cell.index() * 37 % 53 / 53D;
                edgeQuad(buffer, transformedX(cell, first, progress), transformedY(cell, first, progress),
                        transformedX(cell, second, progress), transformedY(cell, second, progress),
                        (mode == 1 ? 11D : 1.5D) / height, walked / length,
                        (walked + segment) / length, hash);
                walked += segment;
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    /**
     * Draws each released cell at its fallen position as a fan from its first vertex, so n points
     * give n-2 triangles and fewer than three give none. Texture coordinates come from each
     * point's original position, so every shard carries the frozen pixels it covered when the
     * frame froze. Opacity ramps from 1.4 to 1.53 s.
     */
    private static void drawShards(double time) {
        ShaderInstance shader = ModShaders.getGalesWakeCutShardShader();
        if (shader == null || frozen == null)
            return;
        shader.m_173350_("Frozen", frozen.m_83975_());
        RenderSystem.setShaderTexture(0, frozen.m_83975_());
        shader.m_173356_("Opacity").m_5985_((float) smooth(1.4, 1.53, time));
        RenderSystem.enableBlend();
        RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        for (GalesWakeCutLayout.Cell cell : layout.cells) {
            double progress = fall(cell, time);
            if (time < 1.42 + cell.delay() || outside(cell, progress))
                continue;
            List<GalesWakeCutLayout.Point> polygon = cell.polygon();
            for (int i = 1; i < polygon.size() - 1; i++) {
                shardVertex(buffer, cell, polygon.get(0), progress);
                shardVertex(buffer, cell, polygon.get(i), progress);
                shardVertex(buffer, cell, polygon.get(i + 1), progress);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    /**
     * Sets the uniforms shared by the crack and outline passes and makes the edge shader current;
     * callers add their own uniforms to the returned instance before drawing.
     */
    private static ShaderInstance edgeShader(double time, int mode, float opacity) {
        ShaderInstance shader = ModShaders.getGalesWakeCutEdgeShader();
        shader.m_173356_("Resolution").m_7971_(width, height);
        shader.m_173356_("CutA").m_7971_((float) cutA.x(), (float) cutA.y());
        shader.m_173356_("CutB").m_7971_((float) cutB.x(), (float) cutB.y());
        shader.m_173356_("Open").m_5985_((float) smooth(.61, .96, time));
        shader.m_173356_("EffectTime").m_5985_((float) time);
        shader.m_173356_("Opacity").m_5985_(opacity);
        shader.m_173356_("Mode").m_142617_(mode);
        RenderSystem.enableBlend();
        RenderSystem.setShader(() -> shader);
        return shader;
    }

    /**
     * Builds a band of half-width radius around the segment, measured with width and height
     * scaling so the band keeps its pixel width on non-square screens. For a horizontal segment px
     * is 0 and py is radius; with height 1080 and radius 9/1080 that is 4.5 pixels on each side.
     * Near-zero segments under .01 in these scaled units are dropped, and the normal of -1 or 1
     * marks the side.
     */
    private static void edgeQuad(BufferBuilder buffer, double ax, double ay, double bx, double by,
            double radius, double a, double b, double shatter) {
        double length = Math.hypot((bx - ax) * width, (by - ay) * height);
        if (length < .01)
            return;
        double px = -(by - ay) * height / length * radius * height / width;
        double py = (bx - ax) * width / length * radius;
        edgeVertex(buffer, ax - px, ay - py, -1, a, shatter);
        edgeVertex(buffer, ax + px, ay + py, 1, a, shatter);
        edgeVertex(buffer, bx - px, by - py, -1, b, shatter);
        edgeVertex(buffer, bx - px, by - py, -1, b, shatter);
        edgeVertex(buffer, ax + px, ay + py, 1, a, shatter);
        edgeVertex(buffer, bx + px, by + py, 1, b, shatter);
    }

    /**
     * normal and along fill the two-float slot, while shatter fills the first of the four-float
     * slot, which ends in 1.
     */
    private static void edgeVertex(BufferBuilder buffer, double x, double y, double normal,
            double along, double shatter) {
        buffer.m_5483_(x, y, 0).m_7421_((float) normal, (float) along)
                .m_85950_((float) shatter, 0, 0, 1).m_5752_();
    }

    private static void shardVertex(BufferBuilder buffer, GalesWakeCutLayout.Cell cell,
            GalesWakeCutLayout.Point point, double progress) {
        buffer.m_5483_(transformedX(cell, point, progress), transformedY(cell, point, progress), 0)
                .m_7421_((float) ((layout.x(point) + 1) * .5), (float) ((point.y() + 1) * .5)).m_5752_();
    }

    /**
     * Rotates the point about the cell centre by spin times progress and shifts x by drift times
     * progress; x goes through layout.x while y is used as stored.
     */
    private static double transformedX(GalesWakeCutLayout.Cell cell, GalesWakeCutLayout.Point point,
            double progress) {
        double x = layout.x(point) - layout.x(cell.center());
        double y = point.y() - cell.center().y();
        double angle = cell.spin() * progress;
        double rotated = x * Math.cos(angle) - y * Math.sin(angle);
        return layout.x(cell.center()) + rotated + cell.drift() * progress;
    }

    private static double transformedY(GalesWakeCutLayout.Cell cell, GalesWakeCutLayout.Point point,
            double progress) {
        double x = layout.x(point) - layout.x(cell.center());
        double y = point.y() - cell.center().y();
        double angle = cell.spin() * progress;
        double rotated = x * Math.sin(angle) + y * Math.cos(angle);
        // On top of the rotation, y drops by .10 times progress plus .62 times progress squared;
        // at progress .48 that is .048 plus about .143, so about .19.
        return cell.center().y() + rotated - .10 * progress - .62 * progress * progress;
    }

    /**
     * A cell counts as gone only when no vertex is both within -1..1 in x and at or above -1 in y;
     * there is no upper limit, so a cell above the top edge still counts as on screen.
     */
    private static boolean outside(GalesWakeCutLayout.Cell cell, double progress) {
        for (GalesWakeCutLayout.Point point : cell.polygon())
            if (transformedX(cell, point, progress) >= -1 && transformedX(cell, point, progress) <= 1
                    && transformedY(cell, point, progress) >= -1)
                return false;
        return true;
    }

    private static double distance(GalesWakeCutLayout.Point first, GalesWakeCutLayout.Point second) {
        return Math.hypot(layout.x(first) - layout.x(second), first.y() - second.y());
    }

    /**
     * Seconds since the cell's release, which comes at 1.42 s plus its delay, and never negative;
     * for example, time 2.0 with delay .1 gives .48.
     */
    private static double fall(GalesWakeCutLayout.Cell cell, double time) {
        return Math.max(0, time - 1.42 - cell.delay());
    }

    /**
     * Clamped smoothstep: from .61 to .96 at .785 gives t = .5 and a result of .5; values before
     * from give 0 and values past to give 1.
     */
    private static double smooth(double from, double to, double value) {
        double t = Math.max(0, Math.min(1, (value - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Positions are written relative to the camera to match the rotation-only view matrix.
     */
    private static void bladeVertex(BufferBuilder buffer, Vec3 point, Vec3 camera, float u, float v) {
        Vec3 relative = point.m_82546_(camera);
        buffer.m_5483_(relative.f_82479_, relative.f_82480_, relative.f_82481_).m_7421_(u, v).m_5752_();
    }
}
