/*
 * Keeps a grounded portal open at each of a sage's statue gates while the sage is in phase one or
 * the placeholder phase two. Every client tick it walks the living sages' gates, skips golem and
 * tower gates and gates outside their start–end window, and moves each tracked portal to the
 * gate's anchor and yaw. A portal is reopened when it is missing, failed, past its own end or
 * refuses the move, with failed opens retried every 10 ticks and new gates capped at 64. Gates not
 * seen in a tick are closed and forgotten, and a level change or logout closes everything.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.client.visual.portal.PortalMount;
import com.renvivel.goeticlegacy.client.visual.portal.PortalPreset;
import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageStatuePortalPresentation {
	private static final int MAX_TRACKED = 64;
	private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
	private static ClientLevel ownerLevel;

	/**
	 * ends is when the opened portal's lifetime runs out; retryAt gates another open after a
	 * failure, which is stored with id 0.
	 */
	private record Visual(long id, long ends, long retryAt) {}

	private SageStatuePortalPresentation() {}

	/**
	 * Checks the golem presentation first; otherwise the gate counts only if it belongs to the
	 * current level and its portal still exists.
	 */
	public static boolean hasVisual(UUID gateId) {
		if (SageGolemPortalPresentation.hasVisual(gateId)) return true;
		Visual visual = VISUALS.get(gateId);
		return ownerLevel == Minecraft.m_91087_().f_91073_ && visual != null && visual.id() != 0L
				&& PortalVisuals.exists(visual.id());
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (ownerLevel != level) { closeAll(); ownerLevel = level; }
		if (level == null) return;
		long now = level.m_46467_();
		HashSet<UUID> seen = new HashSet<>();
		for (Entity entity : level.m_104735_()) {
			if (!(entity instanceof SageEntity sage) || !sage.m_6084_()) continue;
			if (sage.currentPhase() != SagePhase.PHASE_ONE
					&& sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER) continue;
			for (SageStatueSummonService.Gate gate : sage.statueGates()) {
				if (gate.golem() || gate.tower() || gate.start() > now || gate.end() <= now)
					continue;
				seen.add(gate.id());
				Visual previous = VISUALS.get(gate.id());
				// The first clause wants a new portal and only calls move, the per-tick update,
				// when the others are false; the second makes failed entries wait for retryAt; the
				// third lets new gates in only below 64 entries.
				if ((previous == null || previous.id() == 0L || now >= previous.ends()
						|| !PortalVisuals.move(previous.id(), gate.anchor(), gate.yaw()))
						&& (previous == null || previous.id() != 0L || now >= previous.retryAt())
						&& (previous != null || VISUALS.size() < MAX_TRACKED)) {
					long id = 0L;
					// Capped at 72000 ticks; a gate with fewer than 8 ticks left is not opened,
					// but it stays in seen so any existing entry is kept.
					int lifetime = (int)Math.min(72000L, gate.end() - now);
					if (lifetime < 8) continue;
					try {
						id = PortalVisuals.open(level, gate.anchor(), gate.yaw(), gate.large()
								? PortalPreset.BOSS_LARGE : PortalPreset.NORMAL,
								PortalMount.GROUNDED, lifetime);
					} catch (IllegalStateException ignored) {}
					VISUALS.put(gate.id(), new Visual(id, now + lifetime, now + 10L));
				}
			}
		}
		VISUALS.entrySet().removeIf(entry -> {
			if (seen.contains(entry.getKey())) return false;
			if (entry.getValue().id() != 0L) PortalVisuals.close(entry.getValue().id());
			return true;
		});
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		closeAll();
		ownerLevel = null;
	}

	private static void closeAll() {
		VISUALS.values().forEach(visual -> {
			if (visual.id() != 0L) PortalVisuals.close(visual.id());
		});
		VISUALS.clear();
	}
}
