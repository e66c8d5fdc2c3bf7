/*
 * Runs the Myriad awakening ritual end to end through right-clicks and ticks, with no events
 * posted by hand. A deep-bonded phylactery on the pedestal lets the ritual finish, mark the
 * tesseract awakened and give the consumed phylactery back. A missing bond, or a tesseract that is
 * already awakened, stops the ritual with nothing returned. Each test builds its own level,
 * player, altar and tesseract in fields, and mod data loads in the constructor after them.
 */
package com.renvivel.goeticlegacy.event.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * The Myriad awakening ritual at a Dark Altar. The altar events are posted as
 * mixin/goety/DarkAltarRitualEventsMixin posts them: started after the ritual's start, finished
 * after its finish, each with a copy of the altar's slot.
 */
class MyriadAwakeningRitualHandlerTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);
    /**
     * Derived from ALTAR with (2, 0, 0); refunds are searched for around this position, not the
     * altar.
     */
    private static final BlockPos PEDESTAL = ALTAR.m_7918_(2, 0, 0);

    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Awakener");
    private final DarkAltars.EventAltar altar = DarkAltars.place(level, ALTAR);
    /**
     * Shared by start() and the tests, so marking this field awakened before start() carries over
     * into the stack the altar is given.
     */
    private final ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());

    MyriadAwakeningRitualHandlerTest() {
        TestGame.loadModData(level.m_7654_());
    }

    /**
     * Offers a fresh phylactery whose deep bond flag is set to the given value.
     */
    private void phylacteryOnPedestal(boolean deepBond) {
        ItemStack phylactery = new ItemStack(ModItems.PHYLACTERY.get());
        new PhylacteryHandler(phylactery).setDeepBondReached(deepBond);
        DarkAltars.offer(level, PEDESTAL, player, phylactery);
    }

    /** The player's right-click on the altar with the tesseract starts the ritual that the altar picks from the mod's shipped recipes. */
    private void start() {
        // The returned recipe is ignored; the call is made only for its effect before the
        // right-click.
        DarkAltars.starts(level, altar, player, tesseract, "ritual/myriad_awakening");
        DarkAltars.use(level, ALTAR, player, tesseract.m_41777_());
    }

    @Test
    void aFinishedAwakeningMarksTheTesseractAndReturnsAConsumedPhylactery() {
        phylacteryOnPedestal(true);
        start();
        assertNotNull(altar.getCurrentRitualRecipe(), "the ritual runs");

        // The test relies on 40 ticks covering the whole ritual.
        TestGame.tick(level, 40);

        assertTrue(MyriadAwakening.isAwakened(altar.item()));
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(PEDESTAL).m_82400_(2), e -> true);
        // A single drop near the pedestal, and it must be a phylactery: the consumed offering
        // comes back.
        assertEquals(1, drops.size());
        assertEquals(ModItems.PHYLACTERY.get(), drops.get(0).m_32055_().m_41720_());
    }

    @Test
    void theRitualStopsWithoutADeepBondOrForAnAwakenedTesseract() {
        phylacteryOnPedestal(false);
        start();
        assertNull(altar.getCurrentRitualRecipe(), "no deep bond");

        // Takes the refused phylactery off the pedestal so that a deep-bonded one can take its
        // place.
        DarkAltars.use(level, PEDESTAL, player, ItemStack.f_41583_);
        phylacteryOnPedestal(true);
        MyriadAwakening.markAwakened(tesseract);
        start();
        assertNull(altar.getCurrentRitualRecipe(), "already awakened");
        // Only phylactery drops are counted, so other items near the pedestal don't affect the
        // check.
        assertFalse(level.m_6443_(ItemEntity.class, new AABB(PEDESTAL).m_82400_(2),
                e -> e.m_32055_().m_150930_(ModItems.PHYLACTERY.get())).size() > 0, "no phylactery comes back");
    }
}
