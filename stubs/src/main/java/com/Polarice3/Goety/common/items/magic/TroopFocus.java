// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.magic.TroopFocus (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.magic;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class TroopFocus extends MagicFocus {
    public static final String SUMMON_TYPE = "Summon Type";

    public TroopFocus(ISpell spell) {
        super(spell);
    }

    public static EntityType<?> getSummonType(ItemStack stack) {
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(SUMMON_TYPE)) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(stack.m_41783_().m_128461_(SUMMON_TYPE));
        return id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    public static void setSummonType(ItemStack stack, EntityType<?> type) {
        stack.m_41784_().m_128359_(SUMMON_TYPE, String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(type)));
    }
}
