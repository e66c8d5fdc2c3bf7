/*
 * Persists each settlement record as its own NBT file, named by the settlement id and written
 * through AtomicNbtFiles. load reads the fields back one by one and returns null when no file
 * exists.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlementRecord;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlementState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class SoulSettlementStore {
    private final Path directory;

    public SoulSettlementStore(Path directory) {
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
    }

    public static SoulSettlementStore inWorld(Path worldRoot) {
        return new SoulSettlementStore(worldRoot.resolve("data/goeticlegacy/prefab/settlements"));
    }

    public void save(SoulSettlementRecord record) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", 1);
        tag.m_128362_("SettlementId", record.settlementId());
        tag.m_128362_("JobId", record.jobId());
        tag.m_128362_("ActorId", record.actorId());
        tag.m_128405_("Delta", record.delta());
        // The state is stored by constant name, so renaming a constant makes older files
        // unreadable, because valueOf in load throws IllegalArgumentException for an unknown name.
        tag.m_128359_("State", record.state().name());
        AtomicNbtFiles.writeCompressed(pathFor(record.settlementId()), tag);
    }

    public @Nullable SoulSettlementRecord load(UUID id) throws IOException {
        Path path = pathFor(id);
        // A missing file means there is no record, but a file that reads back as null is an error.
        if (!Files.exists(path)) {
            return null;
        }
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null) {
            throw new IOException("Settlement NBT is empty: " + path);
        }
        return new SoulSettlementRecord(tag.m_128342_("SettlementId"), tag.m_128342_("JobId"),
                tag.m_128342_("ActorId"), tag.m_128451_("Delta"),
                SoulSettlementState.valueOf(tag.m_128461_("State")));
    }

    private Path pathFor(UUID id) {
        // There is one file per id, so saving the same settlement again writes to the same path.
        return directory.resolve(id + ".nbt");
    }
}
