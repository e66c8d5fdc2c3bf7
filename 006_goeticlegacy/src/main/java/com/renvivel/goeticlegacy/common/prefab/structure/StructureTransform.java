/*
 * Maps positions, points, yaws, directions and block states between a structure's authored local
 * space and world space, with each forward method paired with an inverse that undoes the same
 * steps in reverse order. The only state is the six record components, so one instance can serve
 * every element of a placement. Block positions use the same vector math as free points but must
 * land back on whole numbers. Mirroring depends on sourceSize, and self rotation turns around the
 * pivot only after that pivot has itself been mirrored and placed.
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

/**
 * Applies a structure transform to local coordinates: mirror, then placement rotation around the local origin,
 * then self rotation around the (placed) pivot, then translation by the origin. Block coordinates must stay on
 * the integer lattice.
 */
public record StructureTransform(BlockPos origin, Rotation placementRotation, Rotation selfRotation, Mirror mirror, Vec3 pivot, Vec3i sourceSize) {
	/**
	 * Largest distance from the nearest whole number that exactBlockCoordinate still accepts as an
	 * exact block coordinate.
	 */
	private static final double INTEGER_EPSILON = 1.0E-7D;

	/**
	 * Rejects null components and any size dimension below 1, since mirrorLocal reflects through
	 * size - 1 on each axis.
	 */
	public StructureTransform {
		Objects.requireNonNull(origin, "origin");
		Objects.requireNonNull(placementRotation, "placementRotation");
		Objects.requireNonNull(selfRotation, "selfRotation");
		Objects.requireNonNull(mirror, "mirror");
		Objects.requireNonNull(pivot, "pivot");
		Objects.requireNonNull(sourceSize, "sourceSize");
		if (sourceSize.m_123341_() <= 0 || sourceSize.m_123342_() <= 0 || sourceSize.m_123343_() <= 0)
			throw new IllegalArgumentException("sourceSize must be positive: " + sourceSize);
	}

	/**
	 * Convenience form that leaves the structure unmirrored.
	 */
	public StructureTransform(BlockPos origin, Rotation placementRotation, Rotation selfRotation, Vec3 pivot, Vec3i sourceSize) {
		this(origin, placementRotation, selfRotation, Mirror.NONE, pivot, sourceSize);
	}

	public static StructureTransform centered(BlockPos origin, Rotation placementRotation, Rotation selfRotation, Vec3i sourceSize) {
		// The subtraction and division are integer arithmetic done before the Vec3 is built, so
		// even sizes take the lower middle: size (5, 3, 4) gives pivot (2, 1, 1), not (2, 1, 1.5),
		// and the pivot stays on whole numbers.
		Vec3 pivot = new Vec3((sourceSize.m_123341_() - 1) / 2, (sourceSize.m_123342_() - 1) / 2, (sourceSize.m_123343_() - 1) / 2);
		return new StructureTransform(origin, placementRotation, selfRotation, Mirror.NONE, pivot, sourceSize);
	}

	public static StructureTransform centered(BlockPos origin, Rotation placementRotation, Rotation selfRotation, Mirror mirror, Vec3i sourceSize) {
		// Same integer-division pivot as the unmirrored overload; the mirror is applied to this
		// pivot later, inside transformLocal.
		Vec3 pivot = new Vec3((sourceSize.m_123341_() - 1) / 2, (sourceSize.m_123342_() - 1) / 2, (sourceSize.m_123343_() - 1) / 2);
		return new StructureTransform(origin, placementRotation, selfRotation, mirror, pivot, sourceSize);
	}

	public BlockPos transformBlock(BlockPos relative) {
		Objects.requireNonNull(relative, "relative");
		Vec3 transformed = transformLocal(new Vec3(relative.m_123341_(), relative.m_123342_(), relative.m_123343_()));
		// Each axis must come out whole, or exactBlockCoordinate throws instead of snapping the
		// block to a neighbouring cell.
		return new BlockPos(exactBlockCoordinate(transformed.f_82479_), exactBlockCoordinate(transformed.f_82480_), exactBlockCoordinate(transformed.f_82481_));
	}

