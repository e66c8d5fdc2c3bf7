/*
 * Describes a named connection point on a piece: its position, the direction it faces, a type,
 * whether it is an entry, an exit or both, and an optional default pool id. The id and type are
 * normalised when the record is built, so a record that loads has passed the same checks as one
 * made in code.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

public record WorkshopConnector(String id, BlockPos position, Direction facing, String type,
                                Role role, Optional<UUID> defaultPool) {
    public WorkshopConnector {
        id = identifier(id, "connector id"); type = identifier(type, "connector type");
        if (position == null || facing == null || role == null) throw new IllegalArgumentException("connector fields");
        // A null pool becomes Optional.empty, and save writes the DefaultPool key only when a pool
        // is present.
        defaultPool = defaultPool == null ? Optional.empty() : defaultPool;
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", id); out.m_128365_("Position", NbtUtils.m_129224_(position));
        out.m_128359_("Facing", facing.m_122433_()); out.m_128359_("Type", type); out.m_128359_("Role", role.name());
        defaultPool.ifPresent(value -> out.m_128362_("DefaultPool", value)); return out;
    }

    public static WorkshopConnector load(CompoundTag in) {
        Direction facing = Direction.m_122402_(in.m_128461_("Facing"));
        if (facing == null) throw new IllegalArgumentException("invalid connector facing");
        // Role names are uppercased before valueOf, so a lowercase role in stored data still
        // loads.
        return new WorkshopConnector(in.m_128461_("Id"), NbtUtils.m_129239_(in.m_128469_("Position")), facing,
                in.m_128461_("Type"), Role.valueOf(in.m_128461_("Role").toUpperCase(Locale.ROOT)),
                in.m_128403_("DefaultPool") ? Optional.of(in.m_128342_("DefaultPool")) : Optional.empty());
    }

    /**
     * Strips and lowercases, then requires 1 to 64 characters from a-z, 0-9, underscore, dot and
     * hyphen; " Door_A " becomes "door_a", while "door a" is rejected.
     */
    private static String identifier(String source, String label) {
        String value = source == null ? "" : source.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.length() > 64 || !value.matches("[a-z0-9_.-]+"))
            throw new IllegalArgumentException("invalid " + label + ": " + source);
        return value;
    }

    public enum Role { ENTRY, EXIT, BIDIRECTIONAL }
}
