/*
 * Keeps one level's spear effect data in insertion-ordered, size-capped collections: wind lanes
 * with expiry ticks, owner-victim marks with end ticks, and per-owner last lane times that
 * throttle lane creation. addLane and divineHit call expire first, so stale entries are gone
 * before caps are checked. Marks toggle: a second hit on a marked pair clears it. forget drops
 * everything tied to one entity, and empty reports when nothing remains.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Bounded state for wind spear lanes and divine hit marks. */
public final class SpearEnhancementState {
	public record Lane(UUID owner, Vec3 from, Vec3 to, long expires) {}
	private record Mark(UUID owner, UUID victim) {}

	private final List<Lane> lanes = new ArrayList<>();
	private final Map<Mark, Long> marks = new LinkedHashMap<>();
	private final Map<UUID, Long> laneTimes = new LinkedHashMap<>();

	public void addLane(UUID owner, Vec3 from, Vec3 to, long now) {
		addLane(owner, from, to, now, 60);
	}

	public void addLane(UUID owner, Vec3 from, Vec3 to, long now, int lifeTicks) {
		expire(now);
		// A missing owner defaults to now - 10, so a first lane always passes. A repeat within 10
		// ticks is dropped, for example tick 105 after tick 100.
		if (now - laneTimes.getOrDefault(owner, now - 10L) < 10L) return;
		laneTimes.put(owner, now);
		// Insertion order makes the first key the first-inserted owner, which keeps the map at 64
		// entries at most.
		if (laneTimes.size() > 64) laneTimes.remove(laneTimes.keySet().iterator().next());
		// Each owner holds at most 10 lanes, and the scan removes that owner's earliest one.
		if (lanes.stream().filter(lane -> lane.owner().equals(owner)).count() >= 10L) {
			for (int i = 0; i < lanes.size(); i++) if (lanes.get(i).owner().equals(owner)) {
				lanes.remove(i);
				break;
			}
		}
		if (lanes.size() >= 64) lanes.remove(0); // evict the oldest before adding a new world lane.
		// Lifetime is clamped to 60..100 ticks, so lifeTicks 200 gives now + 100.
		lanes.add(new Lane(owner, from, to, now + Math.max(60, Math.min(100, lifeTicks))));
	}

	public boolean marked(UUID owner, UUID victim, long now) {
		// A missing mark defaults to now, which is not greater than now, so it reads as unmarked.
		// An expired entry that has not been swept also reads false.
		return marks.getOrDefault(new Mark(owner, victim), now) > now;
	}

	public void divineHit(UUID owner, UUID victim, long now) {
		expire(now);
		Mark key = new Mark(owner, victim);
		// A hit on an already marked pair consumes the mark without re-adding it.
		if (marks.remove(key) != null) return;
		if (marks.size() >= 256) marks.remove(marks.keySet().iterator().next());
		marks.put(key, now + 100L);
	}

	public void expire(long now) {
		lanes.removeIf(lane -> lane.expires() <= now);
		marks.values().removeIf(end -> end <= now);
		// Throttle times 60 ticks old or more are pruned, well past the 10-tick window.
		laneTimes.values().removeIf(time -> now - time >= 60L);
	}

	public void forget(UUID entity) {
		lanes.removeIf(lane -> lane.owner().equals(entity));
		laneTimes.remove(entity);
		marks.keySet().removeIf(key -> key.owner().equals(entity) || key.victim().equals(entity));
	}

	public List<Lane> lanes() { return List.copyOf(lanes); }
	public boolean empty() { return lanes.isEmpty() && marks.isEmpty() && laneTimes.isEmpty(); }
	int markCount() { return marks.size(); }
}
