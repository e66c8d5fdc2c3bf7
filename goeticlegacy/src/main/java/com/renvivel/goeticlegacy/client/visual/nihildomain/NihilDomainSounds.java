/*
 * Starts and tracks per-entity tickable sounds of two kinds, dodge cues and domain leak sounds,
 * plus one-shot hit sounds. Two static lists keep the live instances so a new cue can quieten or
 * stop the same entity's older ones, and each list is capped by stopping its oldest entry. Each
 * voice follows its entity by id, checks the UUID in case the id was reused, and stops itself when
 * the entity is gone or its time runs out. clear stops everything and empties both lists.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class NihilDomainSounds {
    private static final ArrayList<DodgeVoice> voices = new ArrayList<>();
    private static final ArrayList<DomainVoice> domainVoices = new ArrayList<>();

    private NihilDomainSounds() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name));
    }

    /**
     * The same entity's earlier dodge voices are told to yield their tail before the new one
     * plays; a voice told twice also retires.
     */
    public static void dodge(LivingEntity entity) {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        voices.removeIf(AbstractTickableSoundInstance::isStopped);
        for (DodgeVoice voice : voices) if (voice.owner.equals(entity.getUUID())) voice.yieldTail();
        // Capped at 256; index 0 is the oldest added and is stopped to make room.
        if (voices.size() >= 256) {
            DodgeVoice oldest = voices.remove(0);
            oldest.finish();
            manager.stop(oldest);
        }
        DodgeVoice voice = new DodgeVoice(entity);
        voices.add(voice);
        manager.play(voice);
    }

    /**
     * Defaults to 80 ticks, the duration at which DomainVoice stops fading itself out early.
     */
    public static void domain(LivingEntity entity, boolean opening) {
        domain(entity, opening, 80);
    }

    public static void domain(LivingEntity entity, boolean opening, int duration) {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        domainVoices.removeIf(AbstractTickableSoundInstance::isStopped);
        // Closing only fades the entity's voices; each stops itself when its fade reaches zero.
        if (!opening) {
            for (DomainVoice voice : domainVoices) if (voice.owner.equals(entity.getUUID())) voice.fade();
            return;
        }
        // Reopening stops the entity's current voices at once, then prunes them so the cap check
        // counts only live ones.
        for (DomainVoice voice : domainVoices) if (voice.owner.equals(entity.getUUID())) {
            voice.finish();
            manager.stop(voice);
        }
        domainVoices.removeIf(AbstractTickableSoundInstance::isStopped);
        if (domainVoices.size() >= 64) {
            DomainVoice oldest = domainVoices.remove(0);
            oldest.finish();
            manager.stop(oldest);
        }
        DomainVoice sound = new DomainVoice(entity, duration);
        domainVoices.add(sound);
        manager.play(sound);
    }

    public static void attack(Vec3 position) {
        attack(null, position);
    }

    public static void attack(Entity target, Vec3 position) {
        NihilLocalHurtAudio.contact(target);
        // The local player wearing at least one nihil armor piece hears the self-hurt sound;
        // anyone else, or a null target, gets the sword hit; both play at position.
        boolean wearer = target == Minecraft.getInstance().player && target instanceof LivingEntity living
            && NihilArmorItem.countPieces(living) > 0;
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(event(wearer ? "nihil_armor_hurt_self" : "nihil_sword_hit"),
            SoundSource.PLAYERS, 1F, 1F, RandomSource.create(), position.x, position.y, position.z));
    }

    public static void clear() {
        NihilBuffNoise.clear();
        NihilLocalHurtAudio.clear();
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        for (DodgeVoice voice : voices) {
            voice.finish();
            manager.stop(voice);
        }
        voices.clear();
        for (DomainVoice voice : domainVoices) {
            voice.finish();
            manager.stop(voice);
        }
        domainVoices.clear();
    }

    /**
     * For the local player the sound is relative with no attenuation, so it plays at the listener;
     * for others it attenuates linearly from the entity's position, refreshed each tick.
     */
    private static final class DomainVoice extends AbstractTickableSoundInstance {
        private final java.util.UUID owner;
        private final int entityId;
        private int ticks;
        /**
         * -1 means not fading; 0 and above counts fade ticks.
         */
        private int closing = -1;
        private final int duration;

        DomainVoice(LivingEntity entity, int duration) {
            super(event(entity == Minecraft.getInstance().player ? "nihil_domain_leak" : "nihil_domain_leak_world"), SoundSource.PLAYERS, RandomSource.create());
            this.duration = duration;
            owner = entity.getUUID();
            entityId = entity.getId();
            volume = 1F;
            pitch = 1F;
            relative = entity == Minecraft.getInstance().player;
            attenuation = relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            if (!relative) {
                x = entity.getX();
                y = entity.getY();
                z = entity.getZ();
            }
        }

        void fade() {
            if (closing < 0) closing = 0;
        }

        void finish() {
            stop();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
            // Stops if the entity is missing or dead, if its id now belongs to another UUID, or
            // after duration + 15 ticks as a hard limit.
            if (entity == null || !entity.isAlive() || !entity.getUUID().equals(owner) || ++ticks >= duration + 15) {
                stop();
                return;
            }
            if (!relative) {
                x = entity.getX();
                y = entity.getY();
                z = entity.getZ();
            }
            // Durations below 80 start fading 15 ticks before duration; duration 40 starts at tick
            // 25.
            if (duration < 80 && ticks >= duration - 15) fade();
            if (closing >= 0) {
                // Gain falls linearly to 0 over 15 ticks and volume applies smoothstep: closing 5
                // gives gain 0.667 and volume 0.444 * (3 - 1.333) ≈ 0.741.
                float gain = Math.max(0F, 1F - ++closing / 15F);
                volume = gain * gain * (3F - 2F * gain);
                if (gain <= 0F) stop();
            }
        }
    }

    /**
     * Timed by wall-clock nanoTime instead of game ticks, with a hard limit of 3 seconds.
     */
    private static final class DodgeVoice extends AbstractTickableSoundInstance {
        private final java.util.UUID owner;
        private final int entityId;
        private final long started = System.nanoTime();
        private long yielding;
        private long retiring;

        DodgeVoice(LivingEntity entity) {
            super(event("nihil_armor_dodge"), SoundSource.PLAYERS, RandomSource.create());
            owner = entity.getUUID();
            entityId = entity.getId();
            this.volume = 1F;
            this.pitch = 1F;
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
        }

        /**
         * The first call starts the yielding tail, the second starts retiring, and later calls do
         * nothing.
         */
        void yieldTail() {
            long now = System.nanoTime();
            if (yielding == 0L) yielding = now;
            else if (retiring == 0L) retiring = now;
        }

        void finish() {
            stop();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
            if (entity == null || !entity.getUUID().equals(owner) || System.nanoTime() - started > 3_000_000_000L) {
                stop();
                return;
            }
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
            double gain = 1.0D;
            if (yielding != 0L) {
                double elapsed = (System.nanoTime() - yielding) / 1_000_000_000.0D;
                // A raised cosine falls from 1.0 at the yield to 0.12 at 80 ms, then decays
                // exponentially with a 60 ms constant; at 200 ms gain is 0.12 * e^-2 ≈ 0.016 and
                // drops below 0.001 near 370 ms.
                gain = (0.12D + 0.44D * (1.0D + Math.cos(Math.PI * Math.min(1.0D, elapsed / 0.08D))))
                    * Math.exp(-Math.max(0D, elapsed - 0.08D) / 0.06D);
            }
            // Retiring multiplies by a cosine falling from 1 to 0 over 25 ms, so gain reaches 0
            // and the voice stops.
            if (retiring != 0L) gain *= 0.5D * (1.0D + Math.cos(Math.PI * Math.min(1.0D, (System.nanoTime() - retiring) / 25_000_000.0D)));
            volume = (float) gain;
            if (gain < 0.001D) stop();
        }
    }
}
