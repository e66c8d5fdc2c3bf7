/*
 * Plays a single player-bound ambient loop that fades in over 3 ticks and can fade out over 20
 * ticks or stop at once. The static start and stop methods track at most one instance in
 * activeInstance under the class lock, while each instance's tick drives its own volume ramp and
 * releases the slot when it ends.
 */
package com.renvivel.goeticlegacy.client.audio;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class BuildingLoopSound extends AbstractTickableSoundInstance {

    @Nullable
    private static BuildingLoopSound activeInstance;

    private final Player player;
    private final float fullVolume;
    private boolean fadingIn = true;
    private boolean fadingOut = false;
    private int fadeTicks = 0;
    private static final int FADE_IN_TICKS = 3;
    private static final int FADE_OUT_TICKS = 20;

    public BuildingLoopSound(SoundEvent soundEvent, Player player, float volume) {
        super(soundEvent, SoundSource.AMBIENT, SoundInstance.m_235150_());
        this.player = player;
        this.fullVolume = volume;
        // Starts almost silent so the fade-in ramps up from there to fullVolume.
        this.f_119573_ = 0.001F;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119582_ = true;
        this.f_119575_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119577_ = 0.0;
    }

    @Override
    public void m_7788_() {
        if (this.player.m_213877_() || !this.player.m_6084_()) {
            this.m_119609_();
            clearActiveInstance();
            return;
        }

        net.minecraft.client.Minecraft.m_91087_().m_91397_().m_120186_();

        // Fade-out is checked first, so it overrides a fade-in still in progress. At the default
        // 0.7, tick 5 gives 0.7 × (1 − 5/20) = 0.525 and tick 20 ends the sound; the first
        // fade-out tick is always 0.95 × fullVolume, whatever the current level.
        if (this.fadingOut) {
            this.fadeTicks++;
            float fadeProgress = Math.max(0.0F, 1.0F - this.fadeTicks / (float) FADE_OUT_TICKS);
            this.f_119573_ = this.fullVolume * fadeProgress;

            if (this.fadeTicks >= FADE_OUT_TICKS) {
                this.m_119609_();
                clearActiveInstance();
            }
        } else if (this.fadingIn) {
            this.fadeTicks++;
            // At 0.7, tick 1 gives about 0.233 and tick 3 reaches full volume and ends the
            // fade-in.
            float fadeProgress = Math.min(1.0F, this.fadeTicks / (float) FADE_IN_TICKS);
            this.f_119573_ = this.fullVolume * fadeProgress;

            if (this.fadeTicks >= FADE_IN_TICKS) {
                this.fadingIn = false;
            }
        }
    }

    public void requestFadeOut() {
        this.fadingOut = true;
        this.fadeTicks = 0;
    }

    private void clearActiveInstance() {
        synchronized (BuildingLoopSound.class) {
            // Checks identity so an instance that a later start has already replaced does not
            // clear its successor.
            if (activeInstance == this) {
                activeInstance = null;
            }
        }
    }

    public static void start(Player player, SoundEvent sound, float volume) {
        // Ends the tracked loop first; one already handed off by stopFadeOut is no longer tracked,
        // so it keeps fading while the new one starts.
        stopImmediate();

        BuildingLoopSound newSound = new BuildingLoopSound(sound, player, volume);
        synchronized (BuildingLoopSound.class) {
            activeInstance = newSound;
        }
        net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(newSound);
    }

    public static void start(Player player, SoundEvent sound) {
        start(player, sound, 0.7F);
    }

    public static void stopFadeOut() {
        synchronized (BuildingLoopSound.class) {
            if (activeInstance != null) {
                activeInstance.requestFadeOut();
                // From here the instance is untracked and ends itself through its own tick once
                // the fade completes.
                activeInstance = null;
            }
        }
    }

    public static void stopImmediate() {
        synchronized (BuildingLoopSound.class) {
            if (activeInstance != null) {
                activeInstance.m_119609_();
                activeInstance = null;
            }
        }
    }
}
