/*
 * Looks up crafting recipes through the server's recipe manager, with the mod's data loaded, on
 * 3x3 grids built by a helper, and checks what each special recipe produces. The tests cover
 * dyeing the crystal, attaching a focus bag to a wand and detaching it, and turning a golden die
 * into its variant and back by clicks in a player's inventory screen. Those clicks run on the
 * client, and the server's menu is checked afterwards.
 */
package com.renvivel.goeticlegacy.common.recipe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.Optional;
import java.util.function.IntConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The special crafting recipes as the shipped recipe files declare them, looked up the way a crafting grid does; the golden dice conversions in a player's crafting grid. */
class SpecialCraftingRecipesTest {
    /**
     * One shared game level. Each test instance loads the mod's data into its server in the
     * constructor, before any lookup, so lookups see the shipped recipe files.
     */
    private final ServerLevel level = TestGame.level();

    SpecialCraftingRecipesTest() {
        TestGame.loadModData(level.m_7654_());
    }

    /**
     * Puts stack i in slot i, in row order, so 4 stacks fill the top row and the first slot of the
     * second row. Slots past the given stacks stay empty.
     */
    private static TransientCraftingContainer grid(ItemStack... stacks) {
        // The crafting table's menu, which the grid tells of each change.
        AbstractContainerMenu table = new AbstractContainerMenu(null, 0) {
            @Override
            public ItemStack m_7648_(Player player, int index) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
        TransientCraftingContainer grid = new TransientCraftingContainer(table, 3, 3);
        for (int i = 0; i < stacks.length; i++) {
            grid.m_6836_(i, stacks[i]);
        }
        return grid;
    }

    private Optional<CraftingRecipe> recipeFor(TransientCraftingContainer grid) {
        // Asks for the first crafting recipe that matches the grid; the Optional is empty when
        // none matches.
        return level.m_7654_().m_129894_().m_44015_(RecipeType.f_44107_, grid, level);
    }

    private static IItemHandler socket(ItemStack wand) {
        // A wand without an item handler capability throws IllegalStateException.
        return wand.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
    }

    /**
     * Red and yellow dyes, made here as new items with default properties.
     */
    private static final Item RED = new DyeItem(DyeColor.RED, new Item.Properties());
    private static final Item YELLOW = new DyeItem(DyeColor.YELLOW, new Item.Properties());

    @Test
    void dyesMixIntoTheCrystalsColourAndKeepItsOtherSettings() {
        ItemStack crystal = new ItemStack(ModItems.OMINOUS_CRYSTAL.get());
        CompoundTag config = new CompoundTag();
        // A rayCount of 12 is the other setting that dyeing must keep.
        config.m_128405_("rayCount", 12);
        crystal.m_41784_().m_128365_("CrystalConfig", config);
        // Crystal, red, an empty slot, then yellow, so the match must skip the gap.
        TransientCraftingContainer grid = grid(crystal, new ItemStack(RED), ItemStack.f_41583_, new ItemStack(YELLOW));

        CraftingRecipe recipe = recipeFor(grid).orElseThrow();
        ItemStack dyed = recipe.m_5874_(grid, level.m_9598_());
        CompoundTag result = dyed.m_41783_().m_128469_("CrystalConfig");
        // Red and yellow together give the single colour 0xFF7F00, stored as a one-element int
        // array.
        assertArrayEquals(new int[] {0xFF7F00}, result.m_128465_("colors"));
        assertEquals(12, result.m_128451_("rayCount"));
        // The input crystal gains no colors key, so the result is built on a separate stack.
        assertFalse(crystal.m_41784_().m_128469_("CrystalConfig").m_128441_("colors"));
    }

    @Test
    void aCrystalNeedsAtLeastOneDyeAndOnlyOneCrystal() {
        ItemStack crystal = new ItemStack(ModItems.OMINOUS_CRYSTAL.get());
        // A crystal alone, two crystals with a dye, and dyes without a crystal all find no recipe.
        assertTrue(recipeFor(grid(crystal)).isEmpty());
        assertTrue(recipeFor(grid(crystal, crystal.m_41777_(), new ItemStack(RED))).isEmpty());
        assertTrue(recipeFor(grid(new ItemStack(RED), new ItemStack(YELLOW))).isEmpty());
    }

    @Test
    void aFocusBagIsSocketedIntoAnEmptyWandAndComesBackWhenDetached() {
        ItemStack wand = new ItemStack(new DarkWand());
        // The wand starts with a WandId tag that the attach result must not carry.
        wand.m_41784_().m_128359_("WandId", "old-binding");
        ItemStack bag = new ItemStack(ModItems.BOUND_FOCUS_BAG.get());
        // Bag in slot 0, wand in slot 1.
        TransientCraftingContainer attachGrid = grid(bag, wand);
        ItemStack socketed = recipeFor(attachGrid).orElseThrow().m_5874_(attachGrid, level.m_9598_());
        assertTrue(socket(socketed).getStackInSlot(0).m_150930_(ModItems.BOUND_FOCUS_BAG.get()));
        assertFalse(socketed.m_41783_().m_128441_("WandId"));
        // The original wand's socket stays empty, so attaching works on a separate stack.
        assertTrue(socket(wand).getStackInSlot(0).m_41619_());

        // A filled socket takes no second bag.
        assertTrue(recipeFor(grid(bag.m_41777_(), socketed.m_41777_())).isEmpty());

        // Only the socketed wand, in slot 1.
        TransientCraftingContainer detachGrid = grid(ItemStack.f_41583_, socketed);
        CraftingRecipe detach = recipeFor(detachGrid).orElseThrow();
        assertInstanceOf(BoundFocusBagDetachRecipe.class, detach);
        assertTrue(socket(detach.m_5874_(detachGrid, level.m_9598_())).getStackInSlot(0).m_41619_());
        // The remaining items put the bag back in slot 1, where the wand was, while slot 0 stays
        // empty.
        NonNullList<ItemStack> remaining = detach.m_7457_(detachGrid);
        assertTrue(remaining.get(1).m_150930_(ModItems.BOUND_FOCUS_BAG.get()));
        assertTrue(remaining.get(0).m_41619_());
    }

    @Test
    void aGoldenDieInThePlayersCraftingGridConvertsKeepingItsDoomAndBack() {
        // A client player and a server player with the same name, so the clicks sent from the
        // client act on this server player's menu.
        LocalPlayer local = TestGame.localPlayer("Dice Crafter");
        ServerPlayer player = TestGame.player(level, "Dice Crafter");
        ItemStack d20 = GoldenDiceStacks.create(GoldenRoll.Die.D20);
        // Doom 3 is the value that both conversions must carry over.
        GoldenDiceStacks.setDoom(d20, 3);
        // Inventory index 9 is the first main slot, and the inventory menu also numbers it 9.
        player.m_150109_().m_6836_(9, d20);
        InventoryMenu menu = player.f_36095_;
        // Clicks in the inventory screen, run on the client and sent to the server.
        IntConsumer click = slot -> TestGame.withClient(() -> Minecraft.m_91087_().f_91072_
                .handleInventoryMouseClick(0, slot, 0, ClickType.PICKUP, local));
        TestGame.withClient(() -> TestGame.tick(level, 1));

        // Picked up from the inventory, put in the grid, the result taken: the grid is used up.
        click.accept(9);
        // Menu slots 1 to 4 are the 2x2 crafting grid and slot 0 is the result. Clicking 2 lays
        // the die in the grid, and clicking 0 takes the result onto the cursor.
        click.accept(2);
        click.accept(0);
        ItemStack variant = menu.m_142621_();
        assertTrue(variant.m_150930_(ModItems.GOLDEN_D20_VARIANT_1.get()));
        assertEquals(3, GoldenDiceStacks.doom(variant));
        // Taking the result used up the die in grid slot 2.
        assertTrue(menu.m_38853_(2).m_7993_().m_41619_());
        assertTrue(local.f_36095_.m_142621_().m_150930_(ModItems.GOLDEN_D20_VARIANT_1.get()), "the client is in step");

        // The variant goes into grid slot 3, and the result taken from slot 0 is a D20 again with
        // doom 3.
        click.accept(3);
        click.accept(0);
        assertEquals(GoldenRoll.Die.D20, GoldenDiceStacks.kind(menu.m_142621_()));
        assertEquals(3, GoldenDiceStacks.doom(menu.m_142621_()));
        assertTrue(menu.m_38853_(3).m_7993_().m_41619_());
    }
}
