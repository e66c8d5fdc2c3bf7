/*
 * Crafting recipe that puts a BoundFocusBagItem into slot 0 of a wand's SoulUsingItemHandler.
 * matches and assemble both run findPair over the grid. findPair accepts only one wand with an
 * empty slot 0 and one bag, each of count 1, and nothing else. assemble passes the pair to attach,
 * which rechecks the same rules, clears the wand's reservation tags and returns the wand holding
 * the bag. The handler lookup is a function, so callers in the package can replace the default
 * capability lookup.
 */
package com.renvivel.goeticlegacy.common.recipe;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.registries.ModRecipes;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public final class BoundFocusBagAttachRecipe extends CustomRecipe {
    private static final String TAG_FOCUS_DISPLAY = "FocusDisplay";
    private static final String TAG_WAND_ID = "WandId";
    private static final String TAG_BIND_TOKEN = "BindToken";

    /**
     * Maps a wand stack to its SoulUsingItemHandler, or to null when it has none. Every check and
     * the insertion itself go through it.
     */
    private final Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver;

    public BoundFocusBagAttachRecipe(ResourceLocation id,
                                     CraftingBookCategory category) {
        this(id, category, BoundFocusBagAttachRecipe::defaultWandHandler);
    }

    BoundFocusBagAttachRecipe(ResourceLocation id,
                              CraftingBookCategory category,
                              Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver) {
        super(id, category);
        this.wandHandlerResolver = wandHandlerResolver;
    }

    /**
     * Returns null both when the stack has no item-handler capability and when its handler is some
     * other IItemHandler type.
     */
    private static SoulUsingItemHandler defaultWandHandler(ItemStack stack) {
        IItemHandler cap = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        return cap instanceof SoulUsingItemHandler handler ? handler : null;
    }

    public boolean matches(CraftingContainer container, Level level) {
        return findPair(container, wandHandlerResolver) != null;
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        Pair pair = findPair(container, wandHandlerResolver);
        if (pair == null) {
            return ItemStack.f_41583_;
        }
        return attach(pair.wand(), pair.bag(), wandHandlerResolver);
    }

    public static ItemStack attach(ItemStack wand, ItemStack bag) {
        return attach(wand, bag, BoundFocusBagAttachRecipe::defaultWandHandler);
    }

    /**
     * Returns the empty stack whenever a condition fails, so empty means "not attachable". The
     * public overload applies the same rules outside the crafting grid.
     */
    static ItemStack attach(ItemStack wand, ItemStack bag, Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver) {
        if (wand.m_41619_() || bag.m_41619_() || wand.m_41613_() != 1 || bag.m_41613_() != 1) {
            return ItemStack.f_41583_;
        }
        if (!(wand.m_41720_() instanceof IWand) || !(bag.m_41720_() instanceof BoundFocusBagItem)) {
            return ItemStack.f_41583_;
        }

        ItemStack result = wand.m_255036_(1);
        // The handler is taken from the result stack, not the input wand, so the bag ends up in
        // the returned wand. An occupied slot 0 blocks the attach rather than replacing its
        // contents.
        SoulUsingItemHandler handler = wandHandlerResolver.apply(result);
        if (handler == null || !handler.getStackInSlot(0).m_41619_()) {
            return ItemStack.f_41583_;
        }

        // Tags are cleared only after every check has passed.
        clearReservationTags(result);
        handler.setStackInSlot(0, bag.m_255036_(1));
        return result;
    }

    /**
     * A wand with no tag has nothing to clear, so the method returns early.
     */
    private static void clearReservationTags(ItemStack wand) {
        CompoundTag tag = wand.m_41783_();
        if (tag == null) {
            return;
        }
        tag.m_128473_(TAG_FOCUS_DISPLAY);
        tag.m_128473_(TAG_WAND_ID);
        tag.m_128473_(TAG_BIND_TOKEN);
    }

    /**
     * The whole grid fails with null on any stack with a count other than 1, a second wand or bag,
     * a wand whose slot 0 is filled, or an item of any other kind. Grid positions don't matter.
     */
    private static Pair findPair(CraftingContainer container, Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver) {
        ItemStack wand = ItemStack.f_41583_;
        ItemStack bag = ItemStack.f_41583_;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_41613_() != 1) {
                return null;
            }

            if (stack.m_41720_() instanceof BoundFocusBagItem) {
                if (!bag.m_41619_()) {
                    return null;
                }
                bag = stack;
            } else if (stack.m_41720_() instanceof IWand) {
                if (!wand.m_41619_()) {
                    return null;
                }
                SoulUsingItemHandler handler = wandHandlerResolver.apply(stack);
                if (handler == null || !handler.getStackInSlot(0).m_41619_()) {
                    return null;
                }
                wand = stack;
            } else {
                return null;
            }
        }
        return wand.m_41619_() || bag.m_41619_() ? null : new Pair(wand, bag);
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Two slots are the minimum that can hold a wand and a bag.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.BOUND_FOCUS_BAG_ATTACH.get();
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }

    private record Pair(ItemStack wand, ItemStack bag) {
    }
}
