/*
 * Maps string keys to manifest references using one small NBT file per key, named by the SHA-256
 * of the key and written through AtomicNbtFiles. Each file repeats its key and a format version,
 * and load treats any mismatch or malformed content as a miss, returning null so the caller runs
 * the import again. sourceFingerprint derives a key from a tag's serialized content.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Durable source-fingerprint index over the content-addressed structure store.
 */
public final class StructureImportIndex {
    private static final int FORMAT_VERSION = 1;

    private final Path directory;

    public StructureImportIndex(Path directory) {
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
    }

    @Nullable
    public StructureRef.Manifest load(String key) throws IOException {
        ImportCancellation.check();
        Path path = path(key);
        // No file means no cached import, and null tells the caller to import afresh.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        final CompoundTag tag;
        try (InputStream input = ImportCancellation.input(Files.newInputStream(path))) {
            tag = NbtIo.m_128939_(input);
        }
        // The stored key must equal the requested one, so a file reached under the wrong name is
        // not used; a different FormatVersion is likewise treated as absent rather than as an
        // error.
        if (tag == null
                || tag.m_128451_("FormatVersion") != FORMAT_VERSION
                || !key.equals(tag.m_128461_("Key"))) {
            return null;
        }
        String blobId = tag.m_128461_("ManifestBlob");
        // A stored id that StructureRef.Manifest rejects is treated as a miss instead of failing
        // the caller.
        try {
            return new StructureRef.Manifest(blobId);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    public void save(String key, StructureRef.Manifest manifest) throws IOException {
        ImportCancellation.check();
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", FORMAT_VERSION);
        tag.m_128359_("Key", key);
        tag.m_128359_("ManifestBlob", manifest.blobId());
        AtomicNbtFiles.writeCompressed(path(key), tag);
    }

    public static String sourceFingerprint(CompoundTag source) throws IOException {
        ImportCancellation.check();
        MessageDigest digest = sha256();
        // The tag is serialized into a null stream while the digest observes every byte, so the
        // fingerprint is computed without keeping the serialized form in memory.
        try (DataOutputStream output = new DataOutputStream(
                ImportCancellation.output(new DigestOutputStream(OutputStream.nullOutputStream(), digest)))) {
            NbtIo.m_128941_(source, output);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private Path path(String key) {
        MessageDigest digest = sha256();
        // Hashing the key gives a fixed 64-character hex filename for any key, including keys with
        // slashes such as "template-v1/nbt/<hash>", so keys never create subdirectories.
        byte[] hashed = digest.digest(key.getBytes(StandardCharsets.UTF_8));
        return directory.resolve(HexFormat.of().formatHex(hashed) + ".nbt");
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
