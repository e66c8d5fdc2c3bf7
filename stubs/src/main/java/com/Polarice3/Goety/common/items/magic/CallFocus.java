// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.CallFocus (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CallFocus extends MagicFocus {
    public static final String SUMMONED = "Summoned";

    public CallFocus(ISpell spell) {
        super(spell);
    }

    public static LivingEntity getSummon(ItemStack stack) {
        return stack.m_41782_() ? getSummon(stack.m_41783_()) : null;
    }

    public static LivingEntity getSummon(CompoundTag tag) {
        Entity entity = tag.m_128403_(SUMMONED) ? findEntity(tag.m_128342_(SUMMONED)) : null;
        return entity instanceof LivingEntity living ? living : null;
    }

    public static void setSummon(ItemStack stack, LivingEntity summon) {
        stack.m_41784_().m_128362_(SUMMONED, summon.m_20148_());
    }
}
