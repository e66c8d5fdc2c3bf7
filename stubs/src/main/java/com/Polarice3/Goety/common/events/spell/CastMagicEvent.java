// Stand-in for the Goety mod's com.Polarice3.Goety.common.events.spell.CastMagicEvent (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.events.spell;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Event posted when a spell takes effect. */
@Cancelable
public class CastMagicEvent extends LivingEvent {
    private final ItemStack staff;
    private final ISpell spell;

    public CastMagicEvent(LivingEntity caster, ItemStack staff, ISpell spell) {
        super(caster);
        this.staff = staff;
        this.spell = spell;
    }

    public ItemStack getStaff() {
        return this.staff;
    }

    public ISpell getSpell() {
        return this.spell;
    }
}
