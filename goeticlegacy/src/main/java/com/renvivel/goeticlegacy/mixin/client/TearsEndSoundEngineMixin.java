/*
 * Lets TearsEndSoundEngineAccess callers act on the sound engine's channels and tells the Tears
 * End sound filter when the engine is destroyed. Both access methods hand a callback to
 * f_120224_.m_120137_, which receives the channel collection: attaching skips all channels while
 * TearsEndSoundFilter.isActive() is false, and clearing ignores the channels and calls
 * TearsEndEfxState.clearAllOnAudioThread(). The destroy hook passes this engine to the filter
 * before destroy's own body runs.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndChannelAccess;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndEfxState;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndSoundEngineAccess;
import com.renvivel.goeticlegacy.client.visual.tearsend.TearsEndSoundFilter;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class TearsEndSoundEngineMixin implements TearsEndSoundEngineAccess {
    @Shadow @Final private ChannelAccess f_120224_;

    @Override
    public void goeticlegacy$attachTearsEndExistingSources() {
        f_120224_.m_120137_(channels -> channels.forEach(channel -> {
            // The active check is made per channel inside the callback, so it reflects the filter
            // state when the callback runs, not when attaching was requested.
            if (!TearsEndSoundFilter.isActive()) {
                return;
            }
            if (channel instanceof TearsEndChannelAccess access) {
                access.goeticlegacy$attachTearsEndFilter(false);
            }
        }));
    }

    @Override
    public void goeticlegacy$clearTearsEndSources() {
        f_120224_.m_120137_(channels -> TearsEndEfxState.clearAllOnAudioThread());
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void goeticlegacy$tearsEndEngineDestroy(CallbackInfo ci) {
        TearsEndSoundFilter.engineDestroyed((SoundEngine)(Object)this);
    }
}
