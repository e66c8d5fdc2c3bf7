package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageGate;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Vetoes forced damage while the Apostle is setting up its second phase; during that
 * setup lifecycle recovery is allowed instead.
 */
@Mixin(value = Apostle.class, remap = false)
public abstract class ApostleForcedDamageGateMixin implements IForcedDamageGate {
    @Shadow(remap = false) public abstract boolean isSettingUpSecond();

    /**
     * The source is ignored; only the second-phase setup flag decides.
     */
    @Override
    public boolean goeticLegacy$allowForcedDamage(DamageSource source) {
        return !isSettingUpSecond();
    }

    /**
     * Always the inverse of the forced damage gate, so recovery is allowed exactly when forced
     * damage is refused.
     */
    @Override
    public boolean goeticLegacy$allowsLifecycleRecovery() {
        return isSettingUpSecond();
    }
}
