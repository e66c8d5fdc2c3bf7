// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.CommandFocus (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CommandFocus extends MagicFocus {
    public static final String SERVANT = "Servant";
    public static final String SERVANT_CLIENT = "ServantClient";

    public CommandFocus(ISpell spell) {
        super(spell);
    }

    public static boolean hasServant(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128403_(SERVANT);
    }

    public static LivingEntity getServant(ItemStack stack) {
        if (!hasServant(stack)) {
            return null;
        }
        Entity entity = findEntity(stack.m_41783_().m_128342_(SERVANT));
        return entity instanceof LivingEntity living ? living : null;
    }

    public static void setServant(CompoundTag tag, LivingEntity servant) {
        tag.m_128362_(SERVANT, servant.m_20148_());
        tag.m_128405_(SERVANT_CLIENT, servant.m_19879_());
    }
}
