package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Closes a beam whose far end meets a block face. The beam itself is then drawn with an open end,
 * and this draws the rest: a short tapered bridge that pinches the beam onto the face, and the
 * impact halo lying on that face.
 */
public final class BeamEndpointVisuals {
    /**
     * The longest bridge CorruptionBeamVisuals.submitContactBridge accepts, and so how far past
     * the beam end a face still counts as touched.
     */
    private static final double BRIDGE = 0.55;

    /**
     * point lies on the struck face and normal points out of it; direction runs along the beam
     * from start to end. phase offsets the halo pulse per caster.
     */
    public record Contact(Vec3 point, Vec3 normal, Vec3 direction, float phase) {
    }

    private BeamEndpointVisuals() {
    }

    /**
     * Traces the caster's beam from start to BRIDGE past its end against block colliders. A face
     * counts only when it lies within radius before the end or within BRIDGE after it; a block
     * earlier on the path, a trace starting inside a block, an unloaded caster or a degenerate
     * beam all give null, and the beam keeps its own closed end.
     */
    public static Contact contact(Vec3 start, Vec3 end, double radius, int casterId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || start == null || end == null || !Double.isFinite(radius) || radius <= 0.0) {
            return null;
        }
        double length = start.m_82554_(end);
        if (!Double.isFinite(length) || length < 0.0001) {
            return null;
        }
        Entity caster = level.m_6815_(casterId);
        if (caster == null) {
            return null;
        }
        Vec3 direction = end.m_82546_(start).m_82490_(1.0 / length);
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end.m_82549_(direction.m_82490_(BRIDGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82436_()) {
            return null;
        }
        Vec3 point = hit.m_82450_();
        double along = point.m_82546_(start).m_82526_(direction);
        if (along < length - radius || along > length + BRIDGE) {
            return null;
        }
        // The same per-entity phase the corruption beams use: up to 30 * 0.13 = 3.9 seconds.
        return new Contact(point, Vec3.m_82528_(hit.m_82434_().m_122436_()), direction,
                Math.floorMod(casterId, 31) * 0.13F);
    }

    /**
     * Does nothing for a null contact, a contact behind the camera or a non-positive gain. The
     * bridge runs from the beam end to the face when the face lies beyond the end; when the end
     * already reaches the face, it covers the last min(width, BRIDGE) before it. Its start keeps
     * the beam's width and its tip narrows onto the face. The halo scales with the width against
     * the 0.32 beam radius and fades with gain.
     */
    public static void submit(Contact contact, Vec3 end, float width, float spread, Matrix4f view,
                              Matrix4f projection, Vec3 camera, float time, float gain) {
        if (contact == null || end == null || !Float.isFinite(gain) || gain <= 0.0F
                || !Float.isFinite(width) || width <= 0.0F) {
            return;
        }
        Vec3 relative = contact.point().m_82546_(camera);
        Vector4f clip = new Matrix4f(projection).mul(view)
                .transform(new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                        (float) relative.f_82481_, 1.0F));
        if (clip.w <= 0.0F) {
            return;
        }
        float clampedGain = Math.min(1.0F, gain);
        float clampedSpread = Math.max(0.0F, Math.min(1.0F, spread));
        float pulse = time + contact.phase();
        double beyond = contact.point().m_82546_(end).m_82526_(contact.direction());
        Vec3 bridgeStart = beyond > 0.0001
                ? end
                : contact.point().m_82546_(contact.direction().m_82490_(Math.min(BRIDGE, width)));
        CorruptionBeamVisuals.submitContactBridge(bridgeStart, contact.point(), width, pulse, view, camera,
                clampedGain, clampedSpread);

        if (BeamShaders.beam == null) {
            return;
        }
        Matrix4f inverse = new Matrix4f(view).invert();
        Vector3f r = inverse.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f u = inverse.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 right = new Vec3(r.x, r.y, r.z);
        Vec3 up = new Vec3(u.x, u.y, u.z);
        Matrix4f frameView = new Matrix4f(view);
        float scale = width / 0.32F;
        ProjectileEffectBatch.trySubmit(List.of(), emission -> {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth is tested but not written, so the halo never hides the bridge or other glows.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BeamBlendState.apply();
            ShaderInstance shader = BeamShaders.beam;
            shader.m_173356_("EffectTime").m_5985_(pulse);
            shader.m_173356_("VisualGain").m_5985_(clampedGain);
            shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            BeamImpactHalo.draw(buffer, frameView, camera, contact.point(), contact.normal(), right, up,
                    pulse, scale);
            BufferUploader.m_231202_(buffer.m_231175_());
            // Later beam draws in the batch expect full gain unless they set their own.
            shader.m_173356_("VisualGain").m_5985_(1.0F);
        });
    }
}