	/**
	 * Converts a world block position back to the authored local block position.
	 */
	public BlockPos inverseTransformBlock(BlockPos world) {
		Objects.requireNonNull(world, "world");
		// Recomputes the same placed pivot that transformLocal uses, so that the self rotation is
		// undone around the identical point.
		Vec3 placedPivot = rotateAroundOrigin(mirrorLocal(this.pivot), this.placementRotation);
		Vec3 translated = new Vec3(world.m_123341_() - this.origin.m_123341_(), world.m_123342_() - this.origin.m_123342_(), world.m_123343_() - this.origin.m_123343_());
		// Round trip with size (3, 1, 3), pivot (1, 0, 1), placement CLOCKWISE_90, no self
		// rotation, origin (10, 64, 10): local (2, 0, 0) goes to world (10, 64, 12), and here (0,
		// 0, 2) turns back to (2, 0, 0).
		Vec3 beforeSelf = rotateAroundPivot(translated, placedPivot, inverse(this.selfRotation));
		// Mirroring last works as its own inverse, because size - 1 - (size - 1 - v) equals v.
		Vec3 local = mirrorLocal(rotateAroundOrigin(beforeSelf, inverse(this.placementRotation)));
		return new BlockPos(exactBlockCoordinate(local.f_82479_), exactBlockCoordinate(local.f_82480_), exactBlockCoordinate(local.f_82481_));
	}

	public BlockState inverseTransformState(BlockState state) {
		Objects.requireNonNull(state, "state");
		// Undoes transformState by reversing its order: self rotation, then placement rotation,
		// each inverted, then the mirror.
		return state.m_60717_(inverse(this.selfRotation)).m_60717_(inverse(this.placementRotation)).m_60715_(this.mirror);
	}

	public Vec3 transformPoint(Vec3 relative) {
		Objects.requireNonNull(relative, "relative");
		// Unlike transformBlock, there is no whole-number check, so fractional positions pass
		// through unchanged.
		return transformLocal(relative);
	}

	/**
	 * Converts a world-space point into the local coordinate authored in the structure template.
	 */
	public Vec3 inverseTransformPoint(Vec3 world) {
		Objects.requireNonNull(world, "world");
		Vec3 placedPivot = rotateAroundOrigin(mirrorLocal(this.pivot), this.placementRotation);
		// Same steps as inverseTransformBlock, without rounding or range checks.
		Vec3 translated = world.m_82492_(this.origin.m_123341_(), this.origin.m_123342_(), this.origin.m_123343_());
		return mirrorLocal(rotateAroundOrigin(rotateAroundPivot(translated, placedPivot, inverse(this.selfRotation)), inverse(this.placementRotation)));
	}

	/**
	 * Converts a local template yaw into world yaw, including structure rotation and mirror.
	 */
	public float transformYaw(float yaw) {
		// Example: yaw 10 with FRONT_BACK, placement CLOCKWISE_90 and self CLOCKWISE_180 gives -10
		// + 90 + 180 = 260.
		return wrapDegrees(mirrorYaw(yaw, this.mirror) + yawDelta(this.placementRotation) + yawDelta(this.selfRotation));
	}

	/**
	 * Converts a world yaw back into the local template yaw.
	 */
	public float inverseTransformYaw(float yaw) {
		// The mirror runs after wrapping, so the result can fall outside [0, 360): with
		// LEFT_RIGHT, a wrapped 270 becomes -90.
		return mirrorYaw(wrapDegrees(yaw - yawDelta(this.selfRotation) - yawDelta(this.placementRotation)), this.mirror);
	}

	/**
	 * Mirrors a direction, then rotates it by the placement rotation followed by the self rotation.
	 */
	public Direction transformDirection(Direction direction) {
		Objects.requireNonNull(direction, "direction");
		// Uses the same order as transformState and transformLocal, so a block's facing stays
		// consistent with its moved position.
		return this.selfRotation.m_55954_(this.placementRotation.m_55954_(this.mirror.m_54848_(direction)));
	}

	public BlockState transformState(BlockState state) {
		Objects.requireNonNull(state, "state");
		// Mirror first, then placement, then self rotation, matching the order in which
		// coordinates are moved.
		return state.m_60715_(this.mirror).m_60717_(this.placementRotation).m_60717_(this.selfRotation);
	}

