/*
 * Runs the client-side void sounds: tickable dodge voices, tickable domain voices, and one-shot
 * hit sounds. Before each use, a voice list is pruned with m_7801_. When a list is full, the
 * oldest voice is finished and passed to m_120399_. Each new voice is both listed and passed to
 * m_120367_. Voices remember their owner by UUID and entity id and end themselves when that entity
 * no longer matches or a time limit passes. clear ends everything and is called by
 * VoidDomainVisuals on logout and level unload.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;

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

public final class VoidDomainSounds {
    /**
     * Both lists are kept oldest first, which is what lets the caps remove index 0.
     */
    private static final ArrayList<DodgeVoice> voices = new ArrayList<>();
    private static final ArrayList<DomainVoice> domainVoices = new ArrayList<>();

    private VoidDomainSounds() {
    }

    private static SoundEvent event(String id) {
        return SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", id));
    }

    /**
     * Each earlier dodge voice of the same owner gets yieldTail. The first call starts its decay
     * and a second call retires it within 25 ms, so rapid dodges overlap only briefly.
     */
    public static void dodge(LivingEntity owner) {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        voices.removeIf(DodgeVoice::m_7801_);
        for (DodgeVoice voice : voices) {
            if (voice.owner.equals(owner.m_20148_())) {
                voice.yieldTail();
            }
        }
        // Cap of 256: the oldest voice is ended before the new one is added, so the list never
        // exceeds the cap.
        if (voices.size() >= 256) {
            DodgeVoice old = voices.remove(0);
            old.finish();
            sounds.m_120399_(old);
        }
        DodgeVoice voice = new DodgeVoice(owner);
        voices.add(voice);
        sounds.m_120367_(voice);
    }

    /**
     * With opening false, this only asks the owner's voices to fade and starts nothing new. With
     * opening true, the owner's existing voices are cut at once, so one owner never has two
     * overlapping domain voices. A fresh voice is then added under a cap of 64.
     */
    public static void domain(LivingEntity owner, boolean opening) {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        domainVoices.removeIf(DomainVoice::m_7801_);
        if (!opening) {
            for (DomainVoice voice : domainVoices) {
                if (voice.owner.equals(owner.m_20148_())) {
                    voice.fade();
                }
            }
            return;
        }
        for (DomainVoice voice : domainVoices) {
            if (voice.owner.equals(owner.m_20148_())) {
                voice.finish();
                sounds.m_120399_(voice);
            }
        }
        domainVoices.removeIf(DomainVoice::m_7801_);
        if (domainVoices.size() >= 64) {
            DomainVoice old = domainVoices.remove(0);
            old.finish();
            sounds.m_120399_(old);
        }
        DomainVoice voice = new DomainVoice(owner);
        domainVoices.add(voice);
        sounds.m_120367_(voice);
    }

    public static void attack(Vec3 target) {
        attack(null, target);
    }

    /**
     * The carrier is reported to VoidLocalHurtAudio first, which drops any queued void hurt sound
     * of the local player. The self sound is chosen only when the carrier is the local player
     * wearing at least one void armor piece. A null carrier always gets void_sword_hit. The sound
     * sits at target.
     */
    public static void attack(Entity carrier, Vec3 target) {
        VoidLocalHurtAudio.contact(carrier);
        boolean self = carrier == Minecraft.m_91087_().f_91074_
                && carrier instanceof LivingEntity living && VoidArmorItem.countPieces(living) > 0;
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
                event(self ? "void_armor_hurt_self" : "void_sword_hit"),
                SoundSource.PLAYERS,
                1.0F,
                1.0F,
                RandomSource.m_216327_(),
                target.f_82479_,
                target.f_82480_,
                target.f_82481_));
    }

    /**
     * VoidLocalHurtAudio is reset too, so no queued hurt sound or owner voice outlives the world
     * it came from.
     */
    public static void clear() {
        VoidLocalHurtAudio.clear();
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        for (DodgeVoice voice : voices) {
            voice.finish();
            sounds.m_120399_(voice);
        }
        voices.clear();
        for (DomainVoice voice : domainVoices) {
            voice.finish();
            sounds.m_120399_(voice);
        }
        domainVoices.clear();
    }

    /**
     * Domain sound for one owner. ticks limits its life to 95 updates, and closing stays -1 until
     * fade starts the countdown.
     */
    private static final class DomainVoice extends AbstractTickableSoundInstance {
        private final UUID owner;
        private final int entityId;
        private int ticks;
        private int closing = -1;

        /**
         * The local player's own voice uses void_domain_leak, sets f_119582_ and uses attenuation
         * NONE, with no position taken. Any other owner gets the world variant with LINEAR
         * attenuation at the owner's position.
         */
        DomainVoice(LivingEntity owner) {
            super(event(owner == Minecraft.m_91087_().f_91074_
                    ? "void_domain_leak"
                    : "void_domain_leak_world"), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.owner = owner.m_20148_();
            this.entityId = owner.m_19879_();
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = owner == Minecraft.m_91087_().f_91074_;
            this.f_119580_ = f_119582_ ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            if (!f_119582_) {
                this.f_119575_ = owner.m_20185_();
                this.f_119576_ = owner.m_20186_();
                this.f_119577_ = owner.m_20189_();
            }
        }

        /**
         * Only the first call starts the fade, so repeated close requests do not restart the
         * countdown.
         */
        void fade() {
            if (closing < 0) {
                closing = 0;
            }
        }

        void finish() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            // Ends when there is no level, or the id resolves to nothing, to an entity failing
            // m_6084_, or to one with another UUID. It also ends on the 95th update.
            Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
            if (entity == null || !entity.m_6084_() || !entity.m_20148_().equals(owner)
                    || ++ticks >= 95) {
                m_119609_();
                return;
            }
            if (!f_119582_) {
                f_119575_ = entity.m_20185_();
                f_119576_ = entity.m_20186_();
                f_119577_ = entity.m_20189_();
            }
            // Smoothstep fade over 15 updates, with depth = 1 − n/15 and f_119573_ = depth²(3 −
            // 2·depth). For example, n = 5 gives depth 0.667 and 0.741, and at n = 15 the voice
            // ends.
            if (closing >= 0) {
                float depth = Math.max(0.0F, 1.0F - (++closing / 15.0F));
                f_119573_ = depth * depth * (3.0F - 2.0F * depth);
                if (depth <= 0.0F) {
                    m_119609_();
                }
            }
        }
    }

    /**
     * Timed with System.nanoTime rather than game ticks. yielding and retiring stay 0 until
     * yieldTail sets them.
     */
    private static final class DodgeVoice extends AbstractTickableSoundInstance {
        private final UUID owner;
        private final int entityId;
        private final long started = System.nanoTime();
        private long yielding;
        private long retiring;

        DodgeVoice(LivingEntity owner) {
            super(event("void_armor_dodge"), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.owner = owner.m_20148_();
            this.entityId = owner.m_19879_();
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119575_ = owner.m_20185_();
            this.f_119576_ = owner.m_20186_();
            this.f_119577_ = owner.m_20189_();
        }

        void yieldTail() {
            long now = System.nanoTime();
            if (yielding == 0) {
                yielding = now;
            } else if (retiring == 0) {
                retiring = now;
            }
        }

        void finish() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
            // Hard limit of 3 seconds from construction. Unlike DomainVoice, there is no m_6084_
            // check, only the UUID match.
            if (entity == null || !entity.m_20148_().equals(owner)
                    || System.nanoTime() - started > 3_000_000_000L) {
                m_119609_();
                return;
            }
            f_119575_ = entity.m_20185_();
            f_119576_ = entity.m_20186_();
            f_119577_ = entity.m_20189_();
            // After yielding, attack falls from 2 to 0 along a half cosine over 80 ms, so gain
            // eases from 1.0 to 0.12. It then decays with a 60 ms time constant, for example about
            // 0.044 at 140 ms, and drops below 0.001 about 0.37 s after yielding. Retiring
            // multiplies by a half cosine that reaches 0 after 25 ms. Any gain under 0.001 ends
            // the voice.
            double gain = 1.0D;
            if (yielding != 0) {
                double seconds = (System.nanoTime() - yielding) / 1_000_000_000.0D;
                double attack = 1.0D + Math.cos(Math.PI * Math.min(1.0D, seconds / 0.08D));
                gain = (0.12D + 0.44D * attack) * Math.exp(-Math.max(0.0D, seconds - 0.08D) / 0.06D);
            }
            if (retiring != 0) {
                gain *= 0.5D * (1.0D + Math.cos(Math.PI * Math.min(1.0D, (System.nanoTime() - retiring) / 25_000_000.0D)));
            }
            f_119573_ = (float) gain;
            if (gain < 0.001D) {
                m_119609_();
            }
        }
    }
}
