package com.renvivel.goeticlegacy.common.goldenscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollChestLoot;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import org.junit.jupiter.api.Test;

/** The golden roll of a looted chest is shown to its looter once, when that chest's own menu opens. */
class GoldenScrollOpeningTest {
    /** A chest menu over the given container, as the game opens one. */
    private static AbstractContainerMenu menuOver(Container container, int id) {
        return new AbstractContainerMenu(null, id) {
            {
                for (int slot = 0; slot < container.m_6643_(); slot++) m_38897_(new Slot(container, slot, 0, 0));
            }

            @Override
            public ItemStack m_7648_(Player player, int index) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
    }

    private static int opened(ServerPlayer player, AbstractContainerMenu menu) {
        int before = sent();
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        return sent() - before;
    }

    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketGoldenScrollOpening.class)
                .mapToInt(m -> m.getSentCount()).findFirst().orElse(0);
    }

    @Test
    void theRollIsSentOnceWhenTheLootedChestItselfOpens() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Looter");
        ItemStack scroll = new ItemStack(ModItems.GOLDEN_SCROLL.get());
        GoldenScrollItem.storeDie(scroll, GoldenDiceStacks.create(GoldenRoll.Die.D4));
        TestGame.equipCurio(player, "goeticlegacy_scroll", scroll);
        LootTable table = new LootTable(LootContextParamSets.f_81411_, java.util.List.of(LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1)).m_79076_(LootItem.m_79579_(Items.f_42413_)).m_79082_()));
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, Vec3.f_82478_)
                .m_287286_(LootContextParams.f_81455_, player).m_287235_(LootContextParamSets.f_81411_);
        SimpleContainer chest = new SimpleContainer(27);
        // As GoldenScrollChestVehicleLootMixin calls it after the table filled the container.
        GoldenScrollChestLoot.append(table, chest, params, player, GoldenScrollChestLoot.occupied(chest));

        assertEquals(0, opened(player, menuOver(new SimpleContainer(27), 7)), "another chest shows nothing");
        assertEquals(1, opened(player, menuOver(chest, 8)));
        PacketGoldenScrollOpening packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketGoldenScrollOpening.class);
        assertNotNull(packet);
        assertEquals(8, packet.menuId());
        assertEquals(GoldenRoll.Die.D4, packet.die());
        assertEquals(0, opened(player, menuOver(chest, 9)), "only once");
    }
}
