/*
 * Imports a structure tag by splitting it into cells, checking the split against the source,
 * storing each piece in the StructureBlobStore and then storing a manifest that lists the pieces
 * by blob id. Pieces are written before the manifest, and the manifest is returned only after
 * every referenced piece is confirmed present. load reverses this: it reads the manifest blob,
 * decodes it and runs the same presence check, so a returned manifest names no piece that the
 * store lacked when it was checked.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;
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

/** Splits, verifies, stores, and reads linked structure pieces. */
public final class StructureBundleImporter {
    private final StructureBlobStore blobs;

    public StructureBundleImporter(StructureBlobStore blobs) {
        this.blobs = Objects.requireNonNull(blobs, "blobs");
    }

    public ImportedBundle importStructure(CompoundTag source, Vec3i cellSize) throws IOException {
        ImportCancellation.check();
        StructureSplitter.SplitResult split = StructureSplitter.split(source, cellSize);
        StructureSplitVerifier.Verification verification = StructureSplitVerifier.verify(source, split);
        // Nothing is written to the store unless the split is reported equivalent to the source,
        // so a failed verification leaves no pieces behind.
        if (!verification.equivalent()) {
            throw new IllegalArgumentException("split verification failed: " + verification.reason());
        }

        List<StructurePiece> pieces = new ArrayList<>(split.pieces().size());
        for (StructureSplitter.SplitPiece piece : split.pieces()) {
            ImportCancellation.check();
            // Because put names blobs by content, identical pieces share one blob, including
            // pieces stored by an earlier import.
            StructureRef.Blob content = blobs.put(piece.structure());
            pieces.add(new StructurePiece(
                    piece.index(),
                    piece.origin(),
                    piece.size(),
                    content,
                    piece.blockCount(),
                    piece.blockEntityCount(),
                    piece.entityCount()
            ));
        }

        // The leading 1 is the manifest format version passed to StructureManifest.
        StructureManifest manifest = new StructureManifest(
                1,
                split.sourceSize(),
                pieces
        );
        ImportCancellation.check();
        StructureRef.Blob manifestBlob = blobs.put(StructureManifestCodec.write(manifest));
        verify(manifestBlob, manifest);
        // The manifest reference reuses the blob id of the stored manifest tag, so the same stored
        // tag is addressed as a Blob when written and as a Manifest afterwards.
        return new ImportedBundle(new StructureRef.Manifest(manifestBlob.blobId()), manifest, verification);
    }

    public StructureManifest load(StructureRef.Manifest ref) throws IOException {
        ImportCancellation.check();
        CompoundTag tag = blobs.get(new StructureRef.Blob(ref.blobId()));
        // Unlike in the blob store, a missing manifest is an error here.
        if (tag == null) throw new IOException("missing structure manifest: " + ref.blobId());
        final StructureManifest manifest;
        try {
            manifest = StructureManifestCodec.read(tag);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("invalid structure manifest: " + ref.blobId(), malformed);
        }
        verify(new StructureRef.Blob(ref.blobId()), manifest);
        return manifest;
    }

    private void verify(StructureRef.Blob manifestRef, StructureManifest manifest) throws IOException {
        for (StructurePiece piece : manifest.pieces()) {
            ImportCancellation.check();
            // Only presence is checked for each piece; piece hashes are not read here.
            if (!blobs.contains(piece.content())) {
                throw new IOException("manifest " + manifestRef.blobId() + " references missing piece " + piece.content().blobId());
            }
        }
    }

    public record ImportedBundle(StructureRef.Manifest reference, StructureManifest manifest,
                                 StructureSplitVerifier.Verification verification) {
    }
}
