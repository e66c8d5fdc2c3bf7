/*
 * Drives a chest minecart whose loot comes from the shrine urn table wrapped in VehicleLootTable,
 * for a player wearing a golden scroll that holds a D4. The first test opens the cart on the
 * server and counts PacketGoldenScrollOpening sends: one on the first opening, carrying the open
 * menu's id and the D4, and none on a second opening. The second test opens the cart through the
 * client's key press, with config forced so that the roll yields a bag. It draws the chest screen
 * through a recording GuiGraphics to check the number shown and the pulse around the bag's slot.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScrollOpeningVisual;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollChestLoot;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.loot.GoldenChestEconomyModifier;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.client.ForgeHooksClient;
import org.junit.jupiter.api.Test;

/** The golden roll of a looted chest minecart is shown to its looter once, when the player opens it. */
class GoldenScrollOpeningTest {
    /**
     * Id of the mod's loot table that lootCart replaces with a VehicleLootTable wrapper and
     * assigns to the cart.
     */
    private static final ResourceLocation URN = new ResourceLocation("goeticlegacy", "chests/shrine_urn");

    /**
     * A loaded table as the mod's mixin mixin/item/GoldenScrollChestVehicleLootMixin makes every table in the game
     * (the stand-in host applies no mixins): its fill of a container vehicle opened by a player snapshots the
     * occupied slots, fills inside the golden chest economy, then appends the golden scroll's roll.
     */
    private static final class VehicleLootTable extends LootTable {
        /**
         * The table loaded under the same id; every fill and every item roll is forwarded to it.
         */
        private final LootTable table;

        VehicleLootTable(LootTable table) {
            // Super gets the wrapped table's m_79122_ value and no pools, so the wrapper itself
            // rolls nothing. Copying the id keeps getLootTableId, used in m_287188_, equal to the
            // wrapped table's.
            super(table.m_79122_(), List.of());
            this.table = table;
            setLootTableId(table.getLootTableId());
        }

        @Override
        public void m_287188_(Container container, LootParams params, long seed) {
            // The snapshot comes before the fill and append comes after it, so append receives the
            // slots as they were before this fill.
            BitSet occupied = GoldenScrollChestLoot.occupied(container);
            GoldenChestEconomyModifier.fill(getLootTableId(), () -> table.m_287188_(container, params, seed));
            // The opener is read from the params' f_81455_ entry and cast to ServerPlayer. Append
            // gets this wrapper, the container, the params and the earlier snapshot.
            GoldenScrollChestLoot.append(this, container, params, (ServerPlayer) params.m_287251_(LootContextParams.f_81455_), occupied);
        }

