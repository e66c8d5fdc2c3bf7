/*
 * Implements a single-stack focus bag item whose contents live in Goety's FocusBagItemHandler and
 * whose selected slot is kept as an int in the stack's NBT. The static helpers read and normalise
 * that index and resolve the selected focus through getHandler; the glint check and the tooltip
 * reuse the same lookup. Using the item on the server asks BoundFocusBagAccess to open the bag
 * GUI, and the use fails if that open fails. getShareTag and readShareTag carry the item-handler
 * contents under "cap" alongside the stack's own tag.
 */
package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Bound focus bag item: a 20-slot focus bag backed by Goety's
 * FocusBagItemHandler, with a selected slot stored in the stack's NBT.
 */
public class BoundFocusBagItem extends Item {

    /**
     * Key for the selected index; getSelectedSlot only accepts it when stored with NBT type id 3
     * (int).
     */
    public static final String TAG_SELECTED_SLOT = "SelectedSlot";

    /**
     * Valid selected indices are 0 to 19; both NBT helpers treat anything outside that range as
     * unset.
     */
    public static final int SLOT_COUNT = 20;

    public BoundFocusBagItem() {
        super(new Item.Properties()
                .m_41497_(Rarity.UNCOMMON)
                .setNoRepair()
                .m_41487_(1)
        );
    }

    // -----------------------------------------------------------------
    // Selected-slot NBT helpers
    // -----------------------------------------------------------------

    /** Get the currently-selected slot index, or -1 if unset. */
    public static int getSelectedSlot(ItemStack bagStack) {
        CompoundTag tag = bagStack.m_41783_();
        // A missing tag, a key of another type or an out-of-range stored value all yield -1; for
        // example, a stored 25 returns -1.
        if (tag != null && tag.m_128425_(TAG_SELECTED_SLOT, 3)) {
            int sel = tag.m_128451_(TAG_SELECTED_SLOT);
            if (sel >= 0 && sel < SLOT_COUNT) return sel;
        }
        return -1;
    }

    /** Set the selected slot. Pass -1 to clear. Out-of-range values normalise to -1. */
    public static void setSelectedSlot(ItemStack bagStack, int slot) {
        // For example, 20 or -5 is written as -1, so clearing and invalid input store the same
        // marker.
        int normalized = (slot >= 0 && slot < SLOT_COUNT) ? slot : -1;
        bagStack.m_41784_().m_128405_(TAG_SELECTED_SLOT, normalized);
    }

    /** The ItemStack of the currently-selected slot, or EMPTY if unset. */
    public static ItemStack getSelectedFocus(ItemStack bagStack) {
        int sel = getSelectedSlot(bagStack);
        if (sel < 0) return ItemStack.f_41583_;
        FocusBagItemHandler handler = getHandler(bagStack);
        // Also checks against the handler's own slot count, in case it exposes fewer slots than
        // SLOT_COUNT.
        if (handler == null || sel >= handler.getSlots()) return ItemStack.f_41583_;
        return handler.getStackInSlot(sel);
    }

    // -----------------------------------------------------------------
    // Use → open GUI
    // -----------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);
        // Only the server opens the GUI; the client always takes the second result, while the
        // server returns the first only when the open fails.
        if (!level.f_46443_) {
            // The cast relies on the player being a ServerPlayer on the server side.
            if (!BoundFocusBagAccess.openDirectPack((ServerPlayer) player, heldStack)) {
                return InteractionResultHolder.m_19100_(heldStack);
            }
        }
        return InteractionResultHolder.m_19090_(heldStack);
    }

    // -----------------------------------------------------------------
    // FocusBagItemHandler delegation
    // -----------------------------------------------------------------

    @Nullable
    public static FocusBagItemHandler getHandler(ItemStack stack) {
        if (stack.m_41619_()) return null;
        // Any exception from the Goety lookup is swallowed and reported as null, so callers treat
        // a failing bag the same as one with no handler.
        try {
            return FocusBagItemHandler.get(stack);
        } catch (Exception e) {
            return null;
        }
    }

    /** Attaches the bag's 20-slot item handler capability. */
    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(
            @Nonnull ItemStack stack,
            @Nullable CompoundTag nbt) {
        // The slot count is the literal 20, which matches SLOT_COUNT.
        return new BoundFocusBagItemCapability(stack, 20);
    }

    private static IItemHandler getItemHandler(ItemStack itemStack) {
        // Throws if the stack exposes no item-handler capability; both share-tag methods depend on
        // this.
        return itemStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Expected an item handler for BoundFocusBagItem, but " + itemStack + " does not expose one."));
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        IItemHandler handler = getItemHandler(stack);
        // When the stack already has a tag, that same object is returned, so "cap" is written into
        // the stack's own tag as well.
        CompoundTag nbt = stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();

        // Only an ItemStackHandler-backed capability is serialised; any other handler sends the
        // tag without "cap".
        if (handler instanceof ItemStackHandler itemHandler) {
            nbt.m_128365_("cap", itemHandler.serializeNBT());
        }
        return nbt;
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        if (nbt == null) {
            // A null tag clears the stack's tag without touching the handler contents.
            stack.m_41751_(null);
        } else {
            IItemHandler handler = getItemHandler(stack);
            if (handler instanceof ItemStackHandler itemHandler) {
                // Contents are loaded from "cap" before the tag is applied; a missing key yields
                // an empty compound for deserializeNBT.
                itemHandler.deserializeNBT(nbt.m_128469_("cap"));
            }
            stack.m_41751_(nbt);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Glint reflects whether a selected focus is loaded.
        int sel = getSelectedSlot(stack);
        // Uses the same checks as getSelectedFocus: unset, out of the handler's range and empty
        // slot all mean no glint.
        if (sel < 0) return false;
        FocusBagItemHandler handler = getHandler(stack);
        if (handler == null || sel >= handler.getSlots()) return false;
        return !handler.getStackInSlot(sel).m_41619_();
    }

    // -----------------------------------------------------------------
    // Tooltip
    // -----------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // The bag key binding is client-only; only touch it on the client and
        // fall back to a plain "C" elsewhere.
        Component bagKey = (FMLEnvironment.dist.isClient()
                ? ClientDistUtil.getGoetyBagKeyName().m_6881_()
                : Component.m_237113_("C"))
                .m_130940_(ChatFormatting.GOLD);

        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.desc.line1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.bound_focus_bag.desc.line2"));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.bound_focus_bag.desc.line3", bagKey));

        FocusBagItemHandler handler = getHandler(stack);
        if (handler != null) {
            int sel = getSelectedSlot(stack);
            // The extra line appears only when the selection points at a non-empty focus;
            // otherwise the tooltip ends after the three description lines.
            if (sel >= 0 && sel < handler.getSlots()
                    && !handler.getStackInSlot(sel).m_41619_()) {
                ItemStack focusStack = handler.getStackInSlot(sel);
                // Empty separator after the description.
                tooltip.add(Component.m_237119_());
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.bound_focus_bag.selected",
                        focusStack.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD)));
            }
        }
    }
}
