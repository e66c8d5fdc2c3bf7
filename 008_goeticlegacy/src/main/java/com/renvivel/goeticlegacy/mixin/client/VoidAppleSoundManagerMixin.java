/*
 * Gives the void apple audio code the sound manager's engine through a generated accessor.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleAudio;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the vanilla sound engine of the sound manager. */
@Mixin(SoundManager.class)
public interface VoidAppleSoundManagerMixin extends VoidAppleAudio.ManagerAccess {
    /**
     * Reads the soundEngine field and fulfils the ManagerAccess method, so the manager can be cast
     * to that interface.
     */
    @Override @Accessor("soundEngine")
    SoundEngine goeticlegacy$voidAppleEngine();
}
