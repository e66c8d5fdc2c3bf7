package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/** One module definition file per workshop project, named by the project id. */
public final class WorkshopModuleDefinitionStore extends WorkshopFileStore<WorkshopModuleDefinition> {
	public WorkshopModuleDefinitionStore(Path worldRoot) {
		super(worldRoot, "modules", "workshop module", WorkshopModuleDefinition::projectId, WorkshopModuleDefinition::save,
				WorkshopModuleDefinition::load);
	}

	@Override
	public synchronized void delete(UUID projectId) throws IOException {
		super.delete(projectId);
	}
}
