/*
 * Defines random-room slots and their room alternatives, with codecs that read and write them and
 * constructor checks that reject malformed data. A slot names an anchor, an optional rotation and
 * empty weight, weighted alternatives and a required fallback. Each room carries its own size,
 * anchor and pieces in the compiled piece format. The checks secure what RandomRoomPlanner relies
 * on: positive room weights, a non-negative empty weight, distinct alternative ids and a fallback
 * without a unique key.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

/**
 * Random room slots and their room alternatives. Room pieces reuse the
 * compiled piece record.
 */
public final class RandomRoomDefinition {
	/**
	 * Positions and sizes share the same object shape, with integer fields x, y and z.
	 */
	private static final Codec<Vec3i> SIZE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.INT.fieldOf("x").forGetter(Vec3i::m_123341_),
		Codec.INT.fieldOf("y").forGetter(Vec3i::m_123342_),
		Codec.INT.fieldOf("z").forGetter(Vec3i::m_123343_)
	).apply(instance, Vec3i::new));

	private static final Codec<BlockPos> POS_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.INT.fieldOf("x").forGetter(Vec3i::m_123341_),
		Codec.INT.fieldOf("y").forGetter(Vec3i::m_123342_),
		Codec.INT.fieldOf("z").forGetter(Vec3i::m_123343_)
	).apply(instance, BlockPos::new));

	/**
	 * Reads rotation names case-insensitively by upper-casing them before Enum.valueOf, so an
	 * unknown name throws IllegalArgumentException. Writes the lower-cased constant name, so NONE
	 * is written as none.
	 */
	private static final Codec<Rotation> ROTATION_CODEC = Codec.STRING.xmap(
		value -> Rotation.valueOf(value.toUpperCase(Locale.ROOT)),
		value -> value.name().toLowerCase(Locale.ROOT));

	private static final Codec<CompiledStructureDefinition.Piece> PIECE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.INT.fieldOf("index").forGetter(CompiledStructureDefinition.Piece::index),
		ResourceLocation.f_135803_.fieldOf("template").forGetter(CompiledStructureDefinition.Piece::template),
		POS_CODEC.fieldOf("origin").forGetter(CompiledStructureDefinition.Piece::origin),
		SIZE_CODEC.fieldOf("size").forGetter(CompiledStructureDefinition.Piece::size),
		Codec.STRING.fieldOf("content_hash").forGetter(CompiledStructureDefinition.Piece::contentHash)
	).apply(instance, CompiledStructureDefinition.Piece::new));

	/**
	 * weight defaults to 1 and unique_key may be absent; the Room constructor then checks both.
	 */
	public static final Codec<Room> ROOM_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		ResourceLocation.f_135803_.fieldOf("id").forGetter(Room::id),
		Codec.INT.optionalFieldOf("weight", 1).forGetter(Room::weight),
		Codec.STRING.optionalFieldOf("unique_key")
			.forGetter(Room::uniqueKey),
		SIZE_CODEC.fieldOf("size").forGetter(Room::size),
		POS_CODEC.fieldOf("anchor").forGetter(Room::anchor),
			PIECE_CODEC.listOf().fieldOf("pieces").forGetter(Room::pieces)
		).apply(instance, Room::new));

	/**
	 * rotation defaults to NONE and empty_weight to 0, so a slot without alternatives must set
	 * empty_weight or its constructor throws.
	 */
	public static final Codec<Slot> SLOT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.STRING.fieldOf("id").forGetter(Slot::id),
			POS_CODEC.fieldOf("anchor").forGetter(Slot::anchor),
		ROTATION_CODEC.optionalFieldOf("rotation", Rotation.NONE).forGetter(Slot::rotation),
		Codec.INT.optionalFieldOf("empty_weight", 0).forGetter(Slot::emptyWeight),
		ROOM_CODEC.listOf().fieldOf("alternatives").forGetter(Slot::alternatives),
		ROOM_CODEC.fieldOf("fallback").forGetter(Slot::fallback)
	).apply(instance, Slot::new));

	private RandomRoomDefinition() {
	}

	public record Slot(
		String id,
		BlockPos anchor,
		Rotation rotation,
		int emptyWeight,
		List<Room> alternatives,
		Room fallback
	) {
		public Slot {
			// Ids are 1 to 64 characters of lowercase letters, digits, underscore, dot or hyphen.
			if (id == null || id.isBlank() || id.length() > 64 || !id.matches("[a-z0-9_.-]+")) {
				throw new IllegalArgumentException("invalid random room slot id: " + id);
			}
			if (emptyWeight < 0) {
				throw new IllegalArgumentException("empty weight must be non-negative");
			}
			alternatives = List.copyOf(alternatives);
			// Rejects a slot that could only ever produce its fallback.
			if (alternatives.isEmpty() && emptyWeight == 0) {
				throw new IllegalArgumentException(
					"slot must have an alternative or a non-zero empty weight: " + id);
			}
			Set<ResourceLocation> ids = new HashSet<>();
			for (var room : alternatives) {
				if (!ids.add(room.id())) {
					throw new IllegalArgumentException(
						"duplicate room alternative in slot " + id + ": " + room.id());
				}
			}
			// A fallback may not carry a unique key; the planner records keys only for chosen
			// alternatives.
			if (fallback.uniqueKey().isPresent()) {
				throw new IllegalArgumentException("fallback room cannot consume a unique key: " + id);
			}
		}
	}

	public record Room(
		ResourceLocation id,
		int weight,
		Optional<String> uniqueKey,
		Vec3i size,
		BlockPos anchor,
		List<CompiledStructureDefinition.Piece> pieces
	) {
		public Room {
			if (weight < 1) {
				throw new IllegalArgumentException("room weight must be positive: " + id);
			}
			// A null key becomes empty and a present key is stripped before validation, so " ab "
			// is stored as "ab", while a whitespace-only key strips to empty and throws.
			uniqueKey = uniqueKey == null ? Optional.empty() : uniqueKey.map(String::strip);
			if (uniqueKey.isPresent() && (uniqueKey.get().isEmpty()
				|| uniqueKey.get().length() > 64 || !uniqueKey.get().matches("[a-z0-9_.-]+"))) {
				throw new IllegalArgumentException("invalid unique room key: " + uniqueKey.get());
			}
			if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
				throw new IllegalArgumentException("room size must be positive: " + id);
			}
			// Each anchor coordinate must lie in the half-open range from 0 to the room size on
			// that axis.
			requireInside(anchor, size, "room anchor " + id);
			// Pieces are kept sorted by index in an unmodifiable list, whatever order they arrive
			// in.
			pieces = pieces.stream()
				.sorted(Comparator.comparingInt(CompiledStructureDefinition.Piece::index))
				.toList();
			if (pieces.isEmpty()) {
				throw new IllegalArgumentException("room must contain at least one piece: " + id);
			}
			Set<Integer> indexes = new HashSet<>();
			for (var piece : pieces) {
				if (!indexes.add(piece.index())) {
					throw new IllegalArgumentException(
						"duplicate piece index in room " + id + ": " + piece.index());
				}
				requireInside(piece.origin(), size, "room piece origin "
					+ id + "/" + piece.index());
				// The far edge is summed as a long so large coordinates cannot wrap. With room
				// width 8, a piece at x 5 of width 3 ends at 8 and fits, while one of width 4 ends
				// at 9 and is rejected.
				if ((long) piece.origin().m_123341_() + piece.size().m_123341_() > size.m_123341_()
					|| (long) piece.origin().m_123342_() + piece.size().m_123342_() > size.m_123342_()
					|| (long) piece.origin().m_123343_() + piece.size().m_123343_() > size.m_123343_()) {
					throw new IllegalArgumentException("piece outside room " + id + ": " + piece.index());
				}
			}
		}
	}

	/**
	 * Throws unless every coordinate of value is at least 0 and below the matching size component.
	 */
	private static void requireInside(Vec3i value, Vec3i size, String label) {
		if (value.m_123341_() < 0 || value.m_123342_() < 0 || value.m_123343_() < 0
			|| value.m_123341_() >= size.m_123341_()
			|| value.m_123342_() >= size.m_123342_()
			|| value.m_123343_() >= size.m_123343_()) {
			throw new IllegalArgumentException(label + " outside bounds: " + value);
		}
	}
}
