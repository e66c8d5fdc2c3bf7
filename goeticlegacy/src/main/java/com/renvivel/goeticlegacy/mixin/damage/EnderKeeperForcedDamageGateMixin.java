/*
 * Implements IForcedDamageGate on Goety's EnderKeeper boss, answering each forced-damage query
 * from the boss's own isIntro() and ignoring the damage source. remap = false on the mixin and the
 * shadow keeps isIntro matched by its plain name.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageGate;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Vetoes forced damage while the EnderKeeper is in its intro.
 */
@Mixin(value = EnderKeeper.class, remap = false)
public abstract class EnderKeeperForcedDamageGateMixin implements IForcedDamageGate {
    @Shadow(remap = false) public abstract boolean isIntro();

    @Override
    public boolean goeticLegacy$allowForcedDamage(DamageSource source) {
        return !isIntro();
    }
}
