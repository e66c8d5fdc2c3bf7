/*
 * Finds and checks a spot in the world where a tower layout of node entities and block writes can
 * be placed. Layout describes the structure relative to an origin and derives its overall bounds
 * and every block cell it needs. clear checks those against build height, world border, chunk
 * loading, spawn protection, a caller permission test and the blocks already there. find builds
 * candidate origins on rings around the caster, snapped to nearby ground by nearbySurface, and
 * returns the first that passes the caller's availability test and clear.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ArcaneTowerPlacement {
    private ArcaneTowerPlacement() {
    }

    public record Layout(Vec3i size, List<BlockPos> writes, BlockPos core, BlockPos orb, List<BlockPos> weakPoints) {
        public Layout {
            // size is rebuilt as a fresh Vec3i before validation, and the positions below are
            // stored as immutable copies.
            size = new Vec3i(size.getX(), size.getY(), size.getZ());
            // Each side must be positive and the volume at most 4096 blocks, so 16x16x16 passes
            // while 17x16x16 throws.
            if (size.getX() <= 0 || size.getY() <= 0 || size.getZ() <= 0
                    || (long) size.getX() * size.getY() * size.getZ() > 4_096L) {
                throw new IllegalArgumentException("Tower layout bounds exceeded");
            }
            writes = writes.stream().map(BlockPos::immutable).toList();
            core = core.immutable();
            orb = orb.immutable();
            weakPoints = weakPoints.stream().map(BlockPos::immutable).toList();
        }

        public List<AABB> nodeBoxes(BlockPos origin) {
            List<AABB> boxes = new ArrayList<>();
            boxes.add(nodeBox(origin.offset(core), SageArcaneTowerNodeEntity.Role.CORE));
            boxes.add(nodeBox(origin.offset(orb), SageArcaneTowerNodeEntity.Role.ORB));
            for (BlockPos point : weakPoints) boxes.add(nodeBox(origin.offset(point), SageArcaneTowerNodeEntity.Role.WEAK_POINT));
            return List.copyOf(boxes);
        }

        public AABB bounds(BlockPos origin) {
            // Taking the union with the node boxes covers node entities whose boxes reach past the
            // block footprint.
            AABB result = new AABB(origin, origin.offset(size));
            for (AABB box : nodeBoxes(origin)) result = result.minmax(box);
            return result;
        }

        public List<BlockPos> requiredCells(BlockPos origin) {
            // Insertion order is kept, and a cell that is both written and covered by a node box
            // appears once.
            LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
            for (BlockPos local : writes) cells.add(origin.offset(local));
            for (AABB box : nodeBoxes(origin)) {
                // Flooring the minimum and taking ceil minus one of the maximum gives every cell
                // the box overlaps; a box from 2.3 to 3.0 on X touches only cell 2.
                for (BlockPos pos : BlockPos.betweenClosed(
                        (int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                        (int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1)) {
                    cells.add(pos.immutable());
                }
            }
            return List.copyOf(cells);
        }

        public BlockPos originAt(double centerX, double y, double centerZ) {
            // Shifts by half the footprint less one to center the structure: width 5 at center
            // 10.5 gives 8.5, which BlockPos.containing floors to 8, so the structure spans
            // columns 8 to 12.
            return BlockPos.containing(centerX - (size.getX() - 1) / 2.0, y, centerZ - (size.getZ() - 1) / 2.0);
        }
    }

    public static AABB nodeBox(BlockPos anchor, SageArcaneTowerNodeEntity.Role role) {
        return SageArcaneTowerGeometry.dimensions(role).makeBoundingBox(SageArcaneTowerGeometry.nodePosition(anchor, role));
    }

    public static boolean clear(ServerLevel level, Layout layout, BlockPos origin, Predicate<BlockPos> permission) {
        AABB bounds = layout.bounds(origin);
        WorldBorder border = level.getWorldBorder();
        // Any part outside the build height or the world border fails before any block is read.
        if (bounds.minY < level.getMinBuildHeight() || bounds.maxY > level.getMaxBuildHeight()
                || bounds.minX < border.getMinX() || bounds.maxX > border.getMaxX()
                || bounds.minZ < border.getMinZ() || bounds.maxZ > border.getMaxZ()) return false;
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(Math.ceil(bounds.maxX) - 1.0, Math.ceil(bounds.maxY) - 1.0, Math.ceil(bounds.maxZ) - 1.0))) {
            // Every cell of the bounds must be loaded, outside spawn protection and allowed by the
            // caller's permission test.
            if (!level.isLoaded(pos) || !spawnAllowed(level, pos) || !permission.test(pos)) return false;
        }
        for (BlockPos pos : layout.requiredCells(origin)) {
            // Only cells that are written or occupied by a node must be accepted by
            // ArcaneTowerVegetation.mayReplace and hold no block entity.
            if (!ArcaneTowerVegetation.mayReplace(level.getBlockState(pos))
                    || level.getBlockEntity(pos) != null) return false;
        }
        return true;
    }

    public static boolean spawnAllowed(ServerLevel level, BlockPos position) {
        int radius = level.getServer().getSpawnProtectionRadius();
        BlockPos spawn = level.getSharedSpawnPos();
        // Protection applies only in the overworld with a positive radius, measured as the larger
        // of the X and Z distances from world spawn; a cell exactly at the radius is protected.
        // The long casts keep the subtraction from overflowing int.
        return !level.dimension().equals(Level.OVERWORLD) || radius <= 0 || Math.max(
                Math.abs((long) position.getX() - spawn.getX()), Math.abs((long) position.getZ() - spawn.getZ())) > radius;
    }

    @Nullable
    public static BlockPos find(ServerLevel level, Vec3 caster, Vec3 forward, Layout layout,
                                Predicate<BlockPos> permission, Predicate<BlockPos> available) {
        // atan2 of x over z matches the sin and cos use below, so direction 0 points along forward
        // and each step turns 45 degrees, alternating sides and ending straight behind.
        double start = Math.atan2(forward.x, forward.z);
        List<BlockPos> bases = new ArrayList<>();
        // Four radii times eight directions give 32 ground-snapped bases, nearest ring first.
        for (double radius : new double[]{8, 12, 16, 24}) {
            for (int direction : new int[]{0, 1, -1, 2, -2, 3, -3, 4}) {
                double angle = start + direction * Math.PI / 4.0;
                double x = caster.x + Math.sin(angle) * radius;
                double z = caster.z + Math.cos(angle) * radius;
                bases.add(layout.originAt(x, nearbySurface(level, x, z, caster.y), z));
            }
        }
        // Lift is the outer loop, so an unlifted base on any ring is tried before any raised one.
        for (int lift : new int[]{0, 2, 4, 8, 12, 16, 24}) {
            for (BlockPos base : bases) {
                BlockPos origin = base.above(lift);
                if (available.test(origin) && clear(level, layout, origin, permission)) return origin;
            }
        }
        return null;
    }

    private static double nearbySurface(ServerLevel level, double x, double z, double referenceY) {
        // Scans downward from three blocks above the reference to one below floor(reference minus
        // 3); for a reference of 64.0 that is y 67 down to 60.
        for (int y = (int) Math.floor(referenceY + 3); y >= Math.floor(referenceY - 3.0) - 1.0; y--) {
            if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) continue;
            BlockPos floor = BlockPos.containing(x, y, z);
            // An unloaded column or one outside the border returns the reference height at once.
            if (!level.isLoaded(floor) || !level.getWorldBorder().isWithinBounds(floor)) return referenceY;

            BlockState state = level.getBlockState(floor);
            VoxelShape shape = state.getCollisionShape(level, floor);
            if (!shape.isEmpty() && state.getFluidState().isEmpty()) {
                // The first solid, fluid-free top within three blocks of the reference wins; with
                // a reference of 64.0, a full block at 63 gives 64.0, while a top 4 blocks away is
                // passed over.
                double surface = y + shape.max(Direction.Axis.Y);
                if (Math.abs(surface - referenceY) <= 3.0) return surface;
            }
        }
        return referenceY;
    }
}
