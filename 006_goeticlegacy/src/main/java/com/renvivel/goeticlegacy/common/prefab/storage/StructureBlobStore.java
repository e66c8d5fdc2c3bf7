/*
 * Stores structure NBT as immutable files whose names are the 64-character lowercase hex SHA-256
 * of their bytes, so equal files collapse into one and every read can be checked against its name.
 * put writes to a temporary file, reads it back, hashes it and moves it into place. get re-hashes
 * before parsing, while contains only checks that the file exists. pathFor is the single step that
 * turns a blob id into a path.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.io.IOException;
import java.io.InputStream;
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
 * Content-addressed store of structure NBT blobs, each named by the SHA-256 of its file.
 */
public final class StructureBlobStore {
    private static final String EXTENSION = ".nbt";

    private final Path directory;

    public StructureBlobStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    public static StructureBlobStore inWorld(Path worldRoot) {
        return new StructureBlobStore(worldRoot.resolve("data/goeticlegacy/prefab/blobs"));
    }

    public Path directory() {
        return directory;
    }

    public StructureRef.Blob put(CompoundTag structure) throws IOException {
        Objects.requireNonNull(structure, "structure");
        Files.createDirectories(directory);
        // A random temporary name lets concurrent puts write side by side without overwriting each
        // other before the hash is known.
        Path temp = directory.resolve("blob." + UUID.randomUUID() + ".tmp");
        try {
            NbtIo.m_128944_(structure, temp.toFile());
            // The file is read back before hashing, so a write that produced unreadable NBT throws
            // and nothing is moved into the store.
            CompoundTag verified = NbtIo.m_128937_(temp.toFile());
            if (verified == null) {
                throw new IOException("Blob verification returned null");
            }
            String blobId = sha256(temp);
            Path target = pathFor(blobId);
            // An existing target already holds these exact bytes, because its name is their hash,
            // so the new copy is simply discarded.
            if (Files.exists(target)) {
                Files.deleteIfExists(temp);
            } else {
                try {
                    AtomicNbtFiles.moveWithoutReplace(temp, target);
                } catch (FileAlreadyExistsException race) {
                    Files.deleteIfExists(temp);
                }
            }
            // Re-hashing the final file covers both the fresh move and the reuse of an existing
            // file, which could have changed on disk.
            if (!sha256(target).equals(blobId)) {
                throw new IOException("Final blob hash mismatch: " + target);
            }
            return new StructureRef.Blob(blobId);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    public @Nullable CompoundTag get(StructureRef.Blob ref) throws IOException {
        Path path = pathFor(ref.blobId());
        if (!Files.exists(path)) {
            return null;
        }
        // A file whose bytes no longer hash to its name raises an error instead of being parsed; a
        // missing file yields null.
        if (!sha256(path).equals(ref.blobId())) {
            throw new IOException("Blob hash mismatch: " + ref.blobId());
        }
        return NbtIo.m_128937_(path.toFile());
    }

    public boolean contains(StructureRef.Blob ref) {
        return Files.isRegularFile(pathFor(ref.blobId()));
    }

    private Path pathFor(String blobId) {
        // Only 64 lowercase hex characters pass, the same form sha256 produces, so a blob id can
        // never contain a separator and resolve outside the directory.
        if (!blobId.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid blobId: " + blobId);
        }
        return directory.resolve(blobId + EXTENSION);
    }

    private static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[1024 * 8];
                // read returns -1 at end of stream, and zero-length reads are skipped rather than
                // treated as the end.
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
