/*
 * Provides reference-counted GL state scopes shared through static fields on one thread. The first
 * ordinary scope in a stack takes a Snapshot, which records state and forces a neutral setup:
 * capabilities and clip planes off, samplers unbound, full color mask and filled polygons. Upload
 * scopes also save and reset the pixel-unpack state. batch() opens an outermost scope that takes
 * no snapshot, so the first nested scope captures it. When the depth returns to zero, the snapshot
 * is restored and dropped.
 */
package com.renvivel.goeticlegacy.client.texture;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/** Balanced saving/restoring of the GL state touched by material uploads. */
final class GoldenMaterialState implements AutoCloseable {
	private static int depth;
	/**
	 * Shared by all nested scopes; null while no snapshot has been taken.
	 */
	private static Snapshot current;

	GoldenMaterialState() {
		this(false);
	}

	GoldenMaterialState(boolean uploadScope) {
		if (current == null) current = new Snapshot();
		depth++;
		// Unpack state is captured once per snapshot, even when the first scope was not an upload
		// scope.
		if (uploadScope && current.upload == null) current.upload = new Upload();
	}

	/**
	 * The int only tells this constructor apart from the others; no snapshot is taken here.
	 */
	private GoldenMaterialState(int batchScope) {
		depth++;
	}

	static GoldenMaterialState batch() {
		// A batch must be the outermost scope; opening one inside any open scope throws.
		if (depth != 0) throw new IllegalStateException("Nested material batch");
		return new GoldenMaterialState(0);
	}

	@Override
	public void close() {
		// Inner closes only decrement the depth, and a batch with no nested scope has no snapshot
		// to restore.
		if (--depth != 0 || current == null) return;
		current.restore();
		current = null;
	}

	private static final class Snapshot {
		private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		private final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		private Upload upload;
		private final boolean[] clip = new boolean[GL11.glGetInteger(GL11.GL_MAX_CLIP_PLANES)];
		private final int[] viewport = new int[4];
		private final int[] textures = new int[2];
		private final int[] samplers = new int[2];
		private static final int[] CAPS = {GL11.GL_BLEND, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE, GL11.GL_SCISSOR_TEST,
				GL11.GL_STENCIL_TEST, GL11.GL_COLOR_LOGIC_OP, GL30.GL_FRAMEBUFFER_SRGB, GL30.GL_RASTERIZER_DISCARD, GL11.GL_DITHER};
		private final boolean[] enabled = new boolean[CAPS.length];
		private final boolean[] mask = new boolean[4];
		private final int[] polygon = new int[2];

		Snapshot() {
			// A core profile reports a single polygon mode shared by both faces; otherwise the
			// front and back values are read as a pair.
			if ((GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK) & GL32.GL_CONTEXT_CORE_PROFILE_BIT) != 0) {
				polygon[0] = polygon[1] = GL11.glGetInteger(GL11.GL_POLYGON_MODE);
			} else {
				GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygon);
			}
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			// Each enabled clip plane is recorded and then disabled, so that only planes that were
			// on are re-enabled later.
			for (int index = 0; index < clip.length; index++) {
				clip[index] = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0 + index);
				if (clip[index]) GL11.glDisable(GL11.GL_CLIP_PLANE0 + index);
			}
			try (MemoryStack frame = MemoryStack.stackPush()) {
				// The four mask bytes are taken from stack memory, which is freed when the try
				// block ends.
				ByteBuffer values = frame.malloc(4);
				GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, values);
				for (int index = 0; index < 4; index++) mask[index] = values.get(index) != 0;
			}
			for (int index = 0; index < CAPS.length; index++) {
				enabled[index] = GL11.glIsEnabled(CAPS[index]);
				if (enabled[index]) GL11.glDisable(CAPS[index]);
			}
			// Units 0 and 1 record their 2D texture and sampler, and any bound sampler is unbound
			// so that texture parameters apply.
			for (int unit = 0; unit < textures.length; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
				samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
				if (samplers[unit] != 0) GL33.glBindSampler(unit, 0);
			}
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			// The mask and polygon mode are changed only when they differ from the defaults, and
			// restore() mirrors that test.
			if (!fullMask()) GL11.glColorMask(true, true, true, true);
			if (polygon[0] != GL11.GL_FILL || polygon[1] != GL11.GL_FILL) GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
		}

		private boolean fullMask() {
			return mask[0] && mask[1] && mask[2] && mask[3];
		}

		void restore() {
			GL20.glUseProgram(program);
			GL30.glBindVertexArray(vao);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			if (!fullMask()) GL11.glColorMask(mask[0], mask[1], mask[2], mask[3]);
			// Equal modes are restored with one call, which is skipped for FILL because the state
			// is already FILL. Differing modes are set face by face.
			if (polygon[0] == polygon[1]) {
				if (polygon[0] != GL11.GL_FILL) GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygon[0]);
			} else {
				GL11.glPolygonMode(GL11.GL_FRONT, polygon[0]);
				GL11.glPolygonMode(GL11.GL_BACK, polygon[1]);
			}
			for (int index = 0; index < clip.length; index++) if (clip[index]) GL11.glEnable(GL11.GL_CLIP_PLANE0 + index);
			for (int index = 0; index < CAPS.length; index++) if (enabled[index]) GL11.glEnable(CAPS[index]);
			for (int unit = 0; unit < textures.length; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
				// Only units that had a sampler get one back, matching the unbinding done in the
				// constructor.
				if (samplers[unit] != 0) GL33.glBindSampler(unit, samplers[unit]);
			}
			// The active unit is reset after the loop, because the loop changes it.
			GL13.glActiveTexture(active);
			if (upload != null) upload.restore();
		}
	}

	private static final class Upload {
		/**
		 * Field initializers run before the constructor body, so these hold the values from before
		 * the reset.
		 */
		private final int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		private final int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
		private final int row = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
		private final int skipX = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
		private final int skipY = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
		private final boolean swap = GL11.glGetBoolean(GL11.GL_UNPACK_SWAP_BYTES);

		Upload() {
			// With no unpack buffer bound, uploads read client memory, and an alignment of 1
			// accepts tightly packed rows.
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_FALSE);
		}

		void restore() {
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, row);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipX);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipY);
			GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, swap ? GL11.GL_TRUE : GL11.GL_FALSE);
		}
	}
}
