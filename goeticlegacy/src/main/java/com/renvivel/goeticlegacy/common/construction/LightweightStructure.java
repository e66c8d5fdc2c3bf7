/*
 * Holds a fixed, validated plan of up to 512 block placements plus the progress cursors and
 * per-cell written bits that LightweightConstruction advances. Construction rejects empty,
 * oversized, duplicate or over-4096-volume plans. save and load round-trip the plan through NBT
 * with a state palette, and load re-checks that the stored cursors agree before returning.
 */
package com.renvivel.goeticlegacy.common.construction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class LightweightStructure {
  public static final int MAX_BLOCKS = 512;
  final Cell[] cells;

  /**
   * Air, states with block entities, states carrying fluid and falling blocks are rejected, and
   * the position is stored immutable.
   */
  public record Cell(BlockPos position, BlockState state) {
    public Cell(BlockPos position, BlockState state) {
      position = Objects.requireNonNull(position).m_7949_();
      Objects.requireNonNull(state);
      if (state.m_60795_() || state.m_155947_()
              || !state.m_60819_().m_76178_() || state.m_60734_()
              instanceof FallingBlock) throw new IllegalArgumentException(
                  "Unsupported lightweight material");
      this.position = position;
      this.state = state;
    }
  }

  final BitSet written = new BitSet();
  /**
   * cursor counts placed cells, settleCursor counts settled ones and never passes cursor, and
   * removeCursor is the next index to remove, counting down to -1.
   */
  int cursor, settleCursor, removeCursor;
  private final List<Cell> view;
  /**
   * Packed position to index, used for duplicate detection and indexOf.
   */
  private final Map<Long, Integer> positions = new HashMap<>();

  public LightweightStructure(List<Cell> plan) {
    if (plan.isEmpty() || plan.size() > MAX_BLOCKS) {
      throw new IllegalArgumentException("Lightweight plan must contain 1..512 cells");
    }
    cells = plan.toArray(Cell[]::new);
    for (int i = 0; i < cells.length; i++) {
      Cell cell = Objects.requireNonNull(cells[i]);
      if (positions.put(cell.position().m_121878_(), i) != null) {
        throw new IllegalArgumentException("Duplicate lightweight position");
      }
    }
    AABB bounds = new AABB(cells[0].position());
    for (Cell cell : cells) bounds = bounds.m_82367_(new AABB(cell.position()));
    // Bounding-box volume in blocks; e.g. cells spanning 16x16x16 give 4096 and pass, while one
    // more layer gives 4352 and fails.
    if (bounds.m_82362_() * bounds.m_82376_() * bounds.m_82385_() > 4096) {
      throw new IllegalArgumentException("Lightweight plan bounds exceed 4096");
    }
    // The view is backed by the array, so it shows the states build stores after settling, yet
    // callers cannot modify it.
    view = Collections.unmodifiableList(Arrays.asList(cells));
    // The last index means nothing has been removed yet; build reads any lower value as removal
    // having begun.
    removeCursor = cells.length - 1;
  }

  public List<Cell> cells() { return view; }
  public int cursor() { return cursor; }
  public int settleCursor() { return settleCursor; }
  public int removeCursor() { return removeCursor; }
  public boolean complete() { return settleCursor == cells.length; }
  public boolean removed() { return removeCursor < 0; }
  public int writtenCount() { return written.cardinality(); }
  public boolean wasWritten(int index) { return written.get(index); }
  /**
   * Returns a copy so callers cannot alter progress.
   */
  public BitSet written() { return (BitSet) written.clone(); }
  public Integer indexOf(BlockPos position) { return positions.get(position.m_121878_()); }

  public void save(CompoundTag tag) {
    LinkedHashMap<BlockState, Integer> palette = new LinkedHashMap<>();
    long[] positionsTag = new long[cells.length];
    int[] states = new int[cells.length];
    for (int i = 0; i < cells.length; i++) {
      positionsTag[i] = cells[i].position().m_121878_();
      // Palette indices follow first appearance: states A, B, A give palette [A, B] and States [0,
      // 1, 0].
      states[i] = palette.computeIfAbsent(cells[i].state(), ignored -> palette.size());
    }
    ListTag paletteTag = new ListTag();
    palette.keySet().forEach(state -> paletteTag.add(NbtUtils.m_129202_(state)));
    tag.m_128365_("Palette", paletteTag);
    tag.m_128388_("Positions", positionsTag);
    tag.m_128385_("States", states);
    tag.m_128388_("Written", written.toLongArray());
    tag.m_128405_("Cursor", cursor);
    tag.m_128405_("Settle", settleCursor);
    tag.m_128405_("Remove", removeCursor);
  }

  public static LightweightStructure load(CompoundTag tag) {
    // 10 is the compound tag type
    ListTag palette = tag.m_128437_("Palette", 10);
    long[] positions = tag.m_128467_("Positions");
    int[] states = tag.m_128465_("States");
    if (positions.length == 0 || positions.length > MAX_BLOCKS || states.length != positions.length
            || palette.isEmpty() || palette.size() > MAX_BLOCKS) {
      throw new IllegalArgumentException("Invalid lightweight palette");
    }
    ArrayList<Cell> cells = new ArrayList<>(positions.length);
    for (int i = 0; i < positions.length; i++) {
      if (states[i] < 0 || states[i] >= palette.size()) {
        throw new IllegalArgumentException("Invalid lightweight state");
      }
      // Each cell passes through the Cell constructor again, so a saved state that is air,
      // fluid-bearing or otherwise unsupported fails loading.
      cells.add(new Cell(BlockPos.m_122022_(positions[i]),
          NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
              palette.m_128728_(states[i]))));
    }
    // The constructor re-checks size, duplicates and bounds before progress is restored.
    LightweightStructure structure = new LightweightStructure(cells);
    structure.written.or(BitSet.valueOf(tag.m_128467_("Written")));
    structure.cursor = tag.m_128451_("Cursor");
    structure.settleCursor = tag.m_128451_("Settle");
    structure.removeCursor = tag.m_128451_("Remove");
    // Progress must fit the two-phase order: with 10 cells, cursor 10 and settle 4 is valid,
    // cursor 7 with settle 2 is not, and no written bit may lie at or past cursor.
    if (structure.cursor < 0 || structure.cursor > cells.size() || structure.settleCursor < 0
            || structure.settleCursor > structure.cursor
            || structure.cursor < cells.size() && structure.settleCursor != 0
            || structure.removeCursor < -1 || structure.removeCursor >= cells.size()
            || structure.written.length() > structure.cursor) {
      throw new IllegalArgumentException("Invalid lightweight progress");
    }
    return structure;
  }
}
