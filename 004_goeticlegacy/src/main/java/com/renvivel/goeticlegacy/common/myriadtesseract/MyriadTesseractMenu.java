/*
 * Container menu for a Myriad held in one hand; it adds no slots and binds itself to the item's
 * instance id. On the server, construction migrates the item's servant storage first. The validity
 * check fails once that hand no longer holds the same Myriad instance.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class MyriadTesseractMenu extends AbstractContainerMenu {
    private final InteractionHand hand;
    private final UUID instanceId;
    private final Inventory inventory;

    /**
     * Network path: the hand is read from the opening buffer, then the main constructor runs.
     */
    public MyriadTesseractMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, buf.m_130066_(InteractionHand.class));
    }

    public MyriadTesseractMenu(int id, Inventory inventory, InteractionHand hand) {
        super((MenuType<?>) ModMenus.MYRIAD_TESSERACT_MENU.get(), id);
        this.hand = hand;
        this.inventory = inventory;
        // Only a server player triggers migration, since migration needs the ServerLevel.
        if (inventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            MyriadServantStorage.ensureMigrated(serverPlayer.m_284548_(), myriad());
        }
        // Captured after migration so the validity check compares against the instance the menu
        // was opened for.
        instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad());
    }

    /**
     * Re-reads the hand on every call, so the result follows the current stack rather than a
     * stored one.
     */
    public ItemStack myriad() {
        return inventory.f_35978_.m_21120_(hand);
    }

    public int activeRow() {
        return MyriadStorageResolver.normalizeActiveRow(myriad());
    }

    @Override
    public boolean m_6875_(Player player) {
        ItemStack held = player.m_21120_(hand);
        return held.m_41720_() instanceof MyriadTesseractItem
                && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Quick move never moves anything in this menu.
        return ItemStack.f_41583_;
    }
}
