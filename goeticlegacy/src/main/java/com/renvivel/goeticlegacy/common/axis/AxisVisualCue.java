/*
 * Immutable description of a timed visual effect, carrying its origin, facing, random seed and up
 * to MAX_NODES positions.
 */
package com.renvivel.goeticlegacy.common.axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record AxisVisualCue(Type type, UUID castId, Vec3 origin, float yaw, int durationTicks, long seed, List<Vec3> nodes) {
    public enum Type {
        EARTH_FIST_LOCK
    }

    public static final int MAX_NODES = 16;

    public AxisVisualCue {
        // Keep at most MAX_NODES nodes and clamp the duration to 1..200 ticks.
        nodes = List.copyOf(nodes.size() > MAX_NODES ? nodes.subList(0, MAX_NODES) : nodes);
        durationTicks = Math.max(1, Math.min(durationTicks, 200));
    }
}
