/*
 * Gives a Goetic book its own equipment inventory, which opens as a menu when the book is used on
 * the server. initCapabilities attaches a VizierEquipmentCapability to each stack, and
 * VizierEquipmentHandler.get reads that inventory back for the menu and the tooltip. getShareTag
 * and readShareTag carry the inventory contents under a "cap" key in the synced tag, so the client
 * side sees the same items. The passive hooks do nothing.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.book.equipment.VizierEquipmentCapability;
import com.renvivel.goeticlegacy.common.item.book.equipment.VizierEquipmentHandler;
import com.renvivel.goeticlegacy.common.menus.vizier.VizierEquipmentMenu;

import java.util.List;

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
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * A Goetic book with its own equipment inventory, opened when the book is used.
 * Its tooltip shows the configured training speed multiplier and magic chance.
 */
public class VizierBookItem extends Item implements IPassiveBook {
    public VizierBookItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_()
        );
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);

        // The menu is opened only on the server side; the client just returns success.
        if (!level.f_46443_) {
            VizierEquipmentHandler handler = VizierEquipmentHandler.get(heldStack);
            // Without an equipment handler on the stack, use fails and no menu is opened.
            if (handler == null) {
                return InteractionResultHolder.m_19100_(heldStack);
            }

            // The menu gets the held stack itself, so changes made in the menu act on this book's
            // inventory. The screen title is the stack's display name.
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inventory, p) -> new VizierEquipmentMenu(id, inventory, heldStack),
                    heldStack.m_41786_()
            );
            NetworkHooks.openScreen((ServerPlayer) player, provider, buf -> {
            });
        }

        return InteractionResultHolder.m_19090_(heldStack);
    }

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new VizierEquipmentCapability(stack);
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // When the stack already has a tag, the "cap" entry is written into that same tag object
        // rather than a copy.
        CompoundTag nbt = stack.m_41783_() != null ? stack.m_41783_() : new CompoundTag();

        if (handler instanceof ItemStackHandler itemHandler) {
            // Only an ItemStackHandler can be serialized here; any other handler type is not added
            // to the tag.
            nbt.m_128365_("cap", itemHandler.serializeNBT());
        }

        return nbt;
    }

    @Override
    public void readShareTag(ItemStack stack, @Nullable CompoundTag nbt) {
        // A null tag clears the stack's tag and leaves the inventory as it was.
        if (nbt == null) {
            stack.m_41751_(null);
        } else {
            IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler instanceof ItemStackHandler itemHandler) {
                // The handler is filled from "cap" before the tag is set on the stack. A tag with
                // no "cap" entry gives the handler an empty compound.
                itemHandler.deserializeNBT(nbt.m_128469_("cap"));
            }

            stack.m_41751_(nbt);
        }
    }

    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {}

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        int trainSpeed = Config.VIZIER_BOOK.trainSpeedMultiplier.get();
        // The chance is turned into a whole percent for display, so 0.35 shows as "35%"; the
        // training multiplier shows as, for example, "×3".
        double magicPct = Config.VIZIER_BOOK.magicChance.get() * 100.0;

        list.add(Component.m_237115_("tooltip.vizier_book.title"));
        list.add(Component.m_237110_("tooltip.vizier_book.line1",
                Component.m_237113_("×" + trainSpeed).m_130940_(ChatFormatting.GOLD)));
        list.add(Component.m_237110_("tooltip.vizier_book.line2",
                Component.m_237113_(String.format("%.0f%%", magicPct)).m_130940_(ChatFormatting.GOLD)));

        VizierEquipmentHandler handler = VizierEquipmentHandler.get(stack);
        if (handler != null) {
            // Counts the slots that are not empty and shows them against a fixed total of 5. For
            // example, two filled slots read "2" of "5".
            int filled = 0;
            for (int i = 0; i < handler.getSlots(); i++) {
                if (!handler.getStackInSlot(i).m_41619_()) filled++;
            }
            list.add(Component.m_237110_("tooltip.vizier_book.equipment",
                    Component.m_237113_(String.valueOf(filled)).m_130940_(ChatFormatting.GOLD),
                    Component.m_237113_(String.valueOf(5)).m_130940_(ChatFormatting.GOLD)));
        }
    }
}
