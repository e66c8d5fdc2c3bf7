/*
 * Tracks animated golden-material contents in an insertion-ordered set, capped at 16 slots and 8
 * MiB of reserved GPU memory, and steps them at the start of each render tick. In each frame every
 * slot is visited, but at most three submissions, 65536 texels and one new initialization are
 * allowed. A round-robin cursor makes slots that were skipped go first next time. Stopped slots
 * are removed and their GPU memory is released. All entry points assert that they run on the
 * render thread.
 */
package com.renvivel.goeticlegacy.client.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;

/** Client render-tick owner for cached animated golden-material contents. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenMaterialRuntime {
	private static final int MAX_SLOTS = 16;
	/**
	 * 8 << 20 is 8,388,608 bytes.
	 */
	private static final long MAX_BYTES = 8L << 20;
	private static final Set<GoldenLibrarySpriteLoader.Contents> SLOTS = new LinkedHashSet<>();
	private static long reservedBytes;
	private static int cursor;
	private static final int MAX_SUBMISSIONS = 3;
	private static final int MAX_FRAME_TEXELS = 65536;

	private GoldenMaterialRuntime() {
	}

	static boolean register(GoldenLibrarySpriteLoader.Contents contents) {
		RenderSystem.assertOnRenderThread();
		if (SLOTS.contains(contents)) return true;
		// Contents that are already registered return true without being counted again.
		// Registration is refused without OpenGL 3.3, when all slots are full, or when the byte
		// budget is exceeded; for example, 3 MiB more with 6 MiB reserved fails.
		if (!GL.getCapabilities().OpenGL33 || SLOTS.size() >= MAX_SLOTS || reservedBytes + contents.gpuBytes() > MAX_BYTES) return false;
		SLOTS.add(contents);
		reservedBytes += contents.gpuBytes();
		return true;
	}

	static void remove(GoldenLibrarySpriteLoader.Contents contents) {
		RenderSystem.assertOnRenderThread();
		// Bytes are returned only if the contents were registered, but the GPU memory is released
		// either way.
		if (SLOTS.remove(contents)) reservedBytes -= contents.gpuBytes();
		contents.releaseGpu();
	}

	@SubscribeEvent
	public static void render(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START || SLOTS.isEmpty()) return;
		frame();
	}

	static void frame() {
		frame(Minecraft.m_91087_().m_91098_());
	}

	static void frame(ResourceProvider resources) {
		RenderSystem.assertOnRenderThread();
		if (SLOTS.stream().noneMatch(GoldenLibrarySpriteLoader.Contents::needsFrame)) return;
		int initializations = 0, submissions = 0, reservedTexels = 0, firstDeferred = -1;
		GoldenLibrarySpriteLoader.Contents[] slots = SLOTS.toArray(GoldenLibrarySpriteLoader.Contents[]::new);
		// The modulo is applied because the set may have shrunk since the cursor was stored.
		int start = cursor % slots.length;
		try (GoldenMaterialState ignored = GoldenMaterialState.batch()) {
			for (int offset = 0; offset < slots.length; offset++) {
				// With 4 slots and a cursor of 2, the visiting order is 2, 3, 0, 1.
				GoldenLibrarySpriteLoader.Contents slot = slots[(start + offset) % slots.length];
				boolean allowed = submissions < MAX_SUBMISSIONS
						&& reservedTexels + slot.texels() <= MAX_FRAME_TEXELS;
				if (!slot.initialized()) {
					// Only one uninitialized slot that needs a submission may initialize per
					// frame.
					allowed &= initializations == 0;
					if (allowed && slot.needsSubmission()) initializations++;
				}
				// The first slot that needed a submission but was refused becomes the starting
				// point for the next frame.
				if (!allowed && slot.needsSubmission() && firstDeferred < 0) firstDeferred = (start + offset) % slots.length;
				long before = slot.submissions();
				// Each slot's frame runs even when it is not allowed to submit; a change in its
				// submission count is what marks work as done.
				slot.frame(resources, allowed);
				if (slot.submissions() != before) {
					submissions++;
					reservedTexels += slot.texels();
					cursor = (start + offset + 1) % slots.length;
				}
				if (slot.stopped()) {
					// Removing from the set during the loop is fine because the loop walks the
					// array copy.
					if (SLOTS.remove(slot)) reservedBytes -= slot.gpuBytes();
					slot.releaseGpu();
				}
			}
		}
		// A deferred slot takes priority over the cursor position set after the last submission.
		if (firstDeferred >= 0) cursor = firstDeferred;
	}

	static void diagnostic(GoldenLibrarySpriteLoader.Contents contents, String reason, Throwable error) {
		// The trailing Throwable is logged by SLF4J as the exception rather than filling a
		// placeholder.
		LogUtils.getLogger().warn(
				"Golden material backend=STATIC sprite={} atlas={} pack={} generation={} reason={}",
				contents.m_246162_(), contents.atlasName(), contents.sourcePack(), contents.generation(), reason, error);
	}
}
