/*
 * A single bag item holding up to twenty foci in an item handler capability on the stack, with the
 * index of the chosen focus kept in the stack's tag. Right-clicking on the server opens
 * BoundFocusPackContainer over that handler. The static helpers let other code read the selection
 * and its focus, and unloadFromWand takes a bound bag back out of a wand. The handler's contents
 * travel to clients under "cap" in the share tag, so the client tooltip and glint can see the
 * foci.
 */
package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.renvivel.goeticlegacy.common.recipe.BoundFocusBagDetachRecipe;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

public class BoundFocusBagItem extends Item {

    public static final String TAG_SELECTED_SLOT = "SelectedSlot";
    public static final int SLOT_COUNT = 20;

    public BoundFocusBagItem() {
        super(new Item.Properties()
                .m_41497_(Rarity.UNCOMMON)
                .setNoRepair()
                .m_41487_(1));
    }

    /**
     * Returns -1 when there is no tag or the key is missing or of another type. Callers treat any
     * negative value as no selection. The value is not checked against SLOT_COUNT.
     */
    public static int getSelectedSlot(ItemStack bagStack) {
        CompoundTag tag = bagStack.m_41783_();
        if (tag != null && tag.m_128425_(TAG_SELECTED_SLOT, 3)) {
            return tag.m_128451_(TAG_SELECTED_SLOT);
        }
        return -1;
    }

    /**
     * Creates the tag if needed and stores the slot exactly as given, with no range check.
     */
    public static void setSelectedSlot(ItemStack bagStack, int slot) {
        bagStack.m_41784_().m_128405_(TAG_SELECTED_SLOT, slot);
    }

    /**
     * Returns empty when nothing is selected or no handler can be read. Otherwise it returns
     * whatever is in the selected slot, which may itself be empty.
     */
    public static ItemStack getSelectedFocus(ItemStack bagStack) {
        int sel = getSelectedSlot(bagStack);
        if (sel < 0) return ItemStack.f_41583_;
        FocusBagItemHandler handler = getHandler(bagStack);
        if (handler == null) return ItemStack.f_41583_;
        return handler.getStackInSlot(sel);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);
        // Only the server opens the screen, sending an empty extra buffer that createClientSide
        // never reads.
        if (!level.f_46443_) {
            FocusBagItemHandler handler = getHandler(heldStack);
            if (handler == null) return InteractionResultHolder.m_19100_(heldStack);
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inventory, player1) -> new BoundFocusPackContainer(id, inventory, handler, heldStack),
                    m_7626_(heldStack)
            );
            NetworkHooks.openScreen((ServerPlayer) player, provider, buf -> {});
        }
        return InteractionResultHolder.m_19090_(heldStack);
    }

    /**
     * Takes the bound bag out of the wand the player holds: the wand in that hand is replaced by
     * the same wand with an empty focus socket (as the detach recipe leaves it), and the bag goes
     * to the player's inventory, or is dropped when there is no room.
     */
    public static void unloadFromWand(Player player, ItemStack wand) {
        // Both the bag and the emptied wand must be non-empty. If either is empty, nothing is
        // changed.
        ItemStack bag = BoundFocusBagAccess.extractBoundBagFromWand(wand).m_41777_();
        ItemStack emptied = BoundFocusBagDetachRecipe.detachWand(wand);
        if (bag.m_41619_() || emptied.m_41619_()) return;
        for (InteractionHand hand : InteractionHand.values()) {
            // Matches by object identity, so only a hand holding this exact wand stack is
            // replaced. If neither hand holds it, the bag copy is thrown away.
            if (player.m_21120_(hand) == wand) {
                player.m_21008_(hand, emptied);
                // If the inventory has no room, the bag is dropped instead of lost.
                if (!player.m_150109_().m_36054_(bag)) {
                    player.m_36176_(bag, false);
                }
                return;
            }
        }
    }

    @Nullable
    public static FocusBagItemHandler getHandler(ItemStack stack) {
        if (stack.m_41619_()) return null;
        try {
            return FocusBagItemHandler.get(stack);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(@Nonnull ItemStack stack, @Nullable CompoundTag nbt) {
        // Every bag stack gets its own capability with SLOT_COUNT slots.
        return new BoundFocusBagItemCapability(stack, SLOT_COUNT);
    }

    /**
     * Throws IllegalArgumentException rather than return null, so both share-tag methods fail
     * loudly on a stack without a handler.
     */
    private static IItemHandler getItemHandler(ItemStack itemStack) {
        return itemStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .orElseThrow(() -> new IllegalArgumentException("Expected an item handler for BoundFocusBagItem, but " + itemStack + " does not expose one."));
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        IItemHandler handler = getItemHandler(stack);
        CompoundTag nbt = stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();
        if (handler instanceof ItemStackHandler itemHandler) {
            nbt.m_128365_("cap", itemHandler.serializeNBT());
        }
        return nbt;
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        // A null tag clears the stack's tag. Otherwise the handler is refilled from "cap" first,
        // and reading an absent key yields an empty compound rather than an error.
        if (nbt == null) {
            stack.m_41751_(null);
        } else {
            IItemHandler handler = getItemHandler(stack);
            if (handler instanceof ItemStackHandler itemHandler) {
                itemHandler.deserializeNBT(nbt.m_128469_("cap"));
            }
            stack.m_41751_(nbt);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        int sel = getSelectedSlot(stack);
        if (sel < 0) return false;
        FocusBagItemHandler handler = getHandler(stack);
        if (handler == null) return false;
        return !handler.getStackInSlot(sel).m_41619_();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.desc.line1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.desc.line2"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.desc.line4"));
        FocusBagItemHandler handler = getHandler(stack);
        if (handler != null) {
            // Counts the non-empty slots. For example, three foci in a twenty-slot handler show as
            // "3/20" in gold.
            int count = 0;
            for (int i = 0; i < handler.getSlots(); i++) {
                if (!handler.getStackInSlot(i).m_41619_()) count++;
            }
            int sel = getSelectedSlot(stack);
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.focus_count")
                    .m_7220_(Component.m_237113_(String.valueOf(count)).m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("/").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_(String.valueOf(handler.getSlots())).m_130940_(ChatFormatting.GOLD)));
            // The selected focus is named only when a slot is selected and it holds something.
            // Otherwise a gray no-selection line is shown.
            if (sel >= 0 && !handler.getStackInSlot(sel).m_41619_()) {
                ItemStack focusStack = handler.getStackInSlot(sel);
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.bound_focus_bag.selected",
                        new Object[]{focusStack.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD)}));
            } else {
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.no_selected")
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
    }
}
