/*
 * Read-only lookups over a cached project detail tag, used by WorkshopConnectorScreen to find the
 * connector at a position and to decide whether a pending save or delete has reached the data.
 * savedId and absent first require the module to belong to the expected project and its
 * ProjectRevision to equal the detail's Revision, so an inconsistent snapshot confirms nothing.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

final class WorkshopConnectorSnapshot {
    private WorkshopConnectorSnapshot() {
    }

    /**
     * Returns the id of the first connector whose Position equals local, or null if none does.
     */
    static @Nullable String idAt(CompoundTag detail, BlockPos local) {
        ListTag values = detail.m_128469_("Module").m_128437_("Connectors", 10);
        for (int i = 0; i < values.size(); i++) {
            CompoundTag value = values.m_128728_(i);
            if (NbtUtils.m_129239_(value.m_128469_("Position")).equals(local)) {
                return value.m_128461_("Id");
            }
        }
        return null;
    }

    static @Nullable String savedId(
            CompoundTag detail, UUID project, BlockPos local, Direction facing,
            String requestedId, String previousId, String type, WorkshopConnector.Role role) {
        CompoundTag module = detail.m_128469_("Module");
        // A module from another project or revision means the snapshot cannot confirm the save.
        if (!module.m_128403_("ProjectId") || !module.m_128342_("ProjectId").equals(project)
                || module.m_128454_("ProjectRevision") != detail.m_128454_("Revision")) {
            return null;
        }
        // Id and type are compared stripped and lower-cased, so " Door " matches a stored "door".
        String id = requestedId.strip().toLowerCase(Locale.ROOT);
        String expectedType = type.strip().toLowerCase(Locale.ROOT);
        ListTag values = module.m_128437_("Connectors", 10);
        for (int i = 0; i < values.size(); i++) {
            CompoundTag value = values.m_128728_(i);
            String actualId = value.m_128461_("Id");
            // With no requested id the server assigns one, so any id other than the previous one counts.
            if (!(id.isEmpty() ? !actualId.equals(previousId) : actualId.equals(id))) {
                continue;
            }
            // A matching id is not enough: position, facing name, type and role must all equal
            // what was sent, so a connector with the right id but its old type leaves the save
            // pending.
            if (NbtUtils.m_129239_(value.m_128469_("Position")).equals(local)
                    && value.m_128461_("Facing").equals(facing.m_122433_())
                    && value.m_128461_("Type").equals(expectedType)
                    && value.m_128461_("Role").equals(role.name())) {
                return actualId;
            }
        }
        return null;
    }

    /**
     * True only when the snapshot is consistent and no connector has the id; an inconsistent
     * snapshot returns false, so the delete stays pending.
     */
    static boolean absent(CompoundTag detail, UUID project, String id) {
        CompoundTag module = detail.m_128469_("Module");
        if (!module.m_128403_("ProjectId") || !module.m_128342_("ProjectId").equals(project)
                || module.m_128454_("ProjectRevision") != detail.m_128454_("Revision")) {
            return false;
        }
        ListTag values = module.m_128437_("Connectors", 10);
        for (int i = 0; i < values.size(); i++) {
            if (values.m_128728_(i).m_128461_("Id").equals(id)) {
                return false;
            }
        }
        return true;
    }
}
