/*
 * Draws white feathers into a mask target on a sphere of radius 72, but only between 12.8 and 50
 * seconds into an event. render swaps in the given view and projection and loops over 18 emitters
 * of 6 leaks each. Each feather's placement, spin, drift and size come from hash values of its
 * indices and from the event time. Positions live in a (u, v) square of longitude and latitude.
 * wrapSphere folds them back over the poles before vertex maps each corner to 3D. Because every
 * value is seeded, the same event time always gives the same picture.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

final class PersonalCourtFeatherMaskRenderer {

    private static final double PI = Math.PI;
    private static final double SKY_RADIUS = 72.0D;

    private PersonalCourtFeatherMaskRenderer() {}

    static void render(RenderTarget target, Matrix4f projection, Matrix4f gameplayView, float eventTime) {
        // These two calls run before the time check, so they happen on every call, including
        // outside the feather window.
        target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        target.m_83954_(Minecraft.f_91002_);
        // Feathers are only drawn between 12.8 and 50 seconds into the event.
        if (eventTime < 12.8F || eventTime > 50.0F) {
            return;
        }
        // The old projection is copied and the model-view stack is pushed here, then both are
        // restored at the end; the push and pop must stay paired, or later rendering inherits
        // these matrices.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        modelView.m_252931_(gameplayView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        target.m_83947_(true);
        // With depth testing, depth writes and blending all off, each feather writes plain opaque
        // white, and overlapping feathers simply stay white.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // Culling is off so triangles draw whatever their winding, which rotation and the fold
        // over a pole can flip.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        final int emitters = 18;
        final int leaksPerEmitter = 6;
        // path steps by 0.263 per emitter, wrapped into [0, 1), which spreads the sources around
        // the longitude; emitter 0 sits near 0.09 and emitter 1 near 0.353, plus a small seeded
        // shift.
        for (int emitter = 0; emitter < emitters; emitter++) {
            double emitterSeed = hash12(emitter * 4.17D + 2.0D, 61.3D);
            double path = fract(0.09D + emitter * 0.263D + emitterSeed * 0.08D);
            double baseU = path;
            // Sources sit in a seeded band of the sky.
            double baseV = mix(0.24D, 0.78D, hash12(emitter, 72.1D));
            // Each emitter gets a slightly different flow direction within a narrow range.
            double flow = mix(-0.30D, -0.07D, hash12(emitter, 81.7D));
            double flowX = Math.cos(flow);
            double flowY = -Math.sin(flow);
            double sideX = -flowY;
            double sideY = flowX;
            // Emitters start 0.58 s apart from 15.8 s, each delayed by up to 0.24 s more; emitter
            // 17 starts at about 25.66 s or later, and leaks within an emitter follow 0.11 s
            // apart.
            double leakBirth = 15.8D + emitter * 0.58D + emitterSeed * 0.24D;

            // Every emitter has one source point. Leaks leave it and travel generally along the flow,
            // while each one's seeded orbit sends it to a different place.
            double fanU = baseU + flowX * mix(-0.035D, 0.040D, emitterSeed);
            double fanV = baseV + flowY * mix(-0.035D, 0.040D, emitterSeed);

            for (int leak = 0; leak < leaksPerEmitter; leak++) {
                double local = hash12(emitter * 7.1D + leak, leak + 41.0D);
                double age = eventTime - (leakBirth + leak * 0.11D);
                // Unborn leaks are skipped, so the feather count grows over time to at most 108.
                if (age < 0.0D) {
                    continue;
                }

                // freeTravel rises from 0 to 1 over nine seconds of age and widens the orbit and
                // sway by up to 2.45 times. releaseCurve reaches 1 after 0.34 s and scales the
                // whole offset, so a new leak starts exactly on the fan point.
                double freeTravel = smooth(age / 9.0D);
                double releaseCurve = smooth(age / 0.34D);
                // Spin is 1.25 to 2.05 radians per second, negative when local is below 0.5.
                double spin = mix(1.25D, 2.05D, local) * (local < 0.5D ? -1.0D : 1.0D);
                // The radius grows as 1 - exp(-0.72 * age), reaching about 0.51 of its full value
                // at age 1.
                double orbitRadius = (1.0D - Math.exp(-age * 0.72D))
                        * mix(0.018D, 0.040D, local) * (1.0D + freeTravel * 1.45D);
                double orbitAngle = spin * age + local * PI * 2.0D;
                // The orbit is an ellipse: the full radius along the flow and 0.72 of it across.
                double orbitX = flowX * Math.cos(orbitAngle) * orbitRadius
                        + sideX * Math.sin(orbitAngle) * orbitRadius * 0.72D;
                double orbitY = flowY * Math.cos(orbitAngle) * orbitRadius
                        + sideY * Math.sin(orbitAngle) * orbitRadius * 0.72D;
                double drift = age * mix(0.018D, 0.032D, local);
                double freeX = flowX * drift;
                // A small seeded extra drift along v on top of the flow.
                double freeY = flowY * drift + age * mix(0.010D, 0.022D, 1.0D - local);
                double sway = mix(0.0035D, 0.0070D, local) * (1.0D + freeTravel * 1.45D)
                        * (1.0D - Math.exp(-age * 1.20D));
                double curlU = (Math.sin(age * 1.73D + local * 31.0D)
                        + 0.42D * Math.sin(age * 3.91D + local * 9.0D)) * sway;
                double curlV = (Math.cos(age * 1.31D + local * 17.0D)
                        + 0.38D * Math.cos(age * 3.27D + local * 23.0D)) * sway;

                // For example, at age 0.17 s releaseCurve is smooth(0.5) = 0.5, so the leak has
                // moved half of its computed offset away from the fan point.
                double u = fanU + (orbitX + freeX + curlU) * releaseCurve;
                double v = fanV + (orbitY + freeY + curlV) * releaseCurve;
                double[] uv = wrapSphere(u, v);
                double rotation = -flow + orbitAngle * mix(0.72D, 1.34D, local)
                        + Math.sin(age * 2.3D + local * 13.0D) * 0.32D;
                // launchScale grows the feather from 18% to full size during the release, and
                // lifeScale grows it up to 2.15 times over ten seconds.
                double launchScale = mix(0.18D, 1.0D, releaseCurve);
                double lifeScale = mix(1.0D, 2.15D, smooth(age / 10.0D));
                double size = mix(0.0075D, 0.0130D, local) * launchScale * lifeScale;
                emitFeather(builder, uv[0], uv[1], rotation, size, local);
            }
        }

        // All feathers go out in a single draw, after which culling and both matrices are
        // restored.
        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.enableCull();
        modelView.m_85849_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(oldProjection, VertexSorting.f_276450_);
    }

    /**
     * The triangles (A, B, C) and (A, C, D) share the edge A-C; the seed pushes corners B and D
     * outward a little.
     */
    private static void emitFeather(BufferBuilder builder, double u, double v,
                                    double rotation, double size, double seed) {
        // One feather on the sky sphere, built from two triangles sharing an edge.
        vertex(builder, u, v, rotation, size, -0.58D, -0.40D);
        vertex(builder, u, v, rotation, size,  0.78D, -0.16D - seed * 0.10D);
        vertex(builder, u, v, rotation, size,  0.14D,  0.02D);

        vertex(builder, u, v, rotation, size, -0.58D, -0.40D);
        vertex(builder, u, v, rotation, size,  0.14D,  0.02D);
        vertex(builder, u, v, rotation, size, -0.20D,  0.58D + seed * 0.12D);
    }

    /**
     * Rotates the local corner by rotation, scales it by size, offsets it in (u, v) and wraps it.
     * u then maps to longitude from -π to π and v to latitude from -π/2 to π/2. For example, u =
     * 0.5, v = 0.5 gives (72, 0, 0), and v = 1 gives (0, 72, 0).
     */
    private static void vertex(BufferBuilder builder, double u, double v, double rotation,
                               double size, double localX, double localY) {
        double cosR = Math.cos(rotation);
        double sinR = Math.sin(rotation);
        double du = (localX * cosR - localY * sinR) * size;
        double dv = (localX * sinR + localY * cosR) * size;
        double[] spherical = wrapSphere(u + du, v + dv);
        double longitude = (spherical[0] - 0.5D) * PI * 2.0D;
        double latitude = (spherical[1] - 0.5D) * PI;
        double cosLatitude = Math.cos(latitude);
        builder.m_5483_(
                Math.cos(longitude) * cosLatitude * SKY_RADIUS,
                Math.sin(latitude) * SKY_RADIUS,
                Math.sin(longitude) * cosLatitude * SKY_RADIUS
        ).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * Crossing a pole mirrors v and turns u by half, so u = 0.2, v = 1.1 becomes u = 0.7, v = 0.9.
     * At most three folds are applied; v is then clamped to [0, 1] and u is wrapped into [0, 1).
     */
    private static double[] wrapSphere(double u, double v) {
        for (int guard = 0; guard < 3; guard++) {
            if (v > 1.0D) {
                v = 2.0D - v;
                u += 0.5D;
            } else if (v < 0.0D) {
                v = -v;
                u += 0.5D;
            }
        }
        return new double[] {fract(u), Math.max(0.0D, Math.min(1.0D, v))};
    }

    /**
     * Returns a deterministic value in [0, 1) from two inputs, so the same emitter and leak
     * indices give the same values every frame.
     */
    private static double hash12(double x, double y) {
        double px = fract(x * 0.1031D);
        double py = fract(y * 0.1031D);
        double pz = px;
        double dot = px * (py + 33.33D) + py * (pz + 33.33D) + pz * (px + 33.33D);
        px += dot;
        py += dot;
        pz += dot;
        return fract((px + py) * pz);
    }

    /**
     * Clamps to [0, 1] and applies 3t² - 2t³, whose slope is zero at both ends; smooth(0.5) = 0.5.
     */
    private static double smooth(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        return t * t * (3.0D - 2.0D * t);
    }

    private static double mix(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Subtracting the floor also maps negative values into [0, 1): fract(-0.25) = 0.75.
     */
    private static double fract(double value) { return value - Math.floor(value); }
}
