/*
 * Builds GPU-generated replacement textures for six item sprites and drives them on the client
 * render thread. Render types call ready() while drawing, which marks a source as requested. At
 * the start of the next render tick, render() creates at most one missing Material, collects
 * finished GPU output, submits new jobs and clears the request. Each Material keeps three rotating
 * Output textures plus an unchanged original, and a Facade registered with the texture manager
 * hands out whichever one is current. At tick end, a fence is placed after each bound Output so a
 * later publish does not write into a texture the GPU may still be reading.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL32;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenPrivateMaterials {
	/**
	 * A sprite's position here is its source index. The index selects the texture name, the size
	 * required in Material and the render type names.
	 */
	public static final String[] PATHS = {
			"item/3d/golden_library",
			"item/3d/golden_library_open",
			"item/3d/rhongomynaid",
			"item/golden_library",
			"item/golden_scroll",
			"item/rhongomynaid"
	};
	/**
	 * Holds the materials for the current resource manager and level. It is null before the first
	 * eligible render tick and after reset().
	 */
	private static Owner owner;
	/**
	 * Acted on at the next render tick start. It is volatile because invalidate() does not assert
	 * the render thread.
	 */
	private static volatile boolean invalidated;
	/**
	 * Counts render tick starts and is read through frame().
	 */
	private static long epoch;
	/**
	 * Moves the starting source of each scan, so the per-frame limits on creation and jobs do not
	 * always favour low indices.
	 */
	private static int cursor;
	/**
	 * Set by ready() during drawing and cleared by render() once a source has been handled. Only
	 * sprites drawn since the last tick get new generations.
	 */
	private static final boolean[] requested = new boolean[PATHS.length];

	private GoldenPrivateMaterials() {
	}

	static long frame() {
		return epoch;
	}

	static ResourceLocation location(String path) {
		return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
	}

	static ResourceLocation texture(int source) {
		return location("golden_private/material_" + source);
	}

	/**
	 * Returns the PATHS index of a sprite in this mod's namespace, or -1. For example,
	 * goeticlegacy:item/golden_scroll gives 4.
	 */
	static int index(ResourceLocation sprite) {
		if (!sprite.m_135827_().equals("goeticlegacy")) {
			return -1;
		}
		for (int i = 0; i < PATHS.length; i++) {
			if (sprite.m_135815_().equals(PATHS[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Records the request even when it returns false. True needs a live Owner, no pending
	 * invalidation and a constructed Material, which may still be showing its original image.
	 */
	static boolean ready(int source) {
		RenderSystem.assertOnRenderThread();
		requested[source] = true;
		return owner != null && !invalidated && owner.materials[source] != null;
	}

	static void invalidate() {
		invalidated = true;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Nothing happens for levels whose m_5776_() is false.
		if (!event.getLevel().m_5776_()) {
			return;
		}
		// reset() asserts the render thread, so callers on other threads queue it instead.
		if (RenderSystem.isOnRenderThread()) {
			reset();
		} else {
			RenderSystem.recordRenderCall(GoldenPrivateMaterials::reset);
		}
	}

	/**
	 * owner is nulled and invalidated cleared before the old Owner is closed. If close throws, the
	 * next tick still starts with no Owner.
	 */
	public static void reset() {
		RenderSystem.assertOnRenderThread();
		Owner old = owner;
		owner = null;
		invalidated = false;
		if (old != null) {
			old.close();
		}
		Arrays.fill(requested, false);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(TickEvent.RenderTickEvent event) {
		RenderSystem.assertOnRenderThread();
		Minecraft mc = Minecraft.m_91087_();
		// In the end phase, each bind made this frame becomes a fence. If fencing fails, every
		// source is marked failed and stopped, so the facades show their originals for the rest of
		// this Owner's life.
		if (event.phase == TickEvent.Phase.END) {
			if (owner != null) {
				try {
					owner.fenceBindings();
				} catch (RuntimeException failure) {
					for (int i = 0; i < PATHS.length; i++) {
						owner.failed[i] = true;
						if (owner.materials[i] != null) {
							owner.materials[i].stop();
						}
					}
					LogUtils.getLogger().warn("Golden private materials STATIC: consumption fence failed", failure);
				}
			}
			return;
		}
		// In the start phase, an invalidation or a change of resource manager or level discards
		// the Owner before any new work.
		++epoch;
		if (invalidated || (owner != null && (owner.resources != mc.m_91098_() || owner.level != mc.f_91073_))) {
			reset();
		}
		// No work is done without a level, while m_91265_() is non-null, or without OpenGL 3.3
		// capabilities.
		if (mc.f_91073_ == null || mc.m_91265_() != null || !GL.getCapabilities().OpenGL33) {
			return;
		}
		if (owner == null) {
			owner = new Owner(mc.m_91098_(), mc.f_91073_);
		}
		int initialized = 0;
		int jobs = 0;
		// 50 ms steps, so at most one generation per material per step
		long tick = System.nanoTime() / 50000000L;
		try (GoldenMaterialState ignored = GoldenMaterialState.batch()) {
			for (int n = 0; n < PATHS.length; n++) {
				// The scan starts at cursor and wraps; for example, cursor 4 visits 4, 5, 0, 1, 2,
				// 3.
				int i = (cursor + n) % PATHS.length;
				if (owner.failed[i]) {
					continue;
				}
				try {
					Material m = owner.materials[i];
					// Only the first missing, requested material in a scan is built. Later ones
					// keep their request flag, because continue skips the clearing below, so they
					// are built on later frames.
					if (m == null && requested[i] && initialized++ == 0) {
						m = new Material(owner, i);
						owner.materials[i] = m;
					}
					if (m == null) {
						continue;
					}
					// Publishing runs even for sources not requested this frame, so finished jobs
					// are still collected.
					m.publish();
					// A job needs a request this frame, a new 50 ms step, a live GPU with nothing
					// in flight, and one of the three slots allowed per frame. tick / 20.0 turns
					// steps into seconds, so tick 40 gives 2.0.
					if (jobs < 3 && requested[i] && tick != m.tick && m.gpu != null && !m.gpu.pending()) {
						m.gpu.submit(tick / 20.0);
						m.tick = tick;
						++m.generated;
						++jobs;
					}
				} catch (IOException | RuntimeException failure) {
					owner.failed[i] = true;
					Material m = owner.materials[i];
					if (m != null) {
						m.stop();
					}
					LogUtils.getLogger().warn("Golden private material STATIC source={}", PATHS[i], failure);
				}
				requested[i] = false;
			}
			cursor = (cursor + 1) % PATHS.length;
		}
	}

	/**
	 * One row per constructed Material; front is -1 while the original is shown.
	 */
	public static Map<String, Object> diagnostics() {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("epoch", epoch);
		out.put("invalidated", invalidated);
		List<Map<String, Object>> rows = new ArrayList<>();
		if (owner != null) {
			for (Material m : owner.materials) {
				if (m != null) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("source", PATHS[m.index]);
					row.put("generated", m.generated);
					row.put("published", m.published);
					row.put("textureSetups", m.bindings);
					row.put("busy", m.busy);
					row.put("front", m.front == null ? -1 : m.front.slot);
					row.put("failed", owner.failed[m.index]);
					rows.add(row);
				}
			}
		}
		out.put("materials", rows);
		return out;
	}

	/**
	 * Ties the materials to the resource manager and level they were loaded from. render()
	 * replaces the Owner when either changes.
	 */
	private static final class Owner implements AutoCloseable {
		final ResourceManager resources;
		final ClientLevel level;
		final Material[] materials = new Material[PATHS.length];
		final boolean[] failed = new boolean[PATHS.length];

		Owner(ResourceManager resources, ClientLevel level) {
			this.resources = resources;
			this.level = level;
		}

		/**
		 * For each Output bound since the last call, replaces its old fence with one placed after
		 * all commands issued so far. A zero handle means the fence could not be created.
		 */
		void fenceBindings() {
			for (Material m : materials) {
				if (m == null) {
					continue;
				}
				for (Output output : m.outputs) {
					if (output.used) {
						output.used = false;
						long next = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
						if (next == 0) {
							throw new IllegalStateException("Cannot fence private material consumption");
						}
						if (output.consumer != 0) {
							GL32.glDeleteSync(output.consumer);
						}
						output.consumer = next;
					}
				}
			}
		}

		@Override
		public void close() {
			RuntimeException failure = null;
			for (Material m : materials) {
				if (m != null) {
					try {
						m.close();
					} catch (RuntimeException e) {
						failure = e;
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * One source. Slot 3 is the original Output, slots 0 to 2 take GPU results in turn, and the
	 * Facade is registered under texture(index).
	 */
	private static final class Material implements AutoCloseable {
		final Owner owner;
		final int index;
		final List<Output> outputs = new ArrayList<>();
		Output original;
		Output front;
		Facade facade;
		GoldenMaterialGpu.Programs programs;
		GoldenMaterialGpu gpu;
		/**
		 * The last 50 ms step in which a job was submitted. Starting at -1 lets the first step
		 * through.
		 */
		long tick = -1;
		long generated;
		long published;
		long bindings;
		long busy;

		/**
		 * On any failure, everything built so far is closed and the error is rethrown. The CPU
		 * images are closed in every case, after each Output has uploaded them and the GPU job has
		 * received them.
		 */
		Material(Owner owner, int index) throws IOException {
			this.owner = owner;
			this.index = index;
			NativeImage[] mips = null;
			try (GoldenMaterialState ignored = new GoldenMaterialState(true)) {
				String path = "textures/" + PATHS[index] + ".png";
				JsonObject source;
				try (BufferedReader reader = owner.resources.m_215593_(location(path + ".mcmeta")).m_215508_()) {
					source = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("golden_library");
				}
				int w = source.has("width") ? source.get("width").getAsInt() : 16;
				int h = source.has("height") ? source.get("height").getAsInt() : 16;
				int expected = index == 2 ? 128 : index < 2 ? 64 : 16;
				if (w != expected || h != expected) {
					throw new IOException("Unsupported source dimensions " + w + "x" + h);
				}
				NativeImage image;
				try (InputStream input = owner.resources.m_215593_(location(path)).m_215507_()) {
					image = NativeImage.m_85058_(input);
				}
				// The image is wrapped at once so that finally still closes it if the size check
				// below fails.
				mips = new NativeImage[] {image};
				if (image.m_84982_() != w || image.m_85084_() != h) {
					throw new IOException("PNG/source mismatch");
				}
				// Mip count comes from the width, capped at 4. Width 16 gives 31 - 27 = 4; 64
				// gives 6, capped to 4; 128 gives 7, capped to 4.
				int levels = Math.min(4, 31 - Integer.numberOfLeadingZeros(w));
				mips = MipmapGenerator.m_246246_(mips, levels);
				// Both arrays are required, one value per pixel: gray from 0 to 255 and regions
				// from 0 to 3.
				int[] gray = ints(source, "gray", w * h, 255);
				int[] regions = ints(source, "regions", w * h, 3);
				float[] coords = null;
				// Coordinates are optional. When present they need two finite values per pixel
				// within plus or minus 1024; when absent, the GPU job gets null.
				if (source.has("coordinates")) {
					JsonArray array = source.getAsJsonArray("coordinates");
					if (array.size() != w * h * 2) {
						throw new IOException("Invalid coordinates count");
					}
					coords = new float[array.size()];
					for (int i = 0; i < coords.length; i++) {
						coords[i] = array.get(i).getAsFloat();
						if (!Float.isFinite(coords[i]) || Math.abs(coords[i]) > 1024.0f) {
							throw new IOException("Invalid coordinates");
						}
					}
				}
				original = new Output(3, mips);
				for (int i = 0; i < 3; i++) {
					outputs.add(new Output(i, mips));
				}
				programs = new GoldenMaterialGpu.Programs(owner.resources);
				gpu = new GoldenMaterialGpu(programs, w, h, gray, regions, coords, mips);
				facade = new Facade(this);
				// The TextureStateShard built in GoldenPrivateRenderTypes binds this facade by the
				// same location.
				Minecraft.m_91087_().m_91097_().m_118495_(texture(index), facade);
			} catch (IOException | RuntimeException failure) {
				close();
				throw failure;
			} finally {
				if (mips != null) {
					for (NativeImage mip : mips) {
						if (mip != null) {
							mip.close();
						}
					}
				}
			}
		}

		/**
		 * Runs only while a job is in flight. The first Output that is not the front and whose
		 * fence has signalled gets the result. If that result is not ready after two seconds
		 * pending, the source fails. With no free Output, busy counts the miss.
		 */
		void publish() {
			if (gpu == null || !gpu.pending()) {
				return;
			}
			for (Output o : outputs) {
				if (o == front || !o.available()) {
					continue;
				}
				if (gpu.publish(o.m_117963_(), 0, 0)) {
					front = o;
					++published;
				} else if (gpu.pendingNanos() > 2_000_000_000L) {
					throw new IllegalStateException("Private completion timeout");
				}
				return;
			}
			++busy;
		}

		/**
		 * Clearing front makes the facade show the original. The textures stay alive, so a failed
		 * source still draws.
		 */
		void stop() {
			front = null;
			if (gpu != null) {
				gpu.close();
				gpu = null;
			}
			if (programs != null) {
				programs.close();
				programs = null;
			}
		}

		@Override
		public void close() {
			stop();
			if (facade != null) {
				facade.closed = true;
				Minecraft.m_91087_().m_91097_().m_118513_(texture(index));
			}
			for (Output o : outputs) {
				o.close();
			}
			if (original != null) {
				original.close();
			}
		}
	}

	/**
	 * Needs exactly count integers, each from 0 to maximum. A missing or wrong array becomes an
	 * IOException, which fails the source.
	 */
	private static int[] ints(JsonObject source, String key, int count, int maximum) throws IOException {
		JsonArray array = source.getAsJsonArray(key);
		if (array == null || array.size() != count) {
			throw new IOException("Invalid " + key);
		}
		int[] out = new int[count];
		for (int i = 0; i < count; i++) {
			out[i] = array.get(i).getAsInt();
			if (out[i] < 0 || out[i] > maximum) {
				throw new IOException("Invalid " + key);
			}
		}
		return out;
	}

	private static final class Facade extends AbstractTexture {
		final Material material;
		boolean closed;

		Facade(Material material) {
			this.material = material;
		}

		@Override
		public int m_117963_() {
			RenderSystem.assertOnRenderThread();
			if (closed) {
				return MissingTextureAtlasSprite.m_118080_().m_117963_();
			}
			Output output = material.front == null ? material.original : material.front;
			output.used = true;
			++material.bindings;
			return output.m_117963_();
		}

		@Override
		public void m_117960_(boolean blur, boolean mipmap) {
			if (closed || (material.original.blurValue == blur && material.original.mipmapValue == mipmap)) {
				return;
			}
			try (GoldenMaterialState ignored = new GoldenMaterialState(true)) {
				material.original.m_117960_(blur, mipmap);
				for (Output o : material.outputs) {
					o.m_117960_(blur, mipmap);
				}
			}
		}

		@Override
		public void m_6704_(ResourceManager resources) {
		}

		@Override
		public void m_6479_(TextureManager manager, ResourceManager resources, ResourceLocation location, Executor executor) {
			invalidated = true;
		}

		@Override
		public void m_117964_() {
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	/**
	 * consumer holds the fence from the last frame that bound this texture, and used marks a bind
	 * that has not been fenced yet.
	 */
	private static final class Output extends AbstractTexture {
		final int slot;
		long consumer;
		boolean used;
		boolean closed;
		boolean blurValue;
		boolean mipmapValue;

		Output(int slot, NativeImage[] mips) {
			this.slot = slot;
			try {
				// Storage for each level is allocated and then filled from the matching image. The
				// default filter is nearest with mipmaps.
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, m_117963_());
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mips.length - 1);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
				for (int i = 0; i < mips.length; i++) {
					NativeImage image = mips[i];
					GL11.glTexImage2D(GL11.GL_TEXTURE_2D, i, GL11.GL_RGBA8, image.m_84982_(), image.m_85084_(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
					image.m_85040_(i, 0, 0, false);
				}
				m_117960_(false, true);
			} catch (RuntimeException failure) {
				close();
				throw failure;
			}
		}

		@Override
		public void m_117960_(boolean blur, boolean mipmap) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, m_117963_());
			int min = mipmap ? blur ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR
					: blur ? GL11.GL_LINEAR : GL11.GL_NEAREST;
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
			blurValue = blur;
			mipmapValue = mipmap;
		}

		/**
		 * Polls without waiting. An unsignalled fence means the GPU may still read this texture,
		 * so it cannot take a publish. A signalled fence is deleted, and later calls return true
		 * at once.
		 */
		boolean available() {
			if (consumer == 0) {
				return true;
			}
			int status = GL32.glClientWaitSync(consumer, 0, 0);
			if (status == GL32.GL_WAIT_FAILED) {
				throw new IllegalStateException("Private consumer fence failed");
			}
			if (status == GL32.GL_TIMEOUT_EXPIRED) {
				return false;
			}
			GL32.glDeleteSync(consumer);
			consumer = 0;
			return true;
		}

		@Override
		public void m_6704_(ResourceManager resources) {
		}

		@Override
		public void close() {
			// Repeat calls return here; the fence is deleted before the texture is released.
			if (closed) {
				return;
			}
			closed = true;
			if (consumer != 0) {
				GL32.glDeleteSync(consumer);
				consumer = 0;
			}
			m_117964_();
		}
	}
}
