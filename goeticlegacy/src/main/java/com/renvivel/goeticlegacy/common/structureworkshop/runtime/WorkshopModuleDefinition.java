package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The connectors of one workshop project's module, for the project revision they were saved or
 * resolved at. size is the module's extent; connector positions are relative to the project's
 * minimum corner. A definition for an older revision is stale and is not used for assembly.
 */
public record WorkshopModuleDefinition(UUID projectId, long projectRevision, Vec3i size,
                                       List<WorkshopConnector> connectors) {
    /** Written as FormatVersion; load rejects any other value. */
    public static final int FORMAT = 1;

    public WorkshopModuleDefinition {
        Objects.requireNonNull(projectId, "projectId");
        Objects.requireNonNull(size, "size");
        connectors = List.copyOf(connectors);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", FORMAT);
        tag.m_128362_("ProjectId", projectId);
        tag.m_128356_("ProjectRevision", projectRevision);
        tag.m_128385_("Size", new int[]{size.m_123341_(), size.m_123342_(), size.m_123343_()});
        ListTag list = new ListTag();
        for (WorkshopConnector connector : connectors) list.add(connector.save());
        tag.m_128365_("Connectors", list);
        return tag;
    }

    public static WorkshopModuleDefinition load(CompoundTag tag) {
        if (tag.m_128451_("FormatVersion") != FORMAT) throw new IllegalArgumentException("module definition version");
        int[] size = tag.m_128465_("Size");
        if (size.length != 3) throw new IllegalArgumentException("module size");
        ListTag list = tag.m_128437_("Connectors", 10);
        List<WorkshopConnector> connectors = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) connectors.add(WorkshopConnector.load(list.m_128728_(i)));
        return new WorkshopModuleDefinition(tag.m_128342_("ProjectId"), tag.m_128454_("ProjectRevision"),
                new Vec3i(size[0], size[1], size[2]), connectors);
    }
}
