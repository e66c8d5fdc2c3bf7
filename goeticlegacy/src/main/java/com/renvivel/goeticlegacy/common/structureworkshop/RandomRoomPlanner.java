/*
 * Resolves each random-room slot to one room. Slots are processed in id order, and weighted draws
 * pick among alternatives whose unique key is still unused; the caller's acceptor decides whether
 * a drawn room can be placed. A rejected alternative is dropped and the slot redraws. An empty
 * draw, or running out of candidates, sends the slot to its fallback room, which must be accepted.
 * Keys of accepted alternatives carry over to later slots.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Weighted room selection per slot, with a fallback room when no alternative is placed.
 */
public final class RandomRoomPlanner {
	private RandomRoomPlanner() {
	}

	public static List<Selection> plan(
		List<RandomRoomDefinition.Slot> slots,
		RandomSource random,
		PlacementAcceptor acceptor
	) {
		List<Selection> result = new ArrayList<>();
		Set<String> usedUniqueKeys = new HashSet<>();
		// Sorting by id makes the order of draws, and so the results for a given random source,
		// independent of the input list order.
		for (var slot : slots.stream().sorted(Comparator.comparing(RandomRoomDefinition.Slot::id)).toList()) {
			List<RandomRoomDefinition.Room> candidates = slot.alternatives().stream()
				.filter(room -> room.uniqueKey().map(key -> !usedUniqueKeys.contains(key)).orElse(true))
				.collect(Collectors.toCollection(ArrayList::new));
			int emptyWeight = slot.emptyWeight();
			RandomRoomDefinition.Room selected = null;
			while (!candidates.isEmpty() || emptyWeight > 0) {
				// The total is summed as a long so that overflow can be caught before narrowing to
				// int.
				long total = emptyWeight;
				for (var candidate : candidates) {
					total += candidate.weight();
				}
				if (total > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("room weights exceed supported total for slot " + slot.id());
				}
				int ticket = random.m_188503_((int) total);
				// Tickets below emptyWeight form the empty share. For example, with empty weight
				// 2, A of weight 3 and B of weight 5, ticket 6 becomes 4, skips A down to 1, and
				// picks B.
				if (ticket < emptyWeight) {
					break; // empty draw: no alternative, the fallback room is used
				}
				ticket -= emptyWeight;
				RandomRoomDefinition.Room chosen = null;
				for (var candidate : candidates) {
					if (ticket < candidate.weight()) {
						chosen = candidate;
						break;
					}
					ticket -= candidate.weight();
				}
				if (chosen == null) {
					throw new IllegalStateException("weighted room selection failed for " + slot.id());
				}
				if (acceptor.tryPlace(slot, chosen, false)) {
					selected = chosen;
					break;
				}
				candidates.remove(chosen);
			}
			if (selected != null) {
				selected.uniqueKey().ifPresent(usedUniqueKeys::add);
				result.add(new Selection(slot.id(), selected.id(), false));
				continue;
			}
			if (!acceptor.tryPlace(slot, slot.fallback(), true)) {
				throw new IllegalStateException("fallback room collides for slot " + slot.id());
			}
			result.add(new Selection(slot.id(), slot.fallback().id(), true));
		}
		return List.copyOf(result);
	}

	@FunctionalInterface
	public interface PlacementAcceptor {
		boolean tryPlace(RandomRoomDefinition.Slot slot, RandomRoomDefinition.Room room, boolean fallback);
	}

	public record Selection(String slotId, ResourceLocation roomId, boolean fallback) {
	}
}
