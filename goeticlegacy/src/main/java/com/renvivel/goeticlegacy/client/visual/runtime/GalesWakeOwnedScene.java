/*
 * Replaces the scene behind a cut effect with a frozen snapshot of the world, split into pieces
 * that separate and fall. begin sets up the cut planes and cell list for a cast. capture copies
 * the main framebuffer's color and depth once inside the effect's time window, optionally adding
 * surrounding views and a per-cell replay scene. render composites a background and the displaced
 * source views into a private target and blits that target back over the main framebuffer. All
 * state is held in static fields, so each cast runs begin, then capture, then render on later
 * frames, and reset tears it all down; a runtime failure in capture or render resets the state and
 * sets failed, so render returns false for the rest of the cast.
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
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesWakeOwnedScene {
    /**
     * enabled and the mode flags below survive reset and are changed only by the commands; failed
     * blocks capture and render for the rest of a cast and is cleared only by reset, and applied
     * records whether render composited during the current frame.
     */
    private static boolean enabled = true, failed, applied;
    /**
     * Eye position the cast began at; capture and render subtract it from camera positions so all
     * offsets are relative to it, and null means no cast is active.
     */
    private static Vec3 origin;
    private static GalesWakeCutEvent cutEvent;
    private static GalesWakeWorldFragmentPlan fragmentPlan;
    /**
     * Vertical offset sent to the shader as GroundY, set by begin from the player relative to the
     * eye.
     */
    private static float ground;
    /**
     * cells follows the fragment plan when one exists, while begin builds fallbackCells from the
     * first four preview planes, and that is the list drawSources receives.
     */
    private static List<GalesWakeCutVolumeCellGeometry.Cell> cells = List.of(), fallbackCells = List.of();
    /**
     * Four planes packed as four floats each (normal x, y, z, then an eye-relative offset), so
     * plane i occupies indices 4i to 4i+3.
     */
    private static float[] planes;
    /**
     * frozen holds the color and depth copied from the main framebuffer at capture time and stays
     * non-null for the cast, which is how capture knows it already ran; output is where render
     * builds the composite before blitting it to the main framebuffer.
     */
    private static TextureTarget frozen, output;
    private static VertexBuffer grid;
    /**
     * Shader instance in use at capture; render compares it with the current one and abandons the
     * cast if it changed.
     */
    private static ShaderInstance registered;
    /**
     * Inverses of the capture-time projection and view, stored with the primary SourceView so the
     * shader can rebuild positions from the frozen depth.
     */
    private static Matrix4f inverseProjection, inverseView;
    /**
     * Camera position at capture minus origin, sent as CaptureOffset alongside the live
     * CameraOffset.
     */
    private static Vec3 captureOffset;
    /**
     * sixEnabled adds the surrounding views at capture; cellEnabled also builds the per-cell
     * replay scene, which needs the fragment plan.
     */
    private static boolean sixEnabled = true, cellEnabled = true;
    private static GalesWakeFrozenWorld replayWorld;
    private static GalesWakeCellScene cellScene;
    private static GalesWakeSceneViewCapture worldViews;
    private static VertexBuffer cubeGrid;
    /**
     * Element 0 is the primary main-screen view with face -1 whenever the list is non-empty; extra
     * surrounding views follow it.
     */
    private static List<SourceView> sources = List.of();
    /**
     * Readable status shown by the status command, updated at each stage and on each fallback.
     */
    private static String sourceStatus = "尚未施放";

    private GalesWakeOwnedScene() {
    }

    /**
     * Builds the client command tree; a13 and single both select the single-view source, legacy
     * turns the owned scene off for later casts, and every branch returns 1.
     */
    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("gl_galeswake_fragments").then(Commands.m_82127_("a13")
                .executes(c -> selectSources(c.getSource(), false))).then(Commands.m_82127_("legacy")
                .executes(c -> select(c.getSource(), false)))
                .then(Commands.m_82127_("six").executes(c -> selectSources(c.getSource(), true)))
                .then(Commands.m_82127_("single").executes(c -> selectSources(c.getSource(), false)))
                .then(Commands.m_82127_("cells").executes(c -> {
                    // selectSources clears cellEnabled, so it has to run before cellEnabled is set
                    // back to true.
                    selectSources(c.getSource(), true);
                    cellEnabled = true;
                    c.getSource().m_288197_(() -> Component.m_237113_("下一次正常大招：逐片反变换取景"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(c -> {
                    // Cell scene diagnostics and plan sizes are appended only when a cell scene or
                    // fragment plan exists.
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "碎片来源：" + sourceStatus
                            + (cellScene == null ? "" : "；" + cellScene.diagnostics())
                            + (fragmentPlan == null ? "" : "；计划片区=" + fragmentPlan.fragments().size()
                            + "；采样请求=" + fragmentPlan.sampleRequests().size()))
                            , false);
                    return 1;
                }))
                .then(Commands.m_82127_("diagnose").executes(c -> {
                    // Turns the owned scene back on so the armed diagnostics have a capture to
                    // record.
                    select(c.getSource(), true);
                    GalesWakeOwnedSceneDiagnostics.arm();
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "下一次大招保存源色/深度/A/B诊断至 screenshots/galeswake-a15-diagnostics"), false);
                    return 1;
                }))
        );
    }

    /**
     * Stops the cut preview, enables the owned scene and picks one or several source views;
     * per-cell replay is switched off, which is why the cells command re-enables it afterwards.
     */
    private static int selectSources(CommandSourceStack source, boolean six) {
        GalesWakeCutPreview.stop();
        enabled = true;
        sixEnabled = six;
        cellEnabled = false;
        source.m_288197_(() -> Component.m_237113_(six ? "下一次正常大招：正面原景 + 六向补景" : "下一次正常大招：单视图对照"), false);
        return 1;
    }

    /**
     * Only toggles enabled; the six and cell flags keep their current values.
     */
    private static int select(CommandSourceStack source, boolean value) {
        GalesWakeCutPreview.stop();
        enabled = value;
        source.m_288197_(() -> Component.m_237113_("玉影凌风碎片：" + (value ? "原景归属（下一次施放）" : "旧版对照（下一次施放）")), false);
        return 1;
    }

    /**
     * Starts a cast by clearing earlier resources, then fixing the origin, cut event, fragment
     * plan, ground offset and plane table that capture and render read.
     */
    static void begin(Vec3 eye, Vec3 look) {
        reset();
        sourceStatus = "等待本次捕获";
        origin = eye;
        cutEvent = GalesWakeCutVolumeCells.event();
        // A cached cut event is reused only if its origin matches eye within a tiny tolerance;
        // otherwise a fresh one is captured from eye and look.
        if (cutEvent == null || cutEvent.origin().m_82557_(eye) > 1.0E-10) {
            cutEvent = GalesWakeCutEvent.capture(eye, look);
        }
        fragmentPlan = GalesWakeCutVolumeCells.fragmentPlan();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player a fixed offset of -1.62 is used.
        ground = player == null ? -1.62F : (float) (player.m_20186_() - eye.f_82480_);
        // subList(0, 4) requires at least four preview planes and throws otherwise; only these
        // four drive the fallback cells and the shader planes.
        List<GalesWakeCutVolumePreview.Plane> selected = cutEvent.previewPlanes().subList(0, 4);
        fallbackCells = GalesWakeCutVolumeCellGeometry.build(eye, selected);
        cells = fragmentPlan == null ? fallbackCells
                : fragmentPlan.fragments().stream().map(GalesWakeWorldFragmentPlan.Fragment::cell).toList();
        planes = new float[16];
        // Example: plane 2 fills planes[8..11]; its fourth value combines the normal with the
        // plane point's offset from eye, keeping the table eye-relative like the other offsets.
        for (int i = 0; i < 4; i++) {
            GalesWakeCutVolumePreview.Plane p = selected.get(i);
            planes[i * 4] = (float) p.normal().f_82479_;
            planes[i * 4 + 1] = (float) p.normal().f_82480_;
            planes[i * 4 + 2] = (float) p.normal().f_82481_;
            planes[i * 4 + 3] = (float) p.normal().m_82526_(p.point().m_82546_(eye));
        }
    }

    /**
     * Releases every resource the cast holds and nulls the cast fields, including failed; enabled,
     * the mode flags, ground, planes and sourceStatus are left as they are.
     */
    static void reset() {
        GalesWakeOwnedSceneDiagnostics.cancelActive();
        // Sampler entries on both shaders are set back to 0 before the targets are released.
        if (registered != null) {
            registered.m_173350_("Scene", 0);
            registered.m_173350_("Depth", 0);
        }
        ShaderInstance background = GalesWakeWindPreviewShaders.ownedBackgroundShader();
        if (background != null) {
            background.m_173350_("Scene", 0);
            background.m_173350_("SceneDepth", 0);
        }
        if (frozen != null) {
            frozen.m_83930_();
        }
        if (output != null) {
            output.m_83930_();
        }
        if (grid != null) {
            grid.close();
        }
        if (cubeGrid != null) {
            cubeGrid.close();
        }
        if (worldViews != null) {
            worldViews.close();
        }
        if (cellScene != null) {
            cellScene.close();
        }
        if (replayWorld != null) {
            replayWorld.close();
        }
        cellScene = null;
        replayWorld = null;
        cubeGrid = null;
        worldViews = null;
        sources = List.of();
        output = null;
        frozen = null;
        grid = null;
        registered = null;
        captureOffset = null;
        origin = null;
        inverseView = null;
        inverseProjection = null;
        cells = List.of();
        fallbackCells = List.of();
        applied = false;
        failed = false;
        cutEvent = null;
        fragmentPlan = null;
    }

    /**
     * Called per frame so appliedThisFrame only reports a composite drawn in that same frame.
     */
    static void clearFrame() {
        applied = false;
    }

    public static boolean appliedThisFrame() {
        return applied;
    }

    /**
     * Takes the single snapshot for the cast on the first eligible frame; its window of 0.1 to 4.8
     * ends a second before render's, and frozen != null turns later calls into no-ops.
     */
    static void capture(RenderLevelStageEvent event, double time) {
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled || failed || frozen != null || origin == null || time < .1 || time >= 4.8 || MirrorReflectionRenderer.isCapturing()
                || MirrorRenderCapabilities.sceneCopy() != MirrorRenderCapabilities.SceneCopy.FRAMEBUFFER_BLIT
                || GalesWakeWindPreviewShaders.ownedSceneShader() == null) {
            return;
        }
        RenderTarget main = mc.m_91385_();
        // Targets smaller than 16 pixels on either side are skipped rather than captured.
        if (main == null || main.f_83915_ < 16 || main.f_83916_ < 16) {
            return;
        }
        try (GalesWakeSceneViewCapture.CaptureState state = new GalesWakeSceneViewCapture.CaptureState()) {
            RenderSystem.disableScissor();
            // Inverting the inverse view rotation gives the camera's rotation-only view matrix;
            // translation travels separately through the offset uniforms.
            Matrix4f view = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
            registered = GalesWakeWindPreviewShaders.ownedSceneShader();
            // Both targets match the main framebuffer's size; render later treats a size change as
            // a reason to abandon the cast.
            frozen = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            output = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frozen.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // Both bindings are checked for completeness before blitting, so a broken snapshot
            // target throws instead of silently copying nothing.
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete A13 snapshot framebuffer");
            }
            // Drain a bounded number of stale GL errors so the check after the blit only sees its own result.
            for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) {
            }
            // Color and depth are copied 1:1 at the same size; GL only allows a depth blit with
            // NEAREST filtering.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("A13 RGB/depth copy rejected");
            }
            inverseProjection = new Matrix4f(event.getProjectionMatrix()).invert();
            inverseView = new Matrix4f(view).invert();
            captureOffset = event.getCamera().m_90583_().m_82546_(origin);
            grid = createGrid();
            GalesWakeOwnedSceneDiagnostics.source(frozen, inverseProjection, inverseView);
            // The primary view uses the frozen target's buffers with face -1, which drawSources
            // maps to the large grid.
            sources = List.of(new SourceView(frozen.m_83975_(), frozen.m_83980_(),
                    inverseProjection, inverseView, -1));
            sourceStatus = "单视图";
            if (sixEnabled) {
                captureSurroundings(mc, event);
            }
        } catch (RuntimeException error) {
            LoggerFactory.getLogger(GalesWakeOwnedScene.class).warn("A15 source capture failed; legacy fallback", error);
            sourceStatus = "原景捕获失败，回退旧版：" + error.getMessage();
            VertexBuffer.m_85931_();
            // reset clears failed, so failed must be set after it for the cast to stay on the
            // fallback.
            reset();
            failed = true;
        }
    }

    /**
     * Adds the surrounding views, and optionally the cell replay scene, after the primary view; a
     * runtime failure here keeps the primary view and releases only what this method created, so
     * capture itself still succeeds.
     */
    private static void captureSurroundings(Minecraft mc, RenderLevelStageEvent event) {
        long started = System.nanoTime();
        try (GalesWakeSceneViewCapture.CaptureState guard = new GalesWakeSceneViewCapture.CaptureState()) {
            // With a shader pack active the method throws on purpose so the catch below falls back
            // to the single view.
            if (Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                throw new IllegalStateException("光影包开启，沿用主画面来源");
            }
            replayWorld = GalesWakeFrozenWorld.capture(mc, event.getCamera().m_90583_(), event.getPartialTick());
            worldViews = GalesWakeSceneViewCapture.capture(event.getCamera().m_90583_(),
                    mc.f_91073_.m_46467_(), 256, .05F, 128F, replayWorld);
            cubeGrid = createGrid(80, 80);
            // The primary view stays first, followed by one view per captured face.
            ArrayList<SourceView> combined = new ArrayList<>(sources);
            for (GalesWakeSceneViewCapture.Face face : worldViews.faces()) {
                combined.add(SourceView.from(face));
            }
            sources = List.copyOf(combined);
            sourceStatus = "正面原景 + 六向补景（半径16，单次 "
                    + ((System.nanoTime() - started) / 1_000_000L) + " ms）";
            // The frozen world is kept only when a cell scene will use it; otherwise it is closed
            // right after the face views are captured.
            if (cellEnabled && GalesWakeWindPreviewShaders.cellSceneShader() != null) {
                // A cell scene requires the fragment plan from begin; its absence leads to the
                // same single-view fallback.
                if (fragmentPlan == null) {
                    throw new IllegalStateException("Missing frozen world fragment plan");
                }
                cellScene = new GalesWakeCellScene(fragmentPlan, origin, replayWorld,
                        GalesWakeWindPreviewShaders.cellSceneShader());
                sourceStatus = "逐片反变换取景；冻结地形=" + replayWorld.vertices + "顶点，采集="
                        + ((System.nanoTime() - started) / 1_000_000L) + "ms";
            } else {
                replayWorld.close();
                replayWorld = null;
            }
        } catch (RuntimeException failure) {
            // sources.get(0) is the primary view that capture stored before calling this method.
            sources = List.of(sources.get(0));
            if (worldViews != null) {
                worldViews.close();
                worldViews = null;
            }
            if (cubeGrid != null) {
                cubeGrid.close();
                cubeGrid = null;
            }
            if (cellScene != null) {
                cellScene.close();
                cellScene = null;
            }
            if (replayWorld != null) {
                replayWorld.close();
                replayWorld = null;
            }
            sourceStatus = "本次回退单视图：" + failure.getMessage();
            LoggerFactory.getLogger(GalesWakeOwnedScene.class)
                    .warn("A20 supplemental source fallback: {}", failure.getMessage());
        }
    }

    /**
     * Draws the owned scene for one frame and returns true only if the composite reached the main
     * framebuffer; the window runs to 5.8, so after 4.8 without a cell scene only the background
     * is drawn.
     */
    static boolean render(RenderLevelStageEvent event, double time) {
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled || failed || frozen == null || origin == null || time < .1 || time >= 5.8
                || MirrorReflectionRenderer.isCapturing()
                || MirrorRenderCapabilities.sceneCopy() != MirrorRenderCapabilities.SceneCopy.FRAMEBUFFER_BLIT) {
            return false;
        }
        ShaderInstance shader = GalesWakeWindPreviewShaders.ownedSceneShader();
        ShaderInstance background = GalesWakeWindPreviewShaders.ownedBackgroundShader();
        RenderTarget main = mc.m_91385_();
        if (shader == null || background == null || main == null || main.f_83915_ < 16 || main.f_83916_ < 16) {
            return false;
        }
        // A shader reload or a window resize since capture makes the snapshot unusable, so the
        // cast is abandoned, with failed set after reset.
        if (frozen != null && (registered != shader || frozen.f_83915_ != main.f_83915_ || frozen.f_83916_ != main.f_83916_)) {
            reset();
            failed = true;
            return false;
        }
        try (GalesWakeSceneViewCapture.CaptureState state = new GalesWakeSceneViewCapture.CaptureState()) {
            Matrix4f view = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
            RenderSystem.disableScissor();
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            // Depth writes stay on while output is prepared and are switched off for the
            // background pass, which runs with depth testing disabled.
            output.m_83954_(Minecraft.f_91002_);
            output.m_83947_(true);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            Vec3 camera = event.getCamera().m_90583_().m_82546_(origin);
            // The background samples the live main color and depth, not the snapshot, using the
            // current camera relative to origin.
            drawBackground(background, main.m_83975_(), main.m_83980_(),
                    new Matrix4f(event.getProjectionMatrix()).invert(), new Matrix4f(view).invert(),
                    camera, mc.f_91063_.m_109152_(), time);
            // Source geometry then depth-tests with LESS, so nearer fragments from overlapping
            // cells win.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LESS);
            RenderSystem.depthMask(true);
            RenderSystem.setShader(() -> shader);
            // CaptureOffset and CameraOffset let the shader map between the capture-time and
            // current camera positions, both measured from origin.
            shader.m_173356_("CaptureOffset").m_5889_((float) captureOffset.f_82479_, (float) captureOffset.f_82480_,
                    (float) captureOffset.f_82481_);
            shader.m_173356_("CameraOffset").m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
            // CurrentVP is the current projection times the rotation-only view.
            shader.m_173356_("CurrentVP").m_5679_(new Matrix4f(event.getProjectionMatrix()).mul(view));
            for (int i = 0; i < 4; i++) {
                shader.m_173356_("Plane" + i).m_5805_(planes[i * 4], planes[i * 4 + 1], planes[i * 4 + 2],
                        planes[i * 4 + 3]);
            }
            shader.m_173356_("GroundY").m_5985_(ground);
            shader.m_173356_("EffectTime").m_5985_((float) time);
            // With a cell scene, the per-cell replay replaces drawSources; if it throws, the scene
            // and frozen world are dropped and the frame is redrawn from the background and source
            // views, so later frames take the drawSources branch.
            if (cellScene != null) {
                try {
                    cellScene.render(output, event.getProjectionMatrix(), view, camera,
                            captureOffset, sources.get(0), ground, time);
                } catch (RuntimeException replayFailure) {
                    sourceStatus = "逐片回放失败，退回六向快照：" + replayFailure.getMessage();
                    LoggerFactory.getLogger(GalesWakeOwnedScene.class)
                            .warn("A22 cell replay fallback: {}", replayFailure.getMessage());
                    cellScene.close();
                    cellScene = null;
                    replayWorld.close();
                    replayWorld = null;
                    RenderSystem.depthMask(true);
                    // Output is prepared again so partial replay output does not mix into the
                    // fallback frame.
                    output.m_83954_(false);
                    output.m_83947_(true);
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                    drawBackground(background, main.m_83975_(), main.m_83980_(),
                            new Matrix4f(event.getProjectionMatrix()).invert(), new Matrix4f(view).invert(),
                            camera, mc.f_91063_.m_109152_(), time);
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                    RenderSystem.setShader(() -> shader);
                    drawSources(shader, grid, cubeGrid, sources, fallbackCells, origin, planes, time);
                }
            } else if (time < 4.8) {
                drawSources(shader, grid, cubeGrid, sources, fallbackCells, origin, planes, time);
            }
            // Only color is blitted back; the main framebuffer keeps its own depth.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, output.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT,
                    GL11.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("A13 composite failed");
            }
            // applied is set only after the blit succeeded.
            applied = true;
            GalesWakeOwnedSceneDiagnostics.beforePost(main, time);
            return true;
        } catch (RuntimeException error) {
            LoggerFactory.getLogger(GalesWakeOwnedScene.class).warn("A13 disabled for this cast; legacy fallback", error);
            sourceStatus = "本次绘制失败，回退旧版：" + error.getMessage();
            VertexBuffer.m_85931_();
            reset();
            failed = true;
            return false;
        }
    }

    /**
     * Draws one full-screen quad with the background shader reading the given color and depth; the
     * finally block resets the sampler entries to 0 even if the draw throws.
     */
    static void drawBackground(ShaderInstance shader, int color, int depth,
                               Matrix4f inverseProjection, Matrix4f inverseView, Vec3 camera, float radius,
                               double time) {
        RenderSystem.setShader(() -> shader);
        shader.m_173350_("Scene", color);
        shader.m_173350_("SceneDepth", depth);
        shader.m_173356_("RecoveryInverseProjection").m_5679_(inverseProjection);
        shader.m_173356_("RecoveryInverseView").m_5679_(inverseView);
        shader.m_173356_("RecoveryCamera").m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        shader.m_173356_("RecoveryRadius").m_5985_(radius);
        shader.m_173356_("EffectTime").m_5985_((float) time);
        try {
            quad();
        } finally {
            shader.m_173362_();
            shader.m_173350_("Scene", 0);
            shader.m_173350_("SceneDepth", 0);
        }
    }

    /**
     * Draws every source view once per cell, so the draw count is views times cells; with three
     * views and four cells that is twelve draws.
     */
    static void drawSources(ShaderInstance shader, VertexBuffer primaryGrid, VertexBuffer extraGrid,
                            List<SourceView> views, List<GalesWakeCutVolumeCellGeometry.Cell> cells,
                            Vec3 origin, float[] planes,
                            double time) {
        // An empty view list means no capture happened, and views.get(0) below would throw.
        if (views.isEmpty()) {
            return;
        }
        SourceView primary = views.get(0);
        // Inverting both stored inverses recovers the primary view's projection times view.
        shader.m_173356_("PrimaryVP").m_5679_(new Matrix4f(primary.inverseProjection()).invert()
                .mul(new Matrix4f(primary.inverseView()).invert()));
        // UsePrimary is 1 only when extra views exist; the finally block sets it back to 0.
        shader.m_173356_("UsePrimary").m_142617_(views.size() > 1 ? 1 : 0);
        // Cell transforms are computed once per call rather than once per view; a negative time
        // yields identity transforms.
        List<Matrix4f> transforms = cells.stream().map(cell -> time < 0 ? new Matrix4f()
                : cellTransform(cell, origin, planes, time)).toList();
        try {
            for (SourceView source : views) {
                // Face -1 marks the primary view and uses primaryGrid; other views use extraGrid,
                // which exists only when surrounding views were captured.
                VertexBuffer mesh = source.face() < 0 ? primaryGrid : extraGrid;
                shader.m_173350_("Scene", source.color());
                shader.m_173350_("Depth", source.depth());
                shader.m_173356_("CaptureInverseProjection").m_5679_(source.inverseProjection());
                shader.m_173356_("CaptureInverseView").m_5679_(source.inverseView());
                shader.m_173356_("CaptureFace").m_142617_(source.face());
                mesh.m_85921_();
                for (int i = 0; i < cells.size(); i++) {
                    shader.m_173356_("CellTransform").m_5679_(transforms.get(i));
                    shader.m_173356_("Region").m_142617_(cells.get(i).region());
                    mesh.m_253207_(new Matrix4f(), new Matrix4f(), shader);
                }
            }
        } finally {
            VertexBuffer.m_85931_();
            shader.m_173362_();
            shader.m_173350_("Scene", 0);
            shader.m_173350_("Depth", 0);
            shader.m_173356_("UsePrimary").m_142617_(0);
        }
    }

    /**
     * Pushes a cell away from the cut planes, then lets it fall and tumble around its own center.
     * Example at time 2.15: fall is 1 and separation is 1, so the vertical shift is 0.35 - 2.2 =
     * -1.85 and the tilt is 0.55 radians; the tilt caps at 1.05 once time reaches about 3.06.
     */
    static Matrix4f cellTransform(GalesWakeCutVolumeCellGeometry.Cell cell, Vec3 origin,
                                  float[] planes, double time) {
        Vec3 pivot = cell.center().m_82546_(origin);
        double fall = Math.max(0, time - 1.15);
        double separation = smooth(.1, .75, time);
        Vec3 displacement = Vec3.f_82478_;
        // Each region bit picks a side of one plane: a set bit i pushes along plane i's normal by
        // 0.24 × separation and a clear bit pushes against it, so region 5 moves out along planes
        // 0 and 2 and back along 1 and 3.
        for (int i = 0; i < 4; i++) {
            displacement = displacement.m_82549_(new Vec3(planes[i * 4], planes[i * 4 + 1], planes[i * 4 + 2])
                    .m_82490_(((cell.region() & 1 << i) == 0 ? -1 : 1) * .24 * separation));
        }
        displacement = displacement.m_82520_(0, .35 * separation - 2.2 * fall * fall, 0);
        // The axis is a fixed pseudo-random direction per region: for region 5, 185 & 255 = 185
        // gives x ≈ 0.451 and 455 & 255 = 199 gives z ≈ 0.561, before normalizing with y = 0.2.
        Vec3 axis = new Vec3((cell.region() * 37 & 255) / 127.5 - 1, .2,
                (cell.region() * 91 & 255) / 127.5 - 1).m_82541_();
        // Applied to a vertex, the translate by -pivot comes first, then the rotation, then the
        // move to pivot plus displacement, so the cell spins about its own center before it
        // shifts.
        return new Matrix4f().translation((float) (pivot.f_82479_ + displacement.f_82479_),
                        (float) (pivot.f_82480_ + displacement.f_82480_), (float) (pivot.f_82481_ + displacement.f_82481_))
                .rotate(new Quaternionf().rotationAxis((float) Math.min(fall * .55, 1.05),
                        (float) axis.f_82479_, (float) axis.f_82480_, (float) axis.f_82481_))
                .translate((float) -pivot.f_82479_, (float) -pivot.f_82480_, (float) -pivot.f_82481_);
    }

    /**
     * Same fall and tumble as the plane-based overload, but the sideways opening comes from the
     * cut event's openingOffset for the region instead of from the plane table.
     */
    static Matrix4f cellTransform(GalesWakeCutVolumeCellGeometry.Cell cell, Vec3 origin,
                                  GalesWakeCutEvent event, double time) {
        Vec3 pivot = cell.center().m_82546_(origin);
        double fall = Math.max(0, time - 1.15);
        Vec3 displacement = event.openingOffset(cell.region(), time)
                .m_82520_(0, .35 * smooth(.1, .75, time) - 2.2 * fall * fall, 0);
        Vec3 axis = new Vec3((cell.region() * 37 & 255) / 127.5 - 1, .2,
                (cell.region() * 91 & 255) / 127.5 - 1).m_82541_();
        return new Matrix4f().translation((float) (pivot.f_82479_ + displacement.f_82479_),
                        (float) (pivot.f_82480_ + displacement.f_82480_), (float) (pivot.f_82481_ + displacement.f_82481_))
                .rotate(new Quaternionf().rotationAxis((float) Math.min(fall * .55, 1.05),
                        (float) axis.f_82479_, (float) axis.f_82480_, (float) axis.f_82481_))
                .translate((float) -pivot.f_82479_, (float) -pivot.f_82480_, (float) -pivot.f_82481_);
    }

    /**
     * Default primary-view grid of 160 by 90 cells.
     */
    static VertexBuffer createGrid() {
        return createGrid(160, 90);
    }

    /**
     * Builds a static mesh covering the unit square with two triangles per grid cell; the builder
     * capacity is 20 per vertex times six vertices per cell, 1,728,000 for the 160 by 90 grid.
     */
    static VertexBuffer createGrid(int nx, int ny) {
        BufferBuilder out = new BufferBuilder(nx * ny * 6 * 20);
        out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        for (int y = 0; y < ny; y++)
            for (int x = 0; x < nx; x++) {
                // u, v are the cell's lower corner and r, t its upper corner in 0..1; for x = 0, y
                // = 0 on a 160 by 90 grid, the first triangle's shared UV is about (1/240, 1/270).
                float u = (float) x / nx, v = (float) y / ny, r = (float) (x + 1) / nx,
                        t = (float) (y + 1) / ny;
                triangle(out, u, v, r, v, r, t);
                triangle(out, u, v, r, t, u, t);
            }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(out.m_231175_());
        VertexBuffer.m_85931_();
        return buffer;
    }

    // Every vertex of a triangle shares the triangle's centroid as its UV.
    private static void triangle(BufferBuilder out, float x0, float y0, float x1, float y1, float x2, float y2) {
        float u = (x0 + x1 + x2) / 3, v = (y0 + y1 + y2) / 3;
        out.m_5483_(x0, y0, 0).m_7421_(u, v).m_5752_();
        out.m_5483_(x1, y1, 0).m_7421_(u, v).m_5752_();
        out.m_5483_(x2, y2, 0).m_7421_(u, v).m_5752_();
    }

    /**
     * Covers clip space from -1 to 1 with UVs 0 to 1, so a full-screen pass needs no matrices; it
     * is built in the shared tessellator buffer and uploaded at once.
     */
    private static void quad() {
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        out.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        out.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
        out.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
        out.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
        out.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231202_(out.m_231175_());
    }

    /**
     * Hermite smoothstep: clamps (t - edge0)/(edge1 - edge0) to 0..1 and eases it, so smooth(.1,
     * .75, .425) gives 0.5, and any t at or past .75 gives 1.
     */
    private static double smooth(double edge0, double edge1, double t) {
        t = Math.max(0, Math.min(1, (t - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    /**
     * One source's color and depth values for the Scene and Depth samplers, its inverse matrices
     * and its face; face is -1 for the primary snapshot, and from() inverts a face's matrices to
     * match this layout.
     */
    record SourceView(int color, int depth, Matrix4f inverseProjection, Matrix4f inverseView, int face) {
        static SourceView from(GalesWakeSceneViewCapture.Face face) {
            return new SourceView(face.color(), face.depth(), face.projection().invert(),
                    face.view().invert(), face.direction());
        }
    }
}
