/*
 * Shows a spinning, shader-shaded cube above each Night Cube block that has a ritual running,
 * fading it in and out. The static map `effects`, keyed by block position, holds each entry's
 * state. onRitualStart and onRitualStop change the state, and client ticks advance it: FADING_IN,
 * then ACTIVE, then FADING_OUT, after which the entry is removed. Each frame after the level is
 * drawn, every live entry within range becomes one cube, whose alpha comes from calcAlpha and
 * whose spin comes from world time.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders a rotating, shader-driven cube over Night Cube blocks while a ritual runs,
 * fading in on start and out on stop.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeRitualRenderer {

    private NightCubeRitualRenderer() {}

    /**
     * IDLE is only the default of a new Data. onRitualStart moves an entry out of it at once, and
     * the next tick removes any entry still in it.
     */
    private enum RitualState { IDLE, FADING_IN, ACTIVE, FADING_OUT }

    /**
     * age counts seconds since the last start. fadeStart records the age at which the fade-out
     * began, so the fade-out is timed relative to the stop.
     */
    private static class Data {
        BlockPos pos;
        RitualState state = RitualState.IDLE;
        float age;
        float fadeStart;
        Data(BlockPos pos) { this.pos = pos; }
    }

    /**
     * The insertion order of the LinkedHashMap makes the cubes draw in the order their rituals
     * first started.
     */
    private static final Map<BlockPos, Data> effects = new LinkedHashMap<>();

    /**
     * The cube vertices lie at ±0.5, so scaling by SIZE gives a cube half a block wide.
     */
    private static final float SIZE = 0.5f;
    private static final float CENTER_Y = 0.95f;
    /**
     * Fade length in seconds. At 0.05 s per tick that is about 12 client ticks.
     */
    private static final float FADE_TIME = 0.6f;

    private static float[] cubeVerts;
    private static int[]   cubeIndices;
    private static boolean built = false;

    /**
     * Calling start again, even during a fade-out, reuses the entry and restarts the fade-in from
     * alpha 0.
     */
    public static void onRitualStart(BlockPos pos, float totalSec) {
        Data d = effects.computeIfAbsent(pos, Data::new);
        d.state = RitualState.FADING_IN;
        d.age = 0;
    }

    public static void onRitualStop(BlockPos pos) {
        Data d = effects.get(pos);
        // A stop only applies to running entries. An unknown position, or one already fading out,
        // is ignored, so the fade-out is never restarted.
        if (d != null && (d.state == RitualState.ACTIVE || d.state == RitualState.FADING_IN)) {
            d.state = RitualState.FADING_OUT;
            d.fadeStart = d.age;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, for example after leaving a world, all effects are dropped.
        if (mc.f_91073_ == null) { effects.clear(); return; }
        // Each tick counts as a fixed 1/20 second, not as measured time.
        float dt = 0.05f;

        // An explicit iterator lets finished entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<BlockPos, Data>> it = effects.entrySet().iterator();
        while (it.hasNext()) {
            Data d = it.next().getValue();
            switch (d.state) {
                case FADING_IN -> { d.age += dt; if (d.age >= FADE_TIME) d.state = RitualState.ACTIVE; }
                case ACTIVE -> d.age += dt;
                // The entry is removed FADE_TIME seconds after the stop, at which point its alpha
                // has reached 0.
                case FADING_OUT -> { d.age += dt; if ((d.age - d.fadeStart) >= FADE_TIME) it.remove(); }
                default -> it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (effects.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ShaderInstance shader = ModShaders.getNightCubeShader();
        if (shader == null) return;

        Camera cam = e.getCamera();
        double cx = cam.m_90583_().f_82479_;
        double cy = cam.m_90583_().f_82480_;
        double cz = cam.m_90583_().f_82481_;
        float pt = e.getPartialTick();
        // The view rotation is rebuilt from pitch and from yaw plus 180 degrees, because the
        // model-view matrix below is built from scratch rather than multiplied onto the existing
        // one.
        float pitchRad = (float) Math.toRadians(cam.m_90589_());
        float yawRad = (float) Math.toRadians(cam.m_90590_() + 180f);
        // Game time in ticks plus the partial tick, times 0.05, gives seconds. Every cube uses
        // this value, so all cubes spin in step.
        float worldTime = (mc.f_91073_.m_46467_() + pt) * 0.05f;

        // Save the current matrices before modifying them
        Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        
        // Set our projection matrix for shader rendering
        RenderSystem.getProjectionMatrix().set(e.getProjectionMatrix());

        // Blending applies the alpha fade. Depth testing still lets terrain hide the cube, while
        // depth writes stay off so the translucent faces do not hide each other. Culling is off so
        // faces turned away from the camera are drawn as well.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();

        buildOnce();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        for (Data d : effects.values()) {
            if (d.state == RitualState.IDLE) continue;

            // Offset from the camera to the cube's centre, half a block in on X and Z and CENTER_Y
            // up.
            double dx = d.pos.m_123341_() + 0.5 - cx;
            double dy = d.pos.m_123342_() + CENTER_Y - cy;
            double dz = d.pos.m_123343_() + 0.5 - cz;
            // Cubes farther than 128 blocks are skipped. Squared distances are compared (limit
            // 16384), which avoids a square root.
            if (dx * dx + dy * dy + dz * dz > 128.0 * 128.0) continue;

            // The partial tick divided by 20 adds the fraction of the current tick, so `time`
            // changes smoothly between ticks.
            float time = d.age + pt / 20f;
            float alpha = calcAlpha(d, time);
            if (alpha < 0.01f) continue;

            // Spin rates in radians per second: 1.2 about Y, 0.7 about X and 0.5 about Z.
            float rotY = worldTime * 1.2f;
            float rotX = worldTime * 0.7f;
            float rotZ = worldTime * 0.5f;

            // Build model matrix relative to CAMERA
            Matrix4f modelView = new Matrix4f()
                    .rotateX(pitchRad)
                    .rotateY(yawRad)
                    .translate((float) dx, (float) dy, (float) dz)
                    .rotateY(rotY)
                    .rotateX(rotX)
                    .rotateZ(rotZ)
                    .scale(SIZE);

            // Applied to a vertex, the matrix works from the last call back: it first scales, then
            // spins the cube about its own centre, then moves it by the camera-relative offset and
            // finally rotates the result into the camera's view.
            RenderSystem.getModelViewMatrix().set(modelView);

            // The shader and its uniforms are set per cube, because each cube has its own time and
            // alpha. A uniform that is missing (null) is skipped.
            RenderSystem.setShader(() -> shader);
            if (ModShaders.nightCubeGameTime != null) ModShaders.nightCubeGameTime.m_5985_(time);
            if (ModShaders.nightCubeAlpha != null) ModShaders.nightCubeAlpha.m_5985_(alpha);
            if (ModShaders.nightCubeProgress != null) ModShaders.nightCubeProgress.m_5985_(1.0f);

            // Each index expands into a full vertex, so the 36 indices give 12 triangles with no
            // index buffer.
            buf.m_166779_(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.f_85817_);
            for (int idx : cubeIndices) {
                // Each vertex takes five floats, so index 3, for example, reads floats 15 to 19:
                // x, y, z, u and v.
                int off = idx * 5;
                buf.m_5483_(cubeVerts[off], cubeVerts[off + 1], cubeVerts[off + 2])
                   .m_7421_(cubeVerts[off + 3], cubeVerts[off + 4])
                   .m_5752_();
            }
            // Each cube is uploaded and drawn right away, while its matrix and uniforms are
            // current.
            BufferUploader.m_231202_(buf.m_231175_());
        }

        // Restore the saved matrices
        RenderSystem.getModelViewMatrix().set(savedMV);
        RenderSystem.getProjectionMatrix().set(savedProj);
        
        // These states are set to fixed values rather than to whatever was active before this
        // handler ran.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * The arrays are filled only once, on the first render. Their UVs span -0.5 to 0.5, centred on
     * each face.
     */
    private static void buildOnce() {
        if (built) return;
        built = true;
        final float h = 0.5f;
        
        // 24 vertices of 5 floats each: x, y, z, u, v
        cubeVerts = new float[]{
            h,-h,-h, -h,-h,
            h, h,-h, -h, h,
            h, h, h,  h, h,
            h,-h, h,  h,-h,
           -h,-h,-h, -h,-h,
           -h, h,-h, -h, h,
           -h, h, h,  h, h,
           -h,-h, h,  h,-h,
           -h, h,-h, -h,-h,
           -h, h, h, -h, h,
            h, h, h,  h, h,
            h, h,-h,  h,-h,
           -h,-h,-h, -h,-h,
            h,-h,-h,  h,-h,
            h,-h, h,  h, h,
           -h,-h, h, -h, h,
           -h,-h, h, -h,-h,
            h,-h, h,  h,-h,
            h, h, h,  h, h,
           -h, h, h, -h, h,
            h,-h,-h,  h,-h,
           -h,-h,-h, -h,-h,
           -h, h,-h, -h, h,
            h, h,-h,  h, h
        };
        // There are six faces with four vertices each. Face k is split into the triangles (4k,
        // 4k+1, 4k+2) and (4k, 4k+2, 4k+3).
        cubeIndices = new int[]{
            0,1,2, 0,2,3, 4,5,6, 4,6,7, 8,9,10, 8,10,11,
            12,13,14, 12,14,15, 16,17,18, 16,18,19, 20,21,22, 20,22,23
        };
    }

    /**
     * During a fade-in, time counts from 0 because start resets age, so time 0.3 gives smooth(0.5)
     * = 0.5. During a fade-out, 0.15 s after the stop gives x = 0.25 and an alpha of 1 - 0.15625 =
     * 0.84375.
     */
    static float calcAlpha(Data d, float time) {
        return switch (d.state) {
            case FADING_IN -> smooth(Math.min(time / FADE_TIME, 1f));
            case ACTIVE -> 1f;
            case FADING_OUT -> 1f - smooth(Math.min((time - d.fadeStart) / FADE_TIME, 1f));
            default -> 0f;
        };
    }

    /**
     * After clamping to [0,1], 3x² - 2x³ rises smoothly from 0 to 1 and is flat at both ends.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }
}
