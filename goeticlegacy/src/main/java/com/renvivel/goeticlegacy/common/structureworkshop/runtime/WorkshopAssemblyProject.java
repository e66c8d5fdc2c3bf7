/*
 * Declares an assembly: a root module, generation limits, and connector bindings that each send
 * one module connector to a pool or mark it explicitly closed. The compact constructors of all
 * three records validate and normalise their input, so every instance, whether built in code or
 * loaded from NBT, already meets the rules. save always writes format 2, while load also reads
 * format 1, in which every binding is a pool binding.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Versioned authoring declaration that binds module connectors either to a pool or to an explicit
 * closure, starting from a root module.
 */
public record WorkshopAssemblyProject(UUID id, UUID owner, String name,
    long revision, UUID rootModule, Limits limits, List<Binding> bindings) {
    public static final int FORMAT = 2;

    public WorkshopAssemblyProject {
        if (id == null || owner == null || rootModule == null || revision < 1) {
            throw new IllegalArgumentException("assembly fields");
        }
        // The name is stripped before the length check, and null becomes empty and is rejected;
        // for example "  Keep  " is stored as "Keep".
        name = name == null ? "" : name.strip();
        if (name.isEmpty() || name.length() > 64) throw new IllegalArgumentException("assembly name");
        // Sorting by the module:connector key gives a fixed order whatever the input order, so
        // equal projects save equal binding lists.
        bindings = bindings.stream().sorted(Comparator.comparing(Binding::stableKey)).toList();
        Set<String> seen = new HashSet<>();
        for (var binding : bindings) {
            // A duplicate key fails even when one binding targets a pool and the other is closed.
            if (!seen.add(binding.stableKey())) {
                throw new IllegalArgumentException("duplicate assembly binding: " + binding.stableKey());
            }
        }
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128405_("FormatVersion", FORMAT);
        tag.m_128362_("Id", id);
        tag.m_128362_("Owner", owner);
        tag.m_128359_("Name", name);
        tag.m_128356_("Revision", revision);
        tag.m_128362_("RootModule", rootModule);
        tag.m_128365_("Limits", limits.save());
        var values = new ListTag();
        bindings.forEach(value -> values.add(value.save()));
        tag.m_128365_("Bindings", values);
        return tag;
    }

    public static WorkshopAssemblyProject load(CompoundTag tag) {
        int format = tag.m_128451_("FormatVersion");
        if (format != 1 && format != FORMAT) throw new IllegalArgumentException("assembly version");
        var values = tag.m_128437_("Bindings", 10);
        var bindings = new ArrayList<Binding>();
        // The file's format is passed down because only format 2 bindings carry a meaningful
        // Closed flag.
        for (int i = 0; i < values.size(); i++) bindings.add(Binding.load(values.m_128728_(i), format));
        return new WorkshopAssemblyProject(tag.m_128342_("Id"), tag.m_128342_("Owner"),
            tag.m_128461_("Name"), tag.m_128454_("Revision"), tag.m_128342_("RootModule"),
            Limits.load(tag.m_128469_("Limits")), bindings);
    }

    public record Binding(UUID moduleProject, String connectorId, UUID poolId, boolean closed) {
        public Binding(UUID moduleProject, String connectorId, UUID poolId) {
            this(moduleProject, connectorId, poolId, false);
        }

        public Binding {
            // closed == (poolId != null) rejects both a closed binding that has a pool and an open
            // binding that lacks one, so exactly one target is set.
            if (moduleProject == null || closed == (poolId != null)) {
                throw new IllegalArgumentException("assembly binding must target one pool or explicit closure");
            }
            // The id is stripped and lowercased before validation, so " Door.North " becomes
            // "door.north". Anything outside lowercase letters, digits, underscore, dot and
            // hyphen, or longer than 64 characters after normalising, fails.
            connectorId = connectorId == null ? "" : connectorId.strip().toLowerCase(Locale.ROOT);
            if (connectorId.isEmpty() || connectorId.length() > 64
                || !connectorId.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("assembly connector id");
            }
        }

        public static Binding closed(UUID moduleProject, String connectorId) {
            return new Binding(moduleProject, connectorId, null, true);
        }

        /**
         * This key drives both ordering and duplicate detection; since connectorId is already
         * normalised, "Door" and "door" on the same module clash.
         */
        String stableKey() { return moduleProject + ":" + connectorId; }

        CompoundTag save() {
            var tag = new CompoundTag();
            tag.m_128362_("ModuleProject", moduleProject);
            tag.m_128359_("ConnectorId", connectorId);
            tag.m_128379_("Closed", closed);
            if (poolId != null) tag.m_128362_("PoolId", poolId);
            return tag;
        }

        static Binding load(CompoundTag tag, int format) {
            // Format 1 data has no closed flag, so its bindings always load as pool bindings and
            // go through the three-argument constructor, which requires a pool id.
            boolean closed = format >= 2 && tag.m_128471_("Closed");
            return closed
                ? closed(tag.m_128342_("ModuleProject"), tag.m_128461_("ConnectorId"))
                : new Binding(tag.m_128342_("ModuleProject"), tag.m_128461_("ConnectorId"),
                    tag.m_128342_("PoolId"));
        }
    }

    public record Limits(int maxDepth, int maxModules, int horizontalRadius,
        int verticalRadius, int collisionRetries) {
        public Limits {
            // Accepted ranges are maxDepth 0 to 64, maxModules 1 to 4096, both radii at least 1
            // with no upper bound, and collisionRetries 0 to 128.
            if (maxDepth < 0 || maxDepth > 64 || maxModules < 1 || maxModules > 4096
                || horizontalRadius < 1 || verticalRadius < 1 || collisionRetries < 0
                || collisionRetries > 128) {
                throw new IllegalArgumentException("assembly limits");
            }
        }

        CompoundTag save() {
            var tag = new CompoundTag();
            tag.m_128405_("MaxDepth", maxDepth);
            tag.m_128405_("MaxModules", maxModules);
            tag.m_128405_("HorizontalRadius", horizontalRadius);
            tag.m_128405_("VerticalRadius", verticalRadius);
            tag.m_128405_("CollisionRetries", collisionRetries);
            return tag;
        }

        static Limits load(CompoundTag tag) {
            return new Limits(tag.m_128451_("MaxDepth"), tag.m_128451_("MaxModules"),
                tag.m_128451_("HorizontalRadius"), tag.m_128451_("VerticalRadius"),
                tag.m_128451_("CollisionRetries"));
        }
    }
}
