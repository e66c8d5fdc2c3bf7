/*
 * Rebuilds one self-contained structure tag from stored content. A Blob reference is returned as
 * stored. A Manifest reference is loaded, and its pieces are merged into one shared palette, one
 * block list and one entity list, with every position shifted by its piece's origin. The merged
 * tag is then checked against the original pieces with StructureSplitVerifier before it is
 * returned. A missing blob, a bad palette index, overlapping blocks, malformed coordinates or a
 * failed verification each surface as an IOException. No other reference kind can be exported.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitVerifier;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class StructureBundleExporter {
    /**
     * Supplies both whole blobs and manifest piece content, and is also handed to
     * StructureBundleImporter to load manifests.
     */
    private final StructureBlobStore blobs;

    public StructureBundleExporter(StructureBlobStore blobs) {
        this.blobs = Objects.requireNonNull(blobs);
    }

    /**
     * Blob content is returned exactly as the store hands it back. Only manifests go through
     * merging and verification.
     */
    public CompoundTag export(StructureRef ref) throws IOException {
        if (ref instanceof StructureRef.Blob blob) {
            CompoundTag result = blobs.get(blob);
            if (result == null) {
                throw new IOException("Missing structure blob: " + blob.blobId());
            }
            return result;
        }

        // Catalog and Missing references, as well as null, are rejected here because only stored
        // blob or manifest content can be exported.
        if (!(ref instanceof StructureRef.Manifest manifestRef)) {
            throw new IOException("Export requires frozen content");
        }

        StructureManifest manifest = new StructureBundleImporter(blobs).load(manifestRef);
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        ListTag entities = new ListTag();
        // Maps each palette state tag to its shared index, so identical states from different
        // pieces collapse into one palette entry.
        Map<CompoundTag, Integer> paletteIndexes = new HashMap<>();
        // Absolute positions already filled. A second piece writing the same position aborts the
        // export.
        Set<BlockPos> occupied = new HashSet<>();
        // Rebuilds the split from the stored pieces; it is used only to verify the merged result
        // at the end.
        List<StructureSplitter.SplitPiece> originalPieces = new ArrayList<>();

        for (StructurePiece piece : manifest.pieces()) {
            CompoundTag raw = blobs.get(piece.content());
            if (raw == null) {
                throw new IOException("Missing piece: " + piece.content());
            }
            originalPieces.add(new StructureSplitter.SplitPiece(
                    piece.index(), piece.origin(), piece.size(), raw,
                    piece.blockCount(), piece.blockEntityCount(), piece.entityCount()
            ));
            // Merge the piece palette into the shared palette, mapping local indexes to shared ones
            ListTag localPalette = raw.m_128437_("palette", 10);
            // Local-to-shared index map for this piece. Example: if the shared palette is [stone]
            // and the piece palette is [stone, dirt], dirt is appended at index 1 and remap
            // becomes [0, 1].
            int[] remap = new int[localPalette.size()];
            for (int i = 0; i < remap.length; i++) {
                CompoundTag state = localPalette.m_128728_(i);
                Integer index = paletteIndexes.get(state);
                if (index == null) {
                    index = palette.size();
                    CompoundTag copy = state.m_6426_();
                    paletteIndexes.put(copy, index);
                    palette.add(copy);
                }
                remap[i] = index;
            }

            for (Tag rawBlock : raw.m_128437_("blocks", 10)) {
                CompoundTag block = ((CompoundTag) rawBlock).m_6426_();
                int state = block.m_128451_("state");
                // The local index is checked against this piece's palette before remapping, so a
                // corrupt index cannot pick up another piece's state.
                if (state < 0 || state >= remap.length) {
                    throw new IOException("Invalid piece palette index");
                }
                // Piece block positions are local. Example: local (1, 0, 2) in a piece at origin
                // (16, 0, 0) becomes (17, 0, 2).
                BlockPos pos = position(block, "pos").m_121955_(piece.origin());
                if (!occupied.add(pos)) {
                    throw new IOException("Overlapping pieces at " + pos);
                }
                // The position is rewritten as a list of ints whichever form it was read in, and
                // the state is replaced by its shared index.
                block.m_128365_("pos", ints(pos));
                block.m_128405_("state", remap[state]);
                blocks.add(block);
            }

            for (Tag rawEntity : raw.m_128437_("entities", 10)) {
                CompoundTag entity = ((CompoundTag) rawEntity).m_6426_();
                // Entity positions must have exactly three coordinates, and each is offset by the
                // piece origin as a double.
                ListTag pos = entity.m_128437_("pos", 6);
                if (pos.size() != 3) {
                    throw new IOException("Invalid entity coordinates");
                }
                ListTag moved = new ListTag();
                moved.add(DoubleTag.m_128500_(pos.m_128772_(0)
                        + piece.origin().m_123341_()));
                moved.add(DoubleTag.m_128500_(pos.m_128772_(1)
                        + piece.origin().m_123342_()));
                moved.add(DoubleTag.m_128500_(pos.m_128772_(2)
                        + piece.origin().m_123343_()));
                entity.m_128365_("pos", moved);
                // The optional blockPos key is shifted by the same origin so it stays aligned with
                // the entity.
                if (entity.m_128441_("blockPos")) {
                    entity.m_128365_("blockPos", ints(position(entity, "blockPos")
                            .m_121955_(piece.origin())));
                }
                entities.add(entity);
            }
        }

        CompoundTag result = new CompoundTag();
        // The overall size comes from the manifest and is not recomputed from the merged blocks.
        result.m_128365_("size", ints(new BlockPos(manifest.size())));
        result.m_128365_("palette", palette);
        result.m_128365_("blocks", blocks);
        result.m_128365_("entities", entities);
        // Checks the merged tag against the pieces it came from, so a merge that loses or alters
        // content fails instead of being returned.
        StructureSplitVerifier.Verification verification = StructureSplitVerifier.verify(
                result, new StructureSplitter.SplitResult(manifest.size(), originalPieces)
        );
        if (!verification.equivalent()) {
            throw new IOException("Export verification failed: " + verification.reason());
        }
        return result;
    }

    // Reads a position stored either as an int array or as a list of ints
    private static BlockPos position(CompoundTag tag, String key) throws IOException {
        // An array of any length other than three falls through to the list form.
        int[] array = tag.m_128465_(key);
        if (array.length == 3) {
            return new BlockPos(array[0], array[1], array[2]);
        }
        ListTag list = tag.m_128437_(key, 3);
        if (list.size() != 3) {
            throw new IOException("Invalid " + key);
        }
        return new BlockPos(list.m_128763_(0), list.m_128763_(1), list.m_128763_(2));
    }

    /**
     * Writes a position as a three-element list of ints, in x, y, z order.
     */
    private static ListTag ints(BlockPos position) {
        ListTag result = new ListTag();
        result.add(IntTag.m_128679_(position.m_123341_()));
        result.add(IntTag.m_128679_(position.m_123342_()));
        result.add(IntTag.m_128679_(position.m_123343_()));
        return result;
    }
}
