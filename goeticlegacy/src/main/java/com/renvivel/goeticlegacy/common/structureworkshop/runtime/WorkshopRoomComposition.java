/*
 * Describes a room layout for a project as a set of slots, each placed at an anchor and rotation,
 * choosing among weighted candidate projects or leaving the slot empty with weight emptyWeight.
 * The constructors enforce every invariant, so a value read back from NBT is validated exactly
 * like a newly built one. Slots are kept sorted by id, which makes the saved order deterministic.
 * Reading an invalid or unknown-version tag throws IllegalArgumentException.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Rotation;

/**
 * Authored module arrangement of a project: named slots, each with an anchor, rotation and weighted
 * candidate modules.
 */
public record WorkshopRoomComposition(UUID projectId, List<Slot> slots) {
	public static final int FORMAT = 1;

	/**
	 * Sorting before the duplicate check only changes the order of the slots. Two slots with the
	 * same id are still rejected.
	 */
	public WorkshopRoomComposition {
		slots = slots.stream().sorted(Comparator.comparing(Slot::id)).toList();
		Set<String> ids = new HashSet<>();
		for (Slot slot : slots) if (!ids.add(slot.id())) {
			throw new IllegalArgumentException("duplicate room slot: " + slot.id());
		}
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("FormatVersion", FORMAT);
		tag.m_128362_("ProjectId", projectId);
		ListTag values = new ListTag();
		slots.forEach(slot -> values.add(slot.save()));
		tag.m_128365_("Slots", values);
		return tag;
	}

	public static WorkshopRoomComposition load(CompoundTag tag) {
		if (tag.m_128451_("FormatVersion") != FORMAT) throw new IllegalArgumentException(
				"room composition version");
		// A missing Slots list reads as empty, which produces a composition with no slots.
		ListTag values = tag.m_128437_("Slots", 10);
		ArrayList<Slot> slots = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) slots.add(Slot.load(values.m_128728_(i)));
		return new WorkshopRoomComposition(tag.m_128342_("ProjectId"), slots);
	}

	public record Slot(String id, BlockPos anchor, Rotation rotation, int emptyWeight,
			UUID fallbackProject, List<Candidate> alternatives) {
		/**
		 * Ids are checked without lowercasing, so "Hall" is rejected rather than normalized, and
		 * the allowed length is 1 to 64 characters.
		 */
		public Slot {
			if (id == null || id.isBlank() || id.length() > 64 || !id.matches("[a-z0-9_.-]+")) {
				throw new IllegalArgumentException("invalid room slot id: " + id);
			}
			if (emptyWeight < 0) throw new IllegalArgumentException("empty weight must be non-negative");
			alternatives = List.copyOf(alternatives);
			// A slot needs at least one way to resolve. With no candidates, an emptyWeight of 3 is
			// valid and an emptyWeight of 0 is not.
			if (alternatives.isEmpty() && emptyWeight == 0) {
				throw new IllegalArgumentException("slot has no choices: " + id);
			}
			// Each candidate project may appear at most once per slot. The same project may still
			// appear in different slots.
			Set<UUID> projects = new HashSet<>();
			for (Candidate candidate : alternatives) {
				if (!projects.add(candidate.projectId())) throw new IllegalArgumentException(
						"duplicate candidate project in slot " + id + ": " + candidate.projectId());
			}
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("Id", id);
			tag.m_128365_("Anchor", NbtUtils.m_129224_(anchor));
			tag.m_128359_("Rotation", rotation.name());
			tag.m_128405_("EmptyWeight", emptyWeight);
			tag.m_128362_("FallbackProject", fallbackProject);
			ListTag values = new ListTag();
			alternatives.forEach(value -> values.add(value.save()));
			tag.m_128365_("Alternatives", values);
			return tag;
		}

		static Slot load(CompoundTag tag) {
			ListTag values = tag.m_128437_("Alternatives", 10);
			ArrayList<Candidate> alternatives = new ArrayList<>();
			for (int i = 0; i < values.size(); i++) alternatives.add(Candidate.load(values.m_128728_(i)));
			return new Slot(tag.m_128461_("Id"), NbtUtils.m_129239_(tag.m_128469_("Anchor")),
					Rotation.valueOf(tag.m_128461_("Rotation")), tag.m_128451_("EmptyWeight"),
					tag.m_128342_("FallbackProject"), alternatives);
		}
	}

	public record Candidate(UUID projectId, int weight, Optional<String> uniqueKey) {
		public Candidate {
			if (weight < 1) throw new IllegalArgumentException("candidate weight must be positive");
			// A null key becomes empty, and a present key is stripped first, so " vault " is
			// stored as "vault" and "  " is rejected as empty.
			uniqueKey = uniqueKey == null ? Optional.empty() : uniqueKey.map(String::strip);
			if (uniqueKey.isPresent()
					&& (uniqueKey.get().isEmpty() || uniqueKey.get().length() > 64
					|| !uniqueKey.get().matches("[a-z0-9_.-]+"))) {
				throw new IllegalArgumentException("invalid unique key");
			}
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("ProjectId", projectId);
			tag.m_128405_("Weight", weight);
			uniqueKey.ifPresent(value -> tag.m_128359_("UniqueKey", value));
			return tag;
		}

		static Candidate load(CompoundTag tag) {
			// A key that is missing or blank on disk loads as an absent key, which matches save
			// omitting an absent key.
			String unique = tag.m_128461_("UniqueKey");
			return new Candidate(tag.m_128342_("ProjectId"), tag.m_128451_("Weight"),
					unique.isBlank() ? Optional.empty() : Optional.of(unique));
		}
	}
}
