// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData (host type; only what the mod uses).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Data kept with a world and written as "data" of name.dat. Subclasses write themselves under
 * either name (m_7176_ or save); each name hands on to the other, so one of them must be overridden.
 */
public abstract class SavedData {
    private boolean dirty;

    public CompoundTag m_7176_(CompoundTag tag) {
        return save(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return m_7176_(tag);
    }

    public void m_77762_() {
        m_77760_(true);
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return dirty;
    }

    /** Writes the data to the file if it changed since the last write. */
    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not save data " + this, e);
        }
        m_77760_(false);
    }
}
