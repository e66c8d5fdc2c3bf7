/*
 * Writes a LightweightStructure into a server level in small, resumable slices and can take it
 * down again, keeping all progress in the structure itself. build places cells in plan order,
 * then, only once every cell is placed, settles each one against its neighbours; remove walks the
 * cells backwards. Each call is capped by its own attempt limit and by a Budget that several calls
 * may share, so a RUNNING or PAUSED result is continued by calling again with the same structure.
 * A Policy grants placement, removal and replacement and can halt building.
 */
package com.renvivel.goeticlegacy.common.construction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class LightweightConstruction {
  // Notify clients, skip neighbour shape updates and suppress drops.
  private static final int FLAGS = 50;

  private LightweightConstruction() {}

  /**
   * Every attempted cell costs one unit, including one that ends the call by pausing or failing.
   */
  public static final class Budget {
    private int remaining;
    private int spent;
    private final long deadline;

    /**
     * E.g. new Budget(1000, 5000000) allows 256 operations; the deadline runs from construction,
     * so time between calls uses it up too.
     */
    public Budget(int maxWork, long maxNanos) {
      if (maxWork < 0 || maxNanos < 0) throw new IllegalArgumentException(
          "Negative construction budget");
      // Hard caps: at most 256 operations and 2 ms per budget.
      remaining = Math.min(256, maxWork);
      deadline = System.nanoTime() + Math.min(2000000L, maxNanos);
    }

    public boolean available() {
      return remaining > 0 && withinTime();
    }

    public boolean withinTime() {
      return System.nanoTime() < deadline;
    }

    public int spent() {
      return spent;
    }

    private boolean take() {
      if (!available()) return false;
      remaining--;
      spent++;
      return true;
    }
  }

  public interface Policy {
    default boolean continueBuilding() {
      return true;
    }

    boolean mayPlace(ServerLevel level, BlockPos pos);

    boolean mayRemove(ServerLevel level, BlockPos pos);

    default boolean mayReplace(ServerLevel level, BlockPos pos) {
      return level.m_8055_(pos).m_60795_();
    }

    /**
     * Returns false only when the reshaped state differs, the write reports failure and the level
     * does not hold the settled state anyway; afterwards neighbours are notified and light
     * rechecked, since FLAGS skipped neighbour shape updates during placement.
     */
    default boolean settle(ServerLevel level, BlockPos pos) {
      BlockState state = level.m_8055_(pos);
      BlockState settled = Block.m_49931_(state, level, pos);
      if (!state.equals(settled) && !level.m_7731_(pos, settled, FLAGS)
          && !level.m_8055_(pos).equals(settled)) return false;
      level.m_46672_(pos, level.m_8055_(pos).m_60734_());
      level.m_7726_().m_7827_().m_7174_(pos);
      return true;
    }
  }

  public enum Status {
    RUNNING, COMPLETE, PAUSED, FAILED
  }

  public record Result(Status status, int spent, int sequence, List<LightweightStructure.Cell> changed,
      String reason) {
  }

  public static Result build(ServerLevel level, LightweightStructure structure, Budget budget,
      int placementLimit, Policy policy) {
    checkThread(level);
    if (placementLimit <= 0) throw new IllegalArgumentException("Placement limit must be positive");
    int before = budget.spent();
    int sequence = structure.cursor;
    int attempts = 0;
    // Placement and removal share the cell array and written bits, so once removeCursor has moved
    // below the last index a rebuild is refused.
    if (structure.removeCursor
        < structure.cells.length - 1) return new Result(Status.FAILED, 0, sequence, List.of(),
            "Cannot rebuild after cleanup started");
    List<LightweightStructure.Cell> changed = new ArrayList<>();
    Status status = Status.RUNNING;
    String reason = "";

    while (policy.continueBuilding() && structure.cursor < structure.cells.length
        && attempts < placementLimit && budget.take()) {
      attempts++;
      int index = structure.cursor;
      LightweightStructure.Cell cell = structure.cells[index];
      BlockPos pos = cell.position();
      // Pausing leaves cursor on this cell, so the next call retries it.
      if (!level.m_46805_(pos)) {
        status = Status.PAUSED;
        break;
      }
      if (!simpleMaterial(level, cell) || !policy.mayPlace(level, pos)
          || !replaceable(level, pos, policy)) {
        status = Status.FAILED;
        reason = "Lightweight write obstructed, unsupported or permission lost";
        break;
      }
      boolean wrote = level.m_7731_(pos, cell.state(), FLAGS);
      // Only the exact planned state with no block entity counts; on failure cursor stays here and
      // the structure is left part-built.
      if (!wrote || !level.m_8055_(pos).equals(cell.state())
          || level.m_7702_(pos) != null) {
        status = Status.FAILED;
        reason = "Lightweight write failed";
        break;
      }
      // Setting the bit before advancing keeps every written index below cursor, which load
      // checks.
      structure.written.set(index);
      structure.cursor++;
      changed.add(cell);
    }

    // Settling waits until all cells are placed so each sees its final neighbours, and it pauses
    // unless the cell and its six neighbours are loaded.
    while (status == Status.RUNNING && policy.continueBuilding()
        && structure.cursor == structure.cells.length
        && structure.settleCursor < structure.cells.length && budget.take()) {
      int index = structure.settleCursor;
      LightweightStructure.Cell cell = structure.cells[index];
      BlockPos pos = cell.position();
      if (!neighborsLoaded(level, pos)) {
        status = Status.PAUSED;
        break;
      }
      // The block type rather than the exact state is compared because settling may change shape
      // properties; the type and block-entity checks run again after settle rewrites the block.
      if (!writable(level, pos) || level.m_8055_(pos).m_60800_(level, pos) < 0
          || level.m_7702_(pos) != null || !level.m_8055_(pos)
              .m_60713_(cell.state().m_60734_()) || !policy.mayPlace(level, pos)
          || !policy.settle(level, pos) || level.m_7702_(pos) != null || !level
              .m_8055_(pos).m_60713_(cell.state().m_60734_())) {
        status = Status.FAILED;
        reason = "Lightweight structure changed during settlement";
        break;
      }
      // Storing the settled state makes matches and remove compare against what settling left, not
      // the planned state.
      structure.cells[index] = new LightweightStructure.Cell(pos, level.m_8055_(pos));
      structure.settleCursor++;
    }

    // A call that just ran out of budget or attempts stays RUNNING.
    if (status == Status.RUNNING && policy.continueBuilding() && structure.complete()) {
      status = Status.COMPLETE;
    }
    return new Result(status, budget.spent() - before, sequence, List.copyOf(changed), reason);
  }

  public static Result remove(ServerLevel level, LightweightStructure structure, Budget budget,
      int removalLimit, Policy policy) {
    // With a null level nothing in the world is touched; the loop only rewinds removeCursor and
    // clears written bits.
    if (level != null) checkThread(level);
    if (removalLimit <= 0) throw new IllegalArgumentException("Removal limit must be positive");
    int before = budget.spent();
    int sequence = structure.removeCursor;
    int attempts = 0;
    List<LightweightStructure.Cell> changed = new ArrayList<>();
    while (structure.removeCursor >= 0 && attempts < removalLimit && budget.take()) {
      attempts++;
      // The cursor passes each cell whether or not it was removed, so a cell that no longer
      // matches or is refused stays in the world and is not retried.
      int index = structure.removeCursor--;
      LightweightStructure.Cell cell = structure.cells[index];
      if (level != null && matches(level, structure, index)
          && writable(level, cell.position())
          && cell.state().m_60800_(level, cell.position()) >= 0
          && policy.mayRemove(level, cell.position())
          && level.m_7731_(cell.position(), Blocks.f_50016_.m_49966_(), FLAGS)) {
        // Neighbours are notified only if all are loaded; the cell still counts as removed either
        // way.
        if (neighborsLoaded(level, cell.position())) {
          level.m_46672_(cell.position(), cell.state().m_60734_());
        }
        changed.add(cell);
      }
      structure.written.clear(index);
    }
    return new Result(structure.removed() ? Status.COMPLETE : Status.RUNNING, budget.spent() - before,
        sequence, List.copyOf(changed), "");
  }

  public static boolean matches(ServerLevel level, LightweightStructure structure, int index) {
    LightweightStructure.Cell cell = structure.cells[index];
    return structure.written.get(index) && level.m_46805_(cell.position())
        && level.m_7702_(cell.position()) == null
        && level.m_8055_(cell.position()).equals(cell.state());
  }

  private static boolean replaceable(ServerLevel level, BlockPos pos, Policy policy) {
    BlockState state = level.m_8055_(pos);
    // Refuses targets with a block entity, a fluid or a negative destroy speed.
    return level.m_7702_(pos) == null && state.m_60819_().m_76178_()
        && state.m_60800_(level, pos) >= 0 && policy.mayReplace(level, pos);
  }

  private static boolean simpleMaterial(ServerLevel level, LightweightStructure.Cell cell) {
    BlockState state = cell.state();
    Block block = state.m_60734_();
    // Stairs, slabs, walls and bars are let through even when the state fails the shape test.
    return writable(level, cell.position())
        && state.m_60800_(level, cell.position()) >= 0 && (state.m_60838_(
            level, cell.position()) || block instanceof StairBlock
            || block instanceof SlabBlock
            || block instanceof WallBlock
            || block instanceof IronBarsBlock);
  }

  private static boolean writable(ServerLevel level, BlockPos pos) {
    return !level.m_151570_(pos) && level.m_6857_().m_61937_(pos);
  }

  private static boolean neighborsLoaded(ServerLevel level, BlockPos pos) {
    if (!level.m_46805_(pos)) return false;
    for (Direction direction : Direction.values())
      if (!level.m_46805_(pos.m_121945_(direction))) return false;
    return true;
  }

  private static void checkThread(ServerLevel level) {
    // Both build and remove mutate the structure and the level, so they demand the server thread.
    if (!level.m_7654_().m_18695_()) throw new IllegalStateException(
        "Construction requires the server thread");
  }
}
