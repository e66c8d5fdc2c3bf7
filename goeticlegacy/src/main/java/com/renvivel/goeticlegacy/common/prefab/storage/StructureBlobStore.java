/*
 * Stores NBT compound tags as files named by the SHA-256 hex digest of their written bytes, so
 * identical content maps to one file and each stored blob can be checked against its own name. put
 * writes a uniquely named temp file, reads it back, hashes it and moves it into place; get
 * rehashes a file before parsing it. Every path comes from pathFor, which rejects any id that is
 * not 64 lowercase hex characters. ImportCancellation is checked between steps, so a cancelled
 * import can stop between writes.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Content-addressed storage for complete structure pieces and compact manifests.
 */
public final class StructureBlobStore {
    private static final String EXTENSION = ".nbt";

    private final Path directory;

    public StructureBlobStore(Path directory) {
        // The path is made absolute and normalized once here, so sibling directories that other
        // storage classes resolve from directory() are fixed at construction time.
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    public static StructureBlobStore inWorld(Path worldRoot) {
        return new StructureBlobStore(worldRoot.resolve("data/goeticlegacy/prefab/blobs"));
    }

    public Path directory() {
        return directory;
    }

    /** Writes a self-contained structure piece and returns its independently verified content address. */
    public StructureRef.Blob put(CompoundTag structure) throws IOException {
        ImportCancellation.check();
        Objects.requireNonNull(structure, "structure");
        Files.createDirectories(directory);
        // The random UUID keeps concurrent puts from sharing a temp file, and the .tmp suffix
        // keeps temps outside the <id>.nbt names that pathFor produces.
        Path temp = directory.resolve("blob." + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream output = ImportCancellation.output(Files.newOutputStream(temp))) {
                NbtIo.m_128947_(structure, output);
            }
            final CompoundTag verified;
            try (InputStream input = ImportCancellation.input(Files.newInputStream(temp))) {
                // Reading the file back before hashing it rejects bytes that NbtIo cannot parse,
                // so an unreadable blob never receives an id.
                verified = NbtIo.m_128939_(input);
            }
            if (verified == null) throw new IOException("Blob verification returned null");
            // The id is the hash of the bytes on disk, not of the tag in memory, so get can verify
            // a file later by rehashing it alone.
            String blobId = sha256(temp);
            Path target = pathFor(blobId);
            ImportCancellation.check();
            // Identical content yields an identical id, so an existing target already holds these
            // bytes and the temp copy is dropped; a FileAlreadyExistsException from the move is
            // handled the same way.
            if (Files.exists(target)) {
                Files.deleteIfExists(temp);
            } else {
                try {
                    AtomicNbtFiles.moveWithoutReplace(temp, target);
                } catch (FileAlreadyExistsException race) {
                    Files.deleteIfExists(temp);
                }
            }
            ImportCancellation.check();
            // Rehashing the target covers both a freshly moved file and one that already existed,
            // so a damaged earlier blob fails here instead of being returned as valid.
            if (!sha256(target).equals(blobId)) throw new IOException("Final blob hash mismatch: " + target);
            return new StructureRef.Blob(blobId);
        } finally {
            // Runs on every exit, including a cancellation; after a successful move the temp path
            // no longer exists and this does nothing.
            Files.deleteIfExists(temp);
        }
    }

    @Nullable
    public CompoundTag get(StructureRef.Blob ref) throws IOException {
        ImportCancellation.check();
        Path path = pathFor(ref.blobId());
        // A missing blob gives null rather than an exception, leaving callers to decide whether
        // absence is an error.
        if (!Files.exists(path)) return null;
        if (!sha256(path).equals(ref.blobId())) {
            throw new IOException("Blob hash mismatch: " + ref.blobId());
        }

        try (InputStream input = ImportCancellation.input(Files.newInputStream(path))) {
            return NbtIo.m_128939_(input);
        }
    }

    public boolean contains(StructureRef.Blob ref) {
        // Checks only that the file is present, not its hash; get does the full check.
        return Files.isRegularFile(pathFor(ref.blobId()));
    }

    private Path pathFor(String blobId) {
        // Example: a 64-character lowercase hex id maps to <directory>/<id>.nbt, while an
        // uppercase or shorter id throws here before the filesystem is touched.
        if (!blobId.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid blobId: " + blobId);
        return directory.resolve(blobId + EXTENSION);
    }

    private static String sha256(Path path) throws IOException {
        ImportCancellation.check();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = ImportCancellation.input(Files.newInputStream(path))) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    // A zero-length read adds nothing, and the loop ends only at end of stream,
                    // when read returns -1.
                    if (read > 0) digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
