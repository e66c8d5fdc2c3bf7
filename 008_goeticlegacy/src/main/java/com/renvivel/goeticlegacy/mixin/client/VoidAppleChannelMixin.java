/*
 * Scales a sound source's gain and can attach an EFX lowpass filter, keeping enough state per
 * channel to undo both. The sound engine mixin pushes gain and high-frequency values into each
 * channel. The setVolume hooks keep the remembered base gain in step with vanilla volume changes,
 * and destroy undoes everything before vanilla tears the source down.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.mojang.blaze3d.audio.Channel;
import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleAudio;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.EXTEfx;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Capability-checked gain and EFX lowpass handling on vanilla source wrappers. */
@Mixin(Channel.class)
public abstract class VoidAppleChannelMixin implements VoidAppleAudio.ChannelAccess {
    @Shadow @Final private int f_83642_;

    @Unique private boolean goeticlegacy$voidTouched;
    @Unique private boolean goeticlegacy$voidOwn;
    @Unique private float goeticlegacy$voidBase;
    @Unique private float goeticlegacy$voidGain = 1.0F;
    @Unique private int goeticlegacy$voidFilter;

    @Override public void goeticlegacy$voidAppleMix(boolean own, float gain, float hf) {
        // A channel newly marked as own drops any mix already applied. The own flag then stays set
        // until destroy, so own channels ignore every later call.
        if (own && !goeticlegacy$voidOwn) goeticlegacy$voidClear();
        goeticlegacy$voidOwn |= own; if (goeticlegacy$voidOwn) return;
        // An untouched channel given neutral values costs no OpenAL calls.
        if (!goeticlegacy$voidTouched && gain == 1.0F && hf == 1.0F) return;
        if (!goeticlegacy$voidTouched) {
            // The gain is read once, before the first change, so later calls multiply the original
            // level rather than an already scaled one.
            goeticlegacy$voidBase = AL10.alGetSourcef(f_83642_, AL10.AL_GAIN);
            goeticlegacy$voidTouched = true;
        }
        goeticlegacy$voidGain = gain;
        AL10.alSourcef(f_83642_, AL10.AL_GAIN, goeticlegacy$voidBase * gain);
        // The filter is created lazily, at most once per channel, and only when highs are being
        // cut, lowpass is allowed and the device reports EFX.
        if (hf < 0.999F && goeticlegacy$voidFilter == 0 && VoidAppleAudio.lowpassAllowed()
                && ALC.getCapabilities().ALC_EXT_EFX) {
            goeticlegacy$voidFilter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(goeticlegacy$voidFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        }
        if (goeticlegacy$voidFilter != 0) {
            EXTEfx.alFilterf(goeticlegacy$voidFilter, EXTEfx.AL_LOWPASS_GAIN, 1.0F);
            // Lowpass gain 1 leaves the overall level alone. The high-frequency gain is floored at
            // 0.001, so an hf of 0 becomes 0.001.
            EXTEfx.alFilterf(goeticlegacy$voidFilter, EXTEfx.AL_LOWPASS_GAINHF, Math.max(0.001F, hf));
            AL10.alSourcei(f_83642_, EXTEfx.AL_DIRECT_FILTER, goeticlegacy$voidFilter);
        }
        // Neutral values undo the mix, deleting the filter and returning the channel to untouched.
        if (gain == 1.0F && hf == 1.0F) goeticlegacy$voidClear();
    }

    @Unique private void goeticlegacy$voidClear() {
        if (goeticlegacy$voidTouched) AL10.alSourcef(f_83642_, AL10.AL_GAIN, goeticlegacy$voidBase);
        if (goeticlegacy$voidFilter != 0) {
            AL10.alSourcei(f_83642_, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
            EXTEfx.alDeleteFilters(goeticlegacy$voidFilter);
        }
        goeticlegacy$voidTouched = false;
        goeticlegacy$voidFilter = 0;
        goeticlegacy$voidGain = 1.0F;
    }

    @Inject(method = "setVolume(F)V", at = @At("HEAD"))
    private void goeticlegacy$voidVolume(float volume, CallbackInfo ci) {
        // With volume 0.8 and gain 0.5, the base becomes 0.8, and the RETURN hook then overwrites
        // vanilla's gain with 0.4.
        if (goeticlegacy$voidTouched) goeticlegacy$voidBase = volume;
    }
    @Inject(method = "setVolume(F)V", at = @At("RETURN"))
    private void goeticlegacy$voidVolumeApplied(float volume, CallbackInfo ci) {
        if (goeticlegacy$voidTouched) AL10.alSourcef(f_83642_, AL10.AL_GAIN,
                volume * goeticlegacy$voidGain);
    }
    @Inject(method = "destroy", at = @At("HEAD"))
    private void goeticlegacy$voidDestroy(CallbackInfo ci) {
        goeticlegacy$voidClear(); goeticlegacy$voidOwn = false;
    }
}
