/*
 * Each server level tick, at the END phase and while the config flag is on, applies a soft
 * boundary around every SageStarfallEntity whose boundaryOwner is not null. tickLevel collects
 * those scenes as fields and calls begin on each to keep or reset its participant map. It then
 * gives each eligible player to at most one field and calls that scene's apply, which records the
 * player and hands a boundary packet to the projection callback. Participants not chosen by a
 * scene in a tick are removed from that scene's map at the end of the tick.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.config.StarfallBoundaryConfig;
import com.renvivel.goeticlegacy.network.starfall.PacketStarfallBoundary;
import com.renvivel.goeticlegacy.network.starfall.StarfallBoundaryNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-ritual enforcement state and lifecycle integration. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StarfallSoftBoundary {

	private record PlayerState(int entityId, long tick) {}

	/**
	 * Participants of this scene. Membership lets a player stay assigned beyond the registration
	 * radius for as long as the scene keeps choosing them on consecutive ticks.
	 */
	private final Map<UUID, PlayerState> players = new HashMap<>();
	private StarfallBoundaryRules.Settings settings;
	private long tick = Long.MIN_VALUE;

	void clear() {
		players.clear();
		settings = null;
		tick = Long.MIN_VALUE;
	}

	int participantCount() {
		return players.size();
	}

	/**
	 * Example: after tick 100, now 101 with equal settings keeps the participants, while now 102,
	 * or now 100, clears them.
	 */
	private void begin(long now, StarfallBoundaryRules.Settings next) {
		// Forget participants when the settings change or a tick was skipped.
		if (!next.equals(settings) || now != tick + 1) players.clear();
		settings = next;
		tick = now;
	}

	/**
	 * A stored entry counts only when its entity id matches the player's current m_19879_ value,
	 * so a different player object under the same UUID must register again inside the radius.
	 */
	private boolean joined(ServerPlayer player) {
		PlayerState state = players.get(player.m_20148_());
		return state != null && state.entityId == player.m_19879_();
	}

	private record Field(SageStarfallEntity scene, SageEntity boss) {}

	@SubscribeEvent
	public static void levelTick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
				|| !StarfallBoundaryConfig.ENABLED.get()) return;
		tickLevel(level, StarfallBoundaryConfig.settings());
	}

	static void tickLevel(ServerLevel level, StarfallBoundaryRules.Settings settings) {
		tickLevel(level, settings, StarfallBoundaryNetwork::send);
	}

	/**
	 * Assigns each eligible player to the nearest active field and hands the
	 * resulting packet to {@code projection} rather than sending it directly.
	 */
	static void tickLevel(ServerLevel level, StarfallBoundaryRules.Settings settings,
			BiConsumer<ServerPlayer, PacketStarfallBoundary> projection) {
		List<Field> fields = new ArrayList<>();
		for (Entity entity : level.m_8583_()) {
			if (!(entity instanceof SageStarfallEntity scene)) continue;
			SageEntity boss = scene.boundaryOwner(level);
			if (boss == null) {
				scene.softBoundary.clear();
			} else {
				// begin runs before any player is assigned, so joined already sees an emptied map
				// when the settings changed or a tick was missed.
				scene.softBoundary.begin(level.m_46467_(), settings);
				fields.add(new Field(scene, boss));
			}
		}
		if (fields.isEmpty()) return;

		Map<SageStarfallEntity, Set<UUID>> visited = new IdentityHashMap<>();
		for (Field field : fields) visited.put(field.scene, new HashSet<>());
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_() || player.m_213877_() || player.m_7500_()
					|| player.m_5833_() || player.m_5803_() || player.m_8958_()) continue;
			Entity body = player.m_20201_();
			// If m_20201_ returns an entity other than the player, that entity's m_6688_ must be
			// the player. The packet then names that entity as the body, not the player.
			if (body != player && body.m_6688_() != player) continue;
			Field chosen = null;
			double best = Double.POSITIVE_INFINITY;
			for (Field field : fields) {
				if (field.boss.m_7307_(player) || !field.boss.m_6779_(player)) continue;
				Vec3 arena = field.scene.boundaryCenter();
				double distance = Math.hypot(player.m_20185_() - arena.f_82479_, player.m_20189_() - arena.f_82481_);
				// New players must be inside the registration radius; equal
				// distances go to the scene with the lower UUID.
				if ((!field.scene.softBoundary.joined(player)
						&& distance > settings.registrationRadius())
						|| !(distance < best) && (distance != best || chosen != null
						&& field.scene.m_20148_().compareTo(chosen.scene.m_20148_()) >= 0)) continue;
				chosen = field;
				best = distance;
			}
			if (chosen == null) continue;
			visited.get(chosen.scene).add(player.m_20148_());
			chosen.scene.softBoundary.apply(level, player, body, chosen.scene.boundaryCenter(), projection);
		}
		for (Field field : fields) {
			// Drops participants who were not chosen for this scene this tick, including those who
			// went to another scene or failed the checks.
			field.scene.softBoundary.players.keySet().retainAll(visited.get(field.scene));
		}
	}

	private void apply(ServerLevel level, ServerPlayer player, Entity body, Vec3 arena,
			BiConsumer<ServerPlayer, PacketStarfallBoundary> projection) {
		// Non-finite positions skip both the record and the packet, although the player was
		// already added to visited.
		if (!Double.isFinite(arena.m_82556_()) || !Double.isFinite(player.m_20182_().m_82556_())) return;
		double dx = player.m_20185_() - arena.f_82479_;
		double dz = player.m_20189_() - arena.f_82481_;
		double height = player.m_20186_() - arena.f_82480_;
		players.put(player.m_20148_(), new PlayerState(player.m_19879_(), tick));
		StarfallBoundaryRules.Force force = StarfallBoundaryRules.force(settings, dx, dz, height);
		projection.accept(player, new PacketStarfallBoundary(
				level.m_46472_().m_135782_(), body.m_19879_(), body.m_20148_(), level.m_46467_(),
				force, StarfallBoundaryRules.screenPressure(settings, Math.hypot(dx, dz), height),
				StarfallBoundaryRules.screenHeight(settings, height), arena, settings));
	}

}
