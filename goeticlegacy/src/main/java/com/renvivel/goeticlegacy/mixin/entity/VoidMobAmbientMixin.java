/*
 * Wraps the single playSound call in Mob.playAmbientSound. When every guard holds, the sound goes
 * out as a PacketNihilVocal to clients tracking the mob and the local playSound is skipped. In
 * every other case the original call runs unchanged.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVocal;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * On the server, replaces the ambient sound of void-marked, non-silent mobs with a
 * {@link PacketNihilVocal} sent to tracking clients, as long as volume and pitch are sane.
 */
@Mixin(Mob.class)
public abstract class VoidMobAmbientMixin {
    @WrapOperation(
            method = "playAmbientSound()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;playSound(Lnet/minecraft/sounds/SoundEvent;FF)V"),
            require = 1,
            allow = 1
    )
    private void voidAudio$ambient(Mob mob, SoundEvent sound, float volume, float pitch,
                                   Operation<Void> original) {
        // Float.isFinite already rejects NaN, and the negated comparisons bound the rest: volume
        // must be 0 to 16 inclusive and pitch above 0 up to 8. For example, pitch 0.0 or volume
        // 16.5 fails, and the vanilla sound plays instead.
        if (!mob.m_9236_().f_46443_ && NihilMarkHelper.isMarked(mob) && !mob.m_20067_()
                && Float.isFinite(volume) && !(volume < 0.0F) && !(volume > 16.0F)
                && Float.isFinite(pitch) && !(pitch <= 0.0F) && !(pitch > 8.0F)) {
            // Besides mob and sound values read through their getters, the packet carries volume,
            // pitch and a new random long drawn on each call.
            ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                    new PacketNihilVocal(mob.m_9236_().m_46472_().m_135782_(), mob.m_19879_(), mob.m_20148_(),
                            sound.m_11660_(), mob.m_5720_(), volume, pitch,
                            ThreadLocalRandom.current().nextLong()));
            return;
        }
        original.call(mob, sound, volume, pitch);
    }
}
