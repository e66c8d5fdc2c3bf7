/*
 * Mojang codecs and self-checking records for random-room slots. A Slot holds an anchor, a
 * rotation, an empty weight, a list of alternative Rooms and a required fallback Room. Each Room
 * has its own size, anchor and list of compiled pieces. SLOT_CODEC nests ROOM_CODEC, which nests
 * the piece codec. The codecs build their values through the record constructors, so any data that
 * breaks a rule throws IllegalArgumentException while the record is being built.
 * CompiledStructureDefinition reads its random_room_slots field through SLOT_CODEC.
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
 * Codecs and validated records for random-room slots.
 */
public final class RandomRoomDefinition {
    /**
     * Writes a Vec3i as an object with integer fields "x", "y" and "z". No range is checked here;
     * the records reject sizes that are not positive.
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
    ).apply(instance, (x, y, z) -> new BlockPos(x, y, z)));
    /**
     * Names are matched without regard to case, because the string is upper-cased and passed to
     * Rotation.valueOf, so "clockwise_90" decodes to CLOCKWISE_90. Locale.ROOT keeps the case
     * mapping the same in every locale. An unknown name makes valueOf throw
     * IllegalArgumentException. Encoding writes the lower-cased constant name.
     */
    private static final Codec<Rotation> ROTATION_CODEC = Codec.STRING.xmap(
            value -> Rotation.valueOf(value.toUpperCase(Locale.ROOT)),
            value -> value.name().toLowerCase(Locale.ROOT)
    );
    /**
     * Field for field, this matches CompiledStructureDefinition.PIECE_CODEC, so a piece is read
     * the same way inside a room as at the top level.
     */
    private static final Codec<CompiledStructureDefinition.Piece> PIECE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("index").forGetter(CompiledStructureDefinition.Piece::index),
            ResourceLocation.f_135803_.fieldOf("template").forGetter(CompiledStructureDefinition.Piece::template),
            POS_CODEC.fieldOf("origin").forGetter(CompiledStructureDefinition.Piece::origin),
            SIZE_CODEC.fieldOf("size").forGetter(CompiledStructureDefinition.Piece::size),
            Codec.STRING.fieldOf("content_hash").forGetter(CompiledStructureDefinition.Piece::contentHash)
    ).apply(instance, CompiledStructureDefinition.Piece::new));

    /**
     * When "weight" is absent it defaults to 1, which is the smallest value Room accepts.
     * "unique_key" may be omitted, but "id", "size", "anchor" and "pieces" must be present.
     */
    public static final Codec<Room> ROOM_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.f_135803_.fieldOf("id").forGetter(Room::id),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(Room::weight),
            Codec.STRING.optionalFieldOf("unique_key").forGetter(Room::uniqueKey),
            SIZE_CODEC.fieldOf("size").forGetter(Room::size),
            POS_CODEC.fieldOf("anchor").forGetter(Room::anchor),
            PIECE_CODEC.listOf().fieldOf("pieces").forGetter(Room::pieces)
    ).apply(instance, Room::new));

    /**
     * When absent, "rotation" defaults to NONE and "empty_weight" defaults to 0. "fallback" is
     * required even when there are alternatives.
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

    /**
     * A room is a self-contained box with its own coordinate space: its anchor and its piece
     * origins are relative to the room and must lie within its size.
     */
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
            // A null key becomes empty. A present key is stripped before it is checked and stored,
            // so " vault.a " is kept as "vault.a".
            uniqueKey = uniqueKey == null ? Optional.empty() : uniqueKey.map(String::strip);
            // After stripping, a key must have 1 to 64 characters, each a lowercase letter, a
            // digit, '_', '.' or '-'. A key made only of spaces strips to "" and fails the empty
            // check.
            if (uniqueKey.isPresent() && (uniqueKey.get().isEmpty()
                    || uniqueKey.get().length() > 64
                    || !uniqueKey.get().matches("[a-z0-9_.-]+"))) {
                throw new IllegalArgumentException("invalid unique room key: " + uniqueKey.get());
            }
            if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
                throw new IllegalArgumentException("room size must be positive: " + id);
            }
            // Each coordinate of the anchor must be at least 0 and less than the room size on that
            // axis. For a 5x3x5 room, (4,2,4) passes and (5,0,0) throws.
            requireInside(anchor, size, "room anchor " + id);
            // Pieces are sorted by index, so the stored order does not depend on the input order.
            // toList also makes the stored list unmodifiable.
            pieces = pieces.stream()
                    .sorted(Comparator.comparingInt(CompiledStructureDefinition.Piece::index))
                    .toList();
            if (pieces.isEmpty()) {
                throw new IllegalArgumentException("room must contain at least one piece: " + id);
            }
            Set<Integer> indexes = new HashSet<>();
            for (CompiledStructureDefinition.Piece piece : pieces) {
                if (!indexes.add(piece.index())) {
                    throw new IllegalArgumentException(
                            "duplicate piece index in room " + id + ": " + piece.index());
                }
                requireInside(piece.origin(), size, "room piece origin " + id + "/" + piece.index());
                // Each sum is widened to long so it cannot overflow an int. A piece may end
                // exactly at the room edge: in a room 5 wide, origin 2 with size 3 gives 5, which
                // passes, but size 4 gives 6, which throws.
                if (piece.origin().m_123341_() + (long) piece.size().m_123341_() > size.m_123341_()
                        || piece.origin().m_123342_() + (long) piece.size().m_123342_() > size.m_123342_()
                        || piece.origin().m_123343_() + (long) piece.size().m_123343_() > size.m_123343_()) {
                    throw new IllegalArgumentException("piece outside room " + id + ": " + piece.index());
                }
            }
        }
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
            // A slot id follows the same character and length rule as a unique key, but it is not
            // stripped first. A null or blank id is rejected.
            if (id == null || id.isBlank() || id.length() > 64 || !id.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("invalid random room slot id: " + id);
            }
            if (emptyWeight < 0) {
                throw new IllegalArgumentException("empty weight must be non-negative");
            }
            // List.copyOf leaves the slot with an unmodifiable list of alternatives. It throws
            // NullPointerException if the list or any element in it is null.
            alternatives = List.copyOf(alternatives);
            // A slot must have something to choose from. No alternatives with empty_weight 3 is
            // valid, but no alternatives with empty_weight 0 throws.
            if (alternatives.isEmpty() && emptyWeight == 0) {
                throw new IllegalArgumentException(
                        "slot must have an alternative or a non-zero empty weight: " + id);
            }
            Set<ResourceLocation> ids = new HashSet<>();
            for (Room room : alternatives) {
                if (!ids.add(room.id())) {
                    throw new IllegalArgumentException(
                            "duplicate room alternative in slot " + id + ": " + room.id());
                }
            }
            // Only a fallback with no unique key is accepted.
            if (fallback.uniqueKey().isPresent()) {
                throw new IllegalArgumentException(
                        "fallback room cannot consume a unique key: " + id);
            }
        }
    }

    /**
     * Bounds are half-open on each axis: from 0 inclusive up to size exclusive.
     */
    private static void requireInside(Vec3i pos, Vec3i size, String label) {
        if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
                || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_() || pos.m_123343_() >= size.m_123343_()) {
            throw new IllegalArgumentException(label + " outside bounds: " + pos);
        }
    }
}
