/*
 * Five-slot item handler bound to a book stack that holds head, chest, legs and feet armour plus
 * an axe. Slot validation follows the equipment slot the game assigns to each item. Every content
 * change toggles a flag in the book's tag so that the book's data changes too. get recovers the
 * handler from the book's item-handler capability, and applyTo copies the stored gear onto a Mob.
 */
package com.renvivel.goeticlegacy.common.item.book.equipment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 阿尔瓦拉师长装备处理器
 * 提供独立的5槽位存储，绑定于书籍物品
 */
public class VizierEquipmentHandler extends ItemStackHandler {
    
    /**
     * Slot indices 0 to 3 are armour and 4 is the weapon. SLOT_COUNT must stay one past the
     * highest index, since it sizes the handler.
     */
    public static final int SLOT_HEAD = 0;
    public static final int SLOT_CHEST = 1;
    public static final int SLOT_LEGS = 2;
    public static final int SLOT_FEET = 3;
    public static final int SLOT_WEAPON = 4;
    public static final int SLOT_COUNT = 5;
    
    /**
     * The book whose tag is toggled when this handler's contents change.
     */
    private final ItemStack bookStack;
    
    public VizierEquipmentHandler(ItemStack bookStack) {
        super(SLOT_COUNT);
        this.bookStack = bookStack;
    }
    
    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        // Empty stacks are never valid for any slot.
        if (stack.m_41619_()) return false;
        
        // Armour slots accept only items the game assigns to the matching equipment slot, so for
        // example a helmet fits only SLOT_HEAD.
        EquipmentSlot equipSlot = Mob.m_147233_(stack);
        return switch (slot) {
            case SLOT_HEAD -> equipSlot == EquipmentSlot.HEAD;
            case SLOT_CHEST -> equipSlot == EquipmentSlot.CHEST;
            case SLOT_LEGS -> equipSlot == EquipmentSlot.LEGS;
            case SLOT_FEET -> equipSlot == EquipmentSlot.FEET;
            // The weapon slot accepts only AxeItem instances, regardless of the item's assigned
            // slot.
            case SLOT_WEAPON -> stack.m_41720_() instanceof AxeItem;
            default -> false;
        };
    }
    
    @Override
    protected void onContentsChanged(int slot) {
        // 翻转标记，使书籍NBT发生变化
        CompoundTag nbt = bookStack.m_41784_();
        // Toggling rather than setting true means each change flips the value, false to true and
        // then back to false, so the book's tag differs after every change.
        boolean previous = nbt.m_128471_("goeticlegacy-vizier-dirty");
        nbt.m_128379_("goeticlegacy-vizier-dirty", !previous);
    }
    
    /**
     * 从书籍ItemStack获取装备处理器
     */
    @Nullable
    public static VizierEquipmentHandler get(ItemStack stack) {
        // An absent capability or a handler of another type both yield null.
        IItemHandler h = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (h instanceof VizierEquipmentHandler e) return e;
        return null;
    }
    
    /**
     * 将装备状态应用到实体
     */
    public void applyTo(Mob entity) {
        // Empty slots are skipped, so the entity keeps any gear it already wears there.
        setIfPresent(entity, EquipmentSlot.HEAD, getStackInSlot(SLOT_HEAD));
        setIfPresent(entity, EquipmentSlot.CHEST, getStackInSlot(SLOT_CHEST));
        setIfPresent(entity, EquipmentSlot.LEGS, getStackInSlot(SLOT_LEGS));
        setIfPresent(entity, EquipmentSlot.FEET, getStackInSlot(SLOT_FEET));
        setIfPresent(entity, EquipmentSlot.MAINHAND, getStackInSlot(SLOT_WEAPON));
    }
    
    private static void setIfPresent(Mob entity, EquipmentSlot slot, ItemStack stack) {
        if (!stack.m_41619_()) {
            // A copy is given to the entity so that it does not share the stored stack.
            entity.m_8061_(slot, stack.m_41777_());
            // The drop chance for that slot is set to 0, so gear placed this way is not dropped by
            // the entity.
            entity.m_21409_(slot, 0.0f);
        }
    }
}
