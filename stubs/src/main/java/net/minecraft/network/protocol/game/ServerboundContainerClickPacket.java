// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClickPacket (host type; a click in a menu, client to server, with what the client's own run of it changed).
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/**
 * The game's packet keeps the given carried stack and an unmodifiable view of the given map; this
 * stub stores copies of every stack in a new map that callers can change.
 */
public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slotNum;
    private final int buttonNum;
    private final ClickType clickType;
    private final ItemStack carriedItem;
    private final Int2ObjectMap<ItemStack> changedSlots;

    public ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ClickType clickType,
                                           ItemStack carried, Int2ObjectMap<ItemStack> changedSlots) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
        this.carriedItem = carried.m_41777_();
        this.changedSlots = new Int2ObjectOpenHashMap<>();
        changedSlots.forEach((slot, stack) -> this.changedSlots.put((int) slot, stack.m_41777_()));
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSlotNum() {
        return slotNum;
    }

    public int getButtonNum() {
        return buttonNum;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }

    public Int2ObjectMap<ItemStack> getChangedSlots() {
        return changedSlots;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.handleContainerClick(this);
    }
}
