package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

class EchoesPackTest {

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
        menu.m_7648_(player, 20);
        menu.m_7648_(player, 21);
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
        assertEquals(ModItems.GOLDEN_COIN.get(), player.m_150109_().m_8020_(10).m_41720_(), "a coin stays out");

        player.m_6915_();
        EchoesPackContainer reopened = open(player, pack);
        assertEquals(ModItems.PREFAB_BLUEPRINT.get(), reopened.m_38853_(0).m_7993_().m_41720_());
    }

    @Test
    void wornPackAddsOneBeltSlotUntilTakenOff() {
        TestGame.start();
        ServerPlayer player = TestGame.player(TestGame.level(), "Traveller");
        var belt = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("belt").orElseThrow();
        ItemStack pack = new ItemStack(ModItems.ECHOES_PACK.get());
        EchoesPackItem item = (EchoesPackItem) pack.m_41720_();
        SlotContext back = new SlotContext("back", player, 0, false, true);

        // As Curios calls the curio when it enters and leaves its slot.
        item.onEquip(back, ItemStack.f_41583_, pack);
        item.onEquip(back, ItemStack.f_41583_, pack);
        assertEquals(2, belt.getSlots(), "the bonus slot is added once");
        item.onUnequip(back, ItemStack.f_41583_, pack);
        assertEquals(1, belt.getSlots());
    }
}
