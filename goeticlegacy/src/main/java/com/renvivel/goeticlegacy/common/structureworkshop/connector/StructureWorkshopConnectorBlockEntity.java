/*
 * Holds a connector's project UUID, id, type and role, and saves them to NBT under the tag keys
 * that ConnectorResolutionPass reads from saved structures. configure sets all fields at once and
 * marks the entity changed. Loading tidies text the same way configure does, and falls back to
 * defaults when values are empty or unreadable.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.connector;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureWorkshopConnectorBlockEntity extends BlockEntity {
    /**
     * Always written on save, and compared exactly by the resolution pass, which rejects any other
     * value.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String TAG_SCHEMA = "WorkshopConnectorSchema";
    public static final String TAG_PROJECT = "WorkshopProject";
    public static final String TAG_ID = "ConnectorId";
    public static final String TAG_TYPE = "ConnectorType";
    public static final String TAG_ROLE = "ConnectorRole";

    /**
     * When null, no project key is saved, so the resolution pass skips its project check for this
     * connector.
     */
    @Nullable private UUID projectId;
    private String connectorId = "connector";
    private String connectorType = "door";
    private WorkshopConnector.Role role = WorkshopConnector.Role.BIDIRECTIONAL;

    public StructureWorkshopConnectorBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.STRUCTURE_WORKSHOP_CONNECTOR.get(), position, state);
    }

    public void configure(UUID projectId, String id, String type, WorkshopConnector.Role role) {
        this.projectId = projectId;
        this.connectorId = clean(id, "connector");
        this.connectorType = clean(type, "door");
        this.role = role == null ? WorkshopConnector.Role.BIDIRECTIONAL : role;
        // Marks the block entity as changed so the new values are saved.
        m_6596_();
    }

    @Nullable public UUID projectId() { return projectId; }
    public String connectorId() { return connectorId; }
    public String connectorType() { return connectorType; }
    public WorkshopConnector.Role role() { return role; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(TAG_SCHEMA, SCHEMA_VERSION);
        if (projectId != null) tag.m_128362_(TAG_PROJECT, projectId);
        tag.m_128359_(TAG_ID, connectorId);
        tag.m_128359_(TAG_TYPE, connectorType);
        tag.m_128359_(TAG_ROLE, role.name());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        projectId = tag.m_128403_(TAG_PROJECT) ? tag.m_128342_(TAG_PROJECT) : null;
        connectorId = clean(tag.m_128461_(TAG_ID), "connector");
        connectorType = clean(tag.m_128461_(TAG_TYPE), "door");
        try {
            role = WorkshopConnector.Role.valueOf(
                    tag.m_128461_(TAG_ROLE).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            role = WorkshopConnector.Role.BIDIRECTIONAL;
        }
    }

    /**
     * Trims and lowercases the text, so "  Door " becomes "door". Null or whitespace-only input
     * returns the fallback.
     */
    private static String clean(String value, String fallback) {
        String result = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        return result.isEmpty() ? fallback : result;
    }
}