        @Override
        public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) {
            // Plain item rolls skip the economy and the scroll and go straight to the wrapped
            // table.
            return table.m_287214_(params, seed);
        }
    }

    /**
     * Reads the channel's sent count for PacketGoldenScrollOpening, or 0 if that type is not
     * listed. Tests compare differences of this value, so sends made earlier in the run do not
     * matter.
     */
    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketGoldenScrollOpening.class)
                .mapToInt(m -> m.getSentCount()).findFirst().orElse(0);
    }

    /** A chest minecart beside the player whose loot still rolls from the mod's shrine urn table; the player wears a golden scroll with a D4. */
    private static MinecartChest lootCart(ServerLevel level, ServerPlayer player) {
        // Mod data is loaded first so the table under URN exists to be fetched and replaced in the
        // server's loot data.
        TestGame.loadModData(level.m_7654_());
        level.m_7654_().m_278653_().put(LootDataType.f_278413_, URN, new VehicleLootTable(level.m_7654_().m_278653_().m_278676_(URN)));
        ItemStack scroll = new ItemStack(ModItems.GOLDEN_SCROLL.get());
        // The scroll stores a single D4, which packet.die() must later report.
        GoldenScrollItem.storeDie(scroll, GoldenDiceStacks.create(GoldenRoll.Die.D4));
        TestGame.equipCurio(player, "goeticlegacy_scroll", scroll);
        MinecartChest cart = EntityType.CHEST_MINECART.m_20615_(level);
        cart.m_6034_(1.5, 1, 0.5);
        // The cart's table is set with the fixed seed 7, which is handed to the fill when the cart
        // is opened.
        cart.setLootTable(URN, 7L);
        level.m_7967_(cart);
        return cart;
    }

    @Test
    void theRollIsSentOnceWhenTheLootedCartIsOpened() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Looter");
        MinecartChest cart = lootCart(level, player);

        int before = sent();
        cart.m_6096_(player, InteractionHand.MAIN_HAND);
        // Exactly one packet is sent for this opening, and its menu id must match the menu the
        // opening left open.
        assertEquals(1, sent() - before);
        PacketGoldenScrollOpening packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketGoldenScrollOpening.class);
        assertNotNull(packet);
        assertEquals(player.f_36096_.f_38840_, packet.menuId());
        assertEquals(GoldenRoll.Die.D4, packet.die());
        // After closing, a second opening of the same cart must send nothing more.
        player.m_6915_();
        cart.m_6096_(player, InteractionHand.MAIN_HAND);
        assertEquals(1, sent() - before, "only once");
    }

    @Test
    void theLooterSeesTheRollPlayedOnTheChestScreen() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Client Looter");
        MinecartChest cart = lootCart(level, player);
        TestGame.localPlayer("Client Looter");
        // Old values are read first so the finally block can restore them, even if the click
        // throws.
        double multiplier = Config.SCROLLS.goldenPointsToExtraRollsMultiplier.get();
        double umbrella = Config.LOOT_ACQUISITION.windUmbrellaChance.get();
        // Every point of the roll is a bonus table roll, each of which holds an umbrella, so the roll always brings a bag.
        Config.SCROLLS.goldenPointsToExtraRollsMultiplier.set(1.0);
        Config.LOOT_ACQUISITION.windUmbrellaChance.set(1.0);
        try {
            // The looter's use key on the cart his client sees.
            TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92095_,
                    new EntityHitResult(cart, cart.m_20191_().m_82399_())));
        } finally {
            Config.SCROLLS.goldenPointsToExtraRollsMultiplier.set(multiplier);
            Config.LOOT_ACQUISITION.windUmbrellaChance.set(umbrella);
        }
        // The server's menu reached the client, which now shows a ContainerScreen for the cart.
        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, minecraft.f_91080_);
        PacketGoldenScrollOpening packet = TestGame.lastSent(ModNetwork.INSTANCE, PacketGoldenScrollOpening.class);
        // Finds the slot holding the golden bag in the client's menu; orElseThrow fails the test
        // if the roll brought no bag.
        Slot bag = screen.m_6262_().f_38839_.stream().filter(slot -> slot.m_7993_().m_150930_(ModItems.GOLDEN_BAG.get()))
                .findFirst().orElseThrow();

        List<String> texts = new ArrayList<>();
        List<List<Integer>> fills = new ArrayList<>();
        // Records every plain string drawn and the bounds of every fill. Fills are swallowed
        // rather than drawn, so the assertions can inspect exactly what the opening drew.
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
        // After 20 ticks the only text drawn is the rolled points, and it matches the value in the
        // server's packet.
        assertEquals(List.of(Integer.toString(packet.points())), texts);
        for (int tick = 20; tick < 32; tick++) TestGame.clientTick();
        ForgeHooksClient.drawScreen(screen, graphics, 0, 0, 0.0F);
        // The pulse is an 18-pixel square one pixel outside the slot's 16-pixel item area. For a
        // slot at (8, 18) it spans (7, 17) to (25, 35).
        List<Integer> pulse = List.of(bag.f_40220_ - 1, bag.f_40221_ - 1, bag.f_40220_ + 17, bag.f_40221_ + 17);
        assertTrue(fills.contains(pulse));

        // The player moves the mouse over an empty slot, a frame draws the screen, and his click there ends the opening.
        Slot empty = screen.m_6262_().f_38839_.stream().filter(slot -> !slot.m_6657_()).findFirst().orElseThrow();
        // Adding 8 puts the mouse at the centre of the 16-pixel slot, offset by the screen's
        // top-left corner.
        minecraft.f_91067_.xpos = screen.getGuiLeft() + empty.f_40220_ + 8;
        minecraft.f_91067_.ypos = screen.getGuiTop() + empty.f_40221_ + 8;
        TestGame.renderLevel(0.0F);
        TestGame.press(InputConstants.Type.MOUSE.m_84895_(0), true);
        TestGame.press(InputConstants.Type.MOUSE.m_84895_(0), false);
        // activeReceipt must be null once the click has ended the opening.
        assertNull(GoldenScrollOpeningVisual.activeReceipt(), "the opening still plays");
        // Closing the screen leaves the client without one for later tests.
        minecraft.m_91152_(null);
    }
}
