/*
 * Drives LightweightConstruction with a four-block stone pillar. Build is called repeatedly, at
 * most three cells per call, until it reports COMPLETE. After the first call the plan is saved to
 * NBT and a loaded copy carries on. Remove then clears what the build placed, but only cells that
 * still hold the planned block. The policy allows every cell, so only the per-call limit and the
 * plan's saved progress shape the results.
 */
package com.renvivel.goeticlegacy.common.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The lightweight construction API for callers (its only caller, the arcane tower builder, is called by
 * nothing): a plan placed a few cells per call, resumed from its saved cursors, and removed again.
 */
class LightweightConstructionTest {
    private final ServerLevel level = TestGame.level();

    private static final LightweightConstruction.Policy ANYWHERE = new LightweightConstruction.Policy() {
        @Override
        public boolean mayPlace(ServerLevel level, BlockPos pos) {
            return true;
        }

        @Override
        public boolean mayRemove(ServerLevel level, BlockPos pos) {
            return true;
        }
    };

    private static LightweightConstruction.Budget budget() {
        // A new budget is made for every call, so no call inherits what an earlier call spent.
        return new LightweightConstruction.Budget(64, 1_000_000_000L);
    }

    private static LightweightStructure pillar() {
        List<LightweightStructure.Cell> plan = new ArrayList<>();
        // Cells (2, 64..67, 2): the same four positions stone() counts.
        for (int y = 64; y < 68; y++) {
            plan.add(new LightweightStructure.Cell(new BlockPos(2, y, 2), Blocks.f_50069_.m_49966_()));
        }
        return new LightweightStructure(plan);
    }

    private int stone() {
        int count = 0;
        for (int y = 64; y < 68; y++) {
            if (level.m_8055_(new BlockPos(2, y, 2)).m_60713_(Blocks.f_50069_)) count++;
        }
        return count;
    }

    /** Calls again (each call with a fresh budget, as a caller does per tick) until the plan reports COMPLETE. */
    private static int until(java.util.function.Supplier<LightweightConstruction.Result> call, List<LightweightStructure.Cell> changed) {
        // Caps the loop at 40 calls, so a plan that never completes fails the test instead of
        // looping forever.
        for (int calls = 1; calls <= 40; calls++) {
            LightweightConstruction.Result result = call.get();
            assertTrue(result.changed().size() <= 3, "no more cells than the limit per call");
            changed.addAll(result.changed());
            if (result.status() == LightweightConstruction.Status.COMPLETE) return calls;
            // Any status other than COMPLETE or RUNNING fails here, with the result's reason as
            // the message.
            assertEquals(LightweightConstruction.Status.RUNNING, result.status(), result.reason());
        }
        throw new AssertionError("not complete after 40 calls");
    }

    @Test
    void aPlanIsBuiltInStepsResumedAfterSavingAndRemovedLeavingChangedCells() {
        LightweightStructure plan = pillar();
        LightweightConstruction.Result first = LightweightConstruction.build(level, plan, budget(), 3, ANYWHERE);
        assertEquals(LightweightConstruction.Status.RUNNING, first.status());
        assertTrue(stone() >= 1 && stone() <= 3, "no more cells than the placement limit per call");

        CompoundTag saved = new CompoundTag();
        // The plan is saved after one call and the loaded copy continues from there. built starts
        // with the first call's cells, so the final count shows each cell placed once.
        plan.save(saved);
        LightweightStructure resumed = LightweightStructure.load(saved);
        List<LightweightStructure.Cell> built = new ArrayList<>(first.changed());
        until(() -> LightweightConstruction.build(level, resumed, budget(), 3, ANYWHERE), built);
        assertEquals(4, stone());
        assertEquals(4, built.size(), "each cell is placed once, resuming where the saved plan stopped");

        // Someone replaces one cell; removal leaves it alone and takes the rest away.
        level.m_7731_(new BlockPos(2, 65, 2), ModBlocks.NIHIL_BLOCK.get().m_49966_(), 3);
        List<LightweightStructure.Cell> removed = new ArrayList<>();
        until(() -> LightweightConstruction.remove(level, resumed, budget(), 3, ANYWHERE), removed);
        assertEquals(0, stone());
        assertTrue(level.m_8055_(new BlockPos(2, 65, 2)).m_60713_(ModBlocks.NIHIL_BLOCK.get()));
        // Three cells are removed: the replaced block at y = 65 is left and not counted.
        assertEquals(3, removed.size());
    }
}
