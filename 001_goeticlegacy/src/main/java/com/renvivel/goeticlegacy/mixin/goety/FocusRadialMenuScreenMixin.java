/*
 * Swaps the focus radial menu over to a bound focus bag's slots whenever the client player's wand
 * holds a BoundFocusBagItem in its slot 0. Both tick and render look the bag up again and point
 * the shadowed focusBagHandler at the bag's handler. Render also rebuilds cachedMenuItems and the
 * menu while needsRecheckStacks is set. The goeticlegacy$hasFocusBag flag is written at the head
 * of render and read later in the same render call. While it is set, inventory reads return
 * f_41583_ and the insert and extract items are hidden before the menu draws. Clicking a rebuilt
 * item sends the chosen slot through PacketSetBagSelectedSlot.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.Polarice3.Goety.client.gui.screen.inventory.FocusRadialMenuScreen;
import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.WandUtil;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.network.focusbag.PacketSetBagSelectedSlot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FocusRadialMenuScreen.class)
public abstract class FocusRadialMenuScreenMixin {

    @Shadow private IItemHandler focusBagHandler;
    @Shadow private List<ItemStackRadialMenuItem> cachedMenuItems;
    @Shadow private TextRadialMenuItem insertMenuItem;
    @Shadow private TextRadialMenuItem extractMenuItem;
    @Shadow private GenericRadialMenu menu;
    @Shadow private boolean needsRecheckStacks;

    /**
     * Tick can only set this to true. Render overwrites it on every frame, so the two later render
     * injections see the result of that frame's own detection.
     */
    @Unique
    private boolean goeticlegacy$hasFocusBag = false;

    // Prevent auto-close by binding the wand's focus bag handler on tick
    @Inject(method = "tick", at = @At("HEAD"), remap = true)
    private void goeticlegacy$preventAutoCloseOnTick(CallbackInfo ci) {
        Player player = Minecraft.m_91087_().f_91074_;
        // With no player there is no wand to inspect, so the screen's own tick runs unchanged.
        if (player == null) return;

        ItemStack wand = WandUtil.findWand(player);
        if (wand.m_41619_()) return;

        // Any exception from the handler lookups is swallowed here. The previously bound handler
        // and flag then stay as they were.
        try {
            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            ItemStack bagStack = wandHandler.getStackInSlot(0);

            // Only slot 0 of the wand's handler is checked for a bag.
            if (bagStack.m_41720_() instanceof BoundFocusBagItem) {
                FocusBagItemHandler bagHandler = BoundFocusBagItem.getHandler(bagStack);
                if (bagHandler != null) {
                    // Binding here does not set needsRecheckStacks, so tick alone never triggers a
                    // rebuild. Rebuilding is left to render.
                    this.focusBagHandler = bagHandler;
                    this.goeticlegacy$hasFocusBag = true;
                }
            }
        } catch (Exception ignored) {}
    }

    // Detect focus bag in render — rebuild cachedMenuItems from our bag handler
    @Inject(method = "render", at = @At("HEAD"), remap = true)
    private void goeticlegacy$detectAndRebuild(CallbackInfo ci) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        ItemStack wand = WandUtil.findWand(player);
        boolean hasFocusBag = false;

        // Unlike tick, this lookup has no try block. If the m_41619_ check passes, hasFocusBag
        // stays false and the bag mode turns off.
        if (!wand.m_41619_()) {
            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            ItemStack bagStack = wandHandler.getStackInSlot(0);

            hasFocusBag = bagStack.m_41720_() instanceof BoundFocusBagItem;

            // Re-bind to the current bag's handler and flag a rebuild when it changed
            if (hasFocusBag) {
                FocusBagItemHandler bagHandler = BoundFocusBagItem.getHandler(bagStack);
                // Rebinds when the bag's handler is a different object than the bound one, or when
                // a recheck is already pending. In the second case, setting the flag again changes
                // nothing.
                if (bagHandler != null && (this.focusBagHandler != bagHandler || this.needsRecheckStacks)) {
                    this.focusBagHandler = bagHandler;
                    this.needsRecheckStacks = true;
                }
            }
        }
        // Written on every frame, so bag mode ends on the first render after the bag leaves slot 0
        // or no wand is found.
        this.goeticlegacy$hasFocusBag = hasFocusBag;

        // Rebuild cachedMenuItems from the bag handler
        if (hasFocusBag && needsRecheckStacks && focusBagHandler != null) {
            cachedMenuItems.clear();
            // The highlighted slot is read from the same slot-0 bag stack, not from the handler.
            int selectedSlot = BoundFocusBagItem.getSelectedSlot(
                    SoulUsingItemHandler.get(wand).getStackInSlot(0));

            // Builds one item per handler slot, empty slots included. For example, a 4-slot bag
            // with slot 2 empty yields 4 items, with slot 2 hidden.
            for (int i = 0; i < focusBagHandler.getSlots(); i++) {
                // Copied into an effectively final local so the anonymous onClick captures this
                // iteration's index.
                final int slot = i;
                ItemStack inner = focusBagHandler.getStackInSlot(i);
                ItemStackRadialMenuItem item = new ItemStackRadialMenuItem(
                        menu, slot, inner,
                        Component.m_237115_("tooltip.goety.focusBag.empty")) {
                    @Override
                    public boolean onClick() {
                        // Sends the slot to the server first, then closes the screen only if it is
                        // still a FocusRadialMenuScreen. It returns true in both cases.
                        PacketSetBagSelectedSlot.send(slot);
                        if (Minecraft.m_91087_().f_91080_ instanceof FocusRadialMenuScreen s) {
                            s.m_7379_();
                        }
                        return true;
                    }
                };
                // Visibility follows the m_41619_ result of the slot's stack.
                item.setVisible(!inner.m_41619_());
                if (slot == selectedSlot && !inner.m_41619_()) item.setVisible(true);
                cachedMenuItems.add(item);
            }

            // Replaces the menu's contents with the rebuilt list. Clearing needsRecheckStacks
            // stops later frames from rebuilding until a handler change flags it again.
            menu.clear();
            menu.addAll(cachedMenuItems);
            needsRecheckStacks = false;
        }
    }

    // While a focus bag is bound, hand out empty stacks instead of player inventory slots
    @WrapOperation(
            method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Inventory;getItem(I)Lnet/minecraft/world/item/ItemStack;"),
            remap = true
    )
    private net.minecraft.world.item.ItemStack goeticlegacy$skipInventory(
            net.minecraft.world.entity.player.Inventory inv, int slot,
            Operation<net.minecraft.world.item.ItemStack> original) {
        // Every Inventory.getItem call inside render receives f_41583_ while bag mode is on, so
        // inventory slots contribute nothing to the menu.
        if (goeticlegacy$hasFocusBag) return net.minecraft.world.item.ItemStack.f_41583_;
        return original.call(inv, slot);
    }

    // Hide insert/extract buttons before menu draw
    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/client/gui/radial/GenericRadialMenu;draw(Lnet/minecraft/client/gui/GuiGraphics;FII)V",
                    shift = At.Shift.BEFORE),
            remap = false)
    private void goeticlegacy$hideButtons(CallbackInfo ci) {
        // Runs once per frame just before GenericRadialMenu.draw. Outside bag mode the buttons
        // keep their own visibility.
        if (!goeticlegacy$hasFocusBag) return;
        this.insertMenuItem.setVisible(false);
        this.extractMenuItem.setVisible(false);
    }
}
