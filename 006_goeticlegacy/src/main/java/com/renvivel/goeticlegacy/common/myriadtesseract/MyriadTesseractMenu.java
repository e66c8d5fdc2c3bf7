/*
 * Backs a menu opened from an item held in one hand. When the menu is built, it records which hand
 * holds the Myriad Tesseract and that stack's instance ID. It reads the stack fresh from the
 * player's inventory on each call. It stays valid only while that hand still holds a tesseract
 * with the same ID.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class MyriadTesseractMenu extends AbstractContainerMenu {

    private final InteractionHand hand;
    private final java.util.UUID instanceId;
    private final Inventory inventory;

    public MyriadTesseractMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // The hand is the only value this constructor reads from the buffer before delegating to
        // the main constructor.
        this(containerId, inventory, buf.m_130066_(InteractionHand.class));
    }

    public MyriadTesseractMenu(int containerId, Inventory inventory, InteractionHand hand) {
        super(ModMenus.MYRIAD_TESSERACT_MENU.get(), containerId);
        this.hand = hand;
        this.inventory = inventory;
        // The ID is captured once, so m_6875_ can tell this tesseract from a different one later
        // put into the same hand.
        this.instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad());
    }

    public ItemStack myriad() {
        return this.inventory.f_35978_.m_21120_(this.hand);
    }

    public int activeRow() {
        // The row is worked out from the current stack on every call, so it follows changes made
        // to the held item while the menu is open.
        return MyriadStorageResolver.normalizeActiveRow(this.myriad());
    }

    /** 手中仍为同一个（实例 ID 相同的）万象立方时菜单才保持有效。 */
    @Override
    public boolean m_6875_(Player player) {
        ItemStack held = player.m_21120_(this.hand);
        return held.m_41720_() instanceof MyriadTesseractItem
                && this.instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held));
    }

    /** 此菜单不支持快速移动。 */
    @Override
    public net.minecraft.world.item.ItemStack m_7648_(Player player, int slot) {
        return net.minecraft.world.item.ItemStack.f_41583_;
    }
}
