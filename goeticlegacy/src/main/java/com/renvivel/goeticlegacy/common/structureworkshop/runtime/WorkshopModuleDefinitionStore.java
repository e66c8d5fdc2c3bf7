package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** One module definition file per workshop project, named by the project id. */
public final class WorkshopModuleDefinitionStore {
	private final Path directory;
	private final Map<UUID, WorkshopModuleDefinition> cache = new HashMap<>();

	public WorkshopModuleDefinitionStore(Path worldRoot) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/modules").toAbsolutePath().normalize();
	}

	public synchronized void save(WorkshopModuleDefinition module) throws IOException {
		WorkshopProjectStore.write(path(module.projectId()), module.save());
		cache.put(module.projectId(), module);
	}

	public synchronized void delete(UUID projectId) throws IOException {
		Files.deleteIfExists(path(projectId));
		cache.remove(projectId);
	}

	@Nullable
	public synchronized WorkshopModuleDefinition load(UUID projectId) throws IOException {
		WorkshopModuleDefinition cached = cache.get(projectId);
		if (cached != null) return cached;
		Path path = path(projectId);
		if (!Files.isRegularFile(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile());
		if (tag == null) throw new IOException("empty workshop module " + projectId);
		WorkshopModuleDefinition module = WorkshopModuleDefinition.load(tag);
		if (!module.projectId().equals(projectId)) throw new IOException("workshop module identity mismatch");
		cache.put(projectId, module);
		return module;
	}

	private Path path(UUID projectId) { return directory.resolve(projectId + ".nbt"); }
}
