/*
 * Lets the Nihil Apple audio push one gain and damping pair to every active channel, and tells it
 * when the sound engine is destroyed. Each channel that carries the channel mixin receives the
 * values as a non-owner. It then applies them unless it has been marked as owner.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleAudio;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class NihilAppleSoundEngineMixin implements NihilAppleAudio.EngineAccess {

    @Shadow
    @Final
    private ChannelAccess f_120224_;

    @Override
    public void goeticlegacy$nihilAppleMix(float gain, float damping) {
        // Channels that do not implement ChannelAccess are skipped. Passing false never grants
        // ownership, so owner channels keep their own state.
        f_120224_.m_120137_(sources -> sources.forEach(source -> {
            if (source instanceof NihilAppleAudio.ChannelAccess access) {
                access.goeticlegacy$nihilAppleMix(false, gain, damping);
            }
        }));
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void goeticlegacy$nihilAppleDestroy(CallbackInfo ci) {
        // Runs at the start of destroy so the audio side learns the device is going away before
        // channels are torn down.
        NihilAppleAudio.deviceLost();
    }
}
