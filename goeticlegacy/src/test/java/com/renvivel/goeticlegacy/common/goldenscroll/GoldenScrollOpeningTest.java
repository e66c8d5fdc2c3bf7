package com.renvivel.goeticlegacy.common.goldenscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScrollOpeningVisual;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollChestLoot;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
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
import net.minecraftforge.client.ForgeHooksClient;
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

    /** A chest the player looted with a D4 in the equipped golden scroll. */
    private static SimpleContainer looted(ServerLevel level, ServerPlayer player) {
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
        return chest;
    }

    @Test
    void theRollIsSentOnceWhenTheLootedChestItselfOpens() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Looter");
        SimpleContainer chest = looted(level, player);

        assertEquals(0, opened(player, menuOver(new SimpleContainer(27), 7)), "another chest shows nothing");
        assertEquals(1, opened(player, menuOver(chest, 8)));
        PacketGoldenScrollOpening packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketGoldenScrollOpening.class);
        assertNotNull(packet);
        assertEquals(8, packet.menuId());
        assertEquals(GoldenRoll.Die.D4, packet.die());
        assertEquals(0, opened(player, menuOver(chest, 9)), "only once");
    }

    @Test
    void theLooterSeesTheRollPlayedOnTheChestScreen() {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(GoldenScrollOpeningVisual.class);
        LocalPlayer local = TestGame.localPlayer("Client Looter");
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Client Looter");
        double multiplier = Config.SCROLLS.goldenPointsToExtraRollsMultiplier.get();
        // Every point of the roll is a bonus table roll, so the roll always brings a bag.
        Config.SCROLLS.goldenPointsToExtraRollsMultiplier.set(1.0);
        SimpleContainer chest;
        try {
            chest = looted(level, player);
        } finally {
            Config.SCROLLS.goldenPointsToExtraRollsMultiplier.set(multiplier);
        }
        // The chest screen the client opens over its copy of the chest's menu.
        SimpleContainer seen = new SimpleContainer(27);
        for (int slot = 0; slot < 27; slot++) seen.m_6836_(slot, chest.m_8020_(slot).m_41777_());
        AbstractContainerMenu menu = menuOver(seen, 8);
        local.f_36096_ = menu;
        AbstractContainerScreen<?> screen = new AbstractContainerScreen<>(menu, local.m_150109_(), Component.m_237113_("Chest")) {
        };
        minecraft.m_91152_(screen);
        TestGame.withClient(() -> opened(player, menuOver(chest, 8)));
        PacketGoldenScrollOpening packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketGoldenScrollOpening.class);
        Slot bag = menu.f_38839_.stream().filter(slot -> slot.m_7993_().m_150930_(ModItems.GOLDEN_BAG.get()))
                .findFirst().orElseThrow();

        List<String> texts = new ArrayList<>();
        List<List<Integer>> fills = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))) {
            @Override
            public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
                texts.add(text);
                return super.m_280056_(font, text, x, y, color, dropShadow);
            }

            @Override
            public void m_285944_(RenderType type, int minX, int minY, int maxX, int maxY, int color) {
                fills.add(List.of(minX, minY, maxX, maxY));
            }
        };
        // The die settles at 15 ticks and shows its number; at 32 it reaches the bag, which pulses.
        for (int tick = 0; tick < 20; tick++) TestGame.clientTick();
        ForgeHooksClient.drawScreen(screen, graphics, 0, 0, 0.0F);
        assertEquals(List.of(Integer.toString(packet.points())), texts);
        for (int tick = 20; tick < 32; tick++) TestGame.clientTick();
        ForgeHooksClient.drawScreen(screen, graphics, 0, 0, 0.0F);
        assertTrue(fills.contains(List.of(bag.f_40220_ - 1, bag.f_40221_ - 1, bag.f_40220_ + 17, bag.f_40221_ + 17)));
        minecraft.m_91152_(null);
    }
}
