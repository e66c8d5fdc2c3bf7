/*
 * Shows whichever cube handler slot the menu assigns, so switching pages only rebinds physicalSlot
 * instead of replacing slots. Reads, writes and extraction all go to the handler at physicalSlot.
 * A value of -1 means unbound, and such a slot acts empty and cannot be taken from or written to.
 * Placement also checks the menu's unlock state.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 夜灵魂分页槽位：通过 setPhysicalSlot 重绑到物理槽号，页切换只需重绑。
 */
public class PagedSlot extends NightCubeHandlerSlot {
    /**
     * Current handler slot, or -1 after a bind past the handler's slot count.
     */
    private int physicalSlot;
    private final int logicalIndex;
    private final NightCubeItemHandler itemHandler;

    public PagedSlot(NightCubeItemHandler handler, int physicalSlot, int x, int y, CubeSlotType type, Player player, NightCubeMenu cubeMenu) {
        super(handler, physicalSlot, x, y, type, player, cubeMenu);
        this.logicalIndex = physicalSlot;
        this.physicalSlot = physicalSlot;
        this.itemHandler = handler;
    }

    /**
     * Out-of-range values unbind instead of clamping; for example, slot 9 on a 9-slot handler
     * becomes -1.
     */
    public void setPhysicalSlot(int physicalSlot) {
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getFunctionalSlotCount()) {
            this.physicalSlot = -1;
        } else {
            this.physicalSlot = physicalSlot;
        }
    }

    @Override
    public int getSlotIndex() { return physicalSlot; }

    @Override
    public ItemStack m_6201_(int amount) {
        // An unbound slot yields an empty stack without touching the handler.
        if (physicalSlot < 0) return ItemStack.f_41583_;
        return itemHandler.extractItem(physicalSlot, amount, false);
    }

    /** 未绑定物理槽位时不可取出。 */
    @Override
    public boolean m_8010_(Player player) {
        return physicalSlot >= 0;
    }

    /**
     * Both this and m_5866_ report 1 whatever the stack.
     */
    @Override
    public int m_6641_() { return 1; }

    public int m_5866_(ItemStack stack) { return 1; }

    @Override
    public ItemStack m_7993_() {
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getFunctionalSlotCount()) return ItemStack.f_41583_;
        return itemHandler.getStackInSlot(physicalSlot);
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getFunctionalSlotCount()) return false;
        // A locked slot refuses the item and, on the server, sends code 8, the same code
        // placementErrorCode reports.
        if (!menu.isSlotUnlocked(physicalSlot)) {
            // 服务端向客户端发送未解锁的拒绝提示
            if (player instanceof ServerPlayer sp) {
                PacketNightCubeMessage.sendToPlayer(sp, 8);
            }
            return false;
        }
        return super.m_5857_(stack);
    }

    @Override
    public int placementErrorCode(ItemStack stack) {
        if (!menu.isSlotUnlocked(physicalSlot)) return 8;
        return super.placementErrorCode(stack);
    }

    /**
     * Same value as getSlotIndex, so the base class follows the rebound slot.
     */
    @Override
    protected int getCurrentSlotIndex() { return physicalSlot; }

    /**
     * 在 set 前后比对空态，空→非空时在客户端播放提示音。
     */
    @Override
    public void m_5852_(ItemStack stack) {
        // Writes to an unbound slot are dropped without effect.
        if (physicalSlot < 0 || physicalSlot >= itemHandler.getFunctionalSlotCount()) return;
        ItemStack old = itemHandler.getStackInSlot(physicalSlot);
        boolean wasEmpty = old.m_41619_();
        boolean nowHasItem = !stack.m_41619_();
        itemHandler.setStackInSlot(physicalSlot, stack);
        if (wasEmpty && nowHasItem) {
            if (player.m_9236_().f_46443_) {
                player.m_9236_().m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0f, 1.0f, false);
            }
        }
    }
}
