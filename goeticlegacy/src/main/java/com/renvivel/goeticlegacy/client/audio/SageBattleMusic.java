/*
 * Plays one looping battle track on the client for a single Sage encounter at a time. Each living
 * tick of a Sage in a client level that passes the start policy goes through startOrKeep, which
 * claims or keeps the static owner; after that, the end of each client tick calls ensurePlaying
 * while an owner exists, creating or re-creating the loop sound when needed. The loop instance
 * checks on its own tick that it is still the active instance and that the owner can continue, and
 * stops itself otherwise. The state in owner, active and retryAt is shared by all these paths and
 * is cleared by stopBossMusic, including on logout.
 */
package com.renvivel.goeticlegacy.client.audio;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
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
 * Client-local boss music, owned by the Sage that targets the local player.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageBattleMusic {
    /**
     * Target volume. SageBattleLoop starts at half of it and fades up, so 0.75 begins at 0.375 and
     * reaches 0.75 after 20 ticks.
     */
    private static final float VOLUME = 0.75F;
    /**
     * At most one encounter is tracked, and while it is set every other Sage is ignored.
     */
    private static Encounter owner;
    private static SageBattleLoop active;
    /**
     * Level game time before which no new loop may be created. It is reset to 0 on stop or mute so
     * that a restart happens at once.
     */
    private static long retryAt;

    private SageBattleMusic() {}

    @SubscribeEvent
    public static void entityTick(LivingEvent.LivingTickEvent event) {
        // Only a Sage in a client level that passes the stricter start policy can claim the music.
        if (!(event.getEntity() instanceof SageEntity sage) || !(sage.m_9236_() instanceof ClientLevel) || !canStart(sage)) return;
        startOrKeep(sage);
    }

    private static boolean canStart(SageEntity sage) {
        return eligibility(sage, Minecraft.m_91087_().f_91074_).canStart();
    }

    private static Eligibility eligibility(SageEntity sage, Player listener) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean available = minecraft.f_91073_ != null && sage.m_9236_() == minecraft.f_91073_ && sage.m_6084_()
                && !sage.m_213877_() && !sage.m_21525_() && !sage.deathPresentationActive()
                && listener != null && listener == minecraft.f_91074_ && listener.m_6084_() && !listener.m_5833_();
        // An empty synced target, or a target with another UUID, gives false.
        boolean targeted = listener != null && sage.syncedTargetUuid().filter(listener.m_20148_()::equals).isPresent();
        return new Eligibility(sage.currentPhase(), available, targeted);
    }

    /** Phase-specific musical policy. */
    record Eligibility(SagePhase phase, boolean available, boolean targetsListener) {
        /**
         * Starting is stricter than continuing: music can carry on into TRANSITION and after the
         * Sage stops targeting the listener, but it can start only outside TRANSITION and only
         * while the listener is targeted.
         */
        boolean canStart() {
            return canContinue() && phase != SagePhase.TRANSITION && targetsListener;
        }

        boolean canContinue() {
            return available && switch (phase) {
                case PHASE_ONE, TRANSITION, PHASE_TWO_PLACEHOLDER -> true;
                case DEFEATED -> false;
            };
        }
    }

    /**
     * Keeps the listener captured at start, so if the client's player changes, the listener check
     * in eligibility fails and the encounter ends.
     */
    private record Encounter(SageEntity sage, Player listener) {
        boolean canContinue() {
            return eligibility(sage, listener).canContinue();
        }
    }

    /** Music is audible only when both the records and master volumes are above zero. */
    static boolean outputEnabled(float recordsVolume, float masterVolume) {
        return recordsVolume > 0.0F && masterVolume > 0.0F;
    }

    private static void startOrKeep(SageEntity sage) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A stale owner is dropped first so that the Sage ticking now can take over in the same
        // call; otherwise any Sage other than the owner returns at the next check.
        if (owner != null && !owner.canContinue()) stopBossMusic();
        if (owner != null && owner.sage != sage) return;
        if (owner == null) {
            Player player = minecraft.f_91074_;
            if (player == null) return;
            owner = new Encounter(sage, player);
        }
        ensurePlaying(minecraft);
    }

    private static void ensurePlaying(Minecraft minecraft) {
        if (owner == null || !owner.canContinue()) {
            stopBossMusic();
            return;
        }
        SoundManager soundManager = minecraft.m_91106_();
        // When output is muted the loop is retired and the retry delay is cleared, so unmuting
        // restarts the track on the next call.
        if (!outputEnabled(minecraft.f_91066_.m_92147_(SoundSource.RECORDS), minecraft.f_91066_.m_92147_(SoundSource.MASTER))) {
            retireActive();
            retryAt = 0L;
            return;
        }
        if (minecraft.m_91104_()) return;
        long now = owner.sage.m_9236_().m_46467_();
        // A new loop is made when there is none, when it has stopped, or when the sound manager
        // does not report it as active, and at most once per 20 game ticks. For example, a start
        // at time 1000 that fails allows the next attempt at 1020.
        if ((active == null || active.m_7801_() || !soundManager.m_120403_(active)) && now >= retryAt) {
            retireActive();
            active = new SageBattleLoop(ModSounds.MUSIC_SAGE_BATTLE.get(), VOLUME);
            retryAt = now + 20L;
            soundManager.m_120367_(active);
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (owner != null) ensurePlaying(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { stopBossMusic(); }

    private static void stopBossMusic() {
        owner = null;
        retryAt = 0L;
        retireActive();
    }

    /**
     * Marks the loop stopped before asking the sound manager to stop it. Nulling active makes the
     * loop's own tick check fail if it is still ticking.
     */
    private static void retireActive() {
        if (active == null) return;
        active.retire();
        Minecraft.m_91087_().m_91106_().m_120399_(active);
        active = null;
    }

    /** Looping, non-attenuated track that fades in from half to full volume. */
    private static final class SageBattleLoop extends AbstractTickableSoundInstance {
        private final float trueVolume;
        private int ticksExisted;
        /**
         * Starts at 20 of 40, i.e. half volume, and gains one step per tick up to 40.
         */
        private int volumeTimer = 20;

        private SageBattleLoop(SoundEvent sound, float volume) {
            super(sound, SoundSource.RECORDS, SoundInstance.m_235150_());
            this.trueVolume = volume;
            this.f_119578_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = volume * volumeFraction();
        }

        private void retire() { m_119609_(); }

        @Override
        public void m_7788_() {
            // An instance that has been replaced, or whose encounter has ended, stops itself, so
            // no orphaned loop keeps playing.
            if (active != this || owner == null || !owner.canContinue()) {
                m_119609_();
                return;
            }
            this.volumeTimer = Math.min(40, this.volumeTimer + 1);
            this.f_119573_ = trueVolume * volumeFraction();
            // Runs when ticksExisted is 0, 100, 200 and so on, so the first tick included.
            if (ticksExisted++ % 100 == 0) Minecraft.m_91087_().m_91397_().m_120186_();
        }

        private float volumeFraction() { return volumeTimer / 40.0F; }
    }
}
