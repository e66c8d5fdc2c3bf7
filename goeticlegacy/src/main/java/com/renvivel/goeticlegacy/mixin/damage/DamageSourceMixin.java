/*
 * Adds per-source pierce flags and a captured raw damage amount to every DamageSource, exposed
 * through ITrueDamageSource. Callers set bits with goeticLegacy$markPierce. The injected tag check
 * then makes the source report the matching DamageTypeTags tags as present. goeticLegacy$rawDamage
 * holds an amount stored by other code through goeticLegacy$setRawDamage.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DamageSource.class)
public class DamageSourceMixin implements ITrueDamageSource {

    /**
     * Six flag bits, 0x1 through 0x20, each mapped to one tag in the tag check. Bits are only ever
     * ORed in, and nothing in this class clears them.
     */
    @Unique
    private int goeticLegacy$pierceMask = 0;

    /**
     * -1.0 marks that no raw amount has been stored yet.
     */
    @Unique
    private float goeticLegacy$rawDamage = -1.0F;

    @Override
    public void goeticLegacy$markPierce(int mask) {
        goeticLegacy$pierceMask |= mask;
    }

    @Override
    public boolean goeticLegacy$hasPierceFlag(int flag) {
        return (this.goeticLegacy$pierceMask & flag) != 0;
    }

    @Override
    public int goeticLegacy$getPierceMask() {
        return this.goeticLegacy$pierceMask;
    }

    @Override
    public void goeticLegacy$setRawDamage(float amount) {
        this.goeticLegacy$rawDamage = amount;
    }

    @Override
    public float goeticLegacy$getRawDamage() {
        return this.goeticLegacy$rawDamage;
    }

    /**
     * Intercept tag checks to make the source appear to have the corresponding damage type tag.
     */
    @Inject(method = "is(Lnet/minecraft/tags/TagKey;)Z", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$onIsTagCheck(TagKey<DamageType> tag, CallbackInfoReturnable<Boolean> cir) {
        int mask = this.goeticLegacy$pierceMask;
        // With no flags the injection returns without setting a value, so the normal tag check
        // runs.
        if (mask == 0) {
            return;
        }

        // Full pierce mask (all six flag bits) covers all system tags.
        if ((mask & 0x3f) == 0x3f) {
            // Tags are compared by identity, so only these DamageTypeTags constants match; any
            // other tag falls through to the normal check.
            if (tag == DamageTypeTags.f_268490_ ||
                tag == DamageTypeTags.f_276146_ ||
                tag == DamageTypeTags.f_268738_ ||
                tag == DamageTypeTags.f_273918_ ||
                tag == DamageTypeTags.f_268630_ ||
                tag == DamageTypeTags.f_268437_) {
                cir.setReturnValue(true);
                return;
            }
        } else {
            // Each bit forces true only for its own tag, e.g. a mask of 0x5 makes f_268490_ and
            // f_273918_ report true. No path here forces false.
            if ((mask & 0x1) != 0 && tag == DamageTypeTags.f_268490_) {
                cir.setReturnValue(true);
                return;
            }
            if ((mask & 0x10) != 0 && tag == DamageTypeTags.f_276146_) {
                cir.setReturnValue(true);
                return;
            }
            if ((mask & 0x2) != 0 && tag == DamageTypeTags.f_268738_) {
                cir.setReturnValue(true);
                return;
            }
            if ((mask & 0x4) != 0 && tag == DamageTypeTags.f_273918_) {
                cir.setReturnValue(true);
                return;
            }
            if ((mask & 0x8) != 0 && tag == DamageTypeTags.f_268630_) {
                cir.setReturnValue(true);
                return;
            }
            if ((mask & 0x20) != 0 && tag == DamageTypeTags.f_268437_) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
