/*
 * Marks and tests the armor that NamelessArmorEffects gives to servants. create writes a version-1
 * compound under KEY with a fresh issue UUID, the owner and servant UUIDs and the slot name;
 * isIssued accepts a stack only when those fields check out. completed reads the completion flag
 * from servant persistent data. reinforce uses isRestricted to set m_21409_ to zero for issued or
 * lantern-tagged gear. replaceable and suitable decide which slots may receive a piece.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.entities.ally.Summoned;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NamelessIssuedArmor {
    public static final String KEY =
        "goeticlegacy:nameless_issued_armor";
    public static final String COMPLETE =
        "goeticlegacy:nameless_armor_completed";
    /**
     * completed treats this key like COMPLETE, so either one marks a servant done.
     */
    public static final String LEGACY_COMPLETE =
        "goeticlegacy:illusion_lantern_armor_equipped";

    private NamelessIssuedArmor() {
    }

    /**
     * Writes COMPLETE when LEGACY_COMPLETE is set but leaves LEGACY_COMPLETE in place; the result
     * is COMPLETE's value.
     */
    public static boolean completed(Summoned servant) {
        CompoundTag data = servant.getPersistentData();
        if (data.m_128471_(LEGACY_COMPLETE)) {
            data.m_128379_(COMPLETE, true);
        }
        return data.m_128471_(COMPLETE);
    }

    public static boolean isIssued(ItemStack stack) {
        // Tag type 10 is an NBT compound, so a KEY stored as any other type is rejected.
        if (stack.m_41619_() || stack.m_41783_() == null
            || !stack.m_41783_().m_128425_(KEY, 10)) {
            return false;
        }

        CompoundTag origin = stack.m_41783_().m_128469_(KEY);
        // Only version 1 passes. issue, owner and servant must each pass m_128403_, and the slot
        // string must be one of the four names in the set.
        return origin.m_128451_("version") == 1
            && origin.m_128403_("issue")
            && origin.m_128403_("owner")
            && origin.m_128403_("servant")
            && Set.of("head", "chest", "legs", "feet")
            .contains(origin.m_128461_("slot"));
    }

    public static boolean isRestricted(ItemStack stack) {
        // Also restricts stacks carrying the boolean goeticlegacy:illusion_lantern_armor, without
        // the origin checks isIssued applies.
        return isIssued(stack)
            || !stack.m_41619_() && stack.m_41783_() != null && stack
            .m_41783_().m_128471_("goeticlegacy:illusion_lantern_armor");
    }

    /**
     * isIssued accepts the result only when slot.m_20751_() yields one of its four names. The
     * issue UUID is new on each call.
     */
    static ItemStack create(ItemStack template, ServerPlayer owner,
                            Summoned servant, EquipmentSlot slot) {
        ItemStack stack = template.m_255036_(1);
        CompoundTag origin = new CompoundTag();
        origin.m_128405_("version", 1);
        origin.m_128362_("issue", UUID.randomUUID());
        origin.m_128362_("owner", owner.m_20148_());
        origin.m_128362_("servant", servant.m_20148_());
        origin.m_128359_("slot", slot.m_20751_());
        stack.m_41784_().m_128365_(KEY, origin);
        return stack;
    }

    /**
     * Only an empty slot or one of the sixteen Items constants below may be overwritten.
     */
    public static boolean replaceable(ItemStack current) {
        if (current.m_41619_()) {
            return true;
        }
        return current.m_150930_(Items.f_42407_)
            || current.m_150930_(Items.f_42408_)
            || current.m_150930_(Items.f_42462_)
            || current.m_150930_(Items.f_42463_)
            || current.m_150930_(Items.f_42476_)
            || current.m_150930_(Items.f_42477_)
            || current.m_150930_(Items.f_42478_)
            || current.m_150930_(Items.f_42479_)
            || current.m_150930_(Items.f_42464_)
            || current.m_150930_(Items.f_42465_)
            || current.m_150930_(Items.f_42466_)
            || current.m_150930_(Items.f_42467_)
            || current.m_150930_(Items.f_42468_)
            || current.m_150930_(Items.f_42469_)
            || current.m_150930_(Items.f_42470_)
            || current.m_150930_(Items.f_42471_);
    }

    /**
     * The slot must pass m_254934_ and canWearArmorSlot before the class check runs.
     */
    public static boolean suitable(Summoned servant, EquipmentSlot slot) {
        if (!slot.m_254934_() || !servant.canWearArmorSlot(slot)) {
            return false;
        }
        // Haunted armor servants never receive issued armor
        for (Class<?> type = servant.getClass(); type != null;
             type = type.getSuperclass()) {
            // Comparing names along the whole superclass chain also excludes subclasses of either
            // named class, without a compile-time reference to them.
            if (type.getName()
                    .equals("com.Polarice3.Goety.common.entities.ally"
                        + ".undead.HauntedArmorServant")
                || type.getName()
                    .equals("com.Polarice3.Goety.common.entities.ally"
                        + ".Summoned.HauntedArmorServant")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visits every EquipmentSlot but acts only on those passing m_254934_, the same filter
     * suitable uses.
     */
    public static void reinforce(Summoned servant) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_254934_() && isRestricted(servant.m_6844_(slot))) {
                servant.m_21409_(slot, 0.0F);
            }
        }
    }
}
