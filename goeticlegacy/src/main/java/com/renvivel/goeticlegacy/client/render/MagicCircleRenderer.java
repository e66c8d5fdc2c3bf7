/*
 * Draws every magic circle entity within 256 blocks of the camera on each axis as a flat textured
 * square just above its position. For each circle it computes a progress value and skips circles
 * whose growth or shrink has finished. It then sets the shader uniforms and swaps in a model-view
 * matrix built from the camera angles, then draws two triangles at once. Polygon offset is enabled
 * for the batch and reset to zero afterwards.
 */
package com.renvivel.goeticlegacy.client.render;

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
     * Needs a loaded client level for the entity query. Pitch and yaw are in radians.
     */
    static void renderAll(
            Minecraft mc,
            Camera camera,
            Vec3 camPos,
            float partialTick,
            float gameTime,
            float pitchRad,
            float yawRad
    ) {
        ShaderInstance shader = ModShaders.getMagicCircleShader();
        if (shader == null) {
            return;
        }

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        AABB box = new AABB(
                camPos.f_82479_ - 256.0,
                camPos.f_82480_ - 256.0,
                camPos.f_82481_ - 256.0,
                camPos.f_82479_ + 256.0,
                camPos.f_82480_ + 256.0,
                camPos.f_82481_ + 256.0
        );
        List<MagicCircleEntity> entities = mc.f_91073_.m_45976_(MagicCircleEntity.class, box);

        if (entities.isEmpty()) {
            return;
        }

        // An offset of -0.5 pulls the quads' depth toward the camera, so they win depth ties with
        // coplanar surfaces.
        RenderSystem.setShader(() -> shader);
        RenderSystem.polygonOffset(-0.5f, -0.5f);
        RenderSystem.enablePolygonOffset();

        for (MagicCircleEntity circle : entities) {
            float progress;
            // While shrinking, progress falls from 0.1 toward 0. A shrink progress of 0.25 gives
            // 0.075, and 1 or more skips the circle.
            if (circle.isShrinking()) {
                float sp = circle.getShrinkProgress(partialTick);
                progress = 0.1f * (1.0f - sp);
                if (progress <= 0.0f) {
                    continue;
                }
            } else {
                // Otherwise progress is age over total job ticks, capped at 1. An age of 30.5 over
                // 100 ticks gives 0.305.
                float age = circle.f_19797_ + partialTick;
                int lifetime = circle.getTotalJobTicks();
                progress = Math.min(age / lifetime, 1.0f);
                if (progress >= 1.0f) {
                    continue;
                }
            }

            // Each uniform is checked first, so a shader lacking one still draws.
            if (shader.m_173356_("Time") != null) {
                shader.m_173356_("Time").m_5985_(gameTime);
            }
            if (shader.m_173356_("Progress") != null) {
                shader.m_173356_("Progress").m_5985_(progress);
            }
            if (shader.m_173356_("Aspect") != null) {
                shader.m_173356_("Aspect").m_5985_(1.0f);
            }

            // Built from the camera angles rather than the current pose stack. It is shifted by
            // the circle's offset from the camera, so large world coordinates never reach the
            // float matrix.
            Matrix4f mv = new Matrix4f()
                    .rotateX(pitchRad)
                    .rotateY(yawRad)
                    .translate(
                            (float) (circle.m_20185_() - camPos.f_82479_),
                            (float) (circle.m_20186_() - camPos.f_82480_),
                            (float) (circle.m_20189_() - camPos.f_82481_)
                    );

            RenderSystem.getModelViewMatrix().set(mv);

            int maxDim = Math.max(circle.getSizeX(), circle.getSizeZ());
            // The half width is 1.25 times the larger footprint size: sizes 4 by 2 give a half of
            // 5, a 10-wide square.
            float half = (maxDim / 2.0f) * 2.5f;

            // Two triangles, over corners (0,0),(1,0),(1,1) and (0,0),(1,1),(0,1), cover the
            // square; each vertex gives a position and a texture coordinate.
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            builder.m_5483_(-half, 0.5, -half).m_7421_(0.0f, 0.0f).m_5752_();
            builder.m_5483_(half, 0.5, -half).m_7421_(1.0f, 0.0f).m_5752_();
            builder.m_5483_(half, 0.5, half).m_7421_(1.0f, 1.0f).m_5752_();
            builder.m_5483_(-half, 0.5, -half).m_7421_(0.0f, 0.0f).m_5752_();
            builder.m_5483_(half, 0.5, half).m_7421_(1.0f, 1.0f).m_5752_();
            builder.m_5483_(-half, 0.5, half).m_7421_(0.0f, 1.0f).m_5752_();

            // Drawn per circle, before the next loop pass changes the uniforms and model-view.
            BufferUploader.m_231202_(builder.m_231175_());
        }

        RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(0.0f, 0.0f);
    }
}
