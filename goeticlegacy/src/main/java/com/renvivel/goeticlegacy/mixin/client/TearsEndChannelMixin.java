/*
 * Adds a reversible OpenAL effect to a sound Channel. Attach routes the source's auxiliary send to
 * an echo slot for portal sounds or a reverb slot otherwise, adjusts the gain, and gives ordinary
 * sounds a lowpass direct filter. Clear restores the saved gain and direct filter and detaches the
 * send, and it runs automatically before destroy. The attached flag makes repeat calls to either
 * method do nothing, and TearsEndEfxState tracks each channel while it is attached.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.mojang.blaze3d.audio.Channel;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndChannelAccess;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndEfxState;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.EXTEfx;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class TearsEndChannelMixin implements TearsEndChannelAccess {
    @Shadow @Final
    private int f_83642_;

    /**
     * Guards against a second attach, which would overwrite the saved originals with already
     * modified values.
     */
    @Unique private boolean goeticlegacy$attached;
    @Unique private float goeticlegacy$originalGain;
    @Unique private int goeticlegacy$originalDirectFilter;

    @Override
    public void goeticlegacy$attachTearsEndFilter(boolean portal) {
        if (this.goeticlegacy$attached) {
            return;
        }

        // When no slot is available, the method returns at AL_NONE and the channel stays untouched
        // and unattached.
        int slot = portal ? TearsEndEfxState.ensureEchoSlot() : TearsEndEfxState.ensureReverbSlot();
        if (slot == AL10.AL_NONE) {
            return;
        }

        // The originals are read before any change so that clear can restore them exactly.
        this.goeticlegacy$originalGain = AL10.alGetSourcef(this.f_83642_, AL10.AL_GAIN);
        this.goeticlegacy$originalDirectFilter = AL10.alGetSourcei(this.f_83642_, EXTEfx.AL_DIRECT_FILTER);

        float gain = portal
            ? TearsEndEfxState.portalGain(this.goeticlegacy$originalGain)
            : TearsEndEfxState.ordinaryGain(this.goeticlegacy$originalGain);
        AL10.alSourcef(this.f_83642_, AL10.AL_GAIN, gain);

        // Portal sounds keep their existing direct filter; only ordinary sounds get the lowpass.
        if (!portal) {
            AL10.alSourcei(this.f_83642_, EXTEfx.AL_DIRECT_FILTER,
                TearsEndEfxState.ensureLowpassFilter());
        }

        // Connects send 0 of the source to the chosen effect slot, with no filter on that send.
        AL11.alSource3i(this.f_83642_, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, 0, 0);
        this.goeticlegacy$attached = true;
        TearsEndEfxState.recordSource(portal);
        TearsEndEfxState.track(this);
    }

    @Override
    public void goeticlegacy$clearTearsEndFilter() {
        if (!this.goeticlegacy$attached) {
            return;
        }

        // The send is detached first; the direct filter and gain then return to the values saved
        // at attach.
        AL11.alSource3i(this.f_83642_, EXTEfx.AL_AUXILIARY_SEND_FILTER, AL10.AL_NONE, 0, 0);
        AL10.alSourcei(this.f_83642_, EXTEfx.AL_DIRECT_FILTER, this.goeticlegacy$originalDirectFilter);
        AL10.alSourcef(this.f_83642_, AL10.AL_GAIN, this.goeticlegacy$originalGain);
        this.goeticlegacy$attached = false;
        TearsEndEfxState.untrack(this);
    }

    /**
     * Clearing at the head of destroy restores the source and untracks the channel before destroy
     * runs. If the channel was never attached, clear does nothing.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void goeticlegacy$clearBeforeDestroy(CallbackInfo callback) {
        this.goeticlegacy$clearTearsEndFilter();
    }
}
