// Stand-in for the Goety mod's com.Polarice3.Goety.common.events.spell.GoetyEventFactory (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.events.spell;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** Posts the spell events on the Forge bus. */
public class GoetyEventFactory {
    /** Returns the spell to go on with, or null when the start was cancelled. */
    public static ISpell onStartSpell(LivingEntity caster, ItemStack staff, ISpell spell) {
        return MinecraftForge.EVENT_BUS.post(new StartMagicEvent(caster, staff, spell)) ? null : spell;
    }

    public static ISpell onCastingSpell(LivingEntity caster, ItemStack staff, ISpell spell, int age) {
        MinecraftForge.EVENT_BUS.post(new CastingMagicEvent(caster, staff, spell, age));
        return spell;
    }

    public static ISpell onCastSpell(LivingEntity caster, ItemStack staff, ISpell spell) {
        return MinecraftForge.EVENT_BUS.post(new CastMagicEvent(caster, staff, spell)) ? null : spell;
    }
}
