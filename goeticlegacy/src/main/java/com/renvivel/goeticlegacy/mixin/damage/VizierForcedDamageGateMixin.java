/*
 * Adds the IForcedDamageGate check to the Goety Vizier, allowing forced damage only when its
 * invulnerability timer has run out.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageGate;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = Vizier.class, remap = false)
public abstract class VizierForcedDamageGateMixin implements IForcedDamageGate {
    @Shadow(remap = false)
    public abstract int getInvulnerableTicks();

    @Override
    public boolean goeticLegacy$allowForcedDamage(DamageSource source) {
        // The source is ignored; for example, 20 invulnerable ticks gives false, and 0 gives true.
        return this.getInvulnerableTicks() <= 0;
    }
}
