/*
 * Exposes the SoundManager's sound engine field through NihilAppleAudio.ManagerAccess, so the
 * audio code can reach the engine and its channels.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleAudio;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface NihilAppleSoundManagerMixin extends NihilAppleAudio.ManagerAccess {

    @Accessor("soundEngine")
    @Override
    SoundEngine goeticlegacy$nihilAppleEngine();
}
