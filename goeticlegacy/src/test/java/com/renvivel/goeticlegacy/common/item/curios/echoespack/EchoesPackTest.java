/*
 * Tests the echoes pack. Its menu accepts only blueprint items and keeps them in the pack stack
 * from one opening to the next. Worn in the back curio slot, it adds one belt slot until it is
 * taken off. The open helper holds the pack, uses it, and returns the menu it opened.
 */
package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class EchoesPackTest {

    /**
     * Holds the pack and uses it, then asserts that the open menu is an EchoesPackContainer so the
     * test can work with its slots.
     */
    private static EchoesPackContainer open(ServerPlayer player, ItemStack pack) {
        player.m_21008_(InteractionHand.MAIN_HAND, pack);
        pack.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        return assertInstanceOf(EchoesPackContainer.class, player.f_36096_);
    }

    @Test
    void packStoresOnlyBlueprintsAndKeepsThemForTheNextOpening() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Archivist");
        ItemStack pack = new ItemStack(ModItems.ECHOES_PACK.get());
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()));
        player.m_150109_().m_6836_(10, new ItemStack(ModItems.GOLDEN_COIN.get()));

        EchoesPackContainer menu = open(player, pack);
        // Quick-moves menu slots 20 and 21, which the assertions tie to inventory slots 9 and 10,
        // the ones holding the blueprint and the coin. Only the blueprint may leave.
        menu.m_7648_(player, 20);
        menu.m_7648_(player, 21);
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
        assertEquals(ModItems.GOLDEN_COIN.get(), player.m_150109_().m_8020_(10).m_41720_(), "a coin stays out");

        // The reopened menu is built again from the same stack, so a blueprint in its first slot
        // proves that the contents were kept on the stack.
        player.m_6915_();
        EchoesPackContainer reopened = open(player, pack);
        assertEquals(ModItems.PREFAB_BLUEPRINT.get(), reopened.m_38853_(0).m_7993_().m_41720_());
    }

    @Test
    void wornPackAddsOneBeltSlotUntilTakenOff() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Traveller");
        // Keeps live stack handlers, so the belt slot count read after the ticks reflects what the
        // worn pack did.
        var curios = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
        var belt = curios.getStacksHandler("belt").orElseThrow();
        var back = curios.getStacksHandler("back").orElseThrow().getStacks();

        back.setStackInSlot(0, new ItemStack(ModItems.ECHOES_PACK.get()));
        // Two ticks pass while the pack is worn, yet the count goes from 1 to 2 and not to 3, so
        // the bonus slot is added once rather than on every tick.
        TestGame.tick(level, 2);
        assertEquals(2, belt.getSlots(), "the bonus slot is added once");
        back.setStackInSlot(0, ItemStack.f_41583_);
        // After the pack is removed, one tick is enough for the belt to drop back to its single
        // slot.
        TestGame.tick(level, 1);
        assertEquals(1, belt.getSlots());
    }
}
