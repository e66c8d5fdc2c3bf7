/*
 * Turns a node's anchor block and role into its position, its display center, its hitbox size and
 * a cube that encloses its visuals. The ORB role is sized from its three-block edge, while the
 * other roles use a 0.98 cube.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Shared proportions of the Arcane Tower nodes.
public final class SageArcaneTowerGeometry {
    public static final double VISUAL_CENTER_Y = 2.5;
    public static final float CORE_RENDER_SCALE = 3F;
    public static final float ORB_EDGE_LENGTH = 3F;

    private SageArcaneTowerGeometry() {}

    /// Converts a node's anchor block into its standing entity position.
    public static Vec3 nodePosition(BlockPos anchor, SageArcaneTowerNodeEntity.Role role) {
        // Lifts above the anchor's bottom center: an ORB anchored at (3, 8, 3) stands at (3.5, 9,
        // 3.5).
        double lift = switch (role) {
            case CORE -> 2D;
            case ORB -> 1D;
            case WEAK_POINT -> 0D;
        };
        return Vec3.atBottomCenterOf(anchor).add(0D, lift, 0D);
    }

    /// Height of the node's display center above its position.
    public static double centerOffset(SageArcaneTowerNodeEntity.Role role) {
        // An ORB's center is half its edge up (1.5); other roles are centered 0.5 up.
        return role == SageArcaneTowerNodeEntity.Role.ORB ? ORB_EDGE_LENGTH * 0.5D : 0.5D;
    }

    public static EntityDimensions dimensions(SageArcaneTowerNodeEntity.Role role) {
        return role == SageArcaneTowerNodeEntity.Role.ORB
                ? EntityDimensions.fixed(ORB_EDGE_LENGTH, ORB_EDGE_LENGTH)
                : EntityDimensions.fixed(0.98F, 0.98F);
    }

    public static Vec3 displayCenter(Vec3 nodePosition, SageArcaneTowerNodeEntity.Role role) {
        return nodePosition.add(0D, centerOffset(role), 0D);
    }

    /// Cube around the display center that encloses the node's visuals.
    public static AABB visualBounds(Vec3 nodePosition, SageArcaneTowerNodeEntity.Role role) {
        Vec3 center = displayCenter(nodePosition, role);
        double extent = switch (role) {
            case CORE -> 2.0D;
            // Half the space diagonal of a 3-block cube is about 2.60; plus 0.25 this gives about
            // 2.85, enough to hold the orb in any rotation.
            case ORB -> ORB_EDGE_LENGTH * Math.sqrt(3D) * 0.5D + 0.25D;
            case WEAK_POINT -> 0.6D;
        };
        return new AABB(center.x - extent, center.y - extent, center.z - extent,
                center.x + extent, center.y + extent, center.z + extent);
    }
}