	private Vec3 transformLocal(Vec3 relative) {
		// The pivot is mirrored and placed exactly as the point is; otherwise the self rotation
		// would turn around a spot that no longer lines up with the placed structure.
		Vec3 mirrored = mirrorLocal(relative);
		Vec3 mirroredPivot = mirrorLocal(this.pivot);
		Vec3 placedPoint = rotateAroundOrigin(mirrored, this.placementRotation);
		Vec3 placedPivot = rotateAroundOrigin(mirroredPivot, this.placementRotation);
		// Example with placement NONE, self CLOCKWISE_90 and pivot (1, 0, 1): point (2, 0, 0) has
		// offset (1, 0, -1), which rotates to (1, 0, 1) and lands at (2, 0, 2).
		Vec3 selfRotated = rotateAroundPivot(placedPoint, placedPivot, this.selfRotation);
		return selfRotated.m_82520_(this.origin.m_123341_(), this.origin.m_123342_(), this.origin.m_123343_());
	}

	private Vec3 mirrorLocal(Vec3 point) {
		return switch (this.mirror) {
			case NONE -> point;
			// Reflects only the third coordinate across the source extent: with a size of 4 on
			// that axis, 0 maps to 3 and 1 maps to 2.
			case LEFT_RIGHT -> new Vec3(point.f_82479_, point.f_82480_, this.sourceSize.m_123343_() - 1 - point.f_82481_);
			case FRONT_BACK -> new Vec3(this.sourceSize.m_123341_() - 1 - point.f_82479_, point.f_82480_, point.f_82481_);
		};
	}

	/**
	 * Mirrors a yaw: {@code 180 - yaw} for left/right and negation for front/back.
	 */
	private static float mirrorYaw(float yaw, Mirror mirror) {
		return switch (mirror) {
			case NONE -> yaw;
			case LEFT_RIGHT -> 180.0F - yaw;
			case FRONT_BACK -> -yaw;
		};
	}

	private static Vec3 rotateAroundOrigin(Vec3 point, Rotation rotation) {
		return switch (rotation) {
			case NONE -> point;
			// Quarter turns leave the second coordinate unchanged and swap the other two with one
			// sign flip: (1, 0, 2) becomes (-2, 0, 1).
			case CLOCKWISE_90 -> new Vec3(-point.f_82481_, point.f_82480_, point.f_82479_);
			case CLOCKWISE_180 -> new Vec3(-point.f_82479_, point.f_82480_, -point.f_82481_);
			case COUNTERCLOCKWISE_90 -> new Vec3(point.f_82481_, point.f_82480_, -point.f_82479_);
		};
	}

	private static Vec3 rotateAroundPivot(Vec3 point, Vec3 pivot, Rotation rotation) {
		// Shifts the pivot to the origin, rotates, then shifts it back.
		Vec3 offset = point.m_82546_(pivot);
		return rotateAroundOrigin(offset, rotation).m_82549_(pivot);
	}

	private static Rotation inverse(Rotation rotation) {
		return switch (rotation) {
			case NONE -> Rotation.NONE;
			case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
			// A half turn undoes itself.
			case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
			case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
		};
	}

	private static int exactBlockCoordinate(double value) {
		// Math.toIntExact below also throws ArithmeticException if the rounded value does not fit
		// in an int.
		long rounded = Math.round(value);
		if (Math.abs(value - rounded) > INTEGER_EPSILON)
			throw new IllegalStateException("Block transform produced non-integer coordinate: " + value);
		return Math.toIntExact(rounded);
	}

	/** Yaw offset in degrees applied by a rotation. */
	private static float yawDelta(Rotation rotation) {
		// Any rotation outside the four handled here throws an error instead of returning a
		// default.
		if (rotation == Rotation.NONE)
			return 0.0F;
		if (rotation == Rotation.CLOCKWISE_90)
			return 90.0F;
		if (rotation == Rotation.CLOCKWISE_180)
			return 180.0F;
		if (rotation == Rotation.COUNTERCLOCKWISE_90)
			return -90.0F;
		throw new IncompatibleClassChangeError();
	}

	/** Wraps degrees into the interval [0, 360). */
	private static float wrapDegrees(float degrees) {
		// Java's % keeps the sign of the dividend, so -90 gives -90 and is then shifted to 270,
		// while 450 gives 90.
		float wrapped = degrees % 360.0F;
		return (wrapped < 0.0F) ? wrapped + 360.0F : wrapped;
	}
}
