/*
 * Holds validated surface cells and converts them to and from NBT. The compact constructor copies
 * the list and throws on more than 256 cells or any offset component beyond 16 in magnitude. It
 * also throws on a repeated offset, a non-positive or air state id, or an id that does not map
 * back to itself through Block's state id lookup. encode writes parallel long and int arrays.
 * decode reads them back and returns EMPTY instead of throwing when the lengths differ, there are
 * too many cells, or any cell is invalid.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;

/** Immutable set of tower surface cells, each a block offset and a block state id. */
public record SageTowerSurfaceProjection(List<SageTowerSurfaceProjection.Cell> cells) {
	public static final int MAX_BLOCKS = 256, MAX_OFFSET = 16;
	public static final SageTowerSurfaceProjection EMPTY = new SageTowerSurfaceProjection(List.of());

	public SageTowerSurfaceProjection {
		cells = List.copyOf(cells);
		if (cells.size() > MAX_BLOCKS) {
			throw new IllegalArgumentException("Tower surface exceeds bound");
		}
		HashSet<BlockPos> seen = new HashSet<>();
		for (Cell cell : cells) {
			BlockPos p = cell.offset;
			// Widening to long before abs keeps Integer.MIN_VALUE from staying negative and
			// slipping past the bound.
			if (Math.abs((long) p.m_123341_()) > MAX_OFFSET
					|| Math.abs((long) p.m_123342_()) > MAX_OFFSET
					|| Math.abs((long) p.m_123343_()) > MAX_OFFSET
					|| !seen.add(p) || cell.stateId <= 0
					|| Block.m_49803_(cell.stateId).m_60795_()
					|| Block.m_49956_(Block.m_49803_(cell.stateId)) != cell.stateId) {
				throw new IllegalArgumentException("Invalid tower surface cell");
			}
		}
	}

	public CompoundTag encode() {
		CompoundTag tag = new CompoundTag();
		// Positions and States are parallel arrays, so cell i's offset and state share index i.
		// decode rebuilds each offset from the packed long.
		tag.m_128388_("Positions", cells.stream().mapToLong(
				cell -> cell.offset.m_121878_()).toArray());
		tag.m_128385_("States", cells.stream().mapToInt(Cell::stateId).toArray());
		return tag;
	}

	public static SageTowerSurfaceProjection decode(CompoundTag tag) {
		long[] positions = tag.m_128467_("Positions");
		int[] states = tag.m_128465_("States");
		if (positions.length > MAX_BLOCKS || positions.length != states.length) {
			return EMPTY;
		}
		try {
			ArrayList<Cell> cells = new ArrayList<>(positions.length);
			for (int i = 0; i < positions.length; i++) {
				cells.add(new Cell(BlockPos.m_122022_(positions[i]), states[i]));
			}
			return new SageTowerSurfaceProjection(cells);
		} catch (IllegalArgumentException invalid) {
			return EMPTY;
		}
	}

	public record Cell(BlockPos offset, int stateId) {
		public Cell {
			// Cells keep the m_7949_ form of the offset, so the duplicate set and the list hold
			// normalized positions.
			offset = offset.m_7949_();
		}
	}
}
