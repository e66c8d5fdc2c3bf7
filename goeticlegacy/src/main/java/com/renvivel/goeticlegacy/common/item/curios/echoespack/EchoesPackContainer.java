/*
 * Builds the menu for an open pack: twenty handler slots in a 4×5 grid, then 27 main-inventory
 * slots and 9 hotbar slots. On the server the menu gets the bound handler and the real stack. On
 * the client, createClientSide builds it from the buffer NBT with an empty stack. When the menu
 * closes, the server sends the contents to that player keyed by UUID.
 */
package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncEchoesPackContents;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.PacketDistributor;

public class EchoesPackContainer extends AbstractContainerMenu {

    private final ItemStack stack;

    public ItemStack getBagStack() {
        return stack;
    }

    /**
     * This handler is never bound, so it only mirrors the buffer and saves nothing, and a null
     * compound leaves it empty.
     */
    public static EchoesPackContainer createClientSide(int id, Inventory inv, FriendlyByteBuf buf) {
        EchoesPackItemHandler handler = new EchoesPackItemHandler(ItemStack.f_41583_, EchoesPackItem.SLOT_COUNT);
        CompoundTag nbt = buf.m_130260_();
        if (nbt != null) {
            handler.deserializeNBT(nbt);
        }
        return new EchoesPackContainer(id, inv, handler, ItemStack.f_41583_);
    }

    public EchoesPackContainer(int id, Inventory playerInv, EchoesPackItemHandler handler, ItemStack stack) {
        super((MenuType) ModMenus.ECHOES_PACK_MENU.get(), id);
        // Handler indices 1 to 20 map row by row to menu slots 0 to 19, so handler slot 0 is not
        // shown. For example, menu slot 7 is handler slot 8 at x=80, y=55.
        this.stack = stack;

        // 4行×5列
        for (int i = 0; i < 5; i++)  this.m_38897_(new SlotItemHandler(handler,  1 + i, 44 + i*18, 37));
        for (int i = 0; i < 5; i++)  this.m_38897_(new SlotItemHandler(handler,  6 + i, 44 + i*18, 55));
        for (int i = 0; i < 5; i++)  this.m_38897_(new SlotItemHandler(handler, 11 + i, 44 + i*18, 73));
        for (int i = 0; i < 5; i++)  this.m_38897_(new SlotItemHandler(handler, 16 + i, 44 + i * 18, 91));

        // 玩家背包
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 9; j++)
                this.m_38897_(new Slot(playerInv, j + i * 9 + 9, 8 + j * 18, 145 + i * 18));
        // 快捷栏
        for (int k = 0; k < 9; k++)
            this.m_38897_(new Slot(playerInv, k, 8 + k * 18, 203));
    }


    /**
     * Indices below 20 are pack slots, and their contents move into the player range searched from
     * the end, which fills the hotbar first. Player slots move into the pack range instead.
     * Returns a copy of the original, or empty when nothing moved.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot != null && slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            result = slotStack.m_41777_();

            // 从口袋到玩家背包/快捷栏
            if (index < 20) {
                if (!this.m_38903_(slotStack, 20, this.f_38839_.size(), true))
                    return ItemStack.f_41583_;
            } else {
                // 从玩家背包/快捷栏到口袋
                if (!this.m_38903_(slotStack, 0, 20, false))
                    return ItemStack.f_41583_;
            }

            if (slotStack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
            else slot.m_6654_();
        }
        return result;
    }

    @Override
    public boolean m_6875_(Player player) {
        return !stack.m_41619_();
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);

        // Only the server sends the sync, and only when the stack is non-empty, has the handler
        // capability and has a UUID.
        if (player.m_9236_().f_46443_) return;
        if (stack.m_41619_()) return;
        EchoesPackItemHandler handler = EchoesPackItemHandler.get(stack);
        if (handler == null) return;
        String uuid = EchoesPackItem.getPackUuid(stack);
        if (uuid == null) return;

        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                new PacketSyncEchoesPackContents(uuid, handler.serializeNBT())
        );
    }
}
