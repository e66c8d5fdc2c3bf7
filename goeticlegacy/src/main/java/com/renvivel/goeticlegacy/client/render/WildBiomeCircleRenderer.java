/*
 * Draws a shader overlay for each WildBiomeCircleEntity within a 512-block cube centred on the
 * camera. It skips circles whose age has reached their total job ticks. For each remaining circle
 * it sets the Time, Progress and Aspect uniforms and writes a camera-relative model-view built
 * from the given pitch and yaw. It then uploads one square of two triangles. Polygon offset is on
 * for the whole loop and reset afterwards.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;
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

/**
 * Draws a shader-driven overlay quad for each nearby {@link WildBiomeCircleEntity} that has not yet finished.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
final class WildBiomeCircleRenderer {
    /**
     * A private constructor, since only static methods are used.
     */
    private WildBiomeCircleRenderer() {
    }

    static void renderAll(Minecraft mc, Camera camera, Vec3 camPos, float partialTick, float gameTime, float pitchRad, float yawRad) {
        ShaderInstance shader = ModShaders.getWildBiomeCircleShader();
        if (shader == null) {
            return;
        }
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();
        AABB box = new AABB(camPos.f_82479_ - 256.0D, camPos.f_82480_ - 256.0D, camPos.f_82481_ - 256.0D, camPos.f_82479_ + 256.0D, camPos.f_82480_ + 256.0D, camPos.f_82481_ + 256.0D);
        // mc.f_91073_ is dereferenced directly, so callers must only invoke this with a level
        // loaded.
        List<WildBiomeCircleEntity> entities = mc.f_91073_.m_45976_(WildBiomeCircleEntity.class, box);
        if (entities.isEmpty()) {
            return;
        }

        RenderSystem.setShader(() -> shader);
        // A negative offset pulls the quad toward the camera so that it wins depth ties with the
        // ground it lies on.
        RenderSystem.polygonOffset(-0.5F, -0.5F);
        RenderSystem.enablePolygonOffset();

        for (WildBiomeCircleEntity circle : entities) {
            float age = circle.f_19797_ + partialTick;
            int lifetime = circle.getTotalJobTicks();
            // Progress example: an age of 30.5 with 100 job ticks gives 0.305, and circles at 1.0
            // or above are skipped.
            float progress = Math.min(age / lifetime, 1.0F);
            if (progress >= 1.0F) {
                continue;
            }
            // Each uniform is checked for null, so a shader that lacks one still renders.
            if (shader.m_173356_("Time") != null) {
                shader.m_173356_("Time").m_5985_(gameTime);
            }
            if (shader.m_173356_("Progress") != null) {
                shader.m_173356_("Progress").m_5985_(progress);
            }
            if (shader.m_173356_("Aspect") != null) {
                shader.m_173356_("Aspect").m_5985_(1.0F);
            }

            // Rotates into the camera's view, then offsets by the entity's position relative to
            // the camera to keep the values small.
            Matrix4f mv = (new Matrix4f()).rotateX(pitchRad).rotateY(yawRad).translate(
                    (float) (circle.m_20185_() - camPos.f_82479_),
                    (float) (circle.m_20186_() - camPos.f_82480_),
                    (float) (circle.m_20189_() - camPos.f_82481_));
            RenderSystem.getModelViewMatrix().set(mv);
            // The quad spans 2.5 times the circle's larger footprint dimension.
            int maxDim = Math.max(circle.getSizeX(), circle.getSizeZ());
            // For a 4 by 6 footprint, maxDim is 6 and half is 7.5, so the quad is 15 blocks wide.
            float half = (maxDim / 2.0F) * 2.5F;
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            // Two triangles, (0,0)(1,0)(1,1) and (0,0)(1,1)(0,1), form a horizontal square 0.5
            // above the entity with UVs spanning 0..1.
            builder.m_5483_(-half, 0.5D, -half).m_7421_(0.0F, 0.0F).m_5752_();
            builder.m_5483_(half, 0.5D, -half).m_7421_(1.0F, 0.0F).m_5752_();
            builder.m_5483_(half, 0.5D, half).m_7421_(1.0F, 1.0F).m_5752_();
            builder.m_5483_(-half, 0.5D, -half).m_7421_(0.0F, 0.0F).m_5752_();
            builder.m_5483_(half, 0.5D, half).m_7421_(1.0F, 1.0F).m_5752_();
            builder.m_5483_(-half, 0.5D, half).m_7421_(0.0F, 1.0F).m_5752_();
            // Each circle is uploaded on its own because its uniforms and model-view differ from
            // the next one.
            BufferUploader.m_231202_(builder.m_231175_());
        }

        RenderSystem.disablePolygonOffset();
        // Resets the offset factors so that later draws are not shifted.
        RenderSystem.polygonOffset(0.0F, 0.0F);
    }
}
