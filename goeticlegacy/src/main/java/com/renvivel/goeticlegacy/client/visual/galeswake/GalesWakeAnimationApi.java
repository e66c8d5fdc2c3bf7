/*
 * Holds per-player animation samples for third-person rendering in a volatile map that is replaced
 * whole, so a reader sees one consistent set. sample turns an attack and a time into a Snapshot,
 * publish installs a new map, and clear empties it.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackProfile;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;

import java.util.Map;
import java.util.UUID;

/**
 * Immutable third-person animation samples for Gale's Wake.
 */
public final class GalesWakeAnimationApi
{
	public static final int VERSION = 1;

	public enum Phase
	{
		IDLE,
		WINDUP,
		HIT_WINDOW,
		RECOVERY
	}

	public record Snapshot(boolean equipped, boolean attacking, int stage, double progress,
		double durationTicks, Phase phase, long session, long serial, boolean predicted,
		boolean leftHanded)
	{
	}

	private static final Snapshot EMPTY = new Snapshot(false, false, 0, 0.0, 0.0, Phase.IDLE,
		0L, 0L, false, false);
	private static volatile Map<UUID, Snapshot> players = Map.of();

	private GalesWakeAnimationApi()
	{
	}

	public static Snapshot snapshot(UUID player)
	{
		// A null or unknown player gets EMPTY, which reports the weapon as not equipped.
		return player == null ? EMPTY : players.getOrDefault(player, EMPTY);
	}

	static void publish(Map<UUID, Snapshot> next)
	{
		players = Map.copyOf(next);
	}

	static void clear()
	{
		players = Map.of();
	}

	static Snapshot sample(GalesWakeAttackState.Attack attack, double now, long session,
		boolean predicted, boolean leftHanded)
	{
		// A missing or finished attack still reports equipped but idle, unlike EMPTY.
		if (attack == null || now >= attack.end())
			return new Snapshot(true, false, 0, 0.0, 0.0, Phase.IDLE, session, 0L,
				false, leftHanded);
		double progress = attack.progress(now);
		GalesWakeAttackProfile profile = GalesWakeAttackProfile.stage(attack.stage());
		// Progress before hitStart is WINDUP, up to and including hitEnd is HIT_WINDOW, and later
		// is RECOVERY. The stage is reported one-based, so zero means no attack.
		Phase phase = progress < profile.hitStart() ? Phase.WINDUP
			: progress <= profile.hitEnd() ? Phase.HIT_WINDOW : Phase.RECOVERY;
		return new Snapshot(true, true, attack.stage() + 1, progress, attack.duration(),
			phase, session, attack.serial(), predicted, leftHanded);
	}
}
