/*
 * Crafting recipe that takes a BoundFocusBagItem back out of a wand's SoulUsingItemHandler. The
 * grid must hold exactly one stack: a wand whose slot 0 holds a single bag. assemble returns the
 * wand with slot 0 emptied and some spell tags reset. getRemainingItems leaves the bag in the slot
 * the wand came from, so the crafter receives both. Both results come from findSocketedWand, so
 * they agree on which wand and bag are used.
 */
package com.renvivel.goeticlegacy.common.recipe;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.registries.ModRecipes;

import java.util.function.Function;

import net.minecraft.core.NonNullList;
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

public final class BoundFocusBagDetachRecipe extends CustomRecipe {
    private static final String TAG_FOCUS_DISPLAY = "FocusDisplay";

    /**
     * Maps a wand stack to its SoulUsingItemHandler, or to null when it has none. Every check and
     * the removal itself go through it.
     */
    private final Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver;

    public BoundFocusBagDetachRecipe(ResourceLocation id,
                                     CraftingBookCategory category) {
        this(id, category, BoundFocusBagDetachRecipe::defaultWandHandler);
    }

    BoundFocusBagDetachRecipe(ResourceLocation id,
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
        return findSocketedWand(container, wandHandlerResolver) != null;
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        Match match = findSocketedWand(container, wandHandlerResolver);
        if (match == null) {
            return ItemStack.f_41583_;
        }
        return detachWand(match.wand(), wandHandlerResolver);
    }

    /**
     * The list is sized to the grid and is empty except at the wand's slot, which gets a one-count
     * stack made from the socketed bag. Without a match, every slot is empty.
     */
    public NonNullList<ItemStack> getRemainingItems(CraftingContainer container) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        Match match = findSocketedWand(container, wandHandlerResolver);
        if (match != null) {
            remaining.set(match.slot(), match.bag().m_255036_(1));
        }
        return remaining;
    }

    public static ItemStack detachWand(ItemStack wand) {
        return detachWand(wand, BoundFocusBagDetachRecipe::defaultWandHandler);
    }

    /**
     * Validates the input first, then repeats the bag check on the handler taken from result,
     * since that is the handler whose slot gets cleared.
     */
    static ItemStack detachWand(ItemStack wand, Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver) {
        if (validSocketedBag(wand, wandHandlerResolver).m_41619_()) {
            return ItemStack.f_41583_;
        }

        ItemStack result = wand.m_255036_(1);
        SoulUsingItemHandler handler = wandHandlerResolver.apply(result);
        if (handler == null) {
            return ItemStack.f_41583_;
        }

        ItemStack socketed = handler.getStackInSlot(0);
        if (socketed.m_41619_() || socketed.m_41613_() != 1 || !(socketed.m_41720_() instanceof BoundFocusBagItem)) {
            return ItemStack.f_41583_;
        }

        // Clearing slot 0 of the result's handler is what removes the bag from the returned wand.
        handler.setStackInSlot(0, ItemStack.f_41583_);
        // FocusDisplay is removed, and Soul Use and Cast Time are zeroed only if already present,
        // so a wand without them gains no new keys.
        CompoundTag tag = result.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_FOCUS_DISPLAY);
            if (tag.m_128441_("Soul Use")) {
                tag.m_128405_("Soul Use", 0);
            }
            if (tag.m_128441_("Cast Time")) {
                tag.m_128405_("Cast Time", 0);
            }
        }
        return result;
    }

    /**
     * Returns the socketed bag or the empty stack. Empty means the stack is not a single wand, has
     * no handler, or its slot 0 does not hold exactly one bag.
     */
    private static ItemStack validSocketedBag(ItemStack wand, Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver) {
        if (wand.m_41619_() || wand.m_41613_() != 1 || !(wand.m_41720_() instanceof IWand)) {
            return ItemStack.f_41583_;
        }
        SoulUsingItemHandler handler = wandHandlerResolver.apply(wand);
        if (handler == null) {
            return ItemStack.f_41583_;
        }
        ItemStack socketed = handler.getStackInSlot(0);
        return !socketed.m_41619_() && socketed.m_41613_() == 1 && socketed.m_41720_() instanceof BoundFocusBagItem
            ? socketed
            : ItemStack.f_41583_;
    }

    /**
     * A second non-empty stack anywhere in the grid, or a single stack that is not a wand holding
     * a bag, gives null. On an empty grid wandSlot stays -1, which also gives null.
     */
    private static Match findSocketedWand(CraftingContainer container, Function<ItemStack, SoulUsingItemHandler> wandHandlerResolver) {
        int wandSlot = -1;
        ItemStack wand = ItemStack.f_41583_;
        ItemStack bag = ItemStack.f_41583_;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }
            if (wandSlot != -1) {
                return null;
            }
            ItemStack socketed = validSocketedBag(stack, wandHandlerResolver);
            if (socketed.m_41619_()) {
                return null;
            }
            wandSlot = i;
            wand = stack;
            bag = socketed;
        }
        return wandSlot == -1 ? null : new Match(wandSlot, wand, bag);
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // One slot is enough, since the recipe uses only the wand.
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.BOUND_FOCUS_BAG_DETACH.get();
    }

    @Override
    public NonNullList m_7457_(Container container) {
        return getRemainingItems((CraftingContainer) container);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }

    private record Match(int slot, ItemStack wand, ItemStack bag) {
    }
}
