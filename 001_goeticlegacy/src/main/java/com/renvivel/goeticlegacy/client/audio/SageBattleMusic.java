/*
 * Loops a battle track on the client while a Sage in its combat phase targets the local player.
 * Each Sage's tick feeds playFor, which keeps one shared SageBattleLoop in active, replaces it
 * when it is stale or bound to a different Sage, and queues it with the SoundManager if it is not
 * already playing. The loop follows its Sage's position on each of its ticks. It ramps volumeTimer
 * up while the Sage targets the player, waits out a 60-tick grace period once targeting stops,
 * then ramps down and empties active at silence. The client tick end and logout handlers stop any
 * stale or leftover loop.
 */
package com.renvivel.goeticlegacy.client.audio;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.registries.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loops the Sage battle theme while a Sage in combat targets the client player. Only one loop is active at a time;
 * it follows its Sage and fades out once that Sage stops targeting the player.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageBattleMusic {
    /**
     * Full-volume ceiling; the loop scales it by volumeTimer/40, so a new loop starts at 0.75 *
     * 20/40 = 0.375.
     */
    private static final float VOLUME = 0.75F;
    /**
     * Shared by the event handlers and the loop's own tick; it is null whenever no loop is
     * running.
     */
    private static SageBattleLoop active;

    private SageBattleMusic() {
    }

    @SubscribeEvent
    public static void entityTick(LivingEvent.LivingTickEvent event) {
        // Any failed check returns without touching the current loop, so it keeps fading on its
        // own grace and fade timers.
        if (!(event.getEntity() instanceof SageEntity sage)
                || !(sage.m_9236_() instanceof ClientLevel)
                || !sage.isCombatPhase()
                || sage.m_21525_()
                || !targetsClientPlayer(sage)) return;
        playFor(sage);
    }

    private static boolean targetsClientPlayer(SageEntity sage) {
        Player player = Minecraft.m_91087_().f_91074_;
        // False when there is no local player or no synced target; otherwise it compares the
        // UUIDs.
        return player != null && sage.syncedTargetUuid().filter(player.m_20148_()::equals).isPresent();
    }

    private static void playFor(SageEntity sage) {
        Minecraft mc = Minecraft.m_91087_();
        // The check is by identity, so a second targeting Sage takes the music over from the
        // first.
        if (active == null || active.isStale() || active.sage != sage) {
            stopBossMusic();
            // If the Sage fails these checks, nothing replaces the loop just stopped and active
            // stays null.
            if (!sage.m_6084_() || sage.m_213877_()) return;
            active = new SageBattleLoop(ModSounds.MUSIC_SAGE_BATTLE.get(), sage, VOLUME);
        }
        SoundManager soundManager = mc.m_91106_();
        // Queues only when this instance is not already playing, so calls on every tick do not
        // restart the track.
        if (!soundManager.m_120403_(active)) soundManager.m_120367_(active);
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Catches a loop whose level changed or which has stopped, even when no Sage ticks to
        // reach playFor.
        if (active != null && active.isStale()) stopBossMusic();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopBossMusic();
    }

    private static void stopBossMusic() {
        if (active == null) return;
        Minecraft.m_91087_().m_91106_().m_120399_(active);
        active = null;
    }

    private static final class SageBattleLoop extends AbstractTickableSoundInstance {
        private final SageEntity sage;
        private final float trueVolume;
        private int ticksExisted;
        /**
         * Grace ticks after targeting stops, before fading starts.
         */
        private int timeUntilFade = 60;
        /**
         * Ranges 0..40. It starts at 20, i.e. half volume.
         */
        private int volumeTimer = 20;

        private SageBattleLoop(SoundEvent sound, SageEntity sage, float volume) {
            super(sound, SoundSource.RECORDS, SoundInstance.m_235150_());
            this.sage = sage;
            trueVolume = volume;
            f_119575_ = sage.m_20185_();
            f_119576_ = sage.m_20186_();
            f_119577_ = sage.m_20189_();
            f_119578_ = true;
            f_119579_ = 0;
            f_119573_ = volume * volumeFraction();
        }

        private boolean isStale() {
            Minecraft mc = Minecraft.m_91087_();
            // Stale when m_7801_ is true, the client has no current level, or the Sage's level is
            // not that level.
            return m_7801_() || mc.f_91073_ == null || sage.m_9236_() != mc.f_91073_;
        }

        @Override
        public void m_7788_() {
            if (isStale() || !sage.m_6084_() || sage.m_213877_()) {
                m_119609_();
                return;
            }
            // Fade in while the Sage targets this player; otherwise wait out the grace period, then fade out.
            if (targetsClientPlayer(sage)) {
                timeUntilFade = 60;
                // Renewed targeting resets the grace period and raises volume one step per tick,
                // so a new loop reaches full volume after 20 ticks.
                volumeTimer = Math.min(40, volumeTimer + 1);
            } else if (timeUntilFade > 0) {
                timeUntilFade--;
            } else {
                // From full volume this takes 40 ticks, starting only after the 60 grace ticks.
                volumeTimer = Math.max(0, volumeTimer - 1);
            }
            // The sound position is moved to the Sage each tick so the track follows it.
            f_119575_ = sage.m_20185_();
            f_119576_ = sage.m_20186_();
            f_119577_ = sage.m_20189_();
            f_119573_ = trueVolume * volumeFraction();
            if (volumeTimer == 0) {
                m_119609_();
                // Clears the shared slot only if it still points here, so a newer loop for another
                // Sage is kept.
                if (active == this) active = null;
            } else if (ticksExisted++ % 100 == 0) {
                Minecraft.m_91087_().m_91397_().m_120186_();
            }
        }

        private float volumeFraction() {
            // For example, 30/40 gives 0.75, so the volume is 0.75 * 0.75 = 0.5625.
            return volumeTimer / 40.0F;
        }
    }
}
