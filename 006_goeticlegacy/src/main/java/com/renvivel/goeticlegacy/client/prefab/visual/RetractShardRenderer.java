/*
 * Draws each shard of each active retract session as a spinning, camera-facing textured triangle
 * once the level has rendered, batching all of them into one draw. Seed bits fix each shard's
 * phase, size and spin rate, while its absorption and the session's failure fade shrink and fade
 * it. It temporarily swaps the global matrices and the blend, cull and depth-write state. At LOW
 * priority it runs after the NORMAL-priority stage pass on the same event, so shards draw over
 * that effect.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class RetractShardRenderer {
    private RetractShardRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage is used, and with no sessions there is nothing to batch.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || RetractDirector.sessions().isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getPrefabRetractShardShader();
        // Without the level field or the loaded shard shader nothing is drawn; the level also
        // supplies the effect time below.
        if (mc.f_91073_ == null || shader == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        Matrix4f savedMv = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        // The model-view is rotation only, from camera pitch and from yaw plus 180 degrees;
        // translation happens per vertex by subtracting the camera position.
        RenderSystem.getModelViewMatrix().set(new Matrix4f()
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F)));
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.disableCull();
        // Depth is tested so world geometry hides shards, but not written, so overlapping
        // translucent shards do not hide each other.
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
        RenderSystem.setShader(() -> shader);
        set1(shader, "EffectTime", mc.f_91073_.m_46467_() + event.getPartialTick());

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        for (RetractDirector.Session state : RetractDirector.sessions()) {
            for (RetractDirector.Shard shard : state.shards()) {
                // Bits 8 to 17 of the seed give a phase from 0 to 2 pi; a field of 1023 gives 2
                // pi.
                double phase = ((shard.seed >>> 8) & 1023L) / 1023.0 * Math.PI * 2.0;
                Vec3 base = shard.renderPosition(event.getPartialTick());
                float absorption = shard.absorption(state);
                // Bits 32 to 39 pick a base size from 0.18 (field 0) to 0.40 (field 255), then
                // scale it by one minus Mth.m_14197_ of the absorption.
                float scale = (float) ((0.18F + (((shard.seed >>> 32) & 255L) / 255.0F) * 0.22F) * (1.0 - Mth.m_14197_(absorption)));
                // Bits 20 to 27 set the spin rate, from 0.2 per unit of stage time at field 0 to
                // 0.39 at 255, offset by the phase so shards do not turn in lockstep.
                float spin = (float) (phase + state.stageTime(event.getPartialTick()) * (0.2 + (((shard.seed >>> 20) & 255L) / 255.0F) * 0.19F));
                float cs = Mth.m_14089_(spin);
                float sn = Mth.m_14031_(spin);
                // Rotating the camera's left and up vectors by the spin keeps the triangle in the
                // view plane while it turns.
                Vector3f axisA = new Vector3f(left).mul(cs).add(new Vector3f(up).mul(sn));
                Vector3f axisB = new Vector3f(up).mul(cs).sub(new Vector3f(left).mul(sn));
                TextureAtlasSprite sprite = mc.m_91289_().m_110910_(shard.state).m_6160_();
                float u0 = sprite.m_118409_();
                float u1 = sprite.m_118410_();
                float v0 = sprite.m_118411_();
                float v1 = sprite.m_118412_();
                float alpha = (float) ((1.0 - Mth.m_14197_(absorption)) * state.failureFade(event.getPartialTick()));
                float flickerPhase = (float) (phase / (Math.PI * 2.0));
                // Three fixed local corners make an uneven triangle; the bottom two take v1 and
                // the left or right u, the apex takes the sprite's horizontal middle at v0.
                vertex(builder, base, cam, axisA, axisB, -0.62F, -0.48F, scale, u0, v1, alpha, flickerPhase);
                vertex(builder, base, cam, axisA, axisB, 0.68F, -0.35F, scale, u1, v1, alpha, flickerPhase);
                vertex(builder, base, cam, axisA, axisB, -0.05F, 0.72F, scale, (u0 + u1) * 0.5F, v0, alpha, flickerPhase);
            }
        }
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
        // Writes back the matrices copied before drawing and resets depth writes, culling and
        // blending.
        RenderSystem.getModelViewMatrix().set(savedMv);
        RenderSystem.getProjectionMatrix().set(savedProj);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    // The red color channel carries the flicker phase for the shader, alpha carries the fade.
    private static void vertex(BufferBuilder b, Vec3 p, Vec3 cam, Vector3f a, Vector3f c,
                               float x, float y, float scale, float u, float v, float alpha, float flickerPhase) {
        // Each corner is the camera-relative shard position plus x along axis a and y along axis
        // c, both times the scale.
        b.m_5483_((float) (p.f_82479_ - cam.f_82479_) + a.x * x * scale + c.x * y * scale,
                        (float) (p.f_82480_ - cam.f_82480_) + a.y * x * scale + c.y * y * scale,
                        (float) (p.f_82481_ - cam.f_82481_) + a.z * x * scale + c.z * y * scale)
                .m_7421_(u, v)
                .m_85950_(flickerPhase, 1.0F, 1.0F, alpha)
                .m_5752_();
    }

    /**
     * Sets the float uniform only when the shader declares it, so a shader lacking it is skipped
     * silently.
     */
    private static void set1(ShaderInstance shader, String name, float value) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_5985_(value);
        }
    }
}
