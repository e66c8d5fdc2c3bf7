/*
 * Records, on the server, a LanternSoulAmbient snapshot for each ambient sound a Mob plays. The
 * latest snapshot is exposed through the LanternSoulAmbient.Source interface that this mixin adds
 * to Mob.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulAmbient;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Mob.class)
public abstract class LanternSoulAmbientMixin implements LanternSoulAmbient.Source {
    /**
     * Holds only the latest snapshot. It stays null on the client and is replaced on each
     * server-side ambient sound.
     */
    @Unique
    @Nullable
    private LanternSoulAmbient goeticlegacy$lastAmbient;

    @WrapOperation(method = "playAmbientSound()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;playSound(Lnet/minecraft/sounds/SoundEvent;FF)V"))
    private void goeticlegacy$observeAmbient(Mob entity, SoundEvent sound, float volume, float pitch, Operation<Void> original) {
        // The sound plays first, so the observation below cannot stop it.
        original.call(entity, sound, volume, pitch);
        if (entity.m_9236_().f_46443_) return;
        try {
            goeticlegacy$lastAmbient = LanternSoulAmbient.observed(entity, sound, volume, pitch);
        } catch (RuntimeException optionalVisualFailure) {
            // A failed observation clears the snapshot rather than leaving the previous sound's
            // snapshot in place.
            goeticlegacy$lastAmbient = null;
        }
    }

    @Override
    @Nullable
    public LanternSoulAmbient goeticlegacy$ambientSnapshot() {
        return goeticlegacy$lastAmbient;
    }
}
