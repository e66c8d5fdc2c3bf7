/*
 * Lets the void apple audio push one gain and one high-frequency value into every channel reached
 * through the engine's f_120224_, and reports device loss when the engine is destroyed.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleAudio;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the void apple mix to every channel the vanilla engine manages. */
@Mixin(SoundEngine.class)
public abstract class VoidAppleSoundEngineMixin implements VoidAppleAudio.EngineAccess {
    @Shadow @Final private ChannelAccess f_120224_;

    @Override public void goeticlegacy$voidAppleMix(float gain, float hf) {
        f_120224_.m_120137_(channels -> channels.forEach(c -> {
            // Channels that do not implement the channel interface are skipped. The rest get
            // own=false, so channels already marked as own keep their sound.
            if (c instanceof VoidAppleAudio.ChannelAccess a)
                a.goeticlegacy$voidAppleMix(false, gain, hf);
        }));
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void goeticlegacy$voidAppleDestroy(CallbackInfo ci) {
        // Runs at HEAD, before vanilla shuts the engine down.
        VoidAppleAudio.deviceLost();
    }
}
