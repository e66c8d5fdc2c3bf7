package com.renvivel.goeticlegacy.common.goldenbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.registries.EnigmaticAddonItems;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Books shelved in the Golden Library add Luck while the library's entry is active in the worn cube. */
class GoldenBookLuckTest {
    private static final int FIRST_INVENTORY_ROW = 12;

    private static double luckAfterTick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
        return player.m_21133_(Attributes.f_22286_);
    }

    /** A Golden Library held in the main hand, with a Gale Tome from the inventory shelved through its menu. */
    private static ItemStack shelvedLibrary(ServerLevel level, ServerPlayer player) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.WIND_BOOK.get()));
        TestGame.setGameTime(level, 1000);
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        GoldenBookMenu menu = assertInstanceOf(GoldenBookMenu.class, player.f_36096_);
        TestGame.setGameTime(level, 1028);
        menu.m_7648_(player, FIRST_INVENTORY_ROW);
        player.m_6915_();
        return player.m_21205_();
    }

    /** The library's entry unlocked and put in a worn Night Cube. */
    private static void wearLibraryEntry(ServerPlayer player) {
        NightCubeEntryService.unlock(player, GoldenBookLuck.CORRECTION);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        handler.unlockSlot(0);
        handler.setEntryLoadout(0, GoldenBookLuck.CORRECTION.toString(), false);
        NightCubeItem.saveHandler(cube, handler);
        NightCubeServer.wear(player, "goeticlegacy", cube);
    }

    @Test
    void eachDistinctShelvedPassiveBookAddsLuckOnlyWithTheLibraryEntryInTheCube() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Gambler");
        shelvedLibrary(level, player);
        double base = luckAfterTick(player);

        wearLibraryEntry(player);
        double perPassive = Config.read(Config.BOOKS.goldenBookLuckPerPassive);
        assertEquals(base + perPassive, luckAfterTick(player), 1e-9, "one shelved passive book");

        player.m_150109_().m_6836_(10, new ItemStack(ModItems.WIND_BOOK.get()));
        assertEquals(base + perPassive, luckAfterTick(player), 1e-9, "a carried copy shelves nothing more");
    }

    @Test
    @Tag("enigmatic")
    void aLibraryKeptInTheCarriedAntiqueBagCountsToo() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Bag Gambler");
        ItemStack library = shelvedLibrary(level, player);
        double base = luckAfterTick(player);
        wearLibraryEntry(player);

        // The library goes from the hand into Enigmatic Addons' antique bag, which the player carries.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.getCapability(AntiqueBagCapability.INVENTORY).orElseThrow(IllegalStateException::new)
                .getInventory().setStackInSlot(0, library);
        player.m_150109_().m_6836_(9, new ItemStack(EnigmaticAddonItems.ANTIQUE_BAG));
        assertEquals(base + Config.read(Config.BOOKS.goldenBookLuckPerPassive), luckAfterTick(player), 1e-9);
    }
}
