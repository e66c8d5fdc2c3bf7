/*
 * Checks a legacy room composition against a map of module definitions and reports which slot
 * modules cannot serve as an entry. inspect walks each slot and checks its fallback project,
 * flagged terminal, and then each alternative, flagged non-terminal. inspectModule appends one
 * Issue per failing module to a shared list, so one slot can produce several issues under the same
 * slot id. The report is ready only when that list ends empty, and it holds an immutable copy of
 * the list.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Migration only reviews legacy interiors and never invents runtime graph edges. Every slot module
 * without a non-exit connector is reported as needing an entry connector.
 */
public final class LegacyRoomCompositionMigration {
    private LegacyRoomCompositionMigration() {}

    public static Report inspect(
        WorkshopRoomComposition legacy,
        Map<UUID, WorkshopModuleDefinition> modules) {
        var issues = new ArrayList<Issue>();
        for (var slot : legacy.slots()) {
            inspectModule(slot.id(), slot.fallbackProject(), true, modules, issues);
            for (var candidate : slot.alternatives()) {
                inspectModule(slot.id(), candidate.projectId(), false, modules, issues);
            }
        }
        var status = issues.isEmpty()
            ? Status.READY_FOR_EXPLICIT_MAPPING
            : Status.NEEDS_ENTRY_CONNECTOR;
        return new Report(legacy.projectId(), status, List.copyOf(issues));
    }

    private static void inspectModule(
        String slotId, UUID projectId, boolean terminal,
        Map<UUID, WorkshopModuleDefinition> modules, List<Issue> issues) {
        var module = modules.get(projectId);
        // A project missing from the map is reported too, and so is a module with no connectors at
        // all, because noneMatch on an empty stream is true.
        if (module == null || module.connectors().stream().noneMatch(value -> value.role()
            != WorkshopConnector.Role.EXIT)) {
            issues.add(new Issue(slotId, projectId, terminal, "NEEDS_ENTRY_CONNECTOR"));
        }
    }

    public enum Status { READY_FOR_EXPLICIT_MAPPING, NEEDS_ENTRY_CONNECTOR }
    public record Issue(String legacySlotId, UUID moduleProject, boolean terminal, String reason) {}
    public record Report(UUID legacyRootProject, Status status, List<Issue> issues) {}
}
