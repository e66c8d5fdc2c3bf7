package com.renvivel.goeticlegacy.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Rotation;

/**
 * Rotation helpers for prefab placement. A blueprint's stored facing is its own rotation, measured
 * the same way as the placement rotation taken from the player's yaw: SOUTH (yaw 0) is NONE, WEST
 * is CLOCKWISE_90, NORTH is CLOCKWISE_180 and EAST is COUNTERCLOCKWISE_90.
 */
public final class StructureRotationHelper {
    private StructureRotationHelper() {
    }

    /** Horizontal facing to the structure's own rotation; UP and DOWN count as NONE. */
    public static Rotation facingToRotation(Direction facing) {
        if (facing == null) return Rotation.NONE;
        return switch (facing) {
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** Inverse of facingToRotation. */
    public static Direction rotationToFacing(Rotation rotation) {
        if (rotation == null) return Direction.SOUTH;
        return switch (rotation) {
            case CLOCKWISE_90 -> Direction.WEST;
            case CLOCKWISE_180 -> Direction.NORTH;
            case COUNTERCLOCKWISE_90 -> Direction.EAST;
            default -> Direction.SOUTH;
        };
    }

    /** Yaw in degrees a horizontal facing looks along: SOUTH 0, WEST 90, NORTH 180, EAST 270. */
    public static float directionToYaw(Direction facing) {
        return facing.m_122435_();
    }

    /** The horizontal direction the player looks along. */
    public static Direction getPlayerDirection(Player player) {
        return Direction.m_122364_(player.m_146908_());
    }

    /**
     * Turns a position that the placement rotation has already turned about the origin by the
     * structure's own rotation. The position is taken back into the structure's local frame, turned
     * within the footprint of sizeX by sizeZ blocks (the unrotated sizes) so that it stays inside
     * the turned footprint, and turned by the placement rotation again. Y is kept.
     */
    public static BlockPos applySelfRotation(BlockPos placed, Rotation placementRot, Rotation selfRot,
                                             int sizeX, int sizeZ) {
        if (selfRot == null || selfRot == Rotation.NONE) return placed;
        Rotation placement = placementRot == null ? Rotation.NONE : placementRot;
        int[] local = rotate(placed.m_123341_(), placed.m_123343_(), inverse(placement));
        int x = local[0];
        int z = local[1];
        int maxX = Math.max(0, sizeX - 1);
        int maxZ = Math.max(0, sizeZ - 1);
        int selfX;
        int selfZ;
        switch (selfRot) {
            case CLOCKWISE_90 -> {
                selfX = maxZ - z;
                selfZ = x;
            }
            case CLOCKWISE_180 -> {
                selfX = maxX - x;
                selfZ = maxZ - z;
            }
            case COUNTERCLOCKWISE_90 -> {
                selfX = z;
                selfZ = maxX - x;
            }
            default -> {
                selfX = x;
                selfZ = z;
            }
        }
        int[] result = rotate(selfX, selfZ, placement);
        return new BlockPos(result[0], placed.m_123342_(), result[1]);
    }

    /** The same turn about the origin that the placement code applies to local offsets. */
    private static int[] rotate(int x, int z, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }
}
