/*
 * An immutable, validated description of a compiled structure: its size, anchor, placement mode,
 * allowed rotations and template pieces, plus optional marker metadata and random-room slots.
 * CODEC decodes it, filling in defaults for the optional fields. The two shorter constructors
 * chain with neutral defaults into the full constructor, which checks every rule and stores
 * normalized copies before any field is assigned. The rules depend on the format version: version
 * 1 allows no marker metadata, and versions below 3 allow no random-room slots.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTableProfile;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Rotation;

/**
 * Piece origins and the anchor are relative to a box that starts at the origin and spans size.
 */
public record CompiledStructureDefinition(
        int formatVersion,
        ResourceLocation id,
        Vec3i size,
        BlockPos anchor,
        Placement placement,
        int fixedY,
        List<Rotation> rotations,
        List<Piece> pieces,
        int markerSchemaVersion,
        Optional<LootTableProfile> lootProfile,
        int resolvedMarkerCount,
        String resolvedContentHash,
        List<RandomRoomDefinition.Slot> randomRoomSlots
) {
    /**
     * This is the highest format the constructor accepts. It is also the first format that may
     * hold random-room slots.
     */
    public static final int CURRENT_VERSION = 3;
    /**
     * These size, position and rotation codecs match the private ones in RandomRoomDefinition, so
     * both files read the same JSON shape.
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
    private static final Codec<Rotation> ROTATION_CODEC = Codec.STRING.xmap(
            value -> Rotation.valueOf(value.toUpperCase(Locale.ROOT)),
            value -> value.name().toLowerCase(Locale.ROOT)
    );
    public static final Codec<Piece> PIECE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("index").forGetter(Piece::index),
            ResourceLocation.f_135803_.fieldOf("template").forGetter(Piece::template),
            POS_CODEC.fieldOf("origin").forGetter(Piece::origin),
            SIZE_CODEC.fieldOf("size").forGetter(Piece::size),
            Codec.STRING.fieldOf("content_hash").forGetter(Piece::contentHash)
    ).apply(instance, Piece::new));
    /**
     * "format_version", "id", "size", "anchor", "placement" and "pieces" are required. The
     * defaults are: fixed_y 64, rotations [NONE], marker schema 0, marker count 0, no loot
     * profile, resolved hash "" and no random-room slots. Decoding a version 1 file without marker
     * fields therefore yields values that pass the format-1 check.
     */
    public static final Codec<CompiledStructureDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("format_version").forGetter(CompiledStructureDefinition::formatVersion),
            ResourceLocation.f_135803_.fieldOf("id").forGetter(CompiledStructureDefinition::id),
            SIZE_CODEC.fieldOf("size").forGetter(CompiledStructureDefinition::size),
            POS_CODEC.fieldOf("anchor").forGetter(CompiledStructureDefinition::anchor),
            Placement.CODEC.fieldOf("placement").forGetter(CompiledStructureDefinition::placement),
            Codec.INT.optionalFieldOf("fixed_y", 64).forGetter(CompiledStructureDefinition::fixedY),
            ROTATION_CODEC.listOf().optionalFieldOf("rotations", List.of(Rotation.NONE)).forGetter(CompiledStructureDefinition::rotations),
            PIECE_CODEC.listOf().fieldOf("pieces").forGetter(CompiledStructureDefinition::pieces),
            Codec.INT.optionalFieldOf("marker_schema_version", 0).forGetter(CompiledStructureDefinition::markerSchemaVersion),
            LootTableProfile.CODEC.optionalFieldOf("loot_profile").forGetter(CompiledStructureDefinition::lootProfile),
            Codec.INT.optionalFieldOf("resolved_marker_count", 0).forGetter(CompiledStructureDefinition::resolvedMarkerCount),
            Codec.STRING.optionalFieldOf("resolved_content_hash", "").forGetter(CompiledStructureDefinition::resolvedContentHash),
            RandomRoomDefinition.SLOT_CODEC.listOf().optionalFieldOf("random_room_slots", List.of())
                    .forGetter(CompiledStructureDefinition::randomRoomSlots)
    ).apply(instance, CompiledStructureDefinition::new));

    /**
     * This constructor fills every marker field with a value the format-1 check accepts, so it
     * works for any supported version.
     */
    public CompiledStructureDefinition(
            int formatVersion,
            ResourceLocation id,
            Vec3i size,
            BlockPos anchor,
            Placement placement,
            int fixedY,
            List<Rotation> rotations,
            List<Piece> pieces
    ) {
        this(formatVersion, id, size, anchor, placement, fixedY, rotations, pieces, 0,
                Optional.empty(), 0, "");
    }

    /**
     * This constructor passes an empty slot list, which is the only list allowed for formats 1 and
     * 2.
     */
    public CompiledStructureDefinition(
            int formatVersion,
            ResourceLocation id,
            Vec3i size,
            BlockPos anchor,
            Placement placement,
            int fixedY,
            List<Rotation> rotations,
            List<Piece> pieces,
            int markerSchemaVersion,
            Optional<LootTableProfile> lootProfile,
            int resolvedMarkerCount,
            String resolvedContentHash
    ) {
        this(formatVersion, id, size, anchor, placement, fixedY, rotations, pieces,
                markerSchemaVersion, lootProfile, resolvedMarkerCount, resolvedContentHash, List.of());
    }

    /**
     * Each check either throws or rewrites a parameter (rotations, lootProfile, randomRoomSlots,
     * pieces). The assignments at the end therefore store the normalized values, and an object is
     * never built half-checked.
     */
    public CompiledStructureDefinition(
            int formatVersion,
            ResourceLocation id,
            Vec3i size,
            BlockPos anchor,
            Placement placement,
            int fixedY,
            List<Rotation> rotations,
            List<Piece> pieces,
            int markerSchemaVersion,
            Optional<LootTableProfile> lootProfile,
            int resolvedMarkerCount,
            String resolvedContentHash,
            List<RandomRoomDefinition.Slot> randomRoomSlots
    ) {
        // Only versions 1 to CURRENT_VERSION are accepted; 0 and 4 both throw.
        if (formatVersion < 1 || formatVersion > CURRENT_VERSION) {
            throw new IllegalArgumentException("unsupported compiled format: " + formatVersion);
        }
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        requireInside(anchor, size, "anchor");
        // The list is copied before it is tested for emptiness. An empty list throws, so every
        // structure has at least one rotation.
        rotations = List.copyOf(rotations);
        if (rotations.isEmpty()) {
            throw new IllegalArgumentException("at least one rotation is required");
        }
        // A null loot profile is turned into an empty Optional before the format-1 check calls
        // isPresent on it.
        lootProfile = lootProfile == null ? Optional.empty() : lootProfile;
        if (markerSchemaVersion < 0 || resolvedMarkerCount < 0) {
            throw new IllegalArgumentException("marker metadata must be non-negative");
        }
        // The empty string means no hash. Otherwise the hash must be exactly 64 lowercase hex
        // characters, so an upper-case hash throws.
        if (!resolvedContentHash.isEmpty() && !resolvedContentHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("invalid resolved content hash");
        }
        // In format 1, every marker field must keep its default. For example, format 1 with
        // markerSchemaVersion 2 throws.
        if (formatVersion == 1 && (markerSchemaVersion != 0 || lootProfile.isPresent()
                || resolvedMarkerCount != 0 || !resolvedContentHash.isEmpty())) {
            throw new IllegalArgumentException("format 1 cannot contain marker metadata");
        }
        randomRoomSlots = List.copyOf(randomRoomSlots);
        if (formatVersion < 3 && !randomRoomSlots.isEmpty()) {
            throw new IllegalArgumentException("compiled formats before 3 cannot contain random rooms");
        }
        // Slot ids must be unique across the whole structure. Each Slot has already checked its
        // own rooms when it was constructed.
        Set<String> slotIds = new HashSet<>();
        for (RandomRoomDefinition.Slot slot : randomRoomSlots) {
            if (!slotIds.add(slot.id())) {
                throw new IllegalArgumentException("duplicate random room slot: " + slot.id());
            }
        }
        // Pieces are sorted by index into an unmodifiable list before the duplicate and bounds
        // checks run.
        pieces = pieces.stream().sorted(Comparator.comparingInt(Piece::index)).toList();
        Set<Integer> indexes = new HashSet<>();
        for (Piece piece : pieces) {
            if (!indexes.add(piece.index())) {
                throw new IllegalArgumentException("duplicate piece index: " + piece.index());
            }
            requireInside(piece.origin(), size, "piece origin");
            // The widening to long and the end-at-edge rule work as in Room: an origin of 2 with
            // size 3 fits a structure 5 wide.
            if (piece.origin().m_123341_() + (long) piece.size().m_123341_() > size.m_123341_()
                    || piece.origin().m_123342_() + (long) piece.size().m_123342_() > size.m_123342_()
                    || piece.origin().m_123343_() + (long) piece.size().m_123343_() > size.m_123343_()) {
                throw new IllegalArgumentException("piece outside structure: " + piece.index());
            }
        }
        this.formatVersion = formatVersion;
        this.id = id;
        this.size = size;
        this.anchor = anchor;
        this.placement = placement;
        this.fixedY = fixedY;
        this.rotations = rotations;
        this.pieces = pieces;
        this.markerSchemaVersion = markerSchemaVersion;
        this.lootProfile = lootProfile;
        this.resolvedMarkerCount = resolvedMarkerCount;
        this.resolvedContentHash = resolvedContentHash;
        this.randomRoomSlots = randomRoomSlots;
    }

    private static void requireInside(Vec3i pos, Vec3i size, String label) {
        if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
                || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_() || pos.m_123343_() >= size.m_123343_()) {
            throw new IllegalArgumentException(label + " outside structure: " + pos);
        }
    }

    /**
     * Placement modes are serialized by the lower-case names given to each constant.
     */
    public enum Placement implements StringRepresentable {
        FIXED_Y("fixed_y"),
        WORLD_SURFACE("world_surface"),
        OCEAN_FLOOR("ocean_floor");

        /**
         * The codec is built from values() and keyed by the string each constant returns from its
         * override below.
         */
        public static final Codec<Placement> CODEC = StringRepresentable.m_216439_(Placement::values);

        private final String serializedName;

        Placement(String serializedName) {
            this.serializedName = serializedName;
        }

        @Override
        public String m_7912_() {
            return serializedName;
        }
    }

    /**
     * The piece alone checks only its index, its size and its hash format. Whether its origin and
     * extent fit is checked by the record that contains it.
     */
    public record Piece(int index, ResourceLocation template, BlockPos origin, Vec3i size, String contentHash) {
        public Piece {
            if (index < 0) {
                throw new IllegalArgumentException("piece index must be non-negative");
            }
            if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
                throw new IllegalArgumentException("piece size must be positive");
            }
            // The content hash is required and must be 64 lowercase hex characters; unlike
            // resolvedContentHash, an empty string is not allowed.
            if (!contentHash.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("invalid content hash");
            }
        }
    }
}
