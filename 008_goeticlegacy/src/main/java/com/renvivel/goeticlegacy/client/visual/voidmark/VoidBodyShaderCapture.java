/*
 * Intercepts the vertices that one render pass would write and packs each vertex into nine ints.
 * It either replays them later as a single uploaded mesh drawn with the key's shader, or streams
 * them straight into a fallback consumer when they cannot be queued. capture runs the render
 * callback against a shared Collector, then copies the filled words into a Snapshot. The Snapshot
 * also records the matrices, shader colour, fog and light directions current at capture time, and
 * its draw is queued in VoidShaderReplay. The collector, mesh and capturing flag are static and
 * shared, so capture refuses re-entry, and release drops them on logout or level unload.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.voidarmor.VoidShaderReplay;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** Captures entity vertices and replays them later as one buffered draw with the key's shader. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidBodyShaderCapture {
	/**
	 * Caps one capture, so the scratch array holds 65,536 × 9 = 589,824 ints.
	 */
	private static final int MAX_VERTICES = 65_536;
	/**
	 * Per-vertex layout is x, y, z, packed colour, u, v, packed overlay, packed light, packed
	 * normal; flush and draw read the words back in exactly this order.
	 */
	private static final int WORDS = 9;
	/**
	 * Shared by every Snapshot.draw, which begins and ends one batch on it per call.
	 */
	private static final BufferBuilder BUILDER = new BufferBuilder(4096);
	/**
	 * Created lazily by the first draw and reused for every later one; release closes it and sets
	 * it back to null.
	 */
	private static VertexBuffer mesh;
	private static boolean capturing;
	private static Collector collector;

	private VoidBodyShaderCapture() {
	}

	/**
	 * Returns false only when a capture is already running, so the caller can draw another way.
	 * Every other path returns true, meaning the vertices were either queued for replay or already
	 * written into fallback.
	 */
	static boolean capture(
		VoidBodyRenderTypes.Key key,
		VertexConsumer fallback,
		Consumer<VertexConsumer> render
	) {
		if (capturing) return false; // refuse re-entrant capture.
		// Created lazily and reused across captures; release nulls it so the large array can be
		// freed.
		if (collector == null) collector = new Collector();
		collector.count = 0;
		collector.fallback = fallback;
		collector.overflow = false;
		capturing = true;
		try {
			render.accept(collector);
			// Set when a vertex arrived past MAX_VERTICES. The buffered ones were flushed and the
			// rest went straight to fallback, so nothing is queued.
			if (collector.overflow) return true; // tail already streamed into fallback.
			if (collector.count == 0) return true; // nothing drawn.
			// Replay queue refused: draw through the fallback instead.
			if (!VoidShaderReplay.reserve(collector.count)) {
				collector.flush();
				return true;
			}
			// The copy is trimmed to the used length (for example, 100 vertices give 900 ints), so
			// the scratch array is free for the next capture.
			Snapshot input = new Snapshot(key, Arrays.copyOf(collector.words, collector.count * WORDS));
			VoidShaderReplay.enqueue(input::draw);
			return true;
		} finally {
			// Runs even if render throws, so capturing never stays true; if it did, every later
			// capture would return false.
			collector.count = 0;
			collector.fallback = null;
			capturing = false;
		}
	}

	/**
	 * Keeps the latest attributes in fields and commits them as one vertex when m_5752_ is called.
	 * Attributes not set for a vertex keep the previous vertex's values.
	 */
	private static final class Collector implements VertexConsumer {
		// Scratch storage during capture; a finished capture is copied into its snapshot.
		final int[] words = new int[MAX_VERTICES * WORDS];
		int count;
		VertexConsumer fallback;
		boolean overflow;
		float x, y, z, u, v;
		/**
		 * A colour of -1 means all four bytes are 255; m_141991_ restores this default.
		 */
		int color = -1, overlay, light, normal;

		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			this.x = (float) x;
			this.y = (float) y;
			this.z = (float) z;
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int r, int g, int b, int a) {
			// Packs the first argument into the low byte and the last into the high byte; emit
			// unpacks in the same order.
			this.color = (r & 0xFF) | ((g & 0xFF) << 8) | ((b & 0xFF) << 16) | ((a & 0xFF) << 24);
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			this.u = u;
			this.v = v;
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			this.overlay = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			this.light = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			// Each component is scaled by 127 and cast to a signed byte. For example, 1.0 gives
			// 127 and -1.0 gives -127, stored as 0x81; emit divides by 127 again, so precision is
			// about 1/127.
			this.normal = ((byte) (x * 127.0F) & 0xFF)
				| (((byte) (y * 127.0F) & 0xFF) << 8)
				| (((byte) (z * 127.0F) & 0xFF) << 16);
			return this;
		}

		@Override
		public void m_7404_(int r, int g, int b, int a) {
			m_6122_(r, g, b, a);
		}

		@Override
		public void m_141991_() {
			this.color = -1;
		}

		@Override
		public void m_5752_() {
			// On the 65,537th vertex, the buffered vertices are first written into fallback in
			// order, so output order is kept when switching to direct streaming.
			if (count >= MAX_VERTICES && !overflow) {
				flush();
				overflow = true;
			}
			if (overflow) {
				emit(fallback, x, y, z, color, u, v, overlay, light, normal);
				return;
			}
			// Post-increments count, so vertex n occupies words n*9 through n*9+8.
			int offset = count++ * WORDS;
			words[offset] = Float.floatToRawIntBits(x);
			words[offset + 1] = Float.floatToRawIntBits(y);
			words[offset + 2] = Float.floatToRawIntBits(z);
			words[offset + 3] = color;
			words[offset + 4] = Float.floatToRawIntBits(u);
			words[offset + 5] = Float.floatToRawIntBits(v);
			words[offset + 6] = overlay;
			words[offset + 7] = light;
			words[offset + 8] = normal;
		}

		/**
		 * Writes the buffered vertices into fallback in capture order and empties the buffer. It
		 * relies on capture having set fallback.
		 */
		void flush() {
			for (int i = 0; i < count * WORDS; i += WORDS) emit(
				fallback,
				Float.intBitsToFloat(words[i]),
				Float.intBitsToFloat(words[i + 1]),
				Float.intBitsToFloat(words[i + 2]),
				words[i + 3],
				Float.intBitsToFloat(words[i + 4]),
				Float.intBitsToFloat(words[i + 5]),
				words[i + 6],
				words[i + 7],
				words[i + 8]
			);
			count = 0;
		}
	}

	/**
	 * Shared by flush and draw. Each (byte) cast sign-extends one packed byte before dividing, so
	 * 0x81 becomes -127 and then -1.0.
	 */
	private static void emit(VertexConsumer sink, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
		sink.m_5483_(x, y, z)
			.m_6122_(color & 0xFF, (color >>> 8) & 0xFF, (color >>> 16) & 0xFF, (color >>> 24) & 0xFF)
			.m_7421_(u, v)
			.m_7122_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF)
			.m_7120_(light & 0xFFFF, (light >>> 16) & 0xFFFF)
			.m_5601_((byte) normal / 127.0F, (byte) (normal >>> 8) / 127.0F, (byte) (normal >>> 16) / 127.0F)
			.m_5752_();
	}

	/** Reads a vec3 uniform, or zero when the shader lacks it. */
	private static Vector3f light(ShaderInstance shader, String name) {
		// Reads only the first three floats of the uniform's buffer.
		Uniform uniform = shader.m_173348_(name);
		if (uniform == null) return new Vector3f();
		FloatBuffer values = uniform.m_166761_();
		return new Vector3f(values.get(0), values.get(1), values.get(2));
	}

	/**
	 * Field initializers run during capture, so they copy the render state of that moment for the
	 * later draw.
	 */
	private static final class Snapshot {
		final VoidBodyRenderTypes.Key key;
		final int[] words;
		final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
		final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		final Matrix3f inverseView = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
		final float[] color = RenderSystem.getShaderColor().clone();
		final float[] fog = RenderSystem.getShaderFogColor().clone();
		final float fogStart = RenderSystem.getShaderFogStart();
		final float fogEnd = RenderSystem.getShaderFogEnd();
		final int fogShape = RenderSystem.getShaderFogShape().m_202324_();
		final Vector3f light0;
		final Vector3f light1;

		Snapshot(VoidBodyRenderTypes.Key key, int[] words) {
			this.key = key;
			this.words = words;
			// Seed the key's shader with the current lights, then read them back.
			ShaderInstance shader = VoidBodyRenderTypes.shader(key);
			RenderSystem.setupShaderLights(shader);
			light0 = VoidBodyShaderCapture.light(shader, "Light0_Direction");
			light1 = VoidBodyShaderCapture.light(shader, "Light1_Direction");
		}

		/**
		 * EffectRenderState and Bindings restore the surrounding state when the draw exits, even
		 * if it throws.
		 */
		void draw() {
			try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
				// Puts back the matrices captured with the vertices, since the replay runs later
				// under different state.
				RenderSystem.getModelViewMatrix().set(view);
				RenderSystem.getProjectionMatrix().set(projection);
				BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
				// Tracks whether BUILDER still has an open batch, so the outer finally can end and
				// discard it.
				boolean building = true;
				try {
					for (int i = 0; i < words.length; i += WORDS) emit(
						BUILDER,
						Float.intBitsToFloat(words[i]),
						Float.intBitsToFloat(words[i + 1]),
						Float.intBitsToFloat(words[i + 2]),
						words[i + 3],
						Float.intBitsToFloat(words[i + 4]),
						Float.intBitsToFloat(words[i + 5]),
						words[i + 6],
						words[i + 7],
						words[i + 8]
					);
					if (key.sorted()) BUILDER.m_277127_(VertexSorting.f_276450_);
					// Ends the batch; after this, the outer finally no longer needs to end BUILDER
					// itself.
					BufferBuilder.RenderedBuffer data = BUILDER.m_231175_();
					building = false;
					boolean uploaded = false;
					boolean began = false;
					VoidBodyComposite.Scope target = null;
					try {
						// Set before configure, so key.original().m_110188_() runs in the finally
						// even if configure throws.
						began = true;
						float burst = VoidBodyRenderTypes.configure(key);
						// This copy, taken after configure, is what goes into the shader's
						// f_173308_ uniform; the captured projection is used as it stands.
						Matrix4f actualView = new Matrix4f(RenderSystem.getModelViewMatrix());
						Minecraft.m_91087_().m_91385_().m_83947_(true);
						RenderSystem.depthMask(true);
						Vector4f source = VoidBodyComposite.projectSource(data);
						// The composite pass runs only when burst exceeds 0.001 and the key has a
						// death, timeline or weapon entry, a positive dodge, or is not full.
						if (burst > 0.001F && (
							key.death().present()
								|| key.timeline().present()
								|| key.weapon().present()
								|| key.dodge() > 0.0F
								|| !key.full()
						)) {
							Minecraft mc = Minecraft.m_91087_();
							float now = mc.f_91073_.m_46467_() + mc.m_91296_();
							// With a timeline, the time is its age plus the seed's low ten bits
							// times 0.618 (for example, seed 1030 keeps 6 and adds 3.708).
							// Otherwise it is game time modulo 200 plus the partial tick, over 20,
							// which cycles through [0, 10).
							target = VoidBodyComposite.begin(
								burst,
								key.timeline().present()
									? key.timeline().at(now).age() + (key.timeline().seed() & 1023) * 0.618F
									: ((mc.f_91073_.m_46467_() % 200L) + mc.m_91296_()) / 20.0F,
								key.bounds(),
								source,
								key.dodgeVariant()
							);
						}
						if (mesh == null) mesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
						mesh.m_85921_();
						// From this point the finally no longer releases data, because it is
						// handed to the mesh.
						uploaded = true;
						mesh.m_231221_(data);
						ShaderInstance shader = VoidBodyRenderTypes.shader(key);
						// Copies the texture bound to each of the slots 0 to 11 into the shader's
						// Sampler0 to Sampler11.
						for (int i = 0; i < 12; i++) shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
						if (shader.f_173308_ != null) shader.f_173308_.m_5679_(actualView);
						if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
						if (shader.f_200956_ != null) shader.f_200956_.m_200759_(inverseView);
						if (shader.f_173312_ != null) shader.f_173312_.m_5941_(color);
						if (shader.f_173315_ != null) shader.f_173315_.m_5985_(fogStart);
						if (shader.f_173316_ != null) shader.f_173316_.m_5985_(fogEnd);
						if (shader.f_173317_ != null) shader.f_173317_.m_5941_(fog);
						if (shader.f_202432_ != null) shader.f_202432_.m_142617_(fogShape);
						// Uses the light directions read back at capture time, not the current
						// lights.
						shader.m_173356_("Light0_Direction").m_5889_(light0.x, light0.y, light0.z);
						shader.m_173356_("Light1_Direction").m_5889_(light1.x, light1.y, light1.z);
						shader.m_173363_();
						// Unbinds the shader and vertex buffer even if the draw call throws.
						try {
							mesh.m_166882_();
						} finally {
							shader.m_173362_();
							VertexBuffer.m_85931_();
						}
						// Finishes the composite only after a successful draw; close still runs in
						// the finally either way.
						if (target != null) target.finish();
					} finally {
						try {
							// Releases the buffer only if it was never handed to the mesh.
							if (!uploaded) data.m_231200_();
						} finally {
							try {
								if (target != null) target.close();
							} finally {
								if (began) key.original().m_110188_();
							}
						}
					}
				} finally {
					// If emitting or sorting threw, ends and discards the half-built batch so the
					// shared BUILDER is not left building.
					if (building) BUILDER.m_231175_().m_231200_();
					BufferUploader.m_231208_();
				}
			}
		}
	}

	/** Frees the shared mesh on the render thread, rescheduling itself when called elsewhere. */
	public static void release() {
		// Reschedules itself on the client's executor when called off the render thread.
		if (!RenderSystem.isOnRenderThread()) {
			Minecraft.m_91087_().execute(VoidBodyShaderCapture::release);
			return;
		}
		try (EffectRenderState state = new EffectRenderState(); Bindings bindings = new Bindings()) {
			if (mesh != null) mesh.close();
		} finally {
			// Clears the static state and the replay queue even if closing the mesh throws.
			mesh = null;
			collector = null;
			capturing = false;
			VoidShaderReplay.reset();
		}
	}

	/** Restores the active VAO and ARRAY_BUFFER binding on close. */
	private static final class Bindings implements AutoCloseable {
		/**
		 * Both bindings are read when the object is created, before the guarded work runs.
		 */
		private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

		@Override
		public void close() {
			BufferUploader.m_231208_();
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		release();
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Releases only when the unloaded level passes its m_5776_ check.
		if (event.getLevel().m_5776_()) release();
	}
}
