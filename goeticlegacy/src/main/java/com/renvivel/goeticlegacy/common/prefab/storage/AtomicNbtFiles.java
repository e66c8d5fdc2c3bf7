package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes the prefab store files so that a reader sees either the old file or the complete new one.
 * The bytes go to a temp file next to the target (same directory, so the rename stays on one file
 * system) and are then moved over it. Temp names end in ".tmp", so the stores that list their
 * directory for ".nbt" files never pick up a half-written file.
 */
public final class AtomicNbtFiles {
    private AtomicNbtFiles() {
    }

    /** Writes the tag gzip-compressed, replacing any previous file at the path. */
    public static void writeCompressed(Path path, CompoundTag tag) throws IOException {
        Path temp = tempFor(path);
        try {
            NbtIo.m_128944_(tag, temp.toFile());
            replace(temp, path);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Like writeCompressed, but reads the temp file back and compares it with the tag before it
     * replaces the target, so a damaged write never takes the place of a good file.
     */
    public static void writeVerifiedAtomic(Path path, CompoundTag tag) throws IOException {
        Path temp = tempFor(path);
        try {
            NbtIo.m_128944_(tag, temp.toFile());
            CompoundTag written = NbtIo.m_128937_(temp.toFile());
            if (written == null || !written.equals(tag)) {
                throw new IOException("Verification of written NBT failed: " + path);
            }
            replace(temp, path);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Moves a finished file into place only when nothing stands at the target yet.
     *
     * @throws FileAlreadyExistsException when the target exists (the source is left in place)
     */
    public static void moveWithoutReplace(Path source, Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.move(source, target);
    }

    private static Path tempFor(Path path) throws IOException {
        Path absolute = path.toAbsolutePath();
        Path parent = absolute.getParent();
        if (parent != null) Files.createDirectories(parent);
        return absolute.resolveSibling("." + absolute.getFileName() + "." + UUID.randomUUID() + ".tmp");
    }

    private static void replace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
