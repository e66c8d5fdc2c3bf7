// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (host type; only what the mod uses).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of one dimension, by name: loaded from name.dat in the data folder the first time
 * it is asked for (or made fresh), kept in memory, and written back by save().
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }

    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T existing = m_164858_(loader, name);
        if (existing != null) return existing;
        T created = factory.get();
        m_164855_(name, created);
        return created;
    }

    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        return m_164861_(loader, factory, name);
    }

    /** The data of that name, loading it from disk if needed; null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readFromDisk(loader, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T readFromDisk(Function<CompoundTag, T> loader, String name) {
        if (dataFolder == null) return null;
        File file = file(name);
        if (!file.exists()) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(file);
            return loader.apply(root.m_128469_("data"));
        } catch (IOException e) {
            // Unreadable data counts as none, so a fresh one is made.
            return null;
        }
    }

    public synchronized void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every data that changed. */
    public synchronized void m_78151_() {
        if (dataFolder == null) return;
        dataFolder.mkdirs();
        cache.forEach((name, data) -> {
            if (data != null) data.m_77757_(file(name));
        });
    }
}
