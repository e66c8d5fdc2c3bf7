/*
 * Exercises the trial authoring tool against a trial spawner placed on a 13 by 13 floor. boundTool
 * builds that world, binds the stick to the spawner in bind mode and then switches the stick to
 * spawn mode, so each test must call it before clicking anything. Results are read back from the
 * spawn_locations JSON of the spawner's definition. Those entries hold offsets in the spawner's
 * local frame, and floorUnder maps such an offset back to a floor block in the world.
 */
package com.renvivel.goeticlegacy.common.trial;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.io.IOException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The trial authoring tool (the debug stick out of duel mode) used on blocks by a map maker. */
class TrialToolTest {
    /**
     * The floor is laid one block below this, at y 63, so every click on a y 63 block is a click
     * on the floor.
     */
    static final BlockPos CORE = new BlockPos(0, 64, 0);

    /**
     * Gives the player the stick for the main hand, then uses it on pos through TestGame and
     * returns the interaction result that the tests assert on.
     */
    static InteractionResult useOn(ServerPlayer player, ItemStack stick, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, stick);
        return TestGame.use(player, pos);
    }

    /**
     * These stay null until boundTool runs. JUnit does not call it, so each test calls it first.
     */
    ServerLevel level;
    TrialSpawnerBlockEntity core;
    ServerPlayer maker;
    ItemStack stick;

    /** A starter trial at CORE, bound to a map maker's tool (bind mode, then spawn mode). */
    void boundTool() throws IOException {
        level = TestGame.level();
        // Lays a 13 by 13 floor at y 63, with x and z from -6 to 6, so the spawner and every
        // offset that floorUnder searches have ground under them.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        level.m_46597_(CORE, ModBlocks.TRIAL_SPAWNER.get().m_49966_());
        // The block entity exists only once the spawner block has been set on the line above, so
        // this cast must come after it.
        core = (TrialSpawnerBlockEntity) level.m_7702_(CORE);
        maker = TestGame.player(level, "map maker");
        maker.m_150110_().f_35937_ = true;
        maker.m_6034_(2.5, 64, 2.5);
        stick = new ItemStack(ModItems.ENTITY_DUEL_DEBUG_STICK.get());
        // In bind mode, a click on CORE records the spawner in the stick, which boundPos later
        // reads back. Spawn mode then makes further clicks add or remove spawn points.
        TrialTool.mode(stick, "bind");
        useOn(maker, stick, CORE);
        TrialTool.mode(stick, "spawn");
    }

    JsonObject locations() {
        // Read again on each call rather than cached, so a size taken after a click reflects the
        // definition as it stands then.
        return core.definition().json().getAsJsonObject("spawn_locations");
    }

    /** The floor block under the spawn point stored at this offset from the spawner. */
    BlockPos floorUnder(int localX, int localZ) {
        // Inverts TrialSpace.local by brute force over the 13 by 13 square, since only the
        // world-to-local direction is called. The match is returned one block down, at the floor
        // block whose click targets that point.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                if (TrialSpace.local(core.m_58900_(), new BlockPos(x, 0, z)).equals(new BlockPos(localX, 0, localZ)))
                    return CORE.m_7918_(x, -1, z);
        // Reached when no world offset within six blocks maps to the wanted local offset; the test
        // then fails.
        throw new AssertionError("no such offset");
    }

    @Test
    void boundToASpawnerTheToolMarksASpawnPointOnTheClickedFaceOnlyForMapMakers() throws IOException {
        boundTool();
        assertEquals(CORE, TrialTool.boundPos(stick));
        int before = locations().size();
        // A click on the floor block at (4, 63, 1) adds a point one block above it. Its stored
        // offset is the local form of (4, 0, 1), which is that point's position relative to CORE.
        assertEquals(InteractionResult.CONSUME, useOn(maker, stick, new BlockPos(4, 63, 1)));
        assertEquals(before + 1, locations().size());
        assertTrue(locations().entrySet().stream().anyMatch(e -> e.getValue().getAsJsonObject().get("offset")
                .equals(TrialTool.pos(TrialSpace.local(core.m_58900_(), new BlockPos(4, 0, 1))))), "one block above the clicked floor");

        ServerPlayer visitor = TestGame.player(level, "visitor");
        // The visitor clicks the same floor block with a copy of the same bound stick, gets FAIL,
        // and the count stays at before + 1.
        assertEquals(InteractionResult.FAIL, useOn(visitor, stick.m_41777_(), new BlockPos(4, 63, 1)));
        assertEquals(before + 1, locations().size());
    }

    @Test
    void sneakingOnAMarkedPointRemovesItMovesItsWavesToAnotherAndKeepsTheLastOne() throws IOException {
        boundTool();
        useOn(maker, stick, new BlockPos(4, 63, 1));
        // marked_1 is the starter trial's own point, so whichever key is not marked_1 is the one
        // just added.
        String added = locations().keySet().stream().filter(k -> !k.equals("marked_1")).findFirst().orElseThrow();
        maker.m_20260_(true);

        // floorUnder(2, 0) is the floor under the point at local offset (2, 0), which the
        // assertions below show is marked_1.
        assertEquals(InteractionResult.CONSUME, useOn(maker, stick, floorUnder(2, 0)));
        assertFalse(locations().has("marked_1"));
        var group = core.definition().json().getAsJsonArray("waves").get(0).getAsJsonObject()
                .getAsJsonArray("spawns").get(0).getAsJsonObject();
        // The first wave's first spawn group referred to the removed point; it now names the added
        // point instead.
        assertEquals(added, group.getAsJsonArray("locations").get(0).getAsString(), "the wave spawns at the remaining point");

        // Removing the only point left is refused with FAIL.
        assertEquals(InteractionResult.FAIL, useOn(maker, stick, new BlockPos(4, 63, 1)));
        assertTrue(locations().has(added), "at least one spawn point stays");
    }
}
