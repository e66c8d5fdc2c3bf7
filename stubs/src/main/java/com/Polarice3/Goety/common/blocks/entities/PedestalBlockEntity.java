// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public class PedestalBlockEntity extends RitualBlockEntity {
    private final ItemStackHandler handler = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            PedestalBlockEntity.this.markNetworkDirty();
        }
    };
    public final LazyOptional<ItemStackHandler> itemStackHandler = LazyOptional.of(() -> this.handler);
    private boolean locked;

    public PedestalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return ForgeCapabilities.ITEM_HANDLER.orEmpty(cap, this.itemStackHandler.cast());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.handler.deserializeNBT(tag.m_128469_("Inventory"));
        this.locked = tag.m_128471_("Locked");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Inventory", this.handler.serializeNBT());
        tag.m_128379_("Locked", this.locked);
    }

    /** The update tag sent to the clients (with the chunk and each network update): the saved items and lock. */
    @Override
    public CompoundTag m_5995_() {
        return this.m_187480_();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
