/*
 * Runs a client-side timed show that lasts up to 6.4 seconds. It starts when a consumption event
 * arrives for the local player in that player's current dimension, and events are deduplicated by
 * receipt id within each connection. consumed starts the show and its sound. time is called here
 * on each tick and by TearsEndPost on each frame; it reports elapsed seconds and cancels the show
 * when anything captured at start has changed. cancel stops the sound, ends the sound filter and
 * releases the post resources. A connection change, a logout or unloading the show's level each
 * reset this state.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.item.TearsEndConsumedEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class TearsEndVisual {
	/**
	 * Show length in seconds. time cancels at or past this value, and TearsEndPost fades the lore
	 * out over its last 0.75 s.
	 */
	static final float DURATION = 6.4F;
	/**
	 * Once 4096 receipts are held, every new receipt id is refused until logout or a connection
	 * change clears the set.
	 */
	private static final int MAX_RECEIPTS = 4096;
	private static final Set<UUID> RECEIPTS = new HashSet<>();
	/**
	 * The packet listener that the receipts belong to; seeing a different listener means a new
	 * session.
	 */
	private static ClientPacketListener connection;
	private static ClientLevel world;
	private static ResourceLocation dimension;
	private static UUID player;
	private static long started;
	/**
	 * These window sizes are captured at start, and time cancels the show if any of them differs
	 * later.
	 */
	private static int width;
	private static int height;
	private static int guiWidth;
	private static int guiHeight;
	private static SimpleSoundInstance sound;
	private static boolean showing;
	private static boolean limitLogged;

	private TearsEndVisual() {
	}

	@SubscribeEvent
	public static void consumed(TearsEndConsumedEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		observeConnection(mc);
		// This check runs before deduplication, so a rejected event does not use up a receipt.
		if (mc.m_91403_() == null || mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
				|| event.receiptId() == null || !mc.f_91074_.m_20148_().equals(event.playerId())
				|| !mc.f_91073_.m_46472_().m_135782_().equals(event.dimension())) {
			return;
		}
		// The receipt is recorded before the later checks. An event refused because a show is
		// running, a screen is open or the shader is not ready is still marked as seen, so a
		// repeat of it is ignored.
		if (!RECEIPTS.contains(event.receiptId())) {
			if (RECEIPTS.size() >= MAX_RECEIPTS) {
				// limitLogged keeps this warning to one per session.
				if (!limitLogged) {
					LogUtils.getLogger().warn("[TearsEnd] Receipt capacity reached; new shows refused until disconnect");
				}
				limitLogged = true;
				return;
			}
			RECEIPTS.add(event.receiptId());
		} else {
			return;
		}
		if (showing || mc.m_91265_() != null || !TearsEndPost.ready()) {
			return;
		}
		world = mc.f_91073_;
		dimension = event.dimension();
		player = event.playerId();
		width = mc.m_91268_().m_85441_();
		height = mc.m_91268_().m_85442_();
		guiWidth = mc.m_91268_().m_85445_();
		guiHeight = mc.m_91268_().m_85446_();
		started = System.nanoTime();
		showing = true;
		try {
			TearsEndSoundFilter.begin();
			sound = SimpleSoundInstance.m_119755_(SoundEvents.f_12288_, 1.0F, 0.35F);
			mc.m_91106_().m_120367_(sound);
		} catch (RuntimeException error) {
			cancel();
			LogUtils.getLogger().error("[TearsEnd] Could not start owned show", error);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		observeConnection(mc);
		if (showing) {
			time(mc);
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		cancel();
		RECEIPTS.clear();
		connection = null;
		limitLogged = false;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() == world) {
			cancel();
		}
	}

	/**
	 * With no listener, a running show is cancelled but the receipts are kept. With a different
	 * listener, the show is cancelled and the receipts are cleared, so ids from an earlier session
	 * cannot block the new one.
	 */
	private static void observeConnection(Minecraft mc) {
		ClientPacketListener current = mc.m_91403_();
		if (current == null) {
			if (showing) {
				cancel();
			}
			return;
		}
		if (current != connection) {
			cancel();
			RECEIPTS.clear();
			limitLogged = false;
			connection = current;
		}
	}

	/**
	 * Returns seconds since start, or -1 after cancelling the show. For example, 2.5e9 ns after
	 * start gives 2.5, while reaching 6.4 or getting a negative difference gives -1.
	 */
	static float time(Minecraft mc) {
		if (!showing) {
			return -1;
		}
		if (mc.m_91403_() != connection || mc.f_91073_ != world || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
				|| !mc.f_91074_.m_20148_().equals(player) || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)
				|| mc.m_91265_() != null || mc.m_91268_().m_85441_() != width || mc.m_91268_().m_85442_() != height
				|| mc.m_91268_().m_85445_() != guiWidth || mc.m_91268_().m_85446_() != guiHeight) {
			cancel();
			return -1;
		}
		float t = (System.nanoTime() - started) / 1.0E9F;
		if (t >= DURATION || t < 0) {
			cancel();
			return -1;
		}
		return t;
	}

	/**
	 * Can run when no show is active. The finally block still ends the filter and releases post
	 * resources if stopping the sound throws. Receipts are left untouched.
	 */
	static void cancel() {
		showing = false;
		world = null;
		dimension = null;
		player = null;
		started = 0;
		Minecraft mc = Minecraft.m_91087_();
		try {
			if (sound != null) {
				mc.m_91106_().m_120399_(sound);
			}
		} finally {
			sound = null;
			TearsEndSoundFilter.end();
			TearsEndPost.release();
		}
	}
}
