// Stand-in for no Goety type: a helper with the caster's staff and spell carried by the Goety spell event stand-ins.
package com.Polarice3.Goety.common.events.spell;

import com.Polarice3.Goety.api.magic.ISpell;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

/** A spell event of a caster: the staff it uses and the spell. Cancelable only where a subclass says so. */
public abstract class SpellEventBase extends LivingEvent {
    private final ItemStack staff;
    private final ISpell spell;

    protected SpellEventBase(LivingEntity caster, ItemStack staff, ISpell spell) {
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
