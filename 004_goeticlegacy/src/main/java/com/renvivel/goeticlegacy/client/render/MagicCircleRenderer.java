/*
 * Draws every magic circle entity near the camera as a flat textured square through a custom
 * shader, using one upload and draw per circle. Each circle's position and size set the model-view
 * matrix and quad corners, and its growth or shrink state sets a Progress uniform. Circles whose
 * progress is finished are skipped. Nothing is drawn if the shader is unavailable or no circles
 * are in range. Polygon offset is enabled only around the per-circle loop and reset to zero
 * afterwards.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
final class MagicCircleRenderer {

    private MagicCircleRenderer() {
    }

    /**
     * The camera pitch and yaw are applied before each circle's offset from the camera, and
     * gameTime goes unchanged into the Time uniform.
     */
    static void renderAll(net.minecraft.client.Minecraft mc, net.minecraft.client.Camera camera, Vec3 camPos, float partialTick, float gameTime, float cameraPitchRad, float cameraYawRad) {
        ShaderInstance circleShader = ModShaders.getMagicCircleShader();
        if (circleShader == null) return;

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();

        // The search box spans 256 blocks on each side of the camera on every axis, so circles
        // farther away on any one axis are never drawn.
        AABB range = new AABB(camPos.f_82479_ - 256, camPos.f_82480_ - 256, camPos.f_82481_ - 256,
                camPos.f_82479_ + 256, camPos.f_82480_ + 256, camPos.f_82481_ + 256);
        List<MagicCircleEntity> circles = mc.f_91073_.m_45976_(MagicCircleEntity.class, range);
        if (circles.isEmpty()) {
            return;
        }

        RenderSystem.setShader(() -> circleShader);
        // A negative offset moves the quad's depth toward the viewer, so it is less likely to
        // z-fight with surfaces it overlaps.
        RenderSystem.polygonOffset(-0.5f, -0.5f);
        RenderSystem.enablePolygonOffset();

        for (MagicCircleEntity circle : circles) {
            float progress;
            if (circle.isShrinking()) {
                float shrinkPct = circle.getShrinkProgress(partialTick);
                // While shrinking, progress starts at 0.1 and falls to zero; for example, a shrink
                // fraction of 0.25 gives 0.075, and a fraction of 1 gives 0, which is skipped.
                progress = 0.1f * (1.0f - shrinkPct);
                if (progress <= 0.0f) continue;
            } else {
                float renderAge = circle.f_19797_ + partialTick;
                int jobTicks = circle.getTotalJobTicks();
                // While growing, progress is age over job length, capped at 1; for example, 50
                // ticks plus 0.5 partial over 200 job ticks gives 0.2525, and the circle stops
                // drawing once it reaches 1.
                progress = Math.min(renderAge / jobTicks, 1.0f);
                if (progress >= 1.0f) continue;
            }

            // Uniforms are looked up by name and null-checked, because the shader may not declare
            // every one.
            Uniform uTime = circleShader.m_173356_("Time");
            if (uTime != null) uTime.m_5985_(gameTime);
            Uniform uProg = circleShader.m_173356_("Progress");
            if (uProg != null) uProg.m_5985_(progress);
            Uniform uAspect = circleShader.m_173356_("Aspect");
            if (uAspect != null) uAspect.m_5985_(1.0f);

            // The translation is the circle's offset from the camera rather than its world
            // position, which keeps the float values small near the viewer.
            Matrix4f billboardMatrix = new Matrix4f()
                    .rotateX(cameraPitchRad)
                    .rotateY(cameraYawRad)
                    .translate((float)(circle.m_20185_() - camPos.f_82479_),
                            (float)(circle.m_20186_() - camPos.f_82480_),
                            (float)(circle.m_20189_() - camPos.f_82481_));

            RenderSystem.getModelViewMatrix().set(billboardMatrix);

            int maxDim = Math.max(circle.getSizeX(), circle.getSizeZ());
            // The quad's half-width is 1.25 times the larger footprint dimension; for example,
            // sizeX 4 and sizeZ 3 give a size of 5, so the quad spans 10 blocks.
            float size = (maxDim / 2.0f) * 2.5f;

            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            // The two triangles form one horizontal square half a block above the entity, with UVs
            // running from 0 to 1 across its corners.
            buffer.m_5483_(-size, 0.5, -size).m_7421_(0.0f, 0.0f).m_5752_();
            buffer.m_5483_(size, 0.5, -size).m_7421_(1.0f, 0.0f).m_5752_();
            buffer.m_5483_(size, 0.5, size).m_7421_(1.0f, 1.0f).m_5752_();
            buffer.m_5483_(-size, 0.5, -size).m_7421_(0.0f, 0.0f).m_5752_();
            buffer.m_5483_(size, 0.5, size).m_7421_(1.0f, 1.0f).m_5752_();
            buffer.m_5483_(-size, 0.5, size).m_7421_(0.0f, 1.0f).m_5752_();

            // Each circle is uploaded and drawn immediately because the uniforms and matrix set
            // just above change on the next iteration.
            BufferUploader.m_231202_(buffer.m_231175_());
        }

        RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(0.0f, 0.0f);
    }
}
