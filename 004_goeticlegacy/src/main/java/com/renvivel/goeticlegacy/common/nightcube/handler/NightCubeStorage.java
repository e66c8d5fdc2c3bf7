/*
 * Rewrites saved night cube NBT as schema version 2 for a given capacity: each item entry with a
 * unique in-range slot is kept, and every other entry moves, without its Slot key, into
 * OverflowItems.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NightCubeStorage {
	private NightCubeStorage() {
	}

	/**
	 * A capacity counts as valid only when it is a multiple of 3 between 3 and 90.
	 */
	private static boolean validLegacyCapacity(int capacity) {
		return capacity >= NightCubeItemHandler.SLOTS_PER_PAGE
			&& capacity <= NightCubeItemHandler.MAX_LEGACY_SLOTS
			&& capacity % NightCubeItemHandler.SLOTS_PER_PAGE == 0;
	}

	public static CompoundTag migrate(CompoundTag input, int capacity) {
		return migrate(input, capacity, capacity);
	}

	public static CompoundTag migrate(CompoundTag input, int capacity, int legacyCapacity) {
		CompoundTag output = input.m_6426_();
		ListTag kept = new ListTag();
		ListTag overflow = input.m_128437_("OverflowItems", 10).m_6426_();
		// The first entry for a slot wins; later duplicates fail the add and go to overflow.
		Set<Integer> occupied = new HashSet<>();
		boolean legacy = input.m_128451_("SchemaVersion") < 2;
		int boundary = input.m_128451_("StoredCapacity");
		// The slot bound falls back from StoredCapacity to legacyCapacity to capacity, taking the
		// first valid one.
		if (!validLegacyCapacity(boundary)) boundary = legacyCapacity;
		if (!validLegacyCapacity(boundary)) boundary = capacity;
		for (Tag entry : input.m_128437_("Items", 10)) {
			CompoundTag item = ((CompoundTag) entry).m_6426_();
			int slot = item.m_128451_("Slot");
			// In legacy data a slot equal to the old capacity may be the sacrifice slot
			boolean ambiguous = legacy && slot == boundary;
			// 99 = any numeric tag type
			if (ambiguous || !item.m_128425_("Slot", 99) || slot < 0 || slot >= capacity
				|| !occupied.add(slot)) {
				// Overflow entries carry no position, so loading never places them into a slot.
				item.m_128473_("Slot");
				overflow.add(item);
			} else {
				kept.add(item);
			}
		}
		output.m_128365_("Items", kept);
		output.m_128365_("OverflowItems", overflow);
		output.m_128405_("SchemaVersion", 2);
		output.m_128405_("StoredCapacity", capacity);
		return output;
	}
}
