/*
 * Converts a structure manifest to and from NBT. The tag holds a Kind marker, a format version,
 * the overall size, and one compound per piece with its index, origin, size, blob id and counts.
 * write orders the pieces by index. read rejects tags without the marker and rebuilds the pieces
 * in stored order, while isManifest applies the same marker test without parsing.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Canonical durable codec for the manifest that binds an imported original to its split blobs.
 */
public final class StructureManifestCodec {
    /**
     * read and isManifest both require this exact string, so changing it would stop every
     * previously written manifest from being recognized.
     */
    private static final String KIND = "goeticlegacy:structure_manifest";

    private StructureManifestCodec() {}

    public static CompoundTag write(StructureManifest manifest) {
        CompoundTag root = new CompoundTag();
        root.m_128359_("Kind", KIND);
        root.m_128405_("FormatVersion", manifest.formatVersion());
        root.m_128385_("Size", vector(manifest.size()));
        ListTag pieces = new ListTag();
        manifest.pieces().stream()
                .sorted(Comparator.comparingInt(StructurePiece::index))
                .forEach(piece -> {
                    CompoundTag pieceTag = new CompoundTag();
                    pieceTag.m_128405_("Index", piece.index());
                    pieceTag.m_128385_("Origin", vector(piece.origin()));
                    pieceTag.m_128385_("Size", vector(piece.size()));
                    pieceTag.m_128359_("BlobId", piece.content().blobId());
                    pieceTag.m_128405_("BlockCount", piece.blockCount());
                    pieceTag.m_128405_("BlockEntityCount", piece.blockEntityCount());
                    pieceTag.m_128405_("EntityCount", piece.entityCount());
                    pieces.add(pieceTag);
                });
        root.m_128365_("Pieces", pieces);
        return root;
    }

    public static StructureManifest read(CompoundTag root) {
        // Checked first, so a tag of another kind fails with a clear message before any field is
        // parsed.
        if (!KIND.equals(root.m_128461_("Kind"))) {
            throw new IllegalArgumentException("not a structure manifest");
        }
        Vec3i size = readVector(root, "Size");
        // 10 is the NBT compound tag type
        ListTag tags = root.m_128437_("Pieces", 10);
        List<StructurePiece> pieces = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag tag = tags.m_128728_(i);
            pieces.add(new StructurePiece(tag.m_128451_("Index"), readPos(tag, "Origin"),
                    readVector(tag, "Size"), new StructureRef.Blob(tag.m_128461_("BlobId")),
                    tag.m_128451_("BlockCount"), tag.m_128451_("BlockEntityCount"),
                    tag.m_128451_("EntityCount")));
        }
        // The stored version is passed through as read; this codec does not compare it with any
        // supported value.
        return new StructureManifest(root.m_128451_("FormatVersion"), size, pieces);
    }

    public static boolean isManifest(CompoundTag tag) {
        // Returns false for null, whereas read would dereference the tag.
        return tag != null && KIND.equals(tag.m_128461_("Kind"));
    }

    /**
     * Writes the three components in the order readVector restores them.
     */
    private static int[] vector(Vec3i value) {
        return new int[] { value.m_123341_(), value.m_123342_(), value.m_123343_() };
    }

    private static Vec3i readVector(CompoundTag tag, String key) {
        int[] values = tag.m_128465_(key);
        // Any array other than exactly three ints is rejected, so a truncated or extended array
        // never yields a partial vector.
        if (values.length != 3) {
            throw new IllegalArgumentException("invalid " + key);
        }
        return new Vec3i(values[0], values[1], values[2]);
    }

    private static BlockPos readPos(CompoundTag tag, String key) {
        Vec3i offset = readVector(tag, key);
        return new BlockPos(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
    }
}
