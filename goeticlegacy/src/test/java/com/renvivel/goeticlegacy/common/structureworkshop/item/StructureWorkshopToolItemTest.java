/*
 * Exercises the structure workshop tool with real block clicks made through TestGame.use while the
 * player holds it in the main hand, then reads the tool's stored state back through
 * WorkshopToolState. JUnit makes a new instance per test, so each test gets a fresh player and a
 * fresh tool with no selection. Marking requires creative mode: two clicks set the corners,
 * holding the tool confirms the box, and later clicks place the anchor or loot markers.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.structureworkshop.marker.InlineWorkshopMarker;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

/** Marking up a build with the workshop tool: the selection, its anchor and loot markers. */
class StructureWorkshopToolItemTest {
    /**
     * The player and tool below are built from this level when the instance is created, and the
     * constructor then hands the tool to the player.
     */
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Marker");
    private final ItemStack tool = new ItemStack(ModItems.STRUCTURE_WORKSHOP_TOOL.get());

    StructureWorkshopToolItemTest() {
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
    }

    private InteractionResult click(int x, int y, int z) {
        return TestGame.use(player, new BlockPos(x, y, z));
    }

    private void confirmSelection() {
        // Releases with the use duration minus 12 as the last argument. The first test passes
        // minus 11 and is told it was held one tick too short, so 12 is the shortest hold that
        // confirms.
        tool.m_41720_().m_5929_(level, player, tool, tool.m_41720_().m_8105_(tool) - 12);
    }

    @Test
    void onlyCreativePlayersMarkUpAndTheSelectionIsConfirmedByHolding() {
        // Before the switch to creative, a corner click fails and stores no corner.
        assertEquals(InteractionResult.FAIL, click(0, 64, 0));
        assertNull(WorkshopToolState.pos1(tool));

        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        click(0, 64, 0);
        click(4, 66, 4);
        tool.m_41720_().m_5929_(level, player, tool, tool.m_41720_().m_8105_(tool) - 11);
        assertFalse(WorkshopToolState.selectionConfirmed(tool), "held one tick too short");
        confirmSelection();
        assertEquals(WorkshopToolState.Mode.ANCHOR, WorkshopToolState.mode(tool));

        // (9, 64, 9) lies outside the box from (0, 64, 0) to (4, 66, 4), so it cannot be the
        // anchor.
        assertEquals(InteractionResult.FAIL, click(9, 64, 9), "the anchor must lie inside the box");
        click(2, 64, 2);
        assertEquals(new BlockPos(2, 64, 2), WorkshopToolState.anchor(tool));

        // Sneak-clicks undo one step at a time: the anchor, then the confirmation.
        player.m_20260_(true);
        click(2, 64, 2);
        assertNull(WorkshopToolState.anchor(tool));
        click(2, 64, 2);
        assertEquals(WorkshopToolState.Mode.SELECT, WorkshopToolState.mode(tool));
    }

    @Test
    void lootMarkersGoOnlyOnContainersInsideTheSelection() {
        player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
        click(0, 64, 0);
        click(4, 66, 4);
        confirmSelection();
        // One chest goes at (1, 64, 1) inside the box and one at (8, 64, 8) outside it.
        level.m_7731_(new BlockPos(1, 64, 1), Blocks.CHEST.m_49966_(), 3);
        level.m_7731_(new BlockPos(8, 64, 8), Blocks.CHEST.m_49966_(), 3);
        BlockEntity inside = level.m_7702_(new BlockPos(1, 64, 1));
        BlockEntity outside = level.m_7702_(new BlockPos(8, 64, 8));
        // The mode is set straight to LOOT_2 and sneaking is turned on before the marker clicks.
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.LOOT_2);
        player.m_20260_(true);

        // A chest outside the box is refused.
        assertEquals(InteractionResult.FAIL, click(8, 64, 8));
        assertEquals(InteractionResult.FAIL, click(3, 64, 3), "no container there");
        assertEquals(InteractionResult.CONSUME, click(1, 64, 1));
        // The marker on the inside chest records tier 2 under InlineWorkshopMarker.ROOT, matching
        // the LOOT_2 mode, while the outside chest gets no marker at all.
        assertEquals(2, inside.getPersistentData().m_128469_(InlineWorkshopMarker.ROOT).m_128451_(InlineWorkshopMarker.TIER));
        assertFalse(outside.getPersistentData().m_128441_(InlineWorkshopMarker.ROOT));
    }
}
