/*
 * Packs a six-beam ray-array projection into NBT as offsets from an anchor point, and rebuilds it
 * from NBT. Both directions run the same `valid` check, so a projection that fails it is never
 * written. In that case `encode` returns an empty tag, and `decode` of an empty tag returns null
 * because "Active" is missing. Coordinates travel as anchor-relative floats through `put` and
 * `get`.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

public record SageRayArrayProjection(List<SageBeamService.Path> paths, long activeAt, long endAt) {
    public SageRayArrayProjection {
        // The path list is copied, so later changes to the caller's list cannot alter the record.
        paths = List.copyOf(paths);
    }

    public CompoundTag encode(Vec3 anchor) {
        CompoundTag result = new CompoundTag();
        if (!valid(paths, activeAt, endAt, anchor)) {
            return result;
        }
        ListTag values = new ListTag();
        for (SageBeamService.Path path : paths) {
            CompoundTag value = new CompoundTag();
            // Endpoints are stored as offsets from the anchor, so `decode` must be given the same
            // anchor to get the world positions back.
            put(value, "S", path.start().m_82546_(anchor));
            put(value, "E", path.end().m_82546_(anchor));
            values.add(value);
        }
        result.m_128365_("Rays", values);
        result.m_128356_("Active", activeAt);
        result.m_128356_("End", endAt);
        return result;
    }

    public static SageRayArrayProjection decode(CompoundTag data, Vec3 anchor) {
        // 4 = long tag, 10 = compound tag, 5 = float tag
        if (!data.m_128425_("Active", 4) || !data.m_128425_("End", 4)) {
            return null;
        }
        // A missing "Rays" list reads as empty and then fails the size check below.
        ListTag values = data.m_128437_("Rays", 10);
        if (values.size() != 6) {
            return null;
        }
        List<SageBeamService.Path> paths = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) {
            CompoundTag value = values.m_128728_(i);
            for (String key : List.of("SX", "SY", "SZ", "EX", "EY", "EZ")) {
                if (!value.m_128425_(key, 5)) {
                    return null;
                }
            }
            // Decoded paths carry null for their third component, because only the two endpoints
            // are stored.
            paths.add(new SageBeamService.Path(
                    anchor.m_82549_(get(value, "S")),
                    anchor.m_82549_(get(value, "E")),
                    null));
        }
        long active = data.m_128454_("Active");
        long end = data.m_128454_("End");
        // Validating again after decoding rejects data whose values were edited or shifted by the
        // float round trip.
        return valid(paths, active, end, anchor) ? new SageRayArrayProjection(paths, active, end) : null;
    }

    private static boolean valid(List<SageBeamService.Path> paths, long active, long end, Vec3 anchor) {
        // The active window must be exactly 240 ticks long; for example, an `activeAt` of 100
        // requires an `endAt` of 340.
        if (paths.size() != 6 || active < 0L || end - active != 240L) {
            return false;
        }
        // The limits are squared distances: the start must lie within 4 blocks of the anchor, the
        // end within 44 blocks, and the beam may span at most about 40.01 blocks.
        for (SageBeamService.Path path : paths) {
            if (path == null
                    || !Double.isFinite(path.start().m_82556_())
                    || !Double.isFinite(path.end().m_82556_())
                    || path.start().m_82557_(anchor) > 16.0D
                    || path.end().m_82557_(anchor) > 1936.0D
                    || path.start().m_82557_(path.end()) > 1600.8001D) {
                return false;
            }
        }
        return true;
    }

    private static void put(CompoundTag tag, String prefix, Vec3 value) {
        // Each coordinate is rounded to float precision, so decoded points can differ slightly
        // from the ones encoded.
        tag.m_128350_(prefix + "X", (float) value.f_82479_);
        tag.m_128350_(prefix + "Y", (float) value.f_82480_);
        tag.m_128350_(prefix + "Z", (float) value.f_82481_);
    }

    private static Vec3 get(CompoundTag tag, String prefix) {
        return new Vec3(tag.m_128457_(prefix + "X"), tag.m_128457_(prefix + "Y"), tag.m_128457_(prefix + "Z"));
    }
}
