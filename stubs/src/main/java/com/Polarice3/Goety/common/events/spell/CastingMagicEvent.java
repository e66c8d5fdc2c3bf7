// Stand-in for the Goety mod's com.Polarice3.Goety.common.events.spell.CastingMagicEvent (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.events.spell;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Event posted every tick a caster keeps casting a spell. */
public class CastingMagicEvent extends SpellEventBase {
    private final int castingTime;

    public CastingMagicEvent(LivingEntity caster, ItemStack staff, ISpell spell, int castingTime) {
        super(caster, staff, spell);
        this.castingTime = castingTime;
    }

    public int castingTime() {
        return this.castingTime;
    }
}
