/*
 * Container for a Myriad Tesseract held in one hand; it has no item slots and syncs a single flag,
 * whether legacy loot exists, through a data slot. On the server it migrates storage and checks
 * for legacy loot when the menu is built. It then fixes the held Myriad's instance id, so the menu
 * stays valid only while that hand holds the same Myriad.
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
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class MyriadTesseractMenu extends AbstractContainerMenu
{
    private final InteractionHand hand;
    private final UUID instanceId;
    private final Inventory inventory;
    private boolean legacyLootAvailable;

    public MyriadTesseractMenu(int windowId, Inventory inventory, FriendlyByteBuf buf)
    {
        // The client-side constructor reads from the buffer which hand opened the menu.
        this(windowId, inventory, buf.m_130066_(InteractionHand.class));
    }

    public MyriadTesseractMenu(int windowId, Inventory inventory, InteractionHand hand)
    {
        super(ModMenus.MYRIAD_TESSERACT_MENU.get(), windowId);
        this.hand = hand;
        this.inventory = inventory;
        // Server only: migration runs before the instance id is read, so the menu sees the
        // migrated storage.
        if (inventory.f_35978_ instanceof ServerPlayer serverPlayer)
        {
            com.renvivel.goeticlegacy.common.myriadtesseract.MyriadServantStorage.ensureMigrated(
                    serverPlayer.m_284548_(), myriad());
        }
        // Fixed at construction time; the validity check later compares the held stack's id
        // against this value.
        this.instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad());
        if (inventory.f_35978_ instanceof ServerPlayer serverPlayer)
        {
            this.legacyLootAvailable = com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootStorage
                    .hasItems(serverPlayer.m_284548_(), myriad());
        }
        // The server sends 1 or 0, and the client sets the flag from any nonzero value.
        this.m_38895_(new DataSlot()
        {
            @Override
            public int m_6501_()
            {
                return MyriadTesseractMenu.this.legacyLootAvailable ? 1 : 0;
            }

            @Override
            public void m_6422_(int value)
            {
                MyriadTesseractMenu.this.legacyLootAvailable = value != 0;
            }
        });
    }

    public ItemStack myriad()
    {
        // Read on every call, so the result reflects whatever the hand holds now.
        return inventory.f_35978_.m_21120_(hand);
    }

    /** The active row, normalized by the storage resolver. */
    public int activeRow()
    {
        return MyriadStorageResolver.normalizeActiveRow(myriad());
    }

    public boolean hasLegacyLoot()
    {
        return legacyLootAvailable;
    }

    @Override
    public boolean m_6875_(Player player)
    {
        ItemStack held = player.m_21120_(hand);
        // The menu closes once that hand holds something other than a Myriad with the same
        // instance id.
        return held.m_41720_() instanceof MyriadTesseractItem && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held));
    }

    @Override
    public ItemStack m_7648_(Player player, int slot)
    {
        // Shift-clicking moves nothing, because the menu has no slots of its own.
        return ItemStack.f_41583_;
    }
}
