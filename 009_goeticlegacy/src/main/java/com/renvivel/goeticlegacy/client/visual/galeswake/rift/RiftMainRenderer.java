/*
 * Draws the main rift effect for every rift entity passed in. render picks an animation time for
 * each rift, builds its mesh frame and projection-view-model matrix into Draw records, and hands
 * the list to renderBatch. renderBatch draws the interior bodies with the interior shader and the
 * edge and strip emission with their shaders. It draws either straight to the bound framebuffer or
 * through the HDR targets in TARGETS, where emission is blurred in four separable passes and
 * composited with the base copy. TARGETS, PREPARED_TEXTURES and targetFailureLogged persist across
 * frames until reset clears them on the render thread.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeRiftPose;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class RiftMainRenderer {

    /**
     * One rift ready to draw: the mesh frame for its visual age, its combined
     * projection-view-model matrix, the camera position in the rift's local frame, and its age in
     * seconds.
     */
    public record Draw(RiftSweepMesh.Frame frame, Matrix4f mvp, Vec3 cameraLocal, double age) {}
    /**
     * Shared HDR targets, resized to the output on each post-processed batch and released by
     * reset.
     */
    private static final Targets TARGETS = new Targets();
	/**
	 * Set after the first target allocation failure so the warning is logged once until reset.
	 */
	private static boolean targetFailureLogged;
	/**
	 * Texture ids whose mip chain is already built; Set.add returning true marks the first use of
	 * an id.
	 */
	private static final Set<Integer> PREPARED_TEXTURES = new HashSet<>();

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "textures/effect/rift_main/" + name + ".png");
    }

	private static final ResourceLocation NOISE =
			texture("electric_noises");
	private static final ResourceLocation CRACKS =
			texture("trail_cracked_hollow");

	private RiftMainRenderer() {}

	/**
	 * Collects a Draw for each rift that is within its ten-second life and has a visible mesh,
	 * then issues them all in one batch with bloom on; does nothing without a level or when no
	 * rift qualifies.
	 */
	public static void render(RenderLevelStageEvent event,
			List<GalesWakeRiftEntity> entities) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || entities.isEmpty()) return;
		// Time in ticks including the partial tick, so the animation moves smoothly between ticks.
		double now = mc.f_91073_.m_46467_() + event.getPartialTick();
		Vec3 camera = event.getCamera().m_90583_();
		ArrayList<Draw> draws = new ArrayList<>();
		for (GalesWakeRiftEntity rift : entities) {
            // Age in seconds at 20 ticks per second; a born value of 0 or less falls back to
            // f_19797_ / 20, clamped just below 10 so the range check below does not drop it.
            double age = rift.born() > 0L ? (now - rift.born()) / 20.0 : Math.min(rift.f_19797_ / 20.0, 9.999);
			if (age < 0.0 || age >= 10.0) continue;
            // Opening plays through, the sweep holds mid-way, then closes near end of life
            double mainEnd = 10.0 - 0.8;
            // Example: age 0.3 stays 0.3, age 5 holds at 0.56, and age 9.5 (past mainEnd 9.2)
            // gives 0.56 + 0.3 * 0.3 = 0.65.
            double visualAge = age < 0.56 ? age :
                age > mainEnd ? 0.56 + 0.3 * (age - mainEnd) : 0.56;
            if (visualAge >= 0.8) continue;
			RiftSweepMesh.Frame mesh = RiftSweepMesh.at(visualAge);
			if (!mesh.visible()) continue;
			GalesWakeRiftPose pose = rift.pose();
			Matrix4f model = model(pose, camera);
			Matrix4f view = new Matrix4f()
					.rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
					.rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f));
			// Multiplied as projection * view * model, so mesh vertices can be supplied in
			// rift-local space.
			Matrix4f mvp = new Matrix4f(event.getProjectionMatrix()).mul(view).mul(model);
			// The camera is also stored in rift-local coordinates for the body shader's
			// CameraLocal uniform.
			draws.add(new Draw(mesh, mvp, pose.toLocal(camera), age));
		}
		if (draws.isEmpty()) return;
		try (EffectRenderState state = new EffectRenderState()) {
            int noiseTexture = textureId(mc, NOISE);
            int cracksTexture = textureId(mc, CRACKS);
            renderBatch(mc.m_91385_(), draws, noiseTexture, cracksTexture,
                    RiftMainShaders::get, TARGETS, true);
        }
    }

    /**
     * Returns the GL id for a texture location; the first time an id is seen it reads the level-0
     * size of the texture bound to GL_TEXTURE_2D, sets the max mip level, generates mipmaps and
     * switches to trilinear minification.
     */
    private static int textureId(Minecraft mc, ResourceLocation location) {
        mc.m_91097_().m_174784_(location);
        int id = mc.m_91097_().m_118506_(location).m_117963_();
        // First use of a texture: build its full mip chain
        if (PREPARED_TEXTURES.add(id)) {
            int levelZero = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int baseSize = Math.max(levelZero,
                    GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
            // The top mip level is floor(log2) of the larger side: 256 gives 31 - 23 = 8, and
            // max(1, ...) turns a zero size into level 0.
            int levels = 31 - Integer.numberOfLeadingZeros(Math.max(1, baseSize));
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAX_LEVEL, levels);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    GL11.GL_LINEAR_MIPMAP_LINEAR);
        }
        return id;
    }

	/**
	 * JOML's mXY setters fill column X, so u, v and n become the first three columns and p the
	 * translation. A local point (x, y, z) maps to x*u + y*v + z*n + center - camera, which keeps
	 * positions camera-relative.
	 */
	public static Matrix4f model(GalesWakeRiftPose pose, Vec3 camera) {
		Vec3 p = pose.center().m_82546_(camera);
		Vec3 u = pose.u(), v = pose.v(), n = pose.n();
		return new Matrix4f()
				.m00((float) u.f_82479_).m01((float) u.f_82480_).m02((float) u.f_82481_)
				.m10((float) v.f_82479_).m11((float) v.f_82480_).m12((float) v.f_82481_)
				.m20((float) n.f_82479_).m21((float) n.f_82480_).m22((float) n.f_82481_)
				.m30((float) p.f_82479_).m31((float) p.f_82480_).m32((float) p.f_82481_);
	}

    /**
     * Returns early if any of the interior, edge or strips shaders is missing or draws is empty.
     * Without post-processing, bodies and emission go to whatever framebuffer is bound, with
     * outputIsSrgb true.
     */
    public static void renderBatch(RenderTarget output, List<Draw> draws, int noiseTexture,
            int cracksTexture, Function<String, ShaderInstance> shaders, Targets targets,
            boolean bloom) {
        ShaderInstance interior = shaders.apply("interior");
        ShaderInstance edge = shaders.apply("edge");
        ShaderInstance strips = shaders.apply("strips");
        if (interior == null || edge == null || strips == null || draws.isEmpty()) return;
        try (EffectRenderState state = new EffectRenderState()) {
            // Scissor, stencil, sRGB conversion, color logic op and polygon offset are turned off
            // and all channels enabled so none of them clips or alters the rift draws. LEQUAL lets
            // the emission pass, which reuses the body mesh, pass the depth test at equal depth.
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            RenderSystem.disableColorLogicOp();
            RenderSystem.disablePolygonOffset();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Post-processing needs m_83980_() to be positive, the bound framebuffer to equal
            // output's f_83920_, and the copy, blur and composite shaders to exist.
            boolean post = output.m_83980_() > 0
                    && GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) == output.f_83920_
                    && shaders.apply("copy") != null
                    && shaders.apply("blur") != null
                    && shaders.apply("composite") != null;
            if (!post) {
                drawBodies(draws, interior, true);
                drawEmission(draws, edge, strips, noiseTexture, cracksTexture, true);
                return;
            }
            try {
                // If allocation fails, drawing falls back to the direct path; the warning is
                // logged only the first time.
                targets.ensure(output.f_83915_, output.f_83916_);
            } catch (RuntimeException failure) {
				if (!targetFailureLogged) {
					LogUtils.getLogger().warn("Rift HDR targets unavailable; drawing source emission without bloom", failure);
					targetFailureLogged = true;
				}
                output.m_83947_(true);
                drawBodies(draws, interior, true);
				drawEmission(draws, edge, strips, noiseTexture, cracksTexture, true);
                return;
            }
            // Fullscreen passes run with depth test, depth writes and culling off.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            targets.base.m_83947_(true);
            // Base is filled from output through the copy shader reading output's texture as
            // Source, so the rift bodies are layered over the existing image.
            ShaderInstance copy = shaders.apply("copy");
            copy.m_173350_("Source", output.m_83975_());
            full(copy);
            targets.base.m_83945_(output);
            targets.base.m_83947_(true);
            drawBodies(draws, interior, false);
            // Emission is cleared to transparent black before the emission pass runs twice, first
            // into base and then into emission. Base therefore holds the sharp emission while
            // emission holds only the layer to be blurred.
            targets.emission.m_83931_(0, 0, 0, 0); targets.emission.m_83954_(Minecraft.f_91002_);
            targets.emission.m_83945_(targets.base);
            targets.base.m_83947_(true);
            drawEmission(draws, edge, strips, noiseTexture, cracksTexture, false);
            targets.emission.m_83947_(true);
            drawEmission(draws, edge, strips, noiseTexture, cracksTexture, false);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            ShaderInstance blur = shaders.apply("blur");
            // Two blur chains: emission to na to nb with a 1.6 step, then nb to wa to wb with a 4
            // step, giving a narrow glow in nb and a wider one in wb. Steps are divided by
            // output's f_83915_ and f_83916_, so at 1920 the narrow horizontal step is 1.6 / 1920.
            blur(blur, targets.emission, targets.na, 1.6f / output.f_83915_, 0f);
            blur(blur, targets.na, targets.nb, 0f, 1.6f / output.f_83916_);
            blur(blur, targets.nb, targets.wa, 4f / output.f_83915_, 0f);
            blur(blur, targets.wa, targets.wb, 0f, 4f / output.f_83916_);
            output.m_83947_(true);
            ShaderInstance composite = shaders.apply("composite");
            composite.m_173350_("Base", targets.base.m_83975_());
            composite.m_173350_("Narrow", targets.nb.m_83975_());
            composite.m_173350_("Wide", targets.wb.m_83975_());
            // The bloom flag is passed to the composite shader as 1 or 0.
            composite.m_173356_("Bloom").m_5985_(bloom ? 1f : 0f);
            full(composite);
            output.m_83945_(targets.base);
        }
    }

    /**
     * Draws each frame's mesh with depth writes and culling on, so later emission passes test
     * against the bodies. FlowTime is age * 0.35.
     */
    private static void drawBodies(List<Draw> draws, ShaderInstance shader, boolean outputIsSrgb) {
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.enableCull();
        for (Draw d : draws) {
            common(shader, d, outputIsSrgb);
            shader.m_173356_("FlowTime").m_5985_((float) d.age * 0.35f);
            shader.m_173356_("CameraLocal").m_5889_((float) d.cameraLocal.f_82479_,
                    (float) d.cameraLocal.f_82480_, (float) d.cameraLocal.f_82481_);
            mesh(shader, d.frame);
        }
	}

    /**
     * Draws each frame's mesh with the edge shader, with no depth writes and no culling. It then
     * draws the strip triangles from RiftSweepMesh.strips with culling on, skipping frames that
     * yield no strip vertices.
     */
    private static void drawEmission(List<Draw> draws, ShaderInstance edge, ShaderInstance strips,
            int noiseTexture, int cracksTexture, boolean outputIsSrgb) {
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
		for (Draw d : draws) {
            common(edge, d, outputIsSrgb);
            textures(edge, noiseTexture, cracksTexture);
            edge.m_173356_("Time").m_5985_((float) d.age * 0.35f);
            // Pulse swings between 0 and 0.18 with sin(age * 8); at age 0 it is 0.09.
            edge.m_173356_("Pulse").m_5985_(0.18f * (0.5f + 0.5f * (float) Math.sin(d.age * 8.0)));
            edge.m_173356_("ExtentU").m_5985_((float) (d.frame.right() - d.frame.left()));
			// The contour is packed as x, y pairs, so Count is half the array length and
			// Contour[i] reads elements 2i and 2i+1; a 10-float contour fills Contour[0] to
			// Contour[4].
			float[] contour = d.frame.contour();
            edge.m_173356_("Count").m_142617_(contour.length / 2);
            for (int i = 0; i < contour.length / 2; i++)
                edge.m_173356_("Contour[" + i + "]").m_7971_(contour[i * 2], contour[i * 2 + 1]);
            anchor(edge, d.frame, "Hot0", -2.15, true);
            anchor(edge, d.frame, "Hot1", 1.55, false);
            anchor(edge, d.frame, "Gap", -1.62, true);
			mesh(edge, d.frame);
        }
		RenderSystem.enableCull();
        for (Draw d : draws) {
            List<RiftSweepMesh.StripVertex> vertices = RiftSweepMesh.strips(d.frame);
			if (vertices.isEmpty()) continue;
            common(strips, d, outputIsSrgb);
            textures(strips, noiseTexture, cracksTexture);
            strips.m_173356_("Time").m_5985_((float) d.age * 0.35f);
			RenderSystem.setShader(() -> strips);
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
			for (RiftSweepMesh.StripVertex vertex : vertices) {
				Vec3 p = vertex.point();
                b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(vertex.u(), vertex.v()).m_5752_();
            }
			BufferUploader.m_231202_(b.m_231175_());
        }
    }

    private static void textures(ShaderInstance shader, int noiseTexture, int cracksTexture) {
        shader.m_173350_("Noise", noiseTexture);
        shader.m_173350_("Cracks", cracksTexture);
    }

    /**
     * Uniforms shared by all three rift shaders; Opacity is always 1 here.
     */
    private static void common(ShaderInstance shader, Draw draw, boolean outputIsSrgb) {
        shader.m_173356_("RiftMvp").m_5679_(draw.mvp);
        shader.m_173356_("OutputSrgb").m_5985_(outputIsSrgb ? 1f : 0f);
        shader.m_173356_("Opacity").m_5985_(1f);
	}

    /**
     * Sets a vec3 to (u, edge, flag). span[2] > 0 marks a span at u, and the edge is span[1] when
     * upper is true and span[0] otherwise. With no span, edge and flag are both 0.
     */
    private static void anchor(ShaderInstance shader, RiftSweepMesh.Frame frame, String uniform,
            double u, boolean upper) {
        double[] span = frame.span(u);
        shader.m_173356_(uniform).m_5889_((float) u,
                (float) (span[2] > 0.0 ? span[upper ? 1 : 0] : 0.0),
                span[2] > 0.0 ? 1f : 0f);
	}

	/**
	 * Expands the indexed triangles into a plain triangle list by looking up each index in
	 * positions; UVs are written as 0.
	 */
	private static void mesh(ShaderInstance shader, RiftSweepMesh.Frame frame) {
		RenderSystem.setShader(() -> shader);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        for (int id : frame.indices()) {
			Vec3 p = frame.positions().get(id);
            b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(0f, 0f).m_5752_();
		}
		BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * One separable blur pass from input's texture into output; each call above sets only one of
     * stepX and stepY.
     */
    private static void blur(ShaderInstance shader, RenderTarget input, RenderTarget output,
            float stepX, float stepY) {
        output.m_83947_(true); shader.m_173350_("Source", input.m_83975_());
        shader.m_173356_("Step").m_7971_(stepX, stepY); full(shader);
	}

	/**
	 * Four clip-space corners as a triangle strip cover the whole viewport.
	 */
	private static void full(ShaderInstance shader) {
		RenderSystem.setShader(() -> shader);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        b.m_5483_(-1, -1, 0).m_5752_(); b.m_5483_(1, -1, 0).m_5752_();
        b.m_5483_(-1, 1, 0).m_5752_(); b.m_5483_(1, 1, 0).m_5752_();
		BufferUploader.m_231202_(b.m_231175_());
	}

    /**
     * Clears the logged flag and the mip cache and closes the targets, right away on the render
     * thread or queued to it otherwise, because GL objects must be released there.
     */
    public static void reset() {
        Runnable release = () -> {
			targetFailureLogged = false;
			PREPARED_TEXTURES.clear();
			TARGETS.close();
		};
        if (RenderSystem.isOnRenderThread()) release.run();
        else RenderSystem.recordRenderCall(release::run);
    }

    /**
     * Six HDR targets: base and emission at full size with depth, na/nb at half size and wa/wb at
     * quarter size without depth. Sizes floor-divide and clamp to 1, so a 3x1 output gives 1x1 for
     * both smaller pairs.
     */
    public static final class Targets implements AutoCloseable {
        private TextureTarget base, emission, na, nb, wa, wb;
        public void ensure(int w, int h) {
            // Targets are rebuilt only when base is missing or the size changed. A failure partway
            // closes everything and rethrows, so no half-built set is kept.
            if (base != null && base.f_83915_ == w && base.f_83916_ == h) return;
            close();
            try {
                base = create(w, h, true); emission = create(w, h, true);
                na = create(Math.max(1, w / 2), Math.max(1, h / 2), false);
                nb = create(Math.max(1, w / 2), Math.max(1, h / 2), false);
                wa = create(Math.max(1, w / 4), Math.max(1, h / 4), false);
                wb = create(Math.max(1, w / 4), Math.max(1, h / 4), false);
            } catch (RuntimeException e) { close(); throw e; }
        }
        // Re-allocates the color attachment as RGBA16F so emission can exceed 1.0
        private static TextureTarget create(int w, int h, boolean depth) {
            TextureTarget t = new TextureTarget(w, h, depth, Minecraft.f_91002_);
			RenderSystem.bindTexture(t.m_83975_());
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            t.m_83936_(GL11.GL_LINEAR); t.m_83947_(true);
            // Completeness is checked on the bound framebuffer after the format change; an
            // incomplete target is released before throwing so renderBatch can fall back.
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                t.m_83930_();
                throw new IllegalStateException("Incomplete rift HDR target");
            }
			return t;
        }
        /**
         * Releases each non-null target and nulls every field, so the next ensure reallocates.
         */
        @Override public void close() {
            for (TextureTarget t : new TextureTarget[] {base, emission, na, nb, wa, wb})
                if (t != null) t.m_83930_();
            base = emission = na = nb = wa = wb = null;
        }
    }
}
