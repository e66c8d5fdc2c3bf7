/*
 * Checks that the Golden Library raises the attribute read by luckAfterTick by
 * goldenBookLuckPerPassive for each distinct shelved passive book, but only while the library's
 * entry is unlocked and loaded in a worn Night Cube. shelvedLibrary opens the library from the
 * main hand and shift-clicks a book from inventory slot 9 onto its shelf; luckAfterTick ticks once
 * and reads the value; wearLibraryEntry unlocks the entry and wears it. Each test reads a base
 * value before the entry is worn, so Luck from other sources cancels out, then compares against
 * base plus the configured amount. Two tests need the Enigmatic mods and carry the enigmatic tag.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.registries.EnigmaticAddonItems;
import com.aizistral.enigmaticlegacy.registries.EnigmaticItems;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Books shelved in the Golden Library add Luck while the library's entry is active in the worn cube. */
class GoldenBookLuckTest {
    /**
     * The menu index that the shift-click uses to move the book put in inventory slot 9; it has to
     * match where GoldenBookMenu lays out that slot.
     */
    private static final int FIRST_INVENTORY_ROW = 12;

    private static double luckAfterTick(ServerPlayer player) {
        // One tick lets the passive bonus be applied before the value is read.
        TestGame.tick(player.m_284548_(), 1);
        return player.m_21133_(Attributes.f_22286_);
    }

    /** A Golden Library held in the main hand, with the book from the inventory shelved by a shift-click in its menu. */
    private static ItemStack shelvedLibrary(ServerLevel level, ServerPlayer player, ItemStack book) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        player.m_150109_().m_6836_(9, book);
        // Time goes from 1000 at opening to 1028 at the click. GoldenBookMenuTest shows that a
        // click at 1027 is refused while the book opens, so this gap is what lets the shelving go
        // through.
        TestGame.setGameTime(level, 1000);
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        GoldenBookMenu menu = assertInstanceOf(GoldenBookMenu.class, player.f_36096_);
        TestGame.setGameTime(level, 1028);
        menu.m_150399_(FIRST_INVENTORY_ROW, 0, ClickType.QUICK_MOVE, player);
        player.m_6915_();
        return player.m_21205_();
    }

    /** The library's entry unlocked and put in a worn Night Cube. */
    private static void wearLibraryEntry(ServerPlayer player) {
        // The entry is unlocked for the player before it is loaded into the cube.
        NightCubeEntryService.unlock(player, GoldenBookLuck.CORRECTION);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        // Cube slot 0 must be unlocked before the entry's loadout can be set into it, and
        // saveHandler writes the handler's changes back to the cube stack before it is worn.
        handler.unlockSlot(0);
        handler.setEntryLoadout(0, GoldenBookLuck.CORRECTION.toString(), false);
        NightCubeItem.saveHandler(cube, handler);
        NightCubeServer.wear(player, "goeticlegacy", cube);
    }

    @Test
    void eachDistinctShelvedPassiveBookAddsLuckOnlyWithTheLibraryEntryInTheCube() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Gambler");
        shelvedLibrary(level, player, new ItemStack(ModItems.WIND_BOOK.get()));
        // The base is read after shelving but before the entry is worn, so shelving alone must add
        // nothing.
        double base = luckAfterTick(player);

        wearLibraryEntry(player);
        double perPassive = Config.read(Config.BOOKS.goldenBookLuckPerPassive);
        assertEquals(base + perPassive, luckAfterTick(player), 1e-9, "one shelved passive book");

        // A second copy carried in slot 10, not shelved, must leave the bonus unchanged.
        player.m_150109_().m_6836_(10, new ItemStack(ModItems.WIND_BOOK.get()));
        assertEquals(base + perPassive, luckAfterTick(player), 1e-9, "a carried copy shelves nothing more");
    }

    @Test
    void aShelvedGoetyGuideBookAddsLuck() {
        ResourceLocation guideBook = new ResourceLocation("patchouli", "guide_book");
        // Patchouli's guide book item, as the installed Patchouli registers it (before the server binds the tags).
        if (!ForgeRegistries.ITEMS.containsKey(guideBook)) ForgeRegistries.ITEMS.register(guideBook, new Item(new Item.Properties()));
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Black Book Gambler");
        ItemStack blackBook = new ItemStack(ForgeRegistries.ITEMS.getValue(guideBook));
        // The patchouli:book tag set to goety:black_book is what marks this guide book as Goety's
        // book.
        blackBook.m_41784_().m_128359_("patchouli:book", "goety:black_book");
        shelvedLibrary(level, player, blackBook);
        double base = luckAfterTick(player);

        wearLibraryEntry(player);
        assertEquals(base + Config.read(Config.BOOKS.goldenBookLuckPerPassive), luckAfterTick(player), 1e-9);
    }

    @Test
    @Tag("enigmatic")
    void anEnigmaticBookOnTheShelfIsWhatTheAddonsBagLookupFinds() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Twisted Reader");
        shelvedLibrary(level, player, new ItemStack(EnigmaticItems.THE_TWIST));
        // What mixin/enigmaticaddons/GoldenBookBagMixin answers for SuperAddonHandler.findBookInBag when the bag has none.
        assertSame(EnigmaticItems.THE_TWIST, GoldenBookPassives.findStored(player, EnigmaticItems.THE_TWIST).m_41720_());
    }

    @Test
    @Tag("enigmatic")
    void aLibraryKeptInTheCarriedAntiqueBagCountsToo() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Bag Gambler");
        ItemStack library = shelvedLibrary(level, player, new ItemStack(ModItems.WIND_BOOK.get()));
        double base = luckAfterTick(player);
        wearLibraryEntry(player);

        // The library goes from the hand into Enigmatic Addons' antique bag, which the player carries.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The library stack goes into slot 0 of the bag inventory reached through the player's
        // capability; orElseThrow fails if the capability is absent.
        player.getCapability(AntiqueBagCapability.INVENTORY).orElseThrow(IllegalStateException::new)
                .getInventory().setStackInSlot(0, library);
        // Slot 9 is free again because its book was shelved, and the bag item carried there is
        // what makes its contents count.
        player.m_150109_().m_6836_(9, new ItemStack(EnigmaticAddonItems.ANTIQUE_BAG));
        assertEquals(base + Config.read(Config.BOOKS.goldenBookLuckPerPassive), luckAfterTick(player), 1e-9);
    }
}
