/*
 * Places a spirit portal and its spawn points relative to a ground anchor. The portal centre
 * floats 2.75 blocks above the anchor, and the clearance box is sized around that centre. The
 * group UUID alone fixes the yaw, so a given group always gets the same facing and the same layout
 * of spawn points.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiritPortalPlacement {
    public static final double PORTAL_WIDTH = 1.0D;
    public static final double PORTAL_HEIGHT = 2.0D;
    public static final double CENTER_ABOVE_GROUND = 2.75D;

    private SpiritPortalPlacement() {
    }

    public static Vec3 center(Vec3 groundAnchor) {
        return groundAnchor.m_82520_(0.0D, CENTER_ABOVE_GROUND, 0.0D);
    }

    /**
     * The box is 1.7 wide on x and z. Vertically it runs from anchor y + 1.55 (2.75 − 1.0 − 0.20)
     * to anchor y + 4.0 (2.75 + 1.0 + 0.25).
     */
    public static AABB clearance(Vec3 groundAnchor) {
        double radius = 0.85D;
        return new AABB(
                groundAnchor.f_82479_ - radius,
                groundAnchor.f_82480_ + CENTER_ABOVE_GROUND - PORTAL_HEIGHT / 2.0D - 0.20D,
                groundAnchor.f_82481_ - radius,
                groundAnchor.f_82479_ + radius,
                groundAnchor.f_82480_ + CENTER_ABOVE_GROUND + PORTAL_HEIGHT / 2.0D + 0.25D,
                groundAnchor.f_82481_ + radius
        );
    }

    /**
     * Maps the unsigned hash, from 0 to 2^32 − 1, linearly onto [0, 2π). A hash of 0 gives 0
     * radians; a hash of −1 gives 4294967295, which lands just under 2π.
     */
    public static double yaw(UUID groupId) {
        return Integer.toUnsignedLong(groupId.hashCode()) * (Math.PI * 2.0D / 4_294_967_296.0D);
    }

    /**
     * Returns an empty list for null input or a count outside 2..4. Points sit 0.20 along the yaw
     * normal, with front and back a further ±0.35. Their heights are 2.12 or 2.84 above the
     * anchor: two stacked points, a low pair plus one high, or a 2×2 grid.
     */
    public static List<Vec3> spawnPositions(Vec3 groundAnchor, UUID groupId, int count) {
        if (groundAnchor == null || groupId == null || count < 2 || count > 4) {
            return List.of();
        }
        double angle = yaw(groupId);
        Vec3 normal = new Vec3(Math.sin(angle), 0.0D, Math.cos(angle));
        Vec3 inside = groundAnchor.m_82549_(normal.m_82490_(0.20D));
        Vec3 front = inside.m_82549_(normal.m_82490_(0.35D));
        Vec3 back = inside.m_82549_(normal.m_82490_(-0.35D));
        Vec3 lower = new Vec3(0.0D, 2.12D, 0.0D);
        Vec3 upper = new Vec3(0.0D, 2.84D, 0.0D);
        if (count == 2) {
            return List.of(inside.m_82549_(lower), inside.m_82549_(upper));
        }
        if (count == 3) {
            return List.of(front.m_82549_(lower), back.m_82549_(lower), inside.m_82549_(upper));
        }
        return List.of(
                front.m_82549_(lower),
                back.m_82549_(lower),
                front.m_82549_(upper),
                back.m_82549_(upper)
        );
    }
}
