/*
 * Draws expanding, fading sphere pulses in world space. Callers queue a pulse with pulse(), giving
 * a centre, radius and start tick. Each frame, at the after-particles stage, pulses older than the
 * duration are dropped and the rest are drawn with a custom shader. The render state and the
 * global matrices are changed for the draw and put back afterwards. The queue is emptied when the
 * client logs out.
 */
package com.renvivel.goeticlegacy.client.axis.gravity;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.SphereGeometry;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * World-space renderer for the Axis gravity shockwave pulse.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisGravityShockwaveRenderer
{
    private static final int STACKS = 32;
    private static final int SLICES = 20;
    /**
     * A unit sphere built once; each pulse is sized by scaling the model-view matrix rather than
     * by rebuilding the geometry.
     */
    private static final float[] VERTICES = SphereGeometry.generateVertices(STACKS, SLICES, 1.0F);
    private static final int[] INDICES = SphereGeometry.generateIndices(STACKS, SLICES);
    private static final int DURATION_TICKS = 12;
    /**
     * Shared between pulse() and render(); entries are only removed by expiry in render() or by
     * logout().
     */
    private static final List<Pulse> PULSES = new ArrayList<>();

    private AxisGravityShockwaveRenderer()
    {
    }

    public static void pulse(Vec3 center, float radius, long tick)
    {
        PULSES.add(new Pulse(center, radius, tick));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || PULSES.isEmpty())
        {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getAxisGravityShockwaveShader();
        if (minecraft.f_91073_ == null || shader == null)
        {
            return;
        }

        // Adding the partial tick makes the pulse grow smoothly between game ticks rather than in
        // twelve steps.
        double now = minecraft.f_91073_.m_46467_() + (double) event.getPartialTick();
        // A pulse lasts slightly more than twelve ticks: at 12.0 ticks of age it is still drawn,
        // and it is dropped once its age passes 12.
        PULSES.removeIf(pulse -> now - pulse.tick > DURATION_TICKS);
        if (PULSES.isEmpty())
        {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        // Copies are taken because the shared projection and model-view matrices are overwritten
        // in place below, and the finally block restores them even if drawing throws.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        try
        {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so overlapping pulses do not hide each other;
            // culling is off so the inner faces show when the camera is inside a sphere; blending
            // is additive.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> shader);

            for (Pulse pulse : PULSES)
            {
                // Phase runs from 0 at the start tick to 1 at twelve ticks; a start tick later
                // than now clamps to 0. At 6 ticks the phase is 0.5, so a radius-8 pulse has scale
                // (0.18 + 0.41) * 8 = 4.72 and alpha 0.5.
                float phase = Math.max(0.0F, Math.min(1.0F, (float) ((now - pulse.tick) / DURATION_TICKS)));
                float scale = (0.18F + 0.82F * phase) * pulse.radius;
                // Rotates by the camera's pitch and by its yaw plus 180 degrees, then moves by the
                // pulse centre minus the camera position, so the sphere lands at the right world
                // spot relative to the viewer.
                Matrix4f modelView = new Matrix4f()
                        .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                        .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F))
                        .translate((float) (pulse.center.f_82479_ - camera.f_82479_), (float) (pulse.center.f_82480_ - camera.f_82480_), (float) (pulse.center.f_82481_ - camera.f_82481_))
                        .scale(scale);
                RenderSystem.getModelViewMatrix().set(modelView);
                // The uniforms are looked up by name, and a write is skipped when the shader does
                // not declare that uniform.
                if (shader.m_173356_("Phase") != null)
                {
                    shader.m_173356_("Phase").m_5985_(phase);
                }
                if (shader.m_173356_("Alpha") != null)
                {
                    shader.m_173356_("Alpha").m_5985_(1.0F - phase);
                }
                drawSphere();
            }
            shader.m_173362_();
        }
        finally
        {
            RenderSystem.getProjectionMatrix().set(savedProjection);
            RenderSystem.getModelViewMatrix().set(savedModelView);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Builds the sphere as triangles from the index list and draws it at once with the currently
     * set shader and matrices.
     */
    private static void drawSphere()
    {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        for (int index : INDICES)
        {
            // Vertex positions are packed as x, y, z floats, so vertex n starts at float 3n.
            int offset = index * 3;
            buffer.m_5483_(VERTICES[offset], VERTICES[offset + 1], VERTICES[offset + 2]).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Stops pulses from a previous session being drawn in the next world.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        PULSES.clear();
    }

    private record Pulse(Vec3 center, float radius, long tick)
    {
    }
}
