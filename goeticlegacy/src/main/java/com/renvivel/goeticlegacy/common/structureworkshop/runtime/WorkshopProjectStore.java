package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.prefab.storage.AtomicNbtFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One file per workshop project, named by its id, under the world's data directory. Also holds
 * the atomic file write that every workshop store uses.
 */
public final class WorkshopProjectStore extends WorkshopFileStore<StructureWorkshopProject> {
	public WorkshopProjectStore(Path worldRoot) {
		super(worldRoot, "projects", "workshop project", StructureWorkshopProject::id, StructureWorkshopProject::save,
				StructureWorkshopProject::load);
	}

	/**
	 * Writes the tag gzip-compressed through a temp file, so a reader sees the old file or the
	 * whole new one. Missing parent directories are created.
	 */
	public static void write(Path path, CompoundTag tag) throws IOException {
		AtomicNbtFiles.writeCompressed(path, tag);
	}

	@Override
	public synchronized void delete(UUID id) throws IOException {
		super.delete(id);
	}

	@Override
	public synchronized List<StructureWorkshopProject> all() throws IOException {
		return super.all();
	}
}
