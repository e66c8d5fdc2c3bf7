/*
 * Cuts a structure compound into grid-aligned pieces of at most cellSize each. split checks the
 * sizes, then walks the blocks and entities lists. It assigns each entry to the cell its position
 * falls in and stores a copy, with coordinates relative to that cell's origin, in the cell's
 * PieceBuilder. Builders exist only for cells that received at least one entry, and all of them
 * share the one normalized palette. After both passes they are sorted by Cell order and built, and
 * each piece's index is its position in that order.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class StructureSplitter {
	private StructureSplitter() {
	}

	public static SplitResult split(CompoundTag source, Vec3i cellSize) {
		Vec3i sourceSize = StructurePlanCompiler.readSize(source);
		requirePositive(cellSize);
		// The palette is read once and handed to every builder, so every piece indexes blocks
		// against the same palette.
		ListTag palette = normalizedPalette(source);
		Map<Cell, PieceBuilder> builders = new LinkedHashMap<>();
		ListTag blocks = source.m_128437_("blocks", Tag.TAG_COMPOUND);
		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag original = blocks.m_128728_(i);
			BlockPos pos = readIntPos(original, "pos");
			// Any position outside [0, size) on any axis aborts the whole split; no partial result
			// is returned.
			requireInside(pos, sourceSize, "block", i);
			// Example with cell size (16, 16, 16): block (20, 3, 40) falls in Cell(y 0, z 2, x 1),
			// whose origin is (16, 0, 32), so the stored pos becomes (4, 3, 8).
			Cell cell = Cell.of(pos, cellSize);
			// Builders are created lazily, so grid cells with no blocks or entities produce no
			// piece.
			PieceBuilder builder = builders.computeIfAbsent(cell, key -> new PieceBuilder(key, sourceSize, cellSize, palette));
			CompoundTag copy = original.m_6426_();
			copy.m_128365_("pos", ints(subtract(pos, builder.origin)));
			builder.blocks.add(copy);
			// Blocks whose copy passes the "nbt" compound check are counted here and reported as
			// blockEntityCount.
			if (copy.m_128425_("nbt", Tag.TAG_COMPOUND))
				builder.blockEntities++;
		}
		ListTag entities = source.m_128437_("entities", Tag.TAG_COMPOUND);
		for (int i = 0; i < entities.size(); i++) {
			CompoundTag original = entities.m_128728_(i);
			double[] pos = readDoublePos(original, "pos");
			BlockPos anchor = BlockPos.m_274561_(pos[0], pos[1], pos[2]);
			// The block-aligned anchor, not the raw double position, decides the bounds check and
			// the cell.
			requireInside(anchor, sourceSize, "entity", i);
			Cell cell = Cell.of(anchor, cellSize);
			PieceBuilder builder = builders.computeIfAbsent(cell, key -> new PieceBuilder(key, sourceSize, cellSize, palette));
			CompoundTag copy = original.m_6426_();
			// Fractions are kept; an entity at (20.5, 3.0, 40.25) in the cell with origin (16, 0,
			// 32) is stored at (4.5, 3.0, 8.25).
			copy.m_128365_("pos", doubles(pos[0] - builder.origin.m_123341_(), pos[1] - builder.origin.m_123342_(), pos[2] - builder.origin.m_123343_()));
			if (copy.m_128425_("blockPos", Tag.TAG_INT_ARRAY) || copy.m_128425_("blockPos", Tag.TAG_LIST)) {
				BlockPos attachment = readIntPos(copy, "blockPos");
				// The attachment is shifted by the entity's cell origin, not by the origin of
				// whatever cell the attachment itself lies in.
				copy.m_128365_("blockPos", ints(subtract(attachment, builder.origin)));
			}
			builder.entities.add(copy);
		}
		List<SplitPiece> result = new ArrayList<>(builders.size());
		builders.values().stream()
			.sorted(Comparator.comparing(PieceBuilder::cell))
			.forEach(sortedBuilder -> result.add(sortedBuilder.build(result.size())));
		// List.copyOf makes the returned piece list unmodifiable.
		return new SplitResult(sourceSize, List.copyOf(result));
	}

	private static ListTag normalizedPalette(CompoundTag source) {
		Tag raw = source.m_128423_("palette");
		if (raw instanceof ListTag list) {
			// A list of palettes: use the first one
			if (!list.isEmpty() && list.m_7264_() == Tag.TAG_LIST)
				return list.m_128744_(0).m_6426_();
			return list.m_6426_();
		}
		throw new IllegalArgumentException("missing palette");
	}

	/**
	 * Checked before any Cell.of call, where a zero dimension would otherwise cause an integer
	 * division by zero.
	 */
	private static void requirePositive(Vec3i size) {
		if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0)
			throw new IllegalArgumentException("cell size must be positive");
	}

	private static void requireInside(BlockPos pos, Vec3i size, String kind, int index) {
		if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0 || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_() || pos.m_123343_() >= size.m_123343_())
			throw new IllegalArgumentException(kind + " " + index + " outside source: " + pos);
	}

	private static BlockPos readIntPos(CompoundTag tag, String key) {
		// Accepts a three-element int array first; otherwise the list path must yield exactly
		// three values, or it throws.
		if (tag.m_128425_(key, Tag.TAG_INT_ARRAY)) {
			int[] value = tag.m_128465_(key);
			if (value.length == 3)
				return new BlockPos(value[0], value[1], value[2]);
		}
		ListTag value = tag.m_128437_(key, Tag.TAG_INT);
		if (value.size() != 3)
			throw new IllegalArgumentException("invalid " + key);
		return new BlockPos(value.m_128763_(0), value.m_128763_(1), value.m_128763_(2));
	}

	private static double[] readDoublePos(CompoundTag tag, String key) {
		ListTag value = tag.m_128437_(key, Tag.TAG_DOUBLE);
		if (value.size() != 3)
			throw new IllegalArgumentException("invalid " + key);
		return new double[] { value.m_128772_(0), value.m_128772_(1), value.m_128772_(2) };
	}

	private static int[] subtract(BlockPos value, BlockPos origin) {
		return new int[] { value.m_123341_() - origin.m_123341_(), value.m_123342_() - origin.m_123342_(), value.m_123343_() - origin.m_123343_() };
	}

	private static ListTag ints(int... values) {
		ListTag result = new ListTag();
		for (int value : values)
			result.add(IntTag.m_128679_(value));
		return result;
	}

	private static ListTag doubles(double x, double y, double z) {
		ListTag result = new ListTag();
		result.add(DoubleTag.m_128500_(x));
		result.add(DoubleTag.m_128500_(y));
		result.add(DoubleTag.m_128500_(z));
		return result;
	}

	public record SplitResult(Vec3i sourceSize, List<SplitPiece> pieces) {
	}

	public record SplitPiece(int index, BlockPos origin, Vec3i size, CompoundTag structure, int blockCount, int blockEntityCount, int entityCount) {
	}

	/**
	 * Components are ordered y, z, x to match compareTo, which sorts by y, then z, then x.
	 */
	private record Cell(int y, int z, int x) implements Comparable<Cell> {
		static Cell of(BlockPos pos, Vec3i cell) {
			// Integer division floors here only because requireInside has already ruled out
			// negative positions.
			return new Cell(pos.m_123342_() / cell.m_123342_(), pos.m_123343_() / cell.m_123343_(), pos.m_123341_() / cell.m_123341_());
		}

		@Override
		public int compareTo(Cell other) {
			int byY = Integer.compare(this.y, other.y);
			if (byY != 0)
				return byY;
			int byZ = Integer.compare(this.z, other.z);
			return byZ != 0 ? byZ : Integer.compare(this.x, other.x);
		}
	}

	private static final class PieceBuilder {
		private final Cell cell;
		private final BlockPos origin;
		private final Vec3i size;
		private final ListTag palette;
		private final ListTag blocks = new ListTag();
		private final ListTag entities = new ListTag();
		private int blockEntities;

		PieceBuilder(Cell cell, Vec3i source, Vec3i grid, ListTag palette) {
			this.cell = cell;
			this.origin = new BlockPos(cell.x * grid.m_123341_(), cell.y * grid.m_123342_(), cell.z * grid.m_123343_());
			// Edge cells are clipped to the source: with a source 40 wide and a grid of 16, cell x
			// 2 starts at 32 and is only min(16, 8) = 8 wide.
			this.size = new Vec3i(Math.min(grid.m_123341_(), source.m_123341_() - origin.m_123341_()), Math.min(grid.m_123342_(), source.m_123342_() - origin.m_123342_()), Math.min(grid.m_123343_(), source.m_123343_() - origin.m_123343_()));
			this.palette = palette;
		}

		Cell cell() {
			return cell;
		}

		/**
		 * The index comes from the caller, so the numbering depends on the order in which split
		 * calls build.
		 */
		SplitPiece build(int index) {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
			nbt.m_128365_("palette", palette.m_6426_());
			nbt.m_128365_("blocks", blocks);
			nbt.m_128365_("entities", entities);
			// blockCount and entityCount are taken from the accumulated lists at build time, so
			// they match what was written into the compound.
			return new SplitPiece(index, origin, size, nbt, blocks.size(), blockEntities, entities.size());
		}
	}
}
