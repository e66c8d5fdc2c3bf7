/*
 * Lets the focus radial menu show the slots of a bound focus bag that sits in the wand's first
 * slot, instead of the normal inventory foci. tick hands the bag's handler to the screen so its
 * own open and close logic sees the bag. render checks for the bag again on every frame, rebuilds
 * the menu items when the handler changes or a recheck is flagged, and records whether a bag is
 * present. That flag then drives the inventory redirect and the hiding of the insert and extract
 * buttons later in the same render call.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.Polarice3.Goety.client.gui.screen.inventory.FocusRadialMenuScreen;
import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.network.focusbag.PacketSetBagSelectedSlot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 法杖槽内装的是绑定的聚焦袋时，飞轮显示袋内槽位列表。
 * 在 tick() 和 render() 中读取法杖；有袋子时跳过背包读取，并隐藏 Goety 默认的存取按钮。
 */
@SuppressWarnings("unused")
@Mixin(FocusRadialMenuScreen.class)
public abstract class FocusRadialMenuScreenMixin {

    @Shadow private IItemHandler focusBagHandler;
    @Shadow private List<ItemStackRadialMenuItem> cachedMenuItems;
    @Shadow private TextRadialMenuItem insertMenuItem;
    @Shadow private TextRadialMenuItem extractMenuItem;
    @Shadow private GenericRadialMenu menu;
    @Shadow private boolean needsRecheckStacks;

    /**
     * Set on every render from the wand's contents. It is read by the inventory redirect and the
     * button hiding, both of which run after the head of render.
     */
    @Unique
    private boolean goeticlegacy$hasFocusBag = false;

    /**
     * This only ever sets the flag and the handler; it never clears them. render resets the flag
     * on each frame.
     */
    @Inject(method = "tick", at = @At("HEAD"), remap = true)
    private void goeticlegacy$preventAutoCloseOnTick(CallbackInfo ci) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        ItemStack wand = WandUtil.findWand(player);
        if (wand.m_41619_()) return;

        try {
            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            ItemStack bagStack = wandHandler.getStackInSlot(0);

            if (bagStack.m_41720_() instanceof BoundFocusBagItem) {
                FocusBagItemHandler bagHandler = BoundFocusBagItem.getHandler(bagStack);
                if (bagHandler != null) {
                    // 把袋子的 handler 交给父类，让它的自动开关逻辑正常工作
                    this.focusBagHandler = bagHandler;
                    this.goeticlegacy$hasFocusBag = true;
                }
            }
        } catch (Exception ignored) {}
    }

    @Inject(method = "render", at = @At("HEAD"), remap = true)
    private void goeticlegacy$detectAndRebuild(CallbackInfo ci) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        ItemStack wand = WandUtil.findWand(player);
        boolean hasFocusBag = false;

        if (!wand.m_41619_()) {
            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            ItemStack bagStack = wandHandler.getStackInSlot(0);
            hasFocusBag = bagStack.m_41720_() instanceof BoundFocusBagItem;
            if (hasFocusBag) {
                FocusBagItemHandler bagHandler = BoundFocusBagItem.getHandler(bagStack);
                // Reassigning the handler and setting needsRecheckStacks forces a rebuild below.
                // An unchanged handler with no pending recheck keeps the cached items.
                if (bagHandler != null && (focusBagHandler != bagHandler || needsRecheckStacks)) {
                    focusBagHandler = bagHandler;
                    needsRecheckStacks = true;
                }
            }
        }

        // This is written before the rebuild, so the redirect and the button hiding in this same
        // frame see the current state.
        goeticlegacy$hasFocusBag = hasFocusBag;

        if (hasFocusBag && needsRecheckStacks && focusBagHandler != null) {
            cachedMenuItems.clear();
            // The selected slot is read from the bag stack in the wand's first slot, the same
            // stack the handler came from.
            int selectedSlot = BoundFocusBagItem.getSelectedSlot(
                    SoulUsingItemHandler.get(wand).getStackInSlot(0));

            for (int i = 0; i < focusBagHandler.getSlots(); i++) {
                final int slot = i;
                final ItemStack inner = focusBagHandler.getStackInSlot(i);

                // Each item captures its own slot index, and clicking it sends that index to the
                // server as the bag's selected slot. It then calls m_7379_ on the current screen
                // if that screen is a FocusRadialMenuScreen.
                ItemStackRadialMenuItem item = new ItemStackRadialMenuItem(
                        menu, slot, inner,
                        Component.m_237115_("tooltip.goety.focusBag.empty")) {
                    @Override
                    public boolean onClick() {
                        PacketSetBagSelectedSlot.send(slot);
                        if (Minecraft.m_91087_().f_91080_ instanceof FocusRadialMenuScreen) {
                            ((FocusRadialMenuScreen) Minecraft.m_91087_().f_91080_).m_7379_();
                        }
                        return true;
                    }
                };

                // Empty bag slots are hidden, so only filled slots appear on the wheel.
                item.setVisible(!inner.m_41619_());
                if (slot == selectedSlot && !inner.m_41619_()) {
                    item.setVisible(true);
                }

                cachedMenuItems.add(item);
            }

            // The menu is cleared and refilled from the new cache. Clearing needsRecheckStacks
            // stops a rebuild on every frame.
            menu.clear();
            menu.addAll(cachedMenuItems);
            needsRecheckStacks = false;
        }
    }

    @Redirect(
            method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Inventory;getItem(I)Lnet/minecraft/world/item/ItemStack;"),
            remap = true)
    private ItemStack goeticlegacy$skipInventory(Inventory inv, int slot) {
        // When a bag is present, every inventory read inside render returns the constant stack
        // f_41583_ instead of the real slot contents.
        if (goeticlegacy$hasFocusBag) return ItemStack.f_41583_;
        return inv.m_8020_(slot);
    }

    @Inject(
            method = "render",
            at = @At(value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/client/gui/radial/GenericRadialMenu;draw(Lnet/minecraft/client/gui/GuiGraphics;FII)V",
                    shift = At.Shift.BEFORE),
            remap = false)
    private void goeticlegacy$hideButtons(CallbackInfo ci) {
        if (!goeticlegacy$hasFocusBag) return;
        insertMenuItem.setVisible(false);
        extractMenuItem.setVisible(false);
    }
}
