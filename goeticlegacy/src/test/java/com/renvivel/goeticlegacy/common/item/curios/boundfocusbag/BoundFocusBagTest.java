/*
 * Checks that a wand joined to a bound focus bag by the attach crafting recipe takes its focus
 * from whichever bag slot the player selected. PacketSetBagSelectedSlot, sent through the loopback
 * channel, changes that slot only when the index is in range. The recipe and grid helpers build
 * the bound wand the way crafting would.
 */
package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.focusbag.PacketSetBagSelectedSlot;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModRecipes;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class BoundFocusBagTest {

    /**
     * Builds a recipe from JSON that carries only its type. The serializer is chosen by the name's
     * suffix, so "bound_focus_bag_attach" gets the attach serializer and any other name gets
     * detach. TestGame.start runs first so that the registries are ready.
     */
    private static CraftingRecipe recipe(String name) {
        TestGame.start();
        JsonObject json = new JsonObject();
        json.addProperty("type", "goeticlegacy:" + name);
        var serializer = name.endsWith("attach") ? ModRecipes.BOUND_FOCUS_BAG_ATTACH.get() : ModRecipes.BOUND_FOCUS_BAG_DETACH.get();
        return (CraftingRecipe) serializer.m_6729_(new ResourceLocation("goeticlegacy", name), json);
    }

    /**
     * Fills a 3 by 3 crafting grid in slot order and leaves the rest empty; for example,
     * grid(player, wand, bag) puts the wand in slot 0 and the bag in slot 1.
     */
    private static TransientCraftingContainer grid(ServerPlayer player, ItemStack... stacks) {
        TransientCraftingContainer grid = new TransientCraftingContainer(player.f_36095_, 3, 3);
        for (int i = 0; i < stacks.length; i++) grid.m_6836_(i, stacks[i]);
        return grid;
    }

    @Test
    void theFocusSelectedInTheSocketedBagIsTheWandsFocus() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Selector");
        ItemStack wand = new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get());
        ItemStack bag = new ItemStack(ModItems.BOUND_FOCUS_BAG.get());
        // Foci in slots 0 and 3 give each selection change its own expected focus, so a selection
        // that failed to move would be caught.
        BoundFocusBagItem.getHandler(bag).setStackInSlot(0, new ItemStack(ModItems.METEOR_FOCUS.get()));
        BoundFocusBagItem.getHandler(bag).setStackInSlot(3, new ItemStack(ModItems.STARFALL_FOCUS.get()));
        // The assembled result is the bound wand. The bag's foci travel with it, since
        // resolveFocus later reads them from this stack alone.
        ItemStack bound = recipe("bound_focus_bag_attach").m_5874_(grid(player, wand, bag), player.m_9236_().m_9598_());
        player.m_21008_(InteractionHand.MAIN_HAND, bound);
        SimpleChannel.setLoopbackSender(() -> player);

        ModNetwork.INSTANCE.sendToServer(new PacketSetBagSelectedSlot(3));
        assertSame(ModItems.STARFALL_FOCUS.get(), WandFocusCompat.resolveFocus(bound, player).m_41720_());
        // Index 25 is out of range, so the selection has to stay at 3 and the focus is still the
        // starfall one.
        ModNetwork.INSTANCE.sendToServer(new PacketSetBagSelectedSlot(25));
        assertSame(ModItems.STARFALL_FOCUS.get(), WandFocusCompat.resolveFocus(bound, player).m_41720_(), "out-of-range slots are ignored");
        ModNetwork.INSTANCE.sendToServer(new PacketSetBagSelectedSlot(0));
        assertSame(ModItems.METEOR_FOCUS.get(), WandFocusCompat.resolveFocus(bound, player).m_41720_());
    }
}
