/*
 * Keeps a floating portal open for each group of earth spirits whose portal was started recently,
 * driven by the client tick and by each spirit's render event. Both paths validate the spirit's
 * group, anchor and start tick and then go through ensureGroup, which opens at most one portal per
 * group, retries failed opens and caps new groups at 24. Each tick the groups that are no longer
 * reported, or are older than 60 ticks, have their portal closed and are removed. For the first 4
 * ticks of a portal that opened promptly, the spirit's render is cancelled. All portals are tied
 * to the current client level and are closed when it changes or the player logs out.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.client.visual.portal.PortalMount;
import com.renvivel.goeticlegacy.client.visual.portal.PortalPreset;
import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SpiritPortalPlacement;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageSpiritPortalPresentation {
	/**
	 * PORTAL_TICKS is the active window after the start tick; REVEAL_TICKS is how long the spirit
	 * stays hidden after its portal opens.
	 */
	private static final int PORTAL_TICKS = 60;
	private static final int REVEAL_TICKS = 4;
	private static final int MAX_GROUPS = 24;
	private static final int RETRY_TICKS = 5;
	private static final Map<UUID, Visual> GROUPS = new LinkedHashMap<>();
	private static ClientLevel ownerLevel;

	/**
	 * id 0 means the open failed, and nextRetryTick gates the next try; openedAt is -1 unless the
	 * portal opened within REVEAL_TICKS of the start.
	 */
	record Visual(long id, long startTick, long nextRetryTick, long openedAt) {
		Visual(long id, long startTick, long nextRetryTick) {
			this(id, startTick, nextRetryTick, -1L);
		}
	}

	private SageSpiritPortalPresentation() {}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		trackLevel(level);
		if (level == null) return;
		long now = level.m_46467_();
		HashSet<UUID> seen = new HashSet<>();
		for (Entity entity : level.m_104735_()) if (entity instanceof EarthSpiritEntity spirit && spirit.m_6084_()) {
			Optional<UUID> group = spirit.portalGroupId();
			Vec3 anchor = spirit.portalAnchor();
			long started = spirit.portalStartTick();
			if (group.isEmpty() || !validOrigin(anchor, now, started)) continue;
			UUID id = group.get();
			seen.add(id);
			// Groups are counted as seen only here, so a group seen only by the render hook is
			// removed at the end of the same tick.
			ensureGroup(level, id, anchor, started, now);
		}
		GROUPS.entrySet().removeIf(entry -> {
			// Uses the stored start tick, so a group expires 60 ticks after its recorded start
			// even if spirits still report it.
			boolean expired = !seen.contains(entry.getKey()) || !active(now, entry.getValue().startTick());
			if (expired && entry.getValue().id() != 0L) PortalVisuals.close(entry.getValue().id());
			return expired;
		});
	}

	/**
	 * Also opens the portal from the render path, so a spirit rendered before the next tick
	 * already has its portal when deciding whether to hide it.
	 */
	@SubscribeEvent
	public static void beforeSpiritRender(RenderLivingEvent.Pre<?, ?> event) {
		if (!(event.getEntity() instanceof EarthSpiritEntity spirit) || !spirit.m_6084_()) return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null || spirit.m_9236_() != level) return;
		trackLevel(level);
		long now = level.m_46467_();
		Optional<UUID> group = spirit.portalGroupId();
		Vec3 anchor = spirit.portalAnchor();
		long started = spirit.portalStartTick();
		if (group.isEmpty() || !validOrigin(anchor, now, started)) return;
		Visual visual = ensureGroup(level, group.get(), anchor, started, now);
		if (shouldHide(visual, now, started)) event.setCanceled(true);
	}

	private static void trackLevel(ClientLevel level) {
		if (level == ownerLevel) return;
		closeAll();
		ownerLevel = level;
	}

	private static boolean validOrigin(Vec3 anchor, long now, long started) {
		return anchor != null && active(now, started) && Double.isFinite(anchor.f_82479_)
				&& Double.isFinite(anchor.f_82480_) && Double.isFinite(anchor.f_82481_);
	}

	/**
	 * Returns the existing Visual without reopening when it has a live portal or its retry time
	 * has not come; beyond 24 groups a new group gets null.
	 */
	private static Visual ensureGroup(ClientLevel level, UUID group, Vec3 anchor, long started, long now) {
		Visual previous = GROUPS.get(group);
		if (!shouldAttempt(previous, now)) return previous;
		if (previous == null && GROUPS.size() >= MAX_GROUPS) return previous;
		long visualId = 0L;
		try {
			// Lifetime is the rest of the 60-tick window but at least 8: started 100 and now 130
			// gives 30, while now 157 gives 8.
			visualId = PortalVisuals.open(level, SpiritPortalPlacement.center(anchor),
					SpiritPortalPlacement.yaw(group), PortalPreset.BOSS_SMALL, PortalMount.FLOATING,
					(int)Math.max(8L, PORTAL_TICKS - (now - started)));
		} catch (IllegalStateException ignored) {}
		// A failure still stores an entry with id 0, which holds a slot and waits RETRY_TICKS
		// before ensureGroup tries again.
		Visual visual = new Visual(visualId, started, now + RETRY_TICKS,
				visualId != 0L && now - started < REVEAL_TICKS ? now : -1L);
		GROUPS.put(group, visual);
		return visual;
	}

	static boolean active(long now, long started) {
		// With started 100 this holds for now 100 through 159; a negative start tick is never
		// active.
		return started >= 0L && now >= started && now - started < PORTAL_TICKS;
	}

	static boolean shouldAttempt(Visual previous, long now) {
		return previous == null || (previous.id() == 0L && now >= previous.nextRetryTick());
	}

	/**
	 * The spirit is hidden only while a real portal opened for this same start tick is in its
	 * first 4 ticks.
	 */
	static boolean shouldHide(Visual visual, long now, long started) {
		return visual != null && visual.id() != 0L && visual.startTick() == started
				&& visual.openedAt() >= 0L && now >= visual.openedAt()
				&& now - visual.openedAt() < REVEAL_TICKS;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		closeAll();
		ownerLevel = null;
	}

	private static void closeAll() {
		GROUPS.values().forEach(visual -> { if (visual.id() != 0L) PortalVisuals.close(visual.id()); });
		GROUPS.clear();
	}
}
