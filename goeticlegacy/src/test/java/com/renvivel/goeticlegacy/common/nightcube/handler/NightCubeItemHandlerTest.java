/*
 * Exercises the cube's slot handler on plain stacks. It covers capacity derived from a requested
 * slot count, the entry loadout stored on the stack and read back at different capacities, the cap
 * on permanent unlocks, two older stored formats, and slots granted for a time by lichdom.
 * Handlers are read from a stack with NightCubeItem.getHandler and written back only by
 * saveHandler, so each round trip here shows what the stack keeps.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.utils.LichdomHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The cube's stored capacity, loadout and unlocks. */
class NightCubeItemHandlerTest {

    private static ItemStack cube() {
        return new ItemStack(ModItems.NIGHT_CUBE.get());
    }

    @Test
    void capacityIsWholePagesFromOneToTwenty() {
        NightCubeServer.start();
        // The count is turned into whole pages of three: 10 floors to 3 pages, which is 9 slots; 1
        // rounds up to the minimum of one page, 3 slots; 100 is capped at 20 pages, 60 slots.
        assertEquals(9, NightCubeItem.getHandler(cube(), 10).getFunctionalSlotCount());
        assertEquals(3, NightCubeItem.getHandler(cube(), 1).getFunctionalSlotCount());
        assertEquals(60, NightCubeItem.getHandler(cube(), 100).getFunctionalSlotCount());
        // Without a count, capacity comes from the configured page maximum times three.
        assertEquals(Config.read(Config.NIGHT_CUBE.maxPages) * 3, NightCubeItem.getHandler(cube()).getFunctionalSlotCount());
    }

    @Test
    void theLoadoutIsSavedAndEntriesBeyondASmallerCapacityComeBackLater() {
        NightCubeServer.start();
        ItemStack cube = cube();
        NightCubeItemHandler nine = NightCubeItem.getHandler(cube, 9);
        nine.unlockSlot(1);
        nine.setEntryLoadout(1, "goeticlegacy:briar_scroll", false);
        // Slot 7 is set without being unlocked, so the loadout is stored regardless of unlocks.
        nine.setEntryLoadout(7, "goeticlegacy:knot_scroll", false);
        // A disabled feature name is stored per slot and, as the last check shows, does not mark
        // the entry itself disabled.
        nine.setEntryDisabledFeature(7, "binding");
        NightCubeItem.saveHandler(cube, nine);

        NightCubeItemHandler six = NightCubeItem.getHandler(cube, 6);
        assertEquals("goeticlegacy:briar_scroll", six.getEntryId(1));
        assertTrue(six.isPermanentlyUnlocked(1));
        // At capacity 6, slot 7 lies beyond the handler and reads as empty, yet saving this
        // smaller handler must not drop it from the stack.
        assertNull(six.getEntryId(7));
        NightCubeItem.saveHandler(cube, six);

        NightCubeItemHandler again = NightCubeItem.getHandler(cube, 9);
        assertEquals("goeticlegacy:knot_scroll", again.getEntryId(7));
        assertEquals("binding", again.getEntryDisabledFeature(7));
        assertFalse(again.isEntryDisabled(7));
    }

    @Test
    void permanentUnlocksStopAtSlotEighteenAndOldFormatsAreRead() {
        NightCubeServer.start();
        NightCubeItemHandler full = NightCubeItem.getHandler(cube(), 60);
        // Permanent unlocks stop at index 17, eighteen slots, even though this handler has 60.
        assertTrue(full.unlockSlot(17));
        assertFalse(full.unlockSlot(18));
        assertFalse(full.unlockSlot(17), "already unlocked");
        assertFalse(full.isFullyUnlocked());

        CompoundTag mask = new CompoundTag();
        // Bits 0 and 2 plus bit 20; bit 20 is past the eighteen-slot limit and is dropped when
        // read.
        mask.m_128405_("UnlockedMask", 0b101 | 1 << 20);
        NightCubeItemHandler fromMask = new NightCubeItemHandler(60);
        fromMask.deserializeNBT(mask);
        assertArrayEquals(new int[] {0, 2}, fromMask.getPermanentUnlocked().stream().toArray());

        CompoundTag pages = new CompoundTag();
        // Two pages with the older schema version read as the first two pages of three slots,
        // slots 0 to 5.
        pages.m_128405_("UnlockedPages", 2);
        pages.m_128405_("SchemaVersion", 3);
        NightCubeItemHandler fromPages = new NightCubeItemHandler(9);
        fromPages.deserializeNBT(pages);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, fromPages.getUnlockedSlotsArray());
    }

    @Test
    void aLichHasExtraSlotsWhileALich() {
        ServerPlayer player = NightCubeServer.join(NightCubeServer.start(), "Lich");
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube(), 9);
        handler.refreshUnlocks(player);
        // A fresh player is not a lich, so a refresh leaves no slot unlocked at all.
        assertArrayEquals(new int[0], handler.getUnlockedSlotsArray());

        LichdomHelper.getCapability(player).setLichdom(true);
        handler.refreshUnlocks(player);
        int extra = Config.read(Config.NIGHT_CUBE.lichExtraSlots);
        // Lich slots are temporary: they count as unlocked but not permanently unlocked, and the
        // next refresh after losing lichdom removes them.
        assertEquals(extra, handler.getUnlockedSlotsArray().length);
        assertTrue(handler.isSlotUnlocked(2), "a page fills from its last slot");
        assertFalse(handler.isPermanentlyUnlocked(2));

        LichdomHelper.getCapability(player).setLichdom(false);
        handler.refreshUnlocks(player);
        assertArrayEquals(new int[0], handler.getUnlockedSlotsArray());
    }
}
