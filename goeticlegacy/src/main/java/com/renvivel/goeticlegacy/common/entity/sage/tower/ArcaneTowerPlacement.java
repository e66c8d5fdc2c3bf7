/*
 * Finds and checks where a fixed-shape tower may stand near a caster. Layout holds offsets
 * relative to an origin and turns them into world boxes and cells. find builds candidate origins
 * on rings around the caster, each snapped to nearby ground, and tries them at rising lifts. clear
 * accepts an origin only if its whole bounding box is loaded, within height limits and the world
 * border, outside spawn protection and allowed by the caller, and every required cell is
 * replaceable with no block entity. The first origin that passes both the caller's test and clear
 * is returned, otherwise null.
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
	private ArcaneTowerPlacement() {}

	public record Layout(Vec3i size, List<BlockPos> writes, BlockPos core, BlockPos orb, List<BlockPos> weakPoints) {
		public Layout {
			size = new Vec3i(size.m_123341_(), size.m_123342_(), size.m_123343_());
			// The volume is multiplied as long so large sides cannot overflow int; 16x16x16 = 4096
			// passes, 17x16x16 = 4352 throws.
			if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0 ||
					(long) size.m_123341_() * size.m_123342_() * size.m_123343_() > 4096)
				throw new IllegalArgumentException("Tower layout bounds exceeded");
			// Every position is normalised through m_7949_, and toList makes the stored lists
			// unmodifiable.
			writes = writes.stream().map(BlockPos::m_7949_).toList();
			core = core.m_7949_();
			orb = orb.m_7949_();
			weakPoints = weakPoints.stream().map(BlockPos::m_7949_).toList();
		}

		/**
		 * Core first, then orb, then each weak point, all shifted from local offsets to world
		 * positions by adding origin.
		 */
		public List<AABB> nodeBoxes(BlockPos origin) {
			List<AABB> boxes = new ArrayList<>();
			boxes.add(nodeBox(origin.m_121955_(core), SageArcaneTowerNodeEntity.Role.CORE));
			boxes.add(nodeBox(origin.m_121955_(orb), SageArcaneTowerNodeEntity.Role.ORB));
			for (BlockPos point : weakPoints)
				boxes.add(nodeBox(origin.m_121955_(point), SageArcaneTowerNodeEntity.Role.WEAK_POINT));
			return List.copyOf(boxes);
		}

		/**
		 * Node entity boxes can reach past the size box, so the bounds are the union of both.
		 */
		public AABB bounds(BlockPos origin) {
			AABB result = new AABB(origin, origin.m_121955_(size));
			for (AABB box : nodeBoxes(origin))
				result = result.m_82367_(box);
			return result;
		}

		public List<BlockPos> requiredCells(BlockPos origin) {
			// A LinkedHashSet drops cells shared by writes and node boxes while keeping insertion
			// order, so written cells come first.
			LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
			for (BlockPos local : writes) cells.add(origin.m_121955_(local));
			for (AABB box : nodeBoxes(origin)) {
				// The minimum is floored and the maximum ceiled minus one; a box spanning x 2.3 to
				// 4.0 covers cells 2 and 3.
				for (BlockPos pos : BlockPos.m_121976_(
						(int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
						(int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1,
						(int) Math.ceil(box.f_82293_) - 1))
					cells.add(pos.m_7949_());
			}
			return List.copyOf(cells);
		}

		public BlockPos originAt(double centerX, double y, double centerZ) {
			// Centres the footprint on the point: width 5 at centre 10.0 gives 8.0, so the cells
			// run from 8 to 12.
			return BlockPos.m_274561_(centerX - (size.m_123341_() - 1) / 2.0, y,
					centerZ - (size.m_123343_() - 1) / 2.0);
		}
	}

	public static AABB nodeBox(BlockPos anchor, SageArcaneTowerNodeEntity.Role role) {
		return SageArcaneTowerGeometry.dimensions(role).m_20393_(SageArcaneTowerGeometry.nodePosition(anchor, role));
	}

	public static boolean clear(ServerLevel level, Layout layout, BlockPos origin,
			Predicate<BlockPos> permission) {
		AABB bounds = layout.bounds(origin);
		WorldBorder border = level.m_6857_();
		// These fractional bounds come from node boxes and are compared directly with the world's
		// height range and border edges.
		if (bounds.f_82289_ < level.m_141937_() || bounds.f_82292_ > level.m_151558_() ||
				bounds.f_82288_ < border.m_61955_() || bounds.f_82291_ > border.m_61957_() ||
				bounds.f_82290_ < border.m_61956_() || bounds.f_82293_ > border.m_61958_())
			return false;
		// The cheap per-cell checks over the full box run before the state checks on required
		// cells.
		for (BlockPos pos : BlockPos.m_121940_(
				BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
				BlockPos.m_274561_(Math.ceil(bounds.f_82291_) - 1.0,
						Math.ceil(bounds.f_82292_) - 1.0,
						Math.ceil(bounds.f_82293_) - 1.0)))
			if (!level.m_46805_(pos) || !spawnAllowed(level, pos) || !permission.test(pos)) return false;
		for (BlockPos pos : layout.requiredCells(origin))
			if (!ArcaneTowerVegetation.mayReplace(level.m_8055_(pos)) || level.m_7702_(pos) != null)
				return false;
		return true;
	}

	public static boolean spawnAllowed(ServerLevel level, BlockPos position) {
		int radius = level.m_7654_().m_6396_();
		BlockPos spawn = level.m_220360_();
		// Only one dimension is restricted, and a radius of zero or less turns the check off;
		// otherwise the larger of the x and z distances must exceed the radius. With radius 16 and
		// spawn at 0,0, position 17,-3 passes and 16,5 fails.
		return !level.m_46472_().equals(Level.f_46428_) || radius <= 0 ||
				Math.max(Math.abs((long) position.m_123341_() - spawn.m_123341_()),
						Math.abs((long) position.m_123343_() - spawn.m_123343_())) > radius;
	}

	public static @Nullable BlockPos find(ServerLevel level, Vec3 caster, Vec3 forward, Layout layout,
			Predicate<BlockPos> permission, Predicate<BlockPos> available) {
		// atan2 takes x first, so the sin and cos below give back the forward direction at offset
		// zero.
		double start = Math.atan2(forward.f_82479_, forward.f_82481_);
		List<BlockPos> bases = new ArrayList<>();
		for (double radius : new double[] {8.0D, 12.0D, 16.0D, 24.0D}) {
			// In 45-degree steps: straight ahead, then alternating sides, then directly behind.
			for (int direction : new int[] {0, 1, -1, 2, -2, 3, -3, 4}) {
				double angle = start + direction * Math.PI / 4.0D;
				double x = caster.f_82479_ + Math.sin(angle) * radius;
				double z = caster.f_82481_ + Math.cos(angle) * radius;
				bases.add(layout.originAt(x, nearbySurface(level, x, z, caster.f_82480_), z));
			}
		}
		// Every base is tried at a given lift before any higher lift, so a low site at 24 blocks
		// beats a raised site at 8.
		for (int lift : new int[] {0, 1, 2, 3, 4, 8, 12, 16, 24})
			for (BlockPos base : bases) {
				BlockPos origin = base.m_6630_(lift);
				if (available.test(origin) && clear(level, layout, origin, permission)) return origin;
			}
		return null;
	}

	private static double nearbySurface(ServerLevel level, double x, double z, double referenceY) {
		// Scans down from 3 above the reference to 25 below; levels outside the world height are
		// skipped.
		for (int y = (int) Math.floor(referenceY + 3.0D);
				y >= Math.floor(referenceY - 24.0D) - 1.0D; y--) {
			if (y < level.m_141937_() || y >= level.m_151558_()) continue;
			BlockPos floor = BlockPos.m_274561_(x, y, z);
			// An unloaded column or one outside the border stops the scan and keeps the caster's
			// height.
			if (!level.m_46805_(floor) || !level.m_6857_().m_61937_(floor)) return referenceY;
			BlockState state = level.m_8055_(floor);
			VoxelShape shape = state.m_60812_(level, floor);
			if (!ArcaneTowerVegetation.mayReplace(state) && !shape.m_83281_() && state.m_60819_().m_76178_()) {
				// The block's y plus the shape's extent on Y, so a half-height shape at y 63 gives
				// 63.5.
				double surface = y + shape.m_83297_(Direction.Axis.Y);
				if (surface <= referenceY + 3.0D && surface >= referenceY - 24.0D) return surface;
			}
		}
		return referenceY;
	}
}
