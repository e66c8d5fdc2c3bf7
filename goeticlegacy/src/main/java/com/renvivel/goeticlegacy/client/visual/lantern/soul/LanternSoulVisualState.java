/*
 * Keeps the client's set of active lantern soul visuals, keyed by the packet's receipt UUID, and
 * decides from each incoming PacketLanternSoulVisual whether to start, refresh or release one.
 * receive applies packets, and tick ages views out or releases them when their timer ends or the
 * carrying item disappears. views hands renderers the entries whose owner is alive and whose
 * source is still held, plus any that are fading out. RECEIPTS outlives INSTANCES, so replayed
 * packets stay ignored until the network connection changes, while a world change only clears the
 * views and the companion visual caches.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.renvivel.goeticlegacy.client.render.FloatingLanternRenderer;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;

public final class LanternSoulVisualState {
	/**
	 * Cap on live views; when full, a new receipt evicts the earliest-inserted entry, since
	 * LinkedHashMap keeps first insertion order even when put replaces a value.
	 */
	private static final int MAX_INSTANCES = 128;
	private static final int MAX_RECEIPTS = 2_048;
	private static final LinkedHashMap<UUID, View> INSTANCES = new LinkedHashMap<>();
	/**
	 * Receipt id to stopped flag; once an id is stored as true it stays true, so later non-STOP
	 * packets for it are ignored.
	 */
	private static final LinkedHashMap<UUID, Boolean> RECEIPTS = new LinkedHashMap<>();
	private static ClientLevel world;
	private static ClientPacketListener connection;

	private LanternSoulVisualState() {}

	public static void receive(PacketLanternSoulVisual p) {
		var mc = Minecraft.m_91087_();
		syncConnection();
		if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
				|| !mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())) return;
		if (world != mc.f_91073_) {
			if (world != null) clear();
			world = mc.f_91073_;
		}
		long now = mc.f_91073_.m_46467_();
		if (p.mode() == PacketLanternSoulVisual.Mode.STOP) {
			// STOP is recorded even when no view exists, so a start packet arriving after its STOP
			// is rejected at the TRUE check below.
			if (!remember(p.receipt(), true)) return;
			INSTANCES.computeIfPresent(p.receipt(), (id, view) -> view.release(now));
			return;
		}
		if (Boolean.TRUE.equals(RECEIPTS.get(p.receipt()))) return;
		boolean first = !RECEIPTS.containsKey(p.receipt());
		var old = INSTANCES.get(p.receipt());
		// Start modes only count on a receipt's first sighting; other modes may refresh an
		// existing view.
		if ((p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
				|| p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
				|| p.mode() == PacketLanternSoulVisual.Mode.RECALL) && !first) return;
		if (!remember(p.receipt(), false)) return;
		LanternSoulGhostMeshes.bind(p);
		long elapsed = Math.max(0, now - p.startedAt());
		// Remaining time is aged by the ticks since the server sampled it; for example, remaining
		// 30 sampled 8 ticks ago gives 22.
		int remaining = (int) Math.max(0, p.remaining() - Math.max(0, now - p.sampledAt()));
		// Drop packets whose one-shot animation already ran out: capture lasts 110 ticks, recall
		// 42, and activate 24 when no time remains after it.
		if (p.mode() == PacketLanternSoulVisual.Mode.CAPTURE && elapsed >= 110
				|| p.mode() == PacketLanternSoulVisual.Mode.RECALL && elapsed >= 42
				|| p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE && elapsed >= 24 && p.remaining() == 0) return;
		if (p.mode() == PacketLanternSoulVisual.Mode.RESUME && remaining <= 0) return;
		// Expiry tick: capture and recall end at their fixed length, and other modes run for the
		// remaining time, activate for at least the rest of its 24 ticks; activate with elapsed 10
		// and remaining 5 gives now + 14.
		long until = now + (p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
				? Math.max(0L, 110L - elapsed)
				: p.mode() == PacketLanternSoulVisual.Mode.RECALL
				? Math.max(0L, 42L - elapsed)
				: Math.max(remaining, p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
		? Math.max(0L, 24L - elapsed) : 0L));
		if (old == null && INSTANCES.size() >= MAX_INSTANCES) INSTANCES.remove(INSTANCES.keySet().iterator().next());
		// A view already released keeps fading and is not revived.
		if (old != null && old.releasedAt() >= 0) return;
		// Keeps an existing view's first receive tick and burst flag, so the five-tick grace in
		// tick and the activation burst are not restarted.
		INSTANCES.put(p.receipt(), new View(p, old == null ? now : old.receivedAt(), until,
				old != null ? old.burst() : first && p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE && elapsed < 24,
				-1));
		if (first && p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE && elapsed < 24)
			LanternSoulIdle.play(p);
	}

	private static boolean remember(UUID id, boolean stopped) {
		// Returns false only for a new id once the table is full; callers then drop the packet.
		if (!RECEIPTS.containsKey(id) && RECEIPTS.size() >= MAX_RECEIPTS) return false;
		RECEIPTS.put(id, stopped || Boolean.TRUE.equals(RECEIPTS.get(id)));
		return true;
	}

	private static void syncConnection() {
		ClientPacketListener current = Minecraft.m_91087_().m_91403_();
		// Only a new, non-null listener triggers a reset, which also forgets receipts.
		if (current == null || current == connection) return;
		if (connection != null) resetConnection();
		connection = current;
	}

	public static List<View> views() {
		var mc = Minecraft.m_91087_();
		// Released views are kept without checking the item, so their fade-out still draws.
		return mc.f_91073_ == null ? List.of() : INSTANCES.values().stream().filter(view -> {
			Player owner = mc.f_91073_.m_46003_(view.packet().player());
			return owner != null && owner.m_6084_()
					&& (view.releasedAt() >= 0 || sourcePresent(owner, view.packet()));
		}).toList();
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		var mc = Minecraft.m_91087_();
		syncConnection();
		if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
			clear();
			return;
		}
		if (mc.f_91073_ != world) {
			if (world != null) clear();
			world = mc.f_91073_;
		}
		long now = mc.f_91073_.m_46467_();
		var iterator = INSTANCES.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			View view = entry.getValue();
			var p = view.packet();
			Player owner = mc.f_91073_.m_46003_(p.player());
			// Views whose owner left, died or was removed go at once, without a fade.
			if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
				iterator.remove();
				continue;
			}
			if (view.releasedAt() >= 0) {
				// Released views are held 24 ticks for the fade-out before removal.
				if (now - view.releasedAt() >= 24) iterator.remove();
				continue;
			}
			// A missing source only counts after five ticks from receipt, giving the item sync
			// time to arrive.
			if (now >= view.expiresAt() || !sourcePresent(owner, p) && now - view.receivedAt() > 5) {
				// Capture, recall and views with no remaining time end abruptly; others are marked
				// stopped and fade from the earlier of now and the expiry tick.
				if (p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
						|| p.mode() == PacketLanternSoulVisual.Mode.RECALL || p.remaining() <= 0)
					iterator.remove();
				else {
					remember(p.receipt(), true);
					entry.setValue(view.release(Math.min(now, view.expiresAt())));
				}
			}
		}
	}

	static boolean sourcePresent(Player owner, PacketLanternSoulVisual p) {
		// Capture only accepts the hands, not the lantern curio slot.
		return sourcePresent(owner, p, p.mode() != PacketLanternSoulVisual.Mode.CAPTURE);
	}

	static boolean appearanceSourcePresent(Player owner, PacketLanternSoulVisual p) {
		return sourcePresent(owner, p, true);
	}

	private static boolean sourcePresent(Player owner, PacketLanternSoulVisual p, boolean allowSlot) {
		// Recall needs no carrier item, only the owner alive in the packet's dimension.
		if (p.mode() == PacketLanternSoulVisual.Mode.RECALL)
			return owner.m_6084_() && !owner.m_213877_()
					&& owner.m_9236_().m_46472_().m_135782_().equals(p.dimension());
		ArrayList<ItemStack> equipped = new ArrayList<>();
		equipped.add(owner.m_21205_());
		equipped.add(owner.m_21206_());
		if (allowSlot)
			CuriosApi.getCuriosInventory(owner).ifPresent(inv -> {
				var slot = inv.getCurios().get("lantern");
				if (slot != null)
					for (int i = 0; i < slot.getStacks().getSlots(); i++)
						equipped.add(slot.getStacks().getStackInSlot(i));
			});
		for (ItemStack stack : equipped) {
			// A stack matches when it is a soul carrier for the packet's vessel, is the unique
			// carrier of that vessel among the owner's accessible vessels, and holds a soul of the
			// packet's kind.
			if (LanternSoulCarrierPolicy.isSoulCarrier(stack)
					&& p.vessel().equals(LanternSoulData.vesselId(stack.m_41783_()))
					&& LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(owner), stack,
					p.vessel())
					&& LanternSoulData.read(stack.m_41783_(), owner.m_9236_().m_46467_())
					.map(kind -> kind.id().equals(p.kind()))
					.orElse(false)) return true;
		}
		return false;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		resetConnection();
	}

	/**
	 * Clears views and each listed companion soul visual cache but keeps RECEIPTS, so replays on
	 * the same connection stay deduplicated.
	 */
	public static void clear() {
		INSTANCES.clear();
		world = null;
		LanternSoulIdle.clear();
		LanternSoulBloom.clear();
		LanternSoulAnchors.clear();
		LanternSoulScreenMist.clear();
		LanternSoulGhostMeshes.clear();
		LanternSoulGhostRenderer.clear();
		LanternSoulStreams.clear();
		LanternSoulActivationExchange.clear();
		FloatingLanternRenderer.resetSoulLayer();
	}

	private static void resetConnection() {
		clear();
		RECEIPTS.clear();
		connection = null;
	}

	public record View(PacketLanternSoulVisual packet, long receivedAt, long expiresAt, boolean burst,
			long releasedAt) {
		public double releaseFactor(double now) {
			// Stays 1 before release, then falls toward 0 as time since release goes from 0 to
			// 6.8, following LanternSoulScreenMist.smooth.
			return releasedAt < 0 ? 1 : 1 - LanternSoulScreenMist.smooth(0, 6.8, now - releasedAt);
		}

		View release(long now) {
			// A second release keeps the first release tick.
			return releasedAt >= 0 ? this : new View(packet, receivedAt, expiresAt, burst, now);
		}
	}
}
