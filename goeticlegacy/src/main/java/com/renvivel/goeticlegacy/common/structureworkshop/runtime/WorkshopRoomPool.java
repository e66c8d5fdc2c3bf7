/*
 * Defines a pool of module entries that belongs to an owner and has a name and a revision. Each
 * entry is identified by its module project plus its entry connector. Construction normalizes the
 * name and the connectors, sorts the entries by that key and rejects duplicates, so both NBT
 * loading and direct creation enforce the same rules.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A named, weighted pool of module entries, each keyed by module project and entry connector. */
public record WorkshopRoomPool(UUID id, UUID owner, String name, long revision, List<Entry> entries) {
	public static final int FORMAT = 1;

	public WorkshopRoomPool {
		// The revision must be at least 1, so a tag missing its Revision key reads back as 0 and
		// fails here.
		if (id == null || owner == null || revision < 1) throw new IllegalArgumentException("room pool fields");
		name = cleanName(name);
		// The sort key is "moduleUUID:connector". One module may therefore appear more than once
		// with different connectors, but not twice with the same connector.
		entries = entries.stream().sorted(Comparator.comparing(Entry::stableKey)).toList();
		Set<String> keys = new HashSet<>();
		for (Entry entry : entries) if (!keys.add(entry.stableKey())) {
			throw new IllegalArgumentException("duplicate room pool entry: " + entry.stableKey());
		}
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("FormatVersion", FORMAT);
		tag.m_128362_("Id", id);
		tag.m_128362_("Owner", owner);
		tag.m_128359_("Name", name);
		tag.m_128356_("Revision", revision);
		ListTag values = new ListTag();
		entries.forEach(value -> values.add(value.save()));
		tag.m_128365_("Entries", values);
		return tag;
	}

	public static WorkshopRoomPool load(CompoundTag tag) {
		if (tag.m_128451_("FormatVersion") != FORMAT) throw new IllegalArgumentException("room pool version");
		ListTag values = tag.m_128437_("Entries", 10);
		ArrayList<Entry> entries = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) entries.add(Entry.load(values.m_128728_(i)));
		return new WorkshopRoomPool(tag.m_128342_("Id"), tag.m_128342_("Owner"), tag.m_128461_("Name"),
				tag.m_128454_("Revision"), entries);
	}

	private static String cleanName(String value) {
		// Strips the name and requires 1 to 64 characters afterwards, so a name that is only
		// whitespace is rejected.
		String clean = value == null ? "" : value.strip();
		if (clean.isEmpty() || clean.length() > 64) throw new IllegalArgumentException("invalid room pool name");
		return clean;
	}

	public record Entry(UUID moduleProject, String entryConnector, int weight, boolean terminal,
			Optional<String> uniqueKey) {
		public Entry {
			if (moduleProject == null) throw new IllegalArgumentException("room pool module");
			entryConnector = connectorId(entryConnector);
			// The weight must be between 1 and 1,000,000, both inclusive.
			if (weight < 1 || weight > 1_000_000) throw new IllegalArgumentException("room pool weight");
			// A key is stripped and must then match lowercase letters, digits, underscore, dot or
			// hyphen, with a length of 1 to 64 characters.
			uniqueKey = uniqueKey == null ? Optional.empty() : uniqueKey.map(String::strip);
			if (uniqueKey.isPresent() && (uniqueKey.get().isEmpty() || uniqueKey.get().length() > 64
					|| !uniqueKey.get().matches("[a-z0-9_.-]+"))) {
				throw new IllegalArgumentException("invalid unique key");
			}
		}

		/**
		 * Built from the already-normalized connector, so " Door_A " and "door_a" produce the same
		 * key and count as duplicates.
		 */
		String stableKey() { return moduleProject + ":" + entryConnector; }

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("ModuleProject", moduleProject);
			tag.m_128359_("EntryConnector", entryConnector);
			tag.m_128405_("Weight", weight);
			tag.m_128379_("Terminal", terminal);
			uniqueKey.ifPresent(value -> tag.m_128359_("UniqueKey", value));
			return tag;
		}

		static Entry load(CompoundTag tag) {
			String unique = tag.m_128461_("UniqueKey");
			return new Entry(tag.m_128342_("ModuleProject"), tag.m_128461_("EntryConnector"),
					tag.m_128451_("Weight"), tag.m_128471_("Terminal"),
					unique.isBlank() ? Optional.empty() : Optional.of(unique));
		}

		private static String connectorId(String value) {
			// Lowercases with Locale.ROOT after stripping, so " Door_A " becomes "door_a"
			// regardless of the default locale.
			String clean = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
			if (clean.isEmpty() || clean.length() > 64 || !clean.matches("[a-z0-9_.-]+")) {
				throw new IllegalArgumentException("invalid entry connector: " + value);
			}
			return clean;
		}
	}
}
