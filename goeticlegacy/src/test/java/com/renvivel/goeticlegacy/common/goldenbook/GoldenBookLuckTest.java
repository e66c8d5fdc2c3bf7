package com.renvivel.goeticlegacy.common.goldenbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** Books shelved in the Golden Library add Luck while the library's entry is active in the worn cube. */
class GoldenBookLuckTest {
    private static final int FIRST_INVENTORY_ROW = 12;

    private static double luckAfterTick(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        return player.m_21133_(Attributes.f_22286_);
    }

    @Test
    void eachDistinctShelvedPassiveBookAddsLuckOnlyWithTheLibraryEntryInTheCube() {
        TestGame.loadItemTags();
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Gambler");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.WIND_BOOK.get()));
        TestGame.setGameTime(level, 1000);
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        GoldenBookMenu menu = assertInstanceOf(GoldenBookMenu.class, player.f_36096_);
        TestGame.setGameTime(level, 1028);
        menu.m_7648_(player, FIRST_INVENTORY_ROW);
        player.m_6915_();
        double base = luckAfterTick(player);

        NightCubeEntryService.unlock(player, GoldenBookLuck.CORRECTION);
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        handler.unlockSlot(0);
        handler.setEntryLoadout(0, GoldenBookLuck.CORRECTION.toString(), false);
        NightCubeItem.saveHandler(cube, handler);
        NightCubeServer.wear(player, "goeticlegacy", cube);

        double perPassive = Config.read(Config.BOOKS.goldenBookLuckPerPassive);
        assertEquals(base + perPassive, luckAfterTick(player), 1e-9, "one shelved passive book");

        player.m_150109_().m_6836_(10, new ItemStack(ModItems.WIND_BOOK.get()));
        assertEquals(base + perPassive, luckAfterTick(player), 1e-9, "a carried copy shelves nothing more");
    }
}
