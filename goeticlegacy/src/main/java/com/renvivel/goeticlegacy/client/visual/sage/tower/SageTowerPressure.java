/*
 * Draws a full-screen distortion pass around Sage tower spell casts. sources() turns each cast
 * into a Source whose position, radius and intensity are derived from the cast's age relative to
 * its release age. renderSources() projects up to eight of those sources into screen space, loads
 * them into indexed uniform arrays, captures the current scene and draws one quad through the
 * registered shader. register() runs on shader reload and fills the static shader that
 * renderSources() checks before doing anything.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerPressure {
    /**
     * Set only by the registration callback; stays null if loading failed, which disables the
     * effect.
     */
    private static ShaderInstance shader;

    private SageTowerPressure() {
    }

    @SubscribeEvent public static void register(RegisterShadersEvent event) {
        // Cleared first so a failed reload leaves null instead of an instance from the previous
        // resource set.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sage_tower_pressure"), DefaultVertexFormat.f_85814_), value -> shader = value);
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Sage tower pressure shader unavailable; skipping optional screen effect", failure);
        }
    }

    /**
     * Each field feeds one slot of the shader's per-source uniforms; the sources() path always
     * passes 0 for blueWhite and beamRadius, so those slots fall back to their defaults in
     * renderSources().
     */
    public record Source(Vec3 center, Vec3 end, double radius, double axis, double progress, double phase, double burst, double burstAge, double channel, float blueWhite, double beamRadius) {
    }

    /**
     * Builds one Source per cast except non-attack casts that are already 0.5 or more past
     * release, which are dropped; phase grows quadratically with age, e.g. age 1 gives 0.4 + 0.45
     * + 0.4 = 1.25.
     */
    public static List<Source> sources(List<SageTowerCasting.Cast> casts, double now) {
        List<Source> result = new ArrayList<>();
        for (SageTowerCasting.Cast cast : casts) {
            double age = cast.age(now), release = cast.releaseAge();
            double curve, power, burstPower, radius, axis, color;
            Vec3 center, end = cast.target(), orb = cast.orb().displayCenter();
            if (cast.kind() == SageTowerCasting.Kind.ATTACK) {
                // The smoothing argument runs from 0 at age = release - 0.42 to 1 at release +
                // 0.14, so the center starts leaving the orb just before release.
                curve = SageTowerCasting.smooth((age - release + 0.42) / 0.56);
                Vec3 burst = orb.m_82549_(SageTowerSpellVisuals.outlet(SageTowerSpellVisuals.orbRotation(cast, now), end.m_82546_(orb).m_82541_()));
                center = orb.m_165921_(burst, curve);
                // Fades everything out over the last 4 units of time before cast.end().
                double fade = SageTowerCasting.smooth((cast.end() - now) / 4.0);
                // Crossfades from the charge ramp (age / release) to a steady 0.82 as curve goes
                // from 0 to 1.
                power = (SageTowerCasting.smooth(age / release) * (1 - curve) + 0.82 * curve) * fade;
                // Before release the burst ramps up over the last 0.2; after it the burst settles
                // from 1 toward 0.76 over 0.32.
                burstPower = (age < release ? SageTowerCasting.smooth((age - release + 0.2) / 0.2) : 1 - 0.24 * SageTowerCasting.smooth((age - release) / 0.32)) * fade;
                radius = 4.7 - 1.2 * curve;
                axis = 1;
                color = curve;
                result.add(new Source(center, end, radius, axis, power, 0.4 + age * 0.45 + age * age * 0.4, burstPower, Math.max(0, age - release), color, 0, 0));
            } else {
                // The non-attack effect fully fades 0.5 after release, so later ages produce no
                // source at all.
                if (age >= release + 0.5) continue;
                // Motion toward a point 0.3 above the target starts at age 0.5 and completes at
                // release; the radius shrinks from 4.7 to 3.7 and axis from 1 to 0.22 over the
                // same span.
                curve = SageTowerCasting.smooth((age - 0.5) / (release - 0.5));
                center = orb.m_165921_(end.m_82520_(0, 0.3, 0), curve);
                // Rises to at most 0.78 by release, then fades to zero over the next 0.5.
                power = 0.78 * SageTowerCasting.smooth(age / release) * (age < release ? 1 : 1 - SageTowerCasting.smooth((age - release) / 0.5));
                radius = 4.7 - curve;
                axis = 1 - 0.78 * curve;
                color = burstPower = 0;
                result.add(new Source(center, end, radius, axis, power, 0.4 + age * 0.45 + age * age * 0.4, burstPower, Math.max(0, age - release), color, 0, 0));
            }
        }
        return result;
    }

    public static void render(List<SageTowerCasting.Cast> casts, WorldVisualFrame frame, double now) {
        renderSources(sources(casts, now), frame);
    }

    public static void renderSources(List<Source> sources, WorldVisualFrame frame) {
        // Nothing is drawn and no GL state is touched unless the shader loaded and there is at
        // least one source.
        if (shader == null || sources.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int depth = main.m_83980_();
        // Only draw while the main target is bound and writes to a single draw buffer
        if (depth <= 0 || !GL11.glIsTexture(depth) || GL11.glGetInteger(36006) != main.f_83920_) return;
        for (int unit = 1; unit < GL11.glGetInteger(34852); unit++) if (GL11.glGetInteger(34853 + unit) != 0) return;
        try (EffectRenderState saved = new EffectRenderState()) {
            Vec3 camera = new Vec3(frame.cameraX(), frame.cameraY(), frame.cameraZ());
            Matrix4f vp = new Matrix4f(frame.projection()).mul(frame.view());
            int count = 0;
            for (Source source : sources) {
                // The uniform arrays hold eight entries, so sources past the eighth accepted one
                // are ignored.
                if (count >= 8) break;
                Vec3 center = source.center();
                double radius = source.radius(), progress = source.progress(), burst = source.burst();
                Vec3 relative = center.m_82546_(camera);
                Vector4f focus = project(vp, relative);
                // Sources behind or almost at the camera plane, or with negligible combined
                // intensity, use no slot.
                if (focus.w <= 0.05 || progress + burst < 0.0001) continue;
                Vector4f end = project(vp, source.end().m_82546_(camera));
                // Maps clip-space x and y from [-1, 1] to [0, 1] screen coordinates.
                float u = focus.x / focus.w * 0.5f + 0.5f, v = focus.y / focus.w * 0.5f + 0.5f;
                // Projected radius as a fraction of screen height, capped at 0.46; e.g. radius
                // 4.7, m11 1.5 and w 10 give 4.7 * 1.5 / 10 * 0.5 ≈ 0.35.
                float projected = (float) Math.min(0.46, radius * Math.abs(frame.projection().m11()) / focus.w * 0.5);
                // Horizontal extent is scaled by the target's height-to-width ratio so the circle
                // test is done in u units; sources wholly off screen are skipped.
                if (u + projected * main.f_83916_ / main.f_83915_ < 0 || u - projected * main.f_83916_ / main.f_83915_ > 1
                        || v + projected < 0 || v - projected > 1) continue;
                // Fourth component is camera distance minus 1.3, clamped at zero.
                shader.m_173356_("Sources[" + count + "]").m_5805_(u, v, projected, (float) Math.max(0, relative.m_82553_() - 1.3));
                shader.m_173356_("Timing[" + count + "]").m_5805_((float) progress, (float) source.phase(), (float) burst, (float) source.burstAge());
                // An explicit beam radius is projected like the main radius; otherwise a fixed
                // screen width of 0.017 is used.
                float beamWidth = source.beamRadius() > 0 ? (float) (source.beamRadius() * Math.abs(frame.projection().m11()) / focus.w * 0.5) : 0.017f;
                shader.m_173356_("Widths[" + count + "]").m_5985_(beamWidth);
                shader.m_173356_("Shape[" + count + "]").m_5805_(1, (float) source.axis(), (float) source.channel(), source.blueWhite());
                // If the end point is behind the camera, the end collapses onto the source's own
                // screen position.
                shader.m_173356_("Ends[" + count + "]").m_7971_(end.w > 0.05 ? end.x / end.w * 0.5f + 0.5f : u, end.w > 0.05 ? end.y / end.w * 0.5f + 0.5f : v);
                count++;
            }
            // Returning here still closes the saved render state through try-with-resources.
            if (count == 0) return;
            shader.m_173356_("Count").m_142617_(count);
            // The inverse view-projection lets the shader rebuild world positions from the depth
            // texture.
            shader.m_173356_("InverseMvp").m_5679_(new Matrix4f(vp).invert());
            // The scene must be copied before the quad draws over the main target, so the shader
            // reads the unmodified image.
            ScreenSceneCapture.capture(main);
            RenderSystem.setShader(() -> shader);
            // If the captured scene cannot be bound, the pass is abandoned before any geometry is
            // drawn.
            if (!ScreenSceneCapture.bind(shader, "Scene", shader.m_173356_("Resolution"))) return;
            shader.m_173350_("Depth", depth);
            RenderSystem.setShaderTexture(1, depth);
            RenderSystem.disableBlend();
            // Depth test and writes are off so the quad covers every pixel and leaves the depth
            // buffer untouched.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            // Four NDC corners as a triangle strip cover the whole viewport with two triangles.
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
            // Samplers are reset to 0 after drawing so the scene and depth textures stay unbound
            // from this shader.
            shader.m_173350_("Scene", 0);
            shader.m_173350_("Depth", 0);
            shader.m_173362_();
        }
    }

    /**
     * Multiplies the camera-relative point with w = 1; callers divide by the returned w themselves
     * and treat w <= 0.05 as behind the camera.
     */
    private static Vector4f project(Matrix4f vp, Vec3 point) {
        return vp.transform(new Vector4f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_, 1));
    }
}
