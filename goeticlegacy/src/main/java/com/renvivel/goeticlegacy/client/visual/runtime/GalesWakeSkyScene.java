/*
 * Builds a frozen sky from a snapshot of world values and replays it into each face of a scene
 * capture. world reads the live client level into a validated State, and the constructor bakes
 * that State into static vertex buffers, one Part per sky element. draw clears the bound target to
 * the fog colour and draws the parts in the order they were added, with depth testing off, so each
 * part paints over earlier ones. close frees the meshes and leaves the shader untouched.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager.DestFactor;
import com.mojang.blaze3d.platform.GlStateManager.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class GalesWakeSkyScene implements GalesWakeSceneViewCapture.Replay, AutoCloseable {
    /**
     * Values are checked once here, so draw never has to handle NaN colours, a non-positive fogEnd
     * or a malformed sunrise colour. moonPhase is not range-checked; the constructor wraps it with
     * floorMod.
     */
    record State(
            Vec3 sky,
            Vec3 fog,
            float timeOfDay,
            float stars,
            float rain,
            int moonPhase,
            float fogEnd,
            boolean belowHorizon,
            float[] sunrise
    ) {
        State {
            if (sky == null || fog == null || !Double.isFinite(sky.m_82556_())
                    || !Double.isFinite(fog.m_82556_()) || !Float.isFinite(timeOfDay)
                    || !Float.isFinite(stars) || !Float.isFinite(rain)
                    || !Float.isFinite(fogEnd)
                    || fogEnd <= 0.0F) {
                throw new IllegalArgumentException("Invalid frozen sky inputs");
            }
            // The array is cloned before the length check, and the accessor clones again, so
            // neither the caller nor a reader can change the stored colour. A null sunrise is
            // allowed and means no dawn fan is built.
            sunrise = sunrise == null ? null : sunrise.clone();
            if (sunrise != null && sunrise.length != 4) {
                throw new IllegalArgumentException("Invalid sunrise color");
            }
        }

        public float[] sunrise() {
            return sunrise == null ? null : sunrise.clone();
        }
    }

    private record Part(VertexBuffer mesh, int texture, int mode, boolean additive, float brightness) {}

    static State world(Minecraft mc, float partialTick) {
        ClientLevel level = mc.f_91073_;
        Camera camera = mc.f_91063_.m_109153_();
        // The effects class is compared exactly, so a subclass of OverworldEffects is rejected as
        // well. Every listed condition throws rather than producing a partial State.
        if (level == null || mc.f_91074_ == null
                || level.m_104583_().getClass() != DimensionSpecialEffects.OverworldEffects.class
                || camera.m_167685_() != FogType.NONE
                || mc.f_91074_.m_21023_(MobEffects.f_19610_)
                || mc.f_91074_.m_21023_(MobEffects.f_216964_)
                || mc.f_91065_.m_93090_().m_93715_()) {
            throw new IllegalStateException("Sky probe supports normal overworld air without blindness/darkness/custom dimension fog only");
        }
        // The fog colour is whatever the render system holds when world is called, so the result
        // depends on where in the frame the call happens.
        float[] fog = RenderSystem.getShaderFogColor();
        return new State(level.m_171660_(camera.m_90583_(), partialTick),
                new Vec3(fog[0], fog[1], fog[2]),
                level.m_46942_(partialTick), level.m_104811_(partialTick),
                level.m_46722_(partialTick), level.m_46941_(),
                mc.f_91063_.m_109152_(),
                camera.m_90583_().f_82480_ < level.m_6106_().m_171687_(level),
                level.m_104583_().m_7518_(level.m_46942_(partialTick), partialTick));
    }

    private final State state;
    private final ShaderInstance shader;
    private final List<Part> parts = new ArrayList<>();
    private boolean closed;

    GalesWakeSkyScene(State state, ShaderInstance shader, int sun, int moon) {
        this.state = state;
        this.shader = shader;
        // This check runs after the fields are set but before any mesh is built, so a failure here
        // leaves parts empty. Later failures close the meshes built so far through the catch
        // below.
        if (sun <= 0 || moon <= 0) {
            throw new IllegalArgumentException("Missing original sun/moon textures");
        }
        try {
            disc(16.0F, state.sky(), sun);
        float[] dawn = state.sunrise();
        if (dawn != null) {
            // The fan is flipped by PI when sin(timeOfDay * 2PI) is negative. Example: timeOfDay
            // 0.75 gives sin(1.5PI) = -1, so it is flipped, while 0.25 gives +1 and it is not.
            Matrix4f transform = new Matrix4f().rotateX((float) (Math.PI / 2.0))
                    .rotateZ(Math.sin(state.timeOfDay() * Math.PI * 2.0) < 0 ? (float) Math.PI : 0.0F)
                    .rotateZ((float) (Math.PI / 2.0));
            BufferBuilder b = begin(VertexFormat.Mode.TRIANGLE_FAN);
            vertex(b, transform, 0, 100, 0, dawn[0], dawn[1], dawn[2], dawn[3], 0, 0);
            // i runs from 0 to 16, giving 17 rim points, so the last point repeats the first and
            // closes the fan. Rim alpha is 0 against the centre's dawn[3], which fades the fan
            // outward.
            for (int i = 0; i <= 16; i++) {
                float angle = (float) (i * Math.PI * 2.0 / 16);
                float s = (float) Math.sin(angle);
                float c = (float) Math.cos(angle);
                vertex(b, transform, s * 120.0F, c * 120.0F, -c * 40.0F * dawn[3],
                        dawn[0], dawn[1], dawn[2], 0, 0, 0);
            }
            add(b, sun, 2, false, 1.0F);
        }
        // The sun at y = 100 and the moon at y = -100 share this rotation, so they stay opposite
        // each other as timeOfDay advances.
        Matrix4f orbit = new Matrix4f().rotateY((float) (-Math.PI / 2.0))
                .rotateX(state.timeOfDay() * (float) Math.PI * 2.0F);
        BufferBuilder b = begin(VertexFormat.Mode.QUADS);
        vertex(b, orbit, -30, 100, -30, 1, 1, 1, 1, 0, 0);
        vertex(b, orbit, 30, 100, -30, 1, 1, 1, 1, 1, 0);
        vertex(b, orbit, 30, 100, 30, 1, 1, 1, 1, 1, 1);
        vertex(b, orbit, -30, 100, 30, 1, 1, 1, 1, 0, 1);
        add(b, sun, 1, true, 1.0F - state.rain());
        // Moon texture is a 4x2 grid of phases
        int phase = Math.floorMod(state.moonPhase(), 8);
        // Example: phase 5 gives u = 0.25 and v = 0.5, which selects the cell from (0.25, 0.5) to
        // (0.5, 1.0). A moonPhase of -1 wraps to 7, giving u = 0.75 and v = 0.5.
        float u = phase % 4 / 4.0F;
        float v = phase / 4 / 2.0F;
        b = begin(VertexFormat.Mode.QUADS);
        vertex(b, orbit, -20, -100, 20, 1, 1, 1, 1, u + 0.25F, v + 0.5F);
        vertex(b, orbit, 20, -100, 20, 1, 1, 1, 1, u, v + 0.5F);
        vertex(b, orbit, 20, -100, -20, 1, 1, 1, 1, u, v);
        vertex(b, orbit, -20, -100, -20, 1, 1, 1, 1, u + 0.25F, v);
        add(b, moon, 1, true, 1.0F - state.rain());
        if (state.stars() > 0) {
            stars(orbit, sun);
        }
        if (state.belowHorizon()) {
            disc(-4.0F, Vec3.f_82478_, sun);
        }
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * Builds a fan with a centre and 9 rim points from -180 to 180 degrees in 45 degree steps,
     * where the first and last rim points coincide. Multiplying x by signum(y) mirrors the rim for
     * a negative y, which reverses the winding of the disc below the horizon.
     */
    private void disc(float y, Vec3 color, int texture) {
        BufferBuilder b = begin(VertexFormat.Mode.TRIANGLE_FAN);
        Matrix4f m = new Matrix4f();
        vertex(b, m, 0, y, 0, (float) color.f_82479_, (float) color.f_82480_, (float) color.f_82481_, 1, 0, 0);
        for (int angle = -180; angle <= 180; angle += 45) {
            double radians = Math.toRadians(angle);
            vertex(b, m, (float) (Math.signum(y) * 512.0F * Math.cos(radians)), y,
                    (float) (512.0 * Math.sin(radians)), (float) color.f_82479_,
                    (float) color.f_82480_, (float) color.f_82481_, 1, 0, 0);
        }
        add(b, texture, 0, false, 1.0F);
    }

    private void stars(Matrix4f orbit, int texture) {
        BufferBuilder b = begin(VertexFormat.Mode.QUADS);
        // The fixed seed gives the same star layout on every construction. Four draws happen for
        // every candidate, even rejected ones, and the spin draw only for kept ones, so reordering
        // any draw moves every later star.
        RandomSource random = RandomSource.m_216335_(10842L);
        for (int i = 0; i < 1500; i++) {
            double x = random.m_188501_() * 2.0F - 1.0F;
            double y = random.m_188501_() * 2.0F - 1.0F;
            double z = random.m_188501_() * 2.0F - 1.0F;
            double size = 0.15F + random.m_188501_() * 0.1F;
            double len = x * x + y * y + z * z;
            // Keep only points inside the unit sphere and away from its centre
            if (len >= 1 || len <= 0.01) {
                continue;
            }
            // A kept point is scaled to unit length and then placed at radius 100. This is a quad
            // with a half-size between 0.15 and 0.25, rotated by spin and turned by azimuth and
            // elevation to face the centre.
            double inv = 1.0 / Math.sqrt(len);
            x *= inv;
            y *= inv;
            z *= inv;
            double az = Math.atan2(x, z);
            double sa = Math.sin(az);
            double ca = Math.cos(az);
            double el = Math.atan2(Math.sqrt(x * x + z * z), y);
            double se = Math.sin(el);
            double ce = Math.cos(el);
            double spin = random.m_188500_() * Math.PI * 2;
            double ss = Math.sin(spin);
            double cs = Math.cos(spin);
            // Corners in j order are (-, -), (-, +), (+, +), (+, -) times size. For j = 1, ((1 &
            // 2) - 1) = -1 and (((2) & 2) - 1) = +1. This walks around the square in order, as
            // QUADS needs.
            for (int j = 0; j < 4; j++) {
                double offsetX = ((j & 2) - 1) * size;
                double offsetY = (((j + 1) & 2) - 1) * size;
                double rotatedX = offsetX * cs - offsetY * ss;
                double rotatedY = offsetY * cs + offsetX * ss;
                double tilt = -rotatedX * ce;
                vertex(b, orbit, (float) (x * 100.0 + tilt * sa - rotatedY * ca),
                        (float) (y * 100.0 + rotatedX * se),
                        (float) (z * 100.0 + rotatedY * sa + tilt * ca), 1, 1, 1, 1, 0, 0);
            }
        }
        // Example: stars 0.5 and rain 0.2 give a brightness of 0.4. Because this part uses mode 2
        // and is additive, draw also applies 0.4 to the rgb channels.
        add(b, texture, 2, true, state.stars() * (1.0F - state.rain()));
    }

    /**
     * Each begin is followed by add before the next begin; the constructor and its helpers keep
     * that order.
     */
    private static BufferBuilder begin(VertexFormat.Mode mode) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(mode, DefaultVertexFormat.f_85818_);
        return b;
    }

    private static void vertex(
            BufferBuilder b,
            Matrix4f matrix,
            float x,
            float y,
            float z,
            float r,
            float g,
            float blue,
            float alpha,
            float u,
            float v
    ) {
        b.m_252986_(matrix, x, y, z).m_85950_(r, g, blue, alpha).m_7421_(u, v).m_5752_();
    }

    /**
     * A Part is added only after its upload succeeds, so parts holds only meshes that close must
     * free. A failed mesh is closed here, and VertexBuffer.m_85931_ runs in every case.
     */
    private void add(BufferBuilder b, int texture, int mode, boolean additive, float brightness) {
        VertexBuffer mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            mesh.m_85921_();
            mesh.m_231221_(b.m_231175_());
            this.parts.add(new Part(mesh, texture, mode, additive, brightness));
        } catch (RuntimeException | Error failure) {
            mesh.close();
            throw failure;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    @Override
    public void draw(RenderTarget target, int face, Matrix4f projection, Matrix4f view) {
        if (this.closed) {
            throw new IllegalStateException("Closed sky replay");
        }
        // Only colour attachment 0 of the framebuffer bound by the caller is cleared, to the fog
        // colour with alpha 1. The depth buffer is left as it is.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[]{
                (float) state.fog().f_82479_, (float) state.fog().f_82480_,
                (float) state.fog().f_82481_, 1.0F
        });
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        this.shader.m_173356_("SkyFogColor").m_5805_((float) state.fog().f_82479_,
                (float) state.fog().f_82480_, (float) state.fog().f_82481_, 1.0F);
        this.shader.m_173356_("SkyFogEnd").m_5985_(state.fogEnd());
        try {
            for (Part part : this.parts) {
                if (part.mode() == 0) {
                    RenderSystem.disableBlend();
                } else {
                    RenderSystem.enableBlend();
                    if (part.additive()) {
                        // The rgb channels add source times its alpha onto the destination, while
                        // the written alpha becomes the source alpha alone.
                        RenderSystem.blendFuncSeparate(SourceFactor.SRC_ALPHA, DestFactor.ONE,
                                SourceFactor.ONE, DestFactor.ZERO);
                    } else {
                        RenderSystem.defaultBlendFunc();
                    }
                }
                this.shader.m_173356_("Mode").m_142617_(part.mode());
                // Only mode 2 additive parts, which are the stars, scale rgb. Sun and moon use rgb
                // 1 with alpha 1 - rain, and the remaining parts use brightness 1.
                float rgb = part.mode() == 2 && part.additive() ? part.brightness() : 1.0F;
                this.shader.m_173356_("ColorScale").m_5805_(rgb, rgb, rgb, part.brightness());
                this.shader.m_173350_("SkyTexture", part.texture());
                part.mesh().m_85921_();
                part.mesh().m_253207_(view, projection, this.shader);
            }
        } finally {
            // Puts back the depth test with GL_LESS, depth writes and default blending that
            // prepare in the capture class sets, and does not rebind the framebuffer, which the
            // capture checks after each face.
            VertexBuffer.m_85931_();
            this.shader.m_173362_();
            this.shader.m_173350_("SkyTexture", 0);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LESS);
        }
    }

    @Override
    public void close() {
        // Can be called more than once. After close, parts is empty and draw throws.
        if (!this.closed) {
            this.parts.forEach(p -> p.mesh().close());
            this.parts.clear();
            this.closed = true;
        }
    }
}
