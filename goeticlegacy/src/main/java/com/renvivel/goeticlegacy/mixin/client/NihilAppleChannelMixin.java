/*
 * Lets each sound channel have its OpenAL gain scaled and its direct path low-pass filtered while
 * the Nihil Apple effect plays. The first scaling saves the source's own gain as a base. Later
 * calls set gain to base times the multiplier and lazily create an EFX low-pass filter for
 * damping. setVolume hooks keep the base current and reapply the multiplier. A channel flagged as
 * owner is exempt from all of this. A neutral mix (gain 1, damping 1) or destroy restores the base
 * gain and deletes the filter.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.mojang.blaze3d.audio.Channel;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleAudio;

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

@Mixin(Channel.class)
public abstract class NihilAppleChannelMixin implements NihilAppleAudio.ChannelAccess {

    /**
     * OpenAL source id used for every AL call below.
     */
    @Shadow
    @Final
    private int f_83642_;

    /**
     * True once the base gain has been saved and the source's gain is being scaled.
     */
    @Unique
    private boolean goeticlegacy$voidTouched;
    /**
     * Sticky owner flag; it stays set until destroy, and while set every mix request returns
     * early.
     */
    @Unique
    private boolean goeticlegacy$voidOwn;
    @Unique
    private float goeticlegacy$voidBase;
    @Unique
    private float goeticlegacy$voidGain = 1.0F;
    /**
     * EFX filter handle; 0 means no filter has been created.
     */
    @Unique
    private int goeticlegacy$voidFilter;

    @Override
    public void goeticlegacy$nihilAppleMix(boolean owner, float gain, float damping) {
        // On first becoming owner, any scaling already applied is undone so the owner channel
        // plays at its normal gain.
        if (owner && !goeticlegacy$voidOwn) {
            goeticlegacy$voidClear();
        }
        goeticlegacy$voidOwn |= owner;
        if (goeticlegacy$voidOwn) {
            return;
        }
        // A neutral request on an untouched channel changes nothing and makes no AL calls.
        if (!goeticlegacy$voidTouched && gain == 1.0F && damping == 1.0F) {
            return;
        }
        if (!goeticlegacy$voidTouched) {
            goeticlegacy$voidBase = AL10.alGetSourcef(f_83642_, AL10.AL_GAIN);
            goeticlegacy$voidTouched = true;
        }
        goeticlegacy$voidGain = gain;
        AL10.alSourcef(f_83642_, AL10.AL_GAIN, goeticlegacy$voidBase * gain);
        // The filter is created only once, only for damping below 0.999, and only when lowpass is
        // allowed and the device supports EFX; otherwise only gain is scaled.
        if (damping < 0.999F && goeticlegacy$voidFilter == 0 && NihilAppleAudio.lowpassAllowed()
                && ALC.getCapabilities().ALC_EXT_EFX) {
            goeticlegacy$voidFilter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(goeticlegacy$voidFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        }
        if (goeticlegacy$voidFilter != 0) {
            EXTEfx.alFilterf(goeticlegacy$voidFilter, EXTEfx.AL_LOWPASS_GAIN, 1.0F);
            // Damping 0 is raised to 0.001, so the high-frequency gain never reaches zero.
            EXTEfx.alFilterf(goeticlegacy$voidFilter, EXTEfx.AL_LOWPASS_GAINHF, Math.max(0.001F, damping));
            AL10.alSourcei(f_83642_, EXTEfx.AL_DIRECT_FILTER, goeticlegacy$voidFilter);
        }
        // Returning to neutral restores the saved gain and deletes the filter, so an untouched
        // channel costs nothing.
        if (gain == 1.0F && damping == 1.0F) {
            goeticlegacy$voidClear();
        }
    }

    @Unique
    private void goeticlegacy$voidClear() {
        if (goeticlegacy$voidTouched) {
            AL10.alSourcef(f_83642_, AL10.AL_GAIN, goeticlegacy$voidBase);
        }
        if (goeticlegacy$voidFilter != 0) {
            AL10.alSourcei(f_83642_, EXTEfx.AL_DIRECT_FILTER, 0);
            EXTEfx.alDeleteFilters(goeticlegacy$voidFilter);
        }
        goeticlegacy$voidTouched = false;
        goeticlegacy$voidFilter = 0;
        goeticlegacy$voidGain = 1.0F;
    }

    /**
     * Runs before vanilla sets the volume, so an outside volume change becomes the new base
     * instead of being lost.
     */
    @Inject(method = "setVolume(F)V", at = @At("HEAD"))
    private void goeticlegacy$voidVolume(float volume, CallbackInfo ci) {
        if (goeticlegacy$voidTouched) goeticlegacy$voidBase = volume;
    }

    @Inject(method = "setVolume(F)V", at = @At("RETURN"))
    private void goeticlegacy$voidVolumeApplied(float volume, CallbackInfo ci) {
        // Runs after vanilla has set the raw volume and replaces it with the scaled one: volume
        // 0.8 with multiplier 0.5 gives 0.4.
        if (goeticlegacy$voidTouched) AL10.alSourcef(f_83642_, AL10.AL_GAIN, volume * goeticlegacy$voidGain);
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void goeticlegacy$voidDestroy(CallbackInfo ci) {
        goeticlegacy$voidClear();
        goeticlegacy$voidOwn = false;
    }
}
