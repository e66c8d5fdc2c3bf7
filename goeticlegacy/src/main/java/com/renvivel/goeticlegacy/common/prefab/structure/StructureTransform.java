/*
 * Maps block positions, free points, directions, yaw angles and block states between a prefab's
 * local coordinates and the world, and back again. The forward path mirrors within sourceSize,
 * then turns about the local origin by placementRotation. It next turns about the pivot, which is
 * mirrored and placed the same way, by selfRotation, and finally shifts by origin. Each inverse
 * method undoes those steps in reverse order. Block positions must come out as whole numbers,
 * while free points are shifted half a block on x and z so that they turn about block centres.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public record StructureTransform(BlockPos origin, Rotation placementRotation, Rotation selfRotation,
        Mirror mirror, Vec3 pivot, Vec3i sourceSize) {
    /**
     * Tolerance for treating a transformed coordinate as whole; rotations only negate and swap
     * components, so integer inputs with an integer pivot land exactly on integers.
     */
    private static final double INTEGER_EPSILON = 1.0e-7;

    /**
     * Rejects nulls and any size axis of zero or less, because mirrorLocal uses size − 1 as the
     * far edge of the box.
     */
    public StructureTransform(BlockPos origin, Rotation placementRotation, Rotation selfRotation,
            Mirror mirror, Vec3 pivot, Vec3i sourceSize) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(placementRotation, "placementRotation");
        Objects.requireNonNull(selfRotation, "selfRotation");
        Objects.requireNonNull(mirror, "mirror");
        Objects.requireNonNull(pivot, "pivot");
        Objects.requireNonNull(sourceSize, "sourceSize");
        if (sourceSize.m_123341_() <= 0 || sourceSize.m_123342_() <= 0 || sourceSize.m_123343_() <= 0) {
            throw new IllegalArgumentException("sourceSize must be positive: " + sourceSize);
        }
        this.origin = origin;
        this.placementRotation = placementRotation;
        this.selfRotation = selfRotation;
        this.mirror = mirror;
        this.pivot = pivot;
        this.sourceSize = sourceSize;
    }

    public StructureTransform(BlockPos origin, Rotation placementRotation, Rotation selfRotation,
            Vec3 pivot, Vec3i sourceSize) {
        this(origin, placementRotation, selfRotation, Mirror.NONE, pivot, sourceSize);
    }

    public static StructureTransform centered(BlockPos origin, Rotation placementRotation,
            Rotation selfRotation, Vec3i sourceSize) {
        // Pivot is the middle block index, found by integer division before widening to double: a
        // size of 5 gives 2, and a size of 4 gives 1.
        Vec3 pivot = new Vec3((sourceSize.m_123341_() - 1) / 2, (sourceSize.m_123342_() - 1) / 2,
                (sourceSize.m_123343_() - 1) / 2);
        return new StructureTransform(origin, placementRotation, selfRotation, Mirror.NONE, pivot,
                sourceSize);
    }

    public static StructureTransform centered(BlockPos origin, Rotation placementRotation,
            Rotation selfRotation, Mirror mirror, Vec3i sourceSize) {
        Vec3 pivot = new Vec3((sourceSize.m_123341_() - 1) / 2, (sourceSize.m_123342_() - 1) / 2,
                (sourceSize.m_123343_() - 1) / 2);
        return new StructureTransform(origin, placementRotation, selfRotation, mirror, pivot,
                sourceSize);
    }

    /**
     * Block positions take the same path as points but without the half-block shift; any result
     * that is not whole throws IllegalStateException.
     */
    public BlockPos transformBlock(BlockPos relative) {
        Objects.requireNonNull(relative, "relative");
        Vec3 transformed = transformLocal(new Vec3(relative.m_123341_(), relative.m_123342_(), relative.m_123343_()));
        return new BlockPos(exactBlockCoordinate(transformed.f_82479_), exactBlockCoordinate(transformed.f_82480_),
                exactBlockCoordinate(transformed.f_82481_));
    }

    public BlockPos inverseTransformBlock(BlockPos world) {
        Objects.requireNonNull(world, "world");
        // The pivot is recomputed in placed space because selfRotation was applied about the
        // mirrored, placed pivot, not the raw one.
        Vec3 placedPivot = rotateAroundOrigin(mirrorLocal(pivot), placementRotation);
        Vec3 translated = new Vec3(world.m_123341_() - origin.m_123341_(), world.m_123342_() - origin.m_123342_(),
                world.m_123343_() - origin.m_123343_());
        // Undoes transformLocal in reverse: remove origin, undo selfRotation about the placed
        // pivot, undo placementRotation, then mirror again, since a mirror is its own inverse.
        Vec3 beforeSelf = rotateAroundPivot(translated, placedPivot, inverse(selfRotation));
        Vec3 local = mirrorLocal(rotateAroundOrigin(beforeSelf, inverse(placementRotation)));
        return new BlockPos(exactBlockCoordinate(local.f_82479_), exactBlockCoordinate(local.f_82480_),
                exactBlockCoordinate(local.f_82481_));
    }

    public BlockState inverseTransformState(BlockState state) {
        Objects.requireNonNull(state, "state");
        // Reverses transformState: self rotation is undone first, then placement, and the mirror
        // comes last.
        if (selfRotation != Rotation.NONE) {
            state = state.m_60717_(inverse(selfRotation));
        }
        if (placementRotation != Rotation.NONE) {
            state = state.m_60717_(inverse(placementRotation));
        }
        if (mirror != Mirror.NONE) {
            state = state.m_60715_(mirror);
        }
        return state;
    }

    public Vec3 transformPoint(Vec3 relative) {
        Objects.requireNonNull(relative, "relative");
        // Shifting by half a block on x and z before and after makes the point turn about block
        // centres, so a point at a block's centre stays at the centre of the moved block.
        return transformLocal(relative.m_82492_(0.5, 0.0, 0.5)).m_82520_(0.5, 0.0, 0.5);
    }

    public Vec3 inverseTransformPoint(Vec3 world) {
        Objects.requireNonNull(world, "world");
        Vec3 placedPivot = rotateAroundOrigin(mirrorLocal(pivot), placementRotation);
        // Origin and the half-block offset are removed in one step, matching the shift that is
        // added back at the end.
        Vec3 translated = world.m_82492_(origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5);
        return mirrorLocal(rotateAroundOrigin(
                rotateAroundPivot(translated, placedPivot, inverse(selfRotation)),
                inverse(placementRotation))).m_82520_(0.5, 0.0, 0.5);
    }

    public float inverseTransformYaw(float yaw) {
        // Subtracts both yaw deltas, wraps the result into [0, 360), then applies the mirror,
        // reversing the order used by transformYaw.
        return mirrorYaw(wrapDegrees(yaw - yawDelta(selfRotation) - yawDelta(placementRotation)), mirror);
    }

    public Direction transformDirection(Direction direction) {
        Objects.requireNonNull(direction, "direction");
        // Mirror first and selfRotation last, the same order transformLocal uses for positions.
        return selfRotation.m_55954_(placementRotation.m_55954_(mirror.m_54848_(direction)));
    }

    public Direction inverseTransformDirection(Direction direction) {
        Objects.requireNonNull(direction, "direction");
        return mirror.m_54848_(inverse(placementRotation).m_55954_(inverse(selfRotation).m_55954_(direction)));
    }

    public float transformYaw(float yaw) {
        // Example: yaw 350 with a CLOCKWISE_90 placement and no mirror or self rotation gives 440,
        // which wraps to 80.
        return wrapDegrees(mirrorYaw(yaw, mirror) + yawDelta(placementRotation) + yawDelta(selfRotation));
    }

    public BlockState transformState(BlockState state) {
        Objects.requireNonNull(state, "state");
        // Mirror, then placement, then self rotation, matching the position path so that facing
        // properties line up with the moved blocks.
        if (mirror != Mirror.NONE) {
            state = state.m_60715_(mirror);
        }
        if (placementRotation != Rotation.NONE) {
            state = state.m_60717_(placementRotation);
        }
        if (selfRotation != Rotation.NONE) {
            state = state.m_60717_(selfRotation);
        }
        return state;
    }

    private Vec3 transformLocal(Vec3 relative) {
        Vec3 mirrored = mirrorLocal(relative);
        Vec3 mirroredPivot = mirrorLocal(pivot);
        Vec3 placedPoint = rotateAroundOrigin(mirrored, placementRotation);
        Vec3 placedPivot = rotateAroundOrigin(mirroredPivot, placementRotation);
        Vec3 selfRotated = rotateAroundPivot(placedPoint, placedPivot, selfRotation);
        return selfRotated.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    private Vec3 mirrorLocal(Vec3 point) {
        return switch (mirror) {
            case NONE -> point;
            // Reflects inside the source box: with a z size of 5, z 1 becomes 3 and z 0 becomes 4;
            // FRONT_BACK does the same on x.
            case LEFT_RIGHT -> new Vec3(point.f_82479_, point.f_82480_, sourceSize.m_123343_() - 1 - point.f_82481_);
            case FRONT_BACK -> new Vec3(sourceSize.m_123341_() - 1 - point.f_82479_, point.f_82480_, point.f_82481_);
        };
    }

    private static float mirrorYaw(float yaw, Mirror mirror) {
        return switch (mirror) {
            case NONE -> yaw;
            // A LEFT_RIGHT flip of 30 gives 150, and a FRONT_BACK flip of 30 gives −30.
            case LEFT_RIGHT -> 180.0F - yaw;
            case FRONT_BACK -> -yaw;
        };
    }

    private static Vec3 rotateAroundOrigin(Vec3 point, Rotation rotation) {
        return switch (rotation) {
            case NONE -> point;
            // Quarter turn about the y axis, with y unchanged: (1, 0, 0) becomes (0, 0, 1) under
            // CLOCKWISE_90 and (0, 0, −1) under COUNTERCLOCKWISE_90.
            case CLOCKWISE_90 -> new Vec3(-point.f_82481_, point.f_82480_, point.f_82479_);
            case CLOCKWISE_180 -> new Vec3(-point.f_82479_, point.f_82480_, -point.f_82481_);
            case COUNTERCLOCKWISE_90 -> new Vec3(point.f_82481_, point.f_82480_, -point.f_82479_);
        };
    }

    private static Vec3 rotateAroundPivot(Vec3 point, Vec3 pivot, Rotation rotation) {
        // Rotates the offset from the pivot and then adds the pivot back, so the pivot itself
        // stays fixed.
        Vec3 offset = point.m_82546_(pivot);
        return rotateAroundOrigin(offset, rotation).m_82549_(pivot);
    }

    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            // A half turn is its own inverse.
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
        };
    }

    private static int exactBlockCoordinate(double value) {
        // With a custom pivot such as (0.5, 0, 0), a CLOCKWISE_90 turn sends (0, 0, 0) to (0.5, 0,
        // −0.5), and that result throws below; Math.toIntExact also throws if the rounded value
        // leaves the int range.
        long rounded = Math.round(value);
        if (Math.abs(value - rounded) > INTEGER_EPSILON) {
            throw new IllegalStateException("Block transform produced non-integer coordinate: " + value);
        }
        return Math.toIntExact(rounded);
    }

    private static float yawDelta(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0.0F;
            case CLOCKWISE_90 -> 90.0F;
            case CLOCKWISE_180 -> 180.0F;
            case COUNTERCLOCKWISE_90 -> -90.0F;
        };
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        // Java's % keeps the sign of the dividend, so −30 stays −30 and is then lifted to 330,
        // which keeps every result in [0, 360).
        return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
    }
}
