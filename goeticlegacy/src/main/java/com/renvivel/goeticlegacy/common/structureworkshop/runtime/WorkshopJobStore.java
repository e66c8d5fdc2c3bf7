package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** One file per workshop job (capture, compile, validation or cleanup), named by the job id. */
public final class WorkshopJobStore extends WorkshopFileStore<WorkshopJobRecord> {
	public WorkshopJobStore(Path worldRoot) {
		super(worldRoot, "jobs", "workshop job", WorkshopJobRecord::id, WorkshopJobRecord::save, WorkshopJobRecord::load);
	}

	@Override
	public synchronized List<WorkshopJobRecord> all() throws IOException {
		return super.all();
	}
}
