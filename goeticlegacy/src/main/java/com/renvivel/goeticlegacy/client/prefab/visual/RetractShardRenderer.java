/*
 * Draws crystal shards for retract sessions in one of two ways. Sessions whose stage is global,
 * when the retract shard shader is loaded, are drawn straight away after the level renders, as
 * block-textured triangles that face the camera, written into one shared static buffer. Every
 * other session is turned by collect into a SageTowerShards.Draw holding a matrix, an eye position
 * and raw vertex floats for another renderer to draw. Both paths derive each shard's size,
 * starting angle and spin rate from bits of its seed in the same way.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShards;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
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
    /**
     * Reused across frames by render, which begins, fills and ends it within one call; the finally
     * block there checks whether it is still building, so an exception mid-fill does not leave it
     * open for the next frame.
     */
    private static final BufferBuilder LEGACY_BUFFER = new BufferBuilder(32768);

    private RetractShardRenderer() {
    }

    /**
     * Chooses the path for a session: true sends it to render's immediate draw, false sends it to
     * collect, so each session is drawn by exactly one of the two. If the shader has not loaded,
     * even global sessions go to collect.
     */
    private static boolean legacyParticles(RetractDirector.Session session) {
        return session.globalStage && ModShaders.getPrefabRetractShardShader() != null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        // Skips every stage but the one after the level, and skips passes made while
        // MirrorReflectionRenderer is capturing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        List<RetractDirector.Session> sessions = RetractDirector.stages();
        // Returns before touching any GL state when no session would draw here, for example when
        // only non-global sessions exist or the global ones have no shards left.
        if (sessions.stream()
                .noneMatch(session -> legacyParticles(session) && !session.shards().isEmpty())) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getPrefabRetractShardShader();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partial = event.getPartialTick();

        // Try-with-resources closes the EffectRenderState even if drawing throws.
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // The model-view holds only the camera's pitch and yaw (plus 180°), with no
            // translation; vertex makes positions camera-relative instead.
            RenderSystem.getModelViewMatrix().set(new Matrix4f()
                    .rotateX((float) Math.toRadians(camera.m_90589_()))
                    .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0f)));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            // Depth-tested but not depth-writing.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
            RenderSystem.setShader(() -> shader);
            // Game time plus the partial tick advances smoothly between ticks; set1 skips uniforms
            // the shader does not declare.
            set1(shader, "EffectTime", mc.f_91073_.m_46467_() + partial);
            set1(shader, "MaterialTint", 0.0f);

            try {
                LEGACY_BUFFER.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
                for (RetractDirector.Session session : sessions) {
                    if (!legacyParticles(session)) continue;
                    for (RetractDirector.Shard shard : session.shards()) {
                        Vec3 position = shard.renderPosition(partial);
                        // Squared distance is compared, so 16384 culls shards more than 128 blocks
                        // from the camera.
                        if (position.m_82557_(cam) > 16384.0) continue;
                        // A point box grown by 0.6 each way stands in for the shard in the frustum
                        // test; at the largest scale of 0.40 the farthest corner lies about 0.31
                        // from the centre, inside that box.
                        if (!event.getFrustum().m_113029_(
                                new AABB(position, position).m_82400_(0.6))) continue;
                        float absorption = shard.absorption(session, partial);
                        // Shrink is one minus Mth's curve of the absorption; it scales both size
                        // and alpha, and once it reaches zero the check below drops the shard.
                        float shrink = (float)
                                (1.0 - Mth.m_14197_(absorption));
                        // Bits 32 to 39 of the seed pick a base size from 0.18 to 0.40; a byte of
                        // 128 gives 0.18 + 0.502 × 0.22 ≈ 0.29 before shrink.
                        float scale = (0.18f
                                + (shard.seed >>> 32 & 255L) / 255.0f * 0.22f)
                                * shrink;
                        float alpha = shrink * session.failureFade(partial);
                        if (scale <= 0.001f || alpha <= 0.001f) continue;
                        // Bits 8 to 17 give a starting angle over a full turn, and bits 20 to 27
                        // give a spin rate from 0.2 to 0.39 radians per unit of stage time; the
                        // angle divided by 2π is also passed on as the flicker phase, in 0 to 1.
                        double phase = (shard.seed >>> 8 & 1023L)
                                / 1023.0 * Math.PI * 2.0;
                        float spin = (float) (phase
                                + session.stageTime(partial)
                                * (0.2 + (shard.seed >>> 20 & 255L) / 255.0 * 0.19));
                        // The sprite is the particle icon of the model for the shard's block
                        // state, so the triangle takes that block's look.
                        TextureAtlasSprite sprite = mc.m_91289_()
                                .m_110910_(shard.state).m_6160_();
                        submit(LEGACY_BUFFER, position, cam, camera.m_252775_(),
                                camera.m_253028_(), sprite, scale, spin, alpha,
                                (float) (phase / (Math.PI * 2.0)));
                    }
                }
                // Every legacy session's shards go up in this single draw.
                BufferUploader.m_231202_(LEGACY_BUFFER.m_231175_());
            } finally {
                if (LEGACY_BUFFER.m_85732_()) {
                    LEGACY_BUFFER.m_85730_();
                }
                shader.m_173362_();
            }
        }
    }

    /**
     * Builds one Draw per non-legacy session that has at least one visible shard; sessions whose
     * shards are all culled add nothing. Positions are stored relative to the session anchor, the
     * MVP is translated by anchor minus camera to match, and eye is the camera in that anchor
     * frame. Unlike render, this path folds the failure fade into the size rather than into alpha.
     */
    public static List<SageTowerShards.Draw> collect(WorldVisualFrame world, float partial) {
        ArrayList<SageTowerShards.Draw> result = new ArrayList<>();
        Vec3 camera = new Vec3(world.cameraX(), world.cameraY(), world.cameraZ());
        for (RetractDirector.Session session : RetractDirector.stages()) {
            if (legacyParticles(session)) continue;
            Vec3 origin = session.anchor;
            Vec3 relative = origin.m_82546_(camera);
            Vec3 eye = camera.m_82546_(origin);
            Matrix4f mvp = new Matrix4f(world.projection()).mul(world.view())
                    .translate((float) relative.f_82479_,
                            (float) relative.f_82480_, (float) relative.f_82481_);
            ArrayList<Float> vertices = new ArrayList<>();
            for (RetractDirector.Shard shard : session.shards()) {
                Vec3 position = shard.renderPosition(partial);
                if (position.m_82557_(camera) > 16384.0) continue;
                if (!world.frustum().m_113029_(new AABB(position, position).m_82400_(0.6))) continue;
                double absorption = shard.absorption(session, partial);
                double scale = (0.18 + (shard.seed >>> 32 & 255L) / 255.0 * 0.22)
                        * (1.0 - Mth.m_14197_(absorption))
                        * session.failureFade(partial);
                if (scale <= 0.001) continue;
                // Same deterministic orientation as the fallback path.
                double phase = (shard.seed >>> 8 & 1023L) / 1023.0 * Math.PI * 2.0;
                float spin = (float) (phase + session.stageTime(partial)
                        * (0.2 + (shard.seed >>> 20 & 255L) / 255.0 * 0.19));
                // The normal points at the camera and left is normal crossed with world up; when
                // the camera is almost straight above or below the shard that cross product
                // vanishes, so left falls back to +X to keep a usable basis.
                Vec3 normal = camera.m_82546_(position).m_82541_();
                Vec3 left = normal.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
                if (left.m_82556_() < 0.001) left = new Vec3(1.0, 0.0, 0.0);
                Vec3 up = left.m_82537_(normal);
                Vec3 x = left.m_82490_(Math.cos(spin)).m_82549_(up.m_82490_(Math.sin(spin)));
                Vec3 y = up.m_82490_(Math.cos(spin)).m_82546_(left.m_82490_(Math.sin(spin)));
                // These are the same three corner offsets that submit writes.
                double[][] vertex = {{-.62, -.48}, {.68, -.35}, {-.05, .72}};
                for (int i = 0; i < 3; i++) {
                    Vec3 p = position.m_82546_(origin)
                            .m_82549_(x.m_82490_(vertex[i][0] * scale))
                            .m_82549_(y.m_82490_(vertex[i][1] * scale));
                    // Each vertex writes ten floats: position, a one-hot triple marking which
                    // corner it is, the flicker phase and the facing normal, so each shard adds
                    // thirty.
                    vertices.add((float) p.f_82479_); vertices.add((float) p.f_82480_);
                    vertices.add((float) p.f_82481_);
                    for (int b = 0; b < 3; b++) vertices.add(i == b ? 1f : 0f);
                    vertices.add((float) (phase / (Math.PI * 2.0)));
                    vertices.add((float) normal.f_82479_); vertices.add((float) normal.f_82480_);
                    vertices.add((float) normal.f_82481_);
                }
            }
            if (!vertices.isEmpty()) {
                float[] data = new float[vertices.size()];
                for (int i = 0; i < data.length; i++) data[i] = vertices.get(i);
                result.add(new SageTowerShards.Draw(mvp, eye, data));
            }
        }
        return result;
    }

    /**
     * Writes one shard triangle into builder. The camera's left and up vectors are rotated in
     * their own plane by spin, so the triangle faces the camera and turns about the view
     * direction. The two lower corners take the sprite's bottom edge and the top corner the middle
     * of its top edge.
     */
    public static void submit(BufferBuilder builder, Vec3 base, Vec3 cam, Vector3f left,
                              Vector3f up, TextureAtlasSprite sprite, float scale,
                              float spin, float alpha, float phase) {
        float cs = Mth.m_14089_(spin);
        float sn = Mth.m_14031_(spin);
        Vector3f axisA = new Vector3f(left).mul(cs).add(new Vector3f(up).mul(sn));
        Vector3f axisB = new Vector3f(up).mul(cs).sub(new Vector3f(left).mul(sn));
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        vertex(builder, base, cam, axisA, axisB, -.62f, -.48f, scale, u0, v1, alpha, phase);
        vertex(builder, base, cam, axisA, axisB, .68f, -.35f, scale, u1, v1, alpha, phase);
        vertex(builder, base, cam, axisA, axisB, -.05f, .72f, scale,
                (u0 + u1) * .5f, v0, alpha, phase);
    }

    /**
     * Position is base minus camera plus the corner offsets along both rotated axes, giving
     * camera-relative floats that match the translation-free model-view set in render.
     */
    private static void vertex(BufferBuilder builder, Vec3 base, Vec3 cam,
                               Vector3f axisA, Vector3f axisB, float x, float y,
                               float scale, float u, float v, float alpha,
                               float flickerPhase) {
        // The red channel carries the flicker phase (0 to 1).
        builder.m_5483_(
                        (float) (base.f_82479_ - cam.f_82479_)
                                + axisA.x * x * scale + axisB.x * y * scale,
                        (float) (base.f_82480_ - cam.f_82480_)
                                + axisA.y * x * scale + axisB.y * y * scale,
                        (float) (base.f_82481_ - cam.f_82481_)
                                + axisA.z * x * scale + axisB.z * y * scale)
                .m_7421_(u, v).m_85950_(flickerPhase, 1f, 1f, alpha).m_5752_();
    }

    /**
     * Writes a float uniform only when the shader declares it, so a shader lacking the uniform is
     * left as it is.
     */
    private static void set1(ShaderInstance shader, String name, float value) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5985_(value);
    }

}
