/*
 * Turns one source structure into stored pieces plus a manifest. The splitter cuts the source by
 * cell size, and the verifier must confirm that the pieces reproduce it. Each piece then goes into
 * the blob store, and the manifest listing them is stored as a blob too, with its blob id becoming
 * the manifest reference. load runs the last step in reverse. Both paths end by checking that
 * every referenced piece blob exists.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitVerifier;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureSplitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;

/**
 * Splits one verified original into a content-addressed manifest plus verified cellular blobs.
 */
public final class StructureBundleImporter {
    private final StructureBlobStore blobs;

    public StructureBundleImporter(StructureBlobStore blobs) {
        this.blobs = Objects.requireNonNull(blobs, "blobs");
    }

    public ImportedBundle importStructure(CompoundTag source, Vec3i cellSize) throws IOException {
        StructureSplitter.SplitResult split = StructureSplitter.split(source, cellSize);
        StructureSplitVerifier.Verification verification = StructureSplitVerifier.verify(source, split);
        // Verification runs before any blob is written, so a failed split leaves the store
        // untouched.
        if (!verification.equivalent()) {
            throw new IllegalArgumentException("split verification failed: " + verification.reason());
        }

        List<StructurePiece> pieces = new ArrayList<>(split.pieces().size());
        for (StructureSplitter.SplitPiece piece : split.pieces()) {
            // Pieces with byte-identical files share one blob, so several entries can carry the
            // same id.
            StructureRef.Blob content = blobs.put(piece.structure());
            pieces.add(new StructurePiece(piece.index(), piece.origin(), piece.size(), content,
                    piece.blockCount(), piece.blockEntityCount(), piece.entityCount()));
        }

        // Format version 1 is the only version this importer writes.
        StructureManifest manifest = new StructureManifest(1, split.sourceSize(), pieces);
        StructureRef.Blob manifestBlob = blobs.put(StructureManifestCodec.write(manifest));
        // Confirms that every piece the manifest names is present before the reference is
        // returned.
        verify(manifestBlob, manifest);
        return new ImportedBundle(new StructureRef.Manifest(manifestBlob.blobId()), manifest, verification);
    }

    public StructureManifest load(StructureRef.Manifest ref) throws IOException {
        CompoundTag tag = blobs.get(new StructureRef.Blob(ref.blobId()));
        if (tag == null) {
            throw new IOException("missing structure manifest: " + ref.blobId());
        }
        final StructureManifest manifest;
        try {
            manifest = StructureManifestCodec.read(tag);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid structure manifest: " + ref.blobId(), malformed);
        }
        verify(new StructureRef.Blob(ref.blobId()), manifest);
        return manifest;
    }

    /**
     * Checks presence only, because contains does not re-hash; hashes are checked when a blob is
     * read through get.
     */
    private void verify(StructureRef.Blob manifestRef, StructureManifest manifest) throws IOException {
        for (StructurePiece piece : manifest.pieces()) {
            if (!blobs.contains(piece.content())) {
                throw new IOException("manifest " + manifestRef.blobId()
                        + " references missing piece " + piece.content().blobId());
            }
        }
    }

    public record ImportedBundle(
            StructureRef.Manifest reference,
            StructureManifest manifest,
            StructureSplitVerifier.Verification verification
    ) {}
}
