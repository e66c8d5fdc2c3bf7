/*
 * Geometry for a spirit portal tied to a ground anchor: its centre sits 2.75 above the anchor, a
 * clearance box pads the 1×2 portal, and spawn points for one to four entities are laid out along
 * a yaw taken from the group UUID. Because the yaw depends only on the UUID's hash, a given group
 * always gets the same orientation.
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
     * With the anchor at y 64, the box spans y 65.55 (64 + 2.75 − 1 − 0.2) to 68.0 (64 + 2.75 + 1
     * + 0.25), and ±0.85 horizontally around the anchor.
     */
    public static AABB clearance(Vec3 groundAnchor) {
        double outsideInflation = 0.85D;
        double topInflation = 0.25D;
        double bottomInflation = 0.20D;
        return new AABB(
                groundAnchor.f_82479_ - outsideInflation,
                groundAnchor.f_82480_ + CENTER_ABOVE_GROUND - PORTAL_HEIGHT / 2.0D - bottomInflation,
                groundAnchor.f_82481_ - outsideInflation,
                groundAnchor.f_82479_ + outsideInflation,
                groundAnchor.f_82480_ + CENTER_ABOVE_GROUND + PORTAL_HEIGHT / 2.0D + topInflation,
                groundAnchor.f_82481_ + outsideInflation);
    }

    public static double yaw(UUID groupId) {
        // Spreads a full turn over the unsigned range of the hash code.
        return Integer.toUnsignedLong(groupId.hashCode()) * 1.4629180792671596e-09;
    }

    /**
     * Returns an empty list for null arguments or a count outside 1..4. Points start 0.2 along the
     * opening direction, with near and far rows 0.35 either side of that, at heights 2.12 and
     * 2.84. One entity gets the lower centre point, two are stacked, three get two lower points
     * beside each other plus the upper centre, and four form a 2×2 grid.
     */
    public static List<Vec3> spawnPositions(Vec3 groundAnchor, UUID groupId, int count) {
        if (groundAnchor == null || groupId == null || count < 1 || count > 4) {
            return List.of();
        }

        double yaw = yaw(groupId);
        Vec3 toOpening = new Vec3(Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 positiveRow = groundAnchor.m_82549_(toOpening.m_82490_(0.20D));
        Vec3 near = positiveRow.m_82549_(toOpening.m_82490_(0.35D));
        Vec3 far = positiveRow.m_82549_(toOpening.m_82490_(-0.35D));
        Vec3 lower = new Vec3(0.0D, 2.12D, 0.0D);
        Vec3 upper = new Vec3(0.0D, 2.84D, 0.0D);

        if (count == 1) {
            return List.of(positiveRow.m_82549_(lower));
        }
        if (count == 2) {
            return List.of(positiveRow.m_82549_(lower), positiveRow.m_82549_(upper));
        }
        if (count == 3) {
            return List.of(
                    near.m_82549_(lower),
                    far.m_82549_(lower),
                    positiveRow.m_82549_(upper));
        }
        return List.of(
                near.m_82549_(lower),
                far.m_82549_(lower),
                near.m_82549_(upper),
                far.m_82549_(upper));
    }
}
