/*
 * Keeps an Echoes Pack's inventory, which accepts only blueprint items at one per slot, in the
 * carrying player's persistent data, under a compound keyed by the pack's UUID, instead of on the
 * item. bindPlayer must run first: it records the owner, makes sure the stack has a UUID and loads
 * the contents. After that, each slot change on the server is written back through saveToPlayer.
 * Older contents, held in the item's "cap" tag or passed to rememberLegacyContents, are read once
 * when no stored slots exist, copied into player data and then removed from the item.
 */
package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Inventory for Echoes Packs. Contents are stored server-side in player persistent data, keyed by pack UUID.
 */
public class EchoesPackItemHandler extends ItemStackHandler {

    /**
     * Top-level key in player persistent data. Its compound maps each pack UUID to a compound
     * holding a "slots" entry.
     */
    public static final String DATA_KEY = "goeticlegacy_echoes_packs";

    private final ItemStack packStack;
    /**
     * Null until bindPlayer runs. While it is null, or on the client side, slot changes are not
     * persisted.
     */
    private Player owner;
    /**
     * Copy of contents waiting to be migrated; null means none. When set, loadFromPlayer uses it
     * in place of the item's "cap" tag.
     */
    private CompoundTag legacyContents;

    public EchoesPackItemHandler(ItemStack packStack, int size) {
        super(size);
        this.packStack = packStack;
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return stack.m_41720_() instanceof PrefabBlueprintItem || stack.m_41720_() instanceof ConstructionBlueprintItem;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // Persistent data is only written on the server, so client-side changes are ignored here.
        if (owner == null || owner.m_9236_().f_46443_) return;
        saveToPlayer(owner);
    }

    /**
     * Binds the handler to the player carrying the pack and, on the server, loads the contents stored under the
     * pack UUID.
     */
    public void bindPlayer(Player player) {
        this.owner = player;
        if (player == null || player.m_9236_().f_46443_) return;
        // The UUID has to exist before loading; without it loadFromPlayer would empty the slots
        // and saveToPlayer would write nothing.
        EchoesPackItem.getOrCreateUuid(packStack);
        loadFromPlayer(player);
    }

    /**
     * Loads contents from player persistent data. Uses item NBT only as migration fallback and clears it afterward.
     */
    public void loadFromPlayer(Player player) {
        String uuid = EchoesPackItem.getPackUuid(packStack);
        // With no UUID there is no storage key, so the slots are emptied rather than left with
        // earlier contents.
        if (uuid == null) {
            clearContents();
            return;
        }

        CompoundTag root = player.getPersistentData();
        CompoundTag packs = root.m_128469_(DATA_KEY);
        CompoundTag pack = packs.m_128469_(uuid);
        // 10 = compound tag type
        if (pack.m_128425_("slots", 10)) {
            deserializeNBT(pack.m_128469_("slots"));
            discardLegacyContents();
            return;
        }

        CompoundTag tag = packStack.m_41783_();
        CompoundTag legacy = legacyContents != null ? legacyContents :
                (tag != null && tag.m_128425_("cap", 10) ? tag.m_128469_("cap") : null);
        if (legacy != null) {
            deserializeNBT(legacy);
            // Saves right away so the migrated contents persist even if no slot changes afterward.
            saveToPlayer(player);
            discardLegacyContents();
        } else {
            clearContents();
        }
    }

    void rememberLegacyContents(CompoundTag contents) {
        // An empty compound becomes null so it does not count as pending contents.
        this.legacyContents = contents.m_128456_() ? null : contents.m_6426_();
    }

    CompoundTag pendingLegacyContents() {
        // Never returns null: an empty compound when nothing is pending, otherwise a copy.
        return legacyContents == null ? new CompoundTag() : legacyContents.m_6426_();
    }

    private void discardLegacyContents() {
        legacyContents = null;
        CompoundTag tag = packStack.m_41783_();
        if (tag != null) {
            tag.m_128473_("cap");
            // If removing "cap" leaves the tag empty, the whole tag is dropped from the stack.
            if (tag.m_128456_()) packStack.m_41751_(null);
        }
    }

    /**
     * Writes contents into player persistent data keyed by pack UUID.
     */
    public void saveToPlayer(Player player) {
        String uuid = EchoesPackItem.getPackUuid(packStack);
        if (uuid == null) return;

        CompoundTag root = player.getPersistentData();
        // A missing key yields a new empty compound, so the two puts below are what attach a new
        // pack entry to the player's data.
        CompoundTag packs = root.m_128469_(DATA_KEY);
        CompoundTag pack = packs.m_128469_(uuid);
        pack.m_128365_("slots", serializeNBT());
        packs.m_128365_(uuid, pack);
        root.m_128365_(DATA_KEY, packs);
    }

    private void clearContents() {
        for (int i = 0; i < getSlots(); i++) {
            // Writes the backing list directly, bypassing onContentsChanged, so clearing never
            // triggers a save.
            stacks.set(i, ItemStack.f_41583_);
        }
    }

    public static EchoesPackItemHandler get(ItemStack stack) {
        IItemHandler h = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // Null when the stack has no item handler capability or its handler is of another type.
        return h instanceof EchoesPackItemHandler e ? e : null;
    }
}
