/*
 * Saves one virtual casting staff as an item-stack compound inside the scroll's own NBT and reads
 * it back. getStaff and setStaff accept only a single staff that VirtualCastingStaff.supports,
 * while hasStoredData only checks that the key exists. A stored staff that later fails the check
 * is therefore still reported as present but read back as empty.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.renvivel.goeticlegacy.utils.goety.VirtualCastingStaff;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 邪恶典籍内部虚拟施术杖的NBT存取。
 * 神杖以物品栈NBT的形式存储在邪恶典籍物品自身的NBT中，键名为 {@value #STAFF_TAG}。
 */
public final class UnholyScrollStaffStorage {
    private static final String STAFF_TAG = "goeticlegacy:unholy_scroll_staff";

    private UnholyScrollStaffStorage() {
    }

    /**
     * 从典籍NBT中读取神杖。
     *
     * @param scroll 邪恶典籍物品栈
     * @return 神杖物品栈，或空栈
     */
    public static ItemStack getStaff(ItemStack scroll) {
        CompoundTag tag = scroll.m_41783_();
        if (tag == null || !tag.m_128425_(STAFF_TAG, 10)) {
            return ItemStack.f_41583_;
        }
        // A stored stack that is read back with a count other than 1, or that is no longer
        // supported, returns empty, though the stored data stays in place.
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_(STAFF_TAG).m_6426_());
        return stack.m_41613_() == 1 && VirtualCastingStaff.supports(stack) ? stack : ItemStack.f_41583_;
    }

    /**
     * 判断典籍NBT中是否存储了神杖数据。
     *
     * @param scroll 邪恶典籍物品栈
     * @return 是否存在神杖数据
     */
    public static boolean hasStoredData(ItemStack scroll) {
        CompoundTag tag = scroll.m_41783_();
        return tag != null && tag.m_128441_(STAFF_TAG);
    }

    /**
     * 将神杖存入典籍NBT，或清除神杖数据。
     *
     * @param scroll 邪恶典籍物品栈
     * @param staff  神杖物品栈；传入空栈则清除存储数据
     */
    public static void setStaff(ItemStack scroll, ItemStack staff) {
        // An empty stack removes the stored staff. An invalid one throws, so callers must check
        // the staff before storing it.
        if (staff.m_41619_()) {
            scroll.m_41749_(STAFF_TAG);
        } else if (staff.m_41613_() == 1 && VirtualCastingStaff.supports(staff)) {
            scroll.m_41700_(STAFF_TAG, staff.m_41739_(new CompoundTag()));
        } else {
            throw new IllegalArgumentException("Invalid Unholy Scroll staff");
        }
    }
}
