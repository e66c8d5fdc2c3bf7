/*
 * Lays out a preview of a compiled composition. Every fixed piece is placed at its template
 * position for the given world anchor and parent rotation. Random-room slots are then resolved by
 * RandomRoomPlanner, drawing from a random source built from the seed. Each placement's world box
 * joins a shared occupied list. The acceptor callback turns a drawn room into placements at its
 * slot, and rejects the room when the box test flags any of its piece boxes against occupied boxes
 * or against an earlier box of the same room. Accepted rooms extend both lists, so later slots are
 * tested against them.
 */
package com.renvivel.goeticlegacy.common.structureworkshop;

import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * Placement preview for a compiled composition, including its random rooms.
 */
public final class CompositionPreviewLayout {
	private CompositionPreviewLayout() {
	}

	public static Result plan(
		CompiledStructureDefinition definition,
		BlockPos worldAnchor,
		Rotation parentRotation,
		long seed
	) {
		// Both lists grow in step, one box per placement, and the acceptor lambda below captures
		// them.
		List<Placement> placements = new ArrayList<>();
		List<BoundingBox> occupied = new ArrayList<>();
		// Fixed pieces go in first, so every random room is tested against them.
		for (var piece : definition.pieces()) {
			add(piece, definition.size(), definition.anchor(), worldAnchor, parentRotation, placements, occupied);
		}
		var selections = RandomRoomPlanner.plan(
			definition.randomRoomSlots(),
			RandomSource.m_216335_(seed),
			(slot, room, fallback) -> {
				// The slot's anchor is resolved inside the parent module and becomes the world
				// anchor for the room, with the slot rotation composed onto the parent's.
				BlockPos slotAnchor = StructureAnchorLayout.attachedAnchor(
					definition.size(), definition.anchor(), slot.anchor(), worldAnchor, parentRotation);
				Rotation slotRotation = StructureAnchorLayout.compose(parentRotation, slot.rotation());
				List<Placement> candidates = new ArrayList<>();
				List<BoundingBox> candidateBounds = new ArrayList<>();
				for (var piece : room.pieces()) {
					var placement = placement(
						piece, room.size(), room.anchor(), slotAnchor, slotRotation);
					var bounds = bounds(placement);
					// A rejected room leaves placements and occupied untouched, because its pieces
					// are staged in local lists until all of them pass.
					if (occupied.stream().anyMatch(bounds::m_71049_)
						|| candidateBounds.stream().anyMatch(bounds::m_71049_)) {
						return false;
					}
					candidates.add(placement);
					candidateBounds.add(bounds);
				}
				placements.addAll(candidates);
				occupied.addAll(candidateBounds);
				return true;
			});
		return new Result(placements, selections);
	}

	private static void add(
		CompiledStructureDefinition.Piece piece,
		Vec3i moduleSize,
		BlockPos moduleAnchor,
		BlockPos worldAnchor,
		Rotation parentRotation,
		List<Placement> placements,
		List<BoundingBox> occupied
	) {
		Placement placement = placement(piece, moduleSize, moduleAnchor, worldAnchor, parentRotation);
		placements.add(placement);
		occupied.add(bounds(placement));
	}

	private static Placement placement(
		CompiledStructureDefinition.Piece piece,
		Vec3i moduleSize,
		BlockPos moduleAnchor,
		BlockPos worldAnchor,
		Rotation parentRotation
	) {
		return new Placement(
			piece,
			StructureAnchorLayout.templatePosition(
				moduleSize, moduleAnchor, piece, worldAnchor, parentRotation),
			parentRotation
		);
	}

	/**
	 * Transforms the eight corner cells of the piece, using 0 and size minus one on each axis, and
	 * keeps the componentwise minimum and maximum. For a 3x2x4 piece it checks x 0/2, y 0/1 and z
	 * 0/3. When an axis has size 1, both corners on that axis are the same cell. The loops always
	 * run at least once, so min and max are set before the box is built.
	 */
	public static BoundingBox bounds(Placement placement) {
		BlockPos min = null;
		BlockPos max = null;
		StructureTransform transform = transform(placement);
		Vec3i size = placement.piece().size();
		for (int x : new int[]{0, size.m_123341_() - 1}) {
			for (int y : new int[]{0, size.m_123342_() - 1}) {
				for (int z : new int[]{0, size.m_123343_() - 1}) {
					BlockPos transformed = transform.transformBlock(new BlockPos(x, y, z));
					min = min == null ? transformed : new BlockPos(
						Math.min(min.m_123341_(), transformed.m_123341_()),
						Math.min(min.m_123342_(), transformed.m_123342_()),
						Math.min(min.m_123343_(), transformed.m_123343_()));
					max = max == null ? transformed : new BlockPos(
						Math.max(max.m_123341_(), transformed.m_123341_()),
						Math.max(max.m_123342_(), transformed.m_123342_()),
						Math.max(max.m_123343_(), transformed.m_123343_()));
				}
			}
		}
		return new BoundingBox(
			min.m_123341_(), min.m_123342_(), min.m_123343_(),
			max.m_123341_(), max.m_123342_(), max.m_123343_());
	}

	public static StructureTransform transform(Placement placement) {
		return new StructureTransform(
			placement.templatePosition(), placement.rotation(), Rotation.NONE, Mirror.NONE,
			Vec3.f_82478_, placement.piece().size());
	}

	public record Placement(
		CompiledStructureDefinition.Piece piece,
		BlockPos templatePosition,
		Rotation rotation
	) {
	}

	public record Result(
		List<Placement> placements,
		List<RandomRoomPlanner.Selection> selections
	) {
		public Result {
			placements = List.copyOf(placements);
			selections = List.copyOf(selections);
		}
	}
}
