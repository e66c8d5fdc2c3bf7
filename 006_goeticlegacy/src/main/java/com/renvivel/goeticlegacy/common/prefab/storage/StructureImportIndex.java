/*
 * Maps arbitrary string keys to manifest references, one NBT file per key, with each file name
 * hashed from its key. Each record stores the key, the format version and the manifest blob id.
 * load returns null unless all three check out. sourceFingerprint builds a key from the serialized
 * bytes of a source tag.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.io.DataOutputStream;
import java.io.IOException;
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
 * Tiny persistent memo from a string key, such as a source fingerprint, to an imported manifest.
 *
 * <p>Keys are hashed into file names and checked again on read; unreadable or mismatched
 * records are treated as missing.</p>
 */
public final class StructureImportIndex {
    /**
     * Records carrying any other version read back as missing.
     */
    private static final int FORMAT_VERSION = 1;

    private final Path directory;

    public StructureImportIndex(Path directory) {
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
    }

    public @Nullable StructureRef.Manifest load(String key) throws IOException {
        Path path = path(key);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null || tag.m_128451_("FormatVersion") != FORMAT_VERSION
                || !key.equals(tag.m_128461_("Key"))) {
            // Unreadable or mismatched entries count as missing.
            return null;
        }
        try {
            // A stored id that the reference constructor rejects is also treated as a missing
            // entry, not as an error.
            return new StructureRef.Manifest(tag.m_128461_("ManifestBlob"));
        } catch (IllegalArgumentException corrupt) {
            return null;
        }
    }

    public void save(String key, StructureRef.Manifest manifest) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", FORMAT_VERSION);
        // The plain key is stored so that load can reject a file reached through a different key
        // with the same hash.
        tag.m_128359_("Key", key);
        tag.m_128359_("ManifestBlob", manifest.blobId());
        AtomicNbtFiles.writeCompressed(path(key), tag);
    }

    public static String sourceFingerprint(CompoundTag source) throws IOException {
        MessageDigest digest = sha256();
        try (DataOutputStream output =
                new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            NbtIo.m_128941_(source, output);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private Path path(String key) {
        MessageDigest digest = sha256();
        // Hashing turns any key, whatever its characters or length, into a 64-character hex file
        // name.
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
