/*
 * Holds pack contents one item per slot and accepts only PrefabBlueprintItem. The contents persist
 * in the bound player's persistent data at DATA_KEY, then pack UUID, then "slots". bindPlayer must
 * run first, because it assigns the UUID, loads the slots and sets the owner that saves go to.
 */
package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class EchoesPackItemHandler extends ItemStackHandler {
    public static final String DATA_KEY = "goeticlegacy_echoes_packs";
    private final ItemStack packStack;    // 物品本体
    /**
     * This stays unset until bindPlayer runs, so edits made before binding are not saved.
     */
    private Player owner;                 // 运行时用，不持久化
    public EchoesPackItemHandler(ItemStack packStack, int size) {
        super(size);
        this.packStack = packStack;
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return stack.m_41720_() instanceof PrefabBlueprintItem;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // Each slot change rewrites the whole slot compound.
        if (owner != null && !owner.m_9236_().f_46443_) saveToPlayer(owner);
    }

    public void bindPlayer(Player player) {
        owner = player;
        if (player != null && !player.m_9236_().f_46443_) {
            EchoesPackItem.getOrCreateUuid(packStack);
            loadFromPlayer(player);
        }
    }

    // 从玩家持久化读，如有必要则从旧CAP迁移
    public void loadFromPlayer(Player player) {
        String uuid = EchoesPackItem.getPackUuid(packStack);
        if (uuid == null) { clearContents(); return; }

        CompoundTag root = player.getPersistentData();
        CompoundTag packs = root.m_128469_(DATA_KEY);
        CompoundTag pack = packs.m_128469_(uuid);
        CompoundTag slots = pack.m_128469_("slots");

        // A saved handler compound is never empty, so an empty one means nothing is stored for
        // this UUID and migration is tried next.
        if (!slots.m_128456_()) {
            deserializeNBT(slots);
            return;
        }

        // 迁移旧数据（物品 NBT 中的 "cap"）
        CompoundTag tag = packStack.m_41783_();
        // Contents found under "cap" in the item tag are loaded and saved to the player. The key
        // is then dropped so this runs once, and the tag is removed entirely if nothing else
        // remains.
        if (tag != null && tag.m_128441_("cap")) {
            CompoundTag legacy = tag.m_128469_("cap");
            deserializeNBT(legacy);
            saveToPlayer(player);
            tag.m_128473_("cap");
            if (tag.m_128456_()) packStack.m_41751_(null);
            return;
        }

        clearContents();
    }

    // 写回玩家持久化
    public void saveToPlayer(Player player) {
        String uuid = EchoesPackItem.getPackUuid(packStack);
        if (uuid == null) return;

        CompoundTag root = player.getPersistentData();
        CompoundTag packs = root.m_128469_(DATA_KEY);
        CompoundTag pack = packs.m_128469_(uuid);

        pack.m_128365_("slots", serializeNBT());   // 只存槽位
        // Each level is put back into its parent, so the write is attached even when the reads
        // above returned new compounds.
        packs.m_128365_(uuid, pack);
        root.m_128365_(DATA_KEY, packs);
    }

    /**
     * Sets the stacks directly and bypasses onContentsChanged, so clearing never triggers a save.
     */
    private void clearContents() { for (int i = 0; i < getSlots(); i++) stacks.set(i, ItemStack.f_41583_); }
    public static EchoesPackItemHandler get(ItemStack stack) {
        IItemHandler h = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        return h instanceof EchoesPackItemHandler e ? e : null;
    }
}
