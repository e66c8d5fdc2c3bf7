// Stand-in for Forge's net.minecraftforge.items.wrapper.EntityEquipmentInvWrapper (host type; an item handler over an entity's equipment slots).
package net.minecraftforge.items.wrapper;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

public abstract class EntityEquipmentInvWrapper implements IItemHandlerModifiable {
    protected final LivingEntity entity;
    protected final List<EquipmentSlot> slots;

    /**
     * Takes the equipment slots as a list, whereas Forge's constructor takes an equipment slot
     * type and gathers the slots of that type itself.
     */
    protected EntityEquipmentInvWrapper(LivingEntity entity, List<EquipmentSlot> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    @Override
    public int getSlots() {
        return slots.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return entity.m_6844_(slots.get(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStackHandler view = view(slot);
        ItemStack rest = view.insertItem(0, stack, simulate);
        if (!simulate) setStackInSlot(slot, view.getStackInSlot(0));
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStackHandler view = view(slot);
        ItemStack taken = view.extractItem(0, amount, simulate);
        if (!simulate) setStackInSlot(slot, view.getStackInSlot(0));
        return taken;
    }

    private ItemStackHandler view(int slot) {
        ItemStackHandler view = new ItemStackHandler(1);
        view.setStackInSlot(0, getStackInSlot(slot).m_41777_());
        return view;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        entity.m_8061_(slots.get(slot), stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
