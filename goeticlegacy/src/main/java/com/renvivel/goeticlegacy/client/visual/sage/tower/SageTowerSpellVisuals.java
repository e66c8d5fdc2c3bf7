/*
 * Renders the tower's spell effects for each cast as additive emission passes: an attack draws a
 * wave on a rotated cube shell around the orb plus a flat aperture where the shot leaves it, and a
 * summon draws a ground circle at the target, a curved drain ribbon between orb and target, and a
 * reservoir shell around the orb. Shaders are loaded on the mod event bus; each slot is cleared
 * first, filled by its load callback, and any effect whose shader is still null is skipped. passes
 * wraps a list of casts in a BatchPass whose emission calls draw. All positions are taken relative
 * to each cast's frame bottom so they match frame.mvp, and each piece is built as TRIANGLES and
 * uploaded straight away after setup binds its shader.
 */
package com.renvivel.goeticlegacy.client.visual.sage.tower;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SageTowerSpellVisuals {
    /**
     * Shader slots stay null until the registration callback delivers them; draw checks each one
     * before use.
     */
    private static ShaderInstance wave;
    private static ShaderInstance reservoir;
    private static ShaderInstance circle;
    private static ShaderInstance flow;
    private SageTowerSpellVisuals() {
    }
    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        // Clearing first means a reload that never delivers a shader leaves its slot null, so the
        // effect is skipped instead of using an instance from the earlier load;
        // SageTowerAttackEnding is reset at the same point.
        wave = reservoir = circle = flow = null;
        SageTowerAttackEnding.clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("sage_tower_wave"), DefaultVertexFormat.f_85817_),
                loaded -> wave = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("sage_tower_reservoir"), DefaultVertexFormat.f_85817_),
                loaded -> reservoir = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("sage_tower_circle"), DefaultVertexFormat.f_85817_),
                loaded -> circle = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id("sage_tower_summon_flow"), DefaultVertexFormat.f_85817_),
                loaded -> flow = loaded);
    }
    private static ResourceLocation id(String name) { return ResourceLocation.fromNamespaceAndPath("goeticlegacy", name); }
    /**
     * The returned pass holds the given casts, time and noise texture id; the one-argument
     * emission draws full effects, the two-argument one passes bloomOnly through as the
     * RenderEmission uniform, and bodies draws nothing.
     */
    public static RiftMainRenderer.BatchPass passes(List<SageTowerCasting.Cast> casts, double now, int noise) {
        return new RiftMainRenderer.BatchPass() {
            @Override public void bodies(boolean srgb) { }
            @Override public void emission(boolean srgb) { draw(casts, now, noise, srgb, false); }
            @Override public void emission(boolean srgb, boolean bloomOnly) { draw(casts, now, noise, srgb, bloomOnly); }
        };
    }
    /**
     * Depth is tested but not written and culling is off, so both sides of shells and quads show;
     * colour blending ONE/ONE adds light onto the target while alpha ZERO/ONE leaves destination
     * alpha unchanged. It also binds the shader, so it runs before each effect.
     */
    private static void setup(ShaderInstance shader, boolean srgb, boolean only) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE, com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ZERO, com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1.0F : 0.0F);
        shader.m_173356_("RenderEmission").m_5985_(only ? 1.0F : 0.0F);
        RenderSystem.setShader(() -> shader);
    }
    /**
     * Copies a Vec3 into a three-float uniform, narrowing each component to float.
     */
    private static void vector(ShaderInstance shader, String key, Vec3 v) { shader.m_173356_(key).m_5889_((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_); }
    private static void draw(List<SageTowerCasting.Cast> casts, double now, int noise, boolean srgb, boolean only) {
        for (SageTowerCasting.Cast cast : casts) {
            SageTowerFrames.Frame frame = cast.frame();
            // Orb and target are moved into the frame's bottom-relative space, the same space
            // frame.mvp expects.
            Vec3 orb = cast.orb().displayCenter().m_82546_(frame.bottom());
            Vec3 target = cast.target().m_82546_(frame.bottom());
            double age = cast.age(now), release = cast.releaseAge();
            Matrix4f rotation = orbRotation(cast, now);
            if (cast.kind() == SageTowerCasting.Kind.ATTACK) {
                // The wave starts 0.4 before release: with release 2.0 it appears once age passes
                // 1.6.
                if (wave == null || age <= release - 0.4) continue;
                Vec3 direction = target.m_82546_(orb).m_82541_();
                // When orb and target coincide there is no usable direction, and the length check
                // skips the cast.
                if (direction.m_82556_() < 0.1) continue;
                // The shot point is where the direction leaves the rotated cube, so the aperture
                // sits on the shell surface.
                Vec3 shot = orb.m_82549_(outlet(rotation, direction));
                // Before end the envelope falls from 1.0 toward 0.24 over the last 3 units; after
                // end it fades from 0.24 over 6 units. When smooth(0) is 0, both branches give
                // 0.24 at end.
                double tail = now < cast.end() ? 0.24 + 0.76 * SageTowerCasting.smooth((cast.end() - now) / 3.0)
                        : 0.24 * (1.0 - SageTowerCasting.smooth((now - cast.end()) / 6.0));
                setup(wave, srgb, only);
                wave.m_173356_("Mvp").m_5679_(frame.mvp());
                vector(wave, "ShotPoint", shot);
                vector(wave, "OrbCenter", orb);
                wave.m_173356_("StopAge").m_5985_((float) ((cast.end() - cast.release()) / 20.0 - 0.15));
                wave.m_173356_("Age").m_5985_((float) (age - release));
                wave.m_173356_("Envelope").m_5985_((float) tail);
                // The same shader draws twice: Plane 0 for the cube shell, then Plane 1 for the
                // aperture quad. The aperture envelope ramps in from age - release = -0.2 to 0.
                wave.m_173356_("Plane").m_5985_(0.0F);
                shell(wave, orb, rotation);
                wave.m_173356_("Plane").m_5985_(1.0F);
                wave.m_173356_("Envelope").m_5985_((float) (SageTowerCasting.smooth((age - release + 0.2) / 0.2) * tail));
                aperture(wave, shot, direction);
            } else if (cast.kind() == SageTowerCasting.Kind.SUMMON) {
                if (circle != null) {
                    setup(circle, srgb, only);
                    circle.m_173356_("Mvp").m_5679_(frame.mvp());
                    circle.m_173356_("EffectTime").m_5985_((float) (now - cast.start()));
                    circle.m_173356_("StartTick").m_5985_(0.0F);
                    // The circle's own clock runs from 0 at cast start, with EndTick set to the
                    // cast's length.
                    circle.m_173356_("EndTick").m_5985_(cast.end() - cast.start());
                    vector(circle, "CircleCenter", target);
                    circle.m_173356_("Intensity").m_5985_(0.85F);
                    // Pulse ramps up over the 0.28 before release, then decays over the 0.5 after
                    // it.
                    circle.m_173356_("Pulse").m_5985_((float) (age < release
                            ? SageTowerCasting.smooth((age - release + 0.28) / 0.28) : 1.0 - SageTowerCasting.smooth((age - release) / 0.5)));
                    // Half-size 3.25 gives a 6.5-wide square at the target's height.
                    ground(circle, target, 3.25);
                }
                // The drain ribbon exists only until release.
                if (flow != null && age < release) {
                    setup(flow, srgb, only);
                    flow.m_173356_("Mvp").m_5679_(frame.mvp());
                    // Wrapping now at 24000 before dividing by 20 keeps the float Time small
                    // enough to stay precise.
                    flow.m_173356_("Time").m_5985_((float) (now % 24000.0) / 20.0F);
                    flow.m_173350_("Noise", noise);
                    drain(flow, orb, target, frame.cameraLocal(), age, release);
                }
                // Before release the radius eases from 2.05 down by 0.65, reaching 1.4 when smooth
                // reaches 1. After release it shrinks from 1.4 toward 0 over 0.6.
                double radius = age < release ? 2.05 - 0.65 * SageTowerCasting.smooth((age - release + 0.7) / 0.7)
                        : 1.4 * (1.0 - SageTowerCasting.smooth((age - release) / 0.6));
                // The reservoir begins at age 0.35 and stops once the radius has shrunk to
                // nothing.
                if (reservoir != null && age > 0.35 && radius > 0.001) {
                    setup(reservoir, srgb, only);
                    reservoir.m_173356_("Mvp").m_5679_(frame.mvp());
                    reservoir.m_173350_("Noise", noise);
                    reservoir.m_173356_("Time").m_5985_((float) (now % 24000.0) / 20.0F);
                    // Strength grows from 0.18 by up to 0.68 across the 2.35 after the reservoir
                    // appears.
                    reservoir.m_173356_("Strength").m_5985_((float) (0.18 + 0.68 * SageTowerCasting.smooth((age - 0.35) / 2.35)));
                    vector(reservoir, "FocusPoint", orb.m_82549_(outlet(rotation, target.m_82546_(orb).m_82541_())));
                    reservoir.m_173356_("Radius").m_5985_((float) radius);
                    shell(reservoir, orb, rotation);
                }
            }
        }
    }
    /**
     * Yaw turns 1.1 degrees per unit of the orb's tick field plus the fractional part of now, and
     * a fixed 9-degree tilt follows. The wave, reservoir and outlet all use this one matrix, so
     * shell and outlet line up.
     */
    static Matrix4f orbRotation(SageTowerCasting.Cast cast, double now) {
        return new Matrix4f()
                .rotateY((float) Math.toRadians((cast.orb().f_19797_ + now - Math.floor(now)) * 1.1))
                .rotateX((float) Math.toRadians(9.0));
    }
    /**
     * The direction is taken into cube-local space and scaled so its largest component equals
     * 1.257, the half-size used by shell, which puts it on a cube face. For example, local (0.5,
     * 0.2, 0.1) becomes (1.257, 0.503, 0.251) before rotating back. A near-zero direction returns
     * the zero vector.
     */
    static Vec3 outlet(Matrix4f rotation, Vec3 direction) {
        Vector3f local = new Vector3f((float) direction.f_82479_, (float) direction.f_82480_,
                (float) direction.f_82481_);
        // The rotation is copied because invert changes the matrix in place, and the caller's
        // matrix is reused afterwards.
        new Matrix4f(rotation).invert().transformDirection(local);
        float max = Math.max(Math.abs(local.x), Math.max(Math.abs(local.y), Math.abs(local.z)));
        if (max < 1.0e-4F) return Vec3.f_82478_;
        local.mul(1.257F / max);
        rotation.transformDirection(local);
        return new Vec3(local.x, local.y, local.z);
    }
    /**
     * Corners 0 to 7 encode the cube's sign pattern in their bits: bit 0 for x, bit 1 for y, bit 2
     * for z. Each face lists four corners split into triangles 0-1-2 and 0-2-3, giving 36 vertices
     * with zero UVs.
     */
    static void shell(ShaderInstance shader, Vec3 center, Matrix4f rotation) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int[] face : faces) for (int index : new int[] {0, 1, 2, 0, 2, 3}) {
            int corner = face[index];
            Vector3f p = new Vector3f((corner & 1) == 0 ? -1.257F : 1.257F, (corner & 2) == 0 ? -1.257F : 1.257F,
                    (corner & 4) == 0 ? -1.257F : 1.257F);
            rotation.transformDirection(p);
            buffer.m_5483_(center.f_82479_ + p.x, center.f_82480_ + p.y, center.f_82481_ + p.z).m_7421_(0.0F, 0.0F).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
    /**
     * A horizontal square at the centre's height, with UVs running 0 to 1 across its corners.
     */
    static void ground(ShaderInstance shader, Vec3 center, double half) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            float u = corner == 1 || corner == 2 ? 1.0F : 0.0F;
            float v = corner >= 2 ? 1.0F : 0.0F;
            buffer.m_5483_(center.f_82479_ + (u * 2.0F - 1.0F) * half, center.f_82480_, center.f_82481_ + (v * 2.0F - 1.0F) * half)
                    .m_7421_(u, v).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
    /**
     * Builds a square perpendicular to direction. The helper axis switches to X when direction is
     * nearly vertical, so the cross product cannot collapse. UVs are the same ±2.6 offsets used
     * for position.
     */
    static void aperture(ShaderInstance shader, Vec3 center, Vec3 direction) {
        Vec3 side = direction.m_82537_(Math.abs(direction.f_82480_) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 up = side.m_82537_(direction);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            float u = corner == 1 || corner == 2 ? 2.6F : -2.6F, v = corner >= 2 ? 2.6F : -2.6F;
            Vec3 p = center.m_82549_(side.m_82490_(u)).m_82549_(up.m_82490_(v));
            buffer.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(u, v).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
    /**
     * Cubic Bézier in Bernstein form; t = 0 gives a and t = 1 gives d.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double u = 1.0 - t;
        return a.m_82490_(u * u * u).m_82549_(b.m_82490_(3.0 * u * u * t)).m_82549_(c.m_82490_(3.0 * u * t * t)).m_82549_(d.m_82490_(t * t * t));
    }
    /**
     * The ribbon covers curve parameters from tail to head. Head grows over the first 0.5 of age,
     * and tail starts 0.52 before release, so the strand draws out and is then pulled toward the
     * target by release. Nothing is drawn while the span is at most 1.0e-4.
     */
    private static void drain(ShaderInstance shader, Vec3 start, Vec3 end, Vec3 eye, double age, double release) {
        double tail = SageTowerCasting.smooth((age - release + 0.52) / 0.52);
        double head = SageTowerCasting.smooth(age / 0.5);
        if (head - tail <= 1.0e-4) return;
        // Control points bend the curve out sideways from the orb and drop into the target from
        // 3.1 above it.
        Vec3 first = start.m_82520_(1.2, -0.8, 0.5), second = end.m_82520_(0.0, 3.1, 0.0);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        // 65 samples bound the 64 segments.
        Vec3[] points = new Vec3[65], sides = new Vec3[65];
        for (int i = 0; i <= 64; i++) {
            double fraction = i / 64.0, t = tail + (head - tail) * fraction;
            points[i] = bezier(start, first, second, end, t);
            // The tangent comes from a central difference, clamped to [0, 1] so the curve is not
            // sampled outside its range.
            Vec3 tangent = bezier(start, first, second, end, Math.min(1.0, t + 0.001))
                    .m_82546_(bezier(start, first, second, end, Math.max(0.0, t - 0.001))).m_82541_();
            // Width grows from 0.24 to 0.34 toward t = 1. Once the tail has moved, the first 14%
            // of the span tapers in. Spans shorter than 0.065 thin the whole ribbon in proportion.
            double width = (0.24 + 0.10 * Math.pow(t, 4.0)) * (tail == 0.0 ? 1.0 : SageTowerCasting.smooth(fraction / 0.14))
                    * Math.min(1.0, (head - tail) / 0.065);
            // Crossing the tangent with the direction to the eye gives a side vector that keeps
            // the ribbon facing the camera.
            sides[i] = tangent.m_82537_(eye.m_82546_(points[i])).m_82541_().m_82490_(width);
        }
        for (int i = 0; i < 64; i++) for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            int row = i + (corner >= 2 ? 1 : 0);
            float across = corner == 1 || corner == 2 ? 1.0F : 0.0F;
            Vec3 p = points[row].m_82549_(sides[row].m_82490_(across * 2.0F - 1.0F));
            // U runs across the ribbon (0 to 1), and V carries the curve parameter at that row.
            buffer.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(across, (float) (tail + (head - tail) * row / 64.0)).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
}
