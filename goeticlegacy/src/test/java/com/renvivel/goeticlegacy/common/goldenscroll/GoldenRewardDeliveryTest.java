/*
 * Fills all 36 inventory slots and a one-slot chest so that a delivered golden bag can go nowhere.
 * It then checks that GoldenRewardDelivery queues the bag under the player's UUID and that the
 * queue survives a round trip through m_7176_ and load. Last, ticking the level must hand the bag
 * into the slot freed afterwards.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Golden bags from a chest go into the chest, else the inventory, else wait (saved) until the player has room. */
class GoldenRewardDeliveryTest {
    @Test
    void aBagThatFitsNowhereIsKeptAcrossASaveAndHandedOverOnceASlotIsFree() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Hoarder");
        // Slots 0 to 35 all hold a stack, leaving no free slot for the bag.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42451_));
        SimpleContainer chest = new SimpleContainer(1);
        // The chest's single slot is taken too, so the bag has neither the chest nor the inventory
        // to go to.
        chest.m_6836_(0, new ItemStack(Items.f_42451_));
        ItemStack bag = new ItemStack(ModItems.GOLDEN_BAG.get());

        // As GoldenScrollChestLoot hands over the bags once the loot table filled the chest.
        GoldenRewardDelivery.deliver(player, chest, List.of(bag));
        GoldenRewardDelivery delivery = GoldenRewardDelivery.get(player.f_8924_);
        assertEquals(1, delivery.pendingCount(player.m_20148_()));

        GoldenRewardDelivery reloaded = GoldenRewardDelivery.load(delivery.m_7176_(new CompoundTag()));
        assertEquals(1, reloaded.pendingCount(player.m_20148_()), "the queue is saved with the level");

        player.m_150109_().m_6836_(7, ItemStack.f_41583_);
        // Ticking is what moves the queued bag. It must land in slot 7, the only free slot, and
        // the original delivery's pending count must drop to 0.
        TestGame.tick(player.m_284548_(), 20);
        assertEquals(ModItems.GOLDEN_BAG.get(), player.m_150109_().m_8020_(7).m_41720_());
        assertEquals(0, delivery.pendingCount(player.m_20148_()));
    }
}
