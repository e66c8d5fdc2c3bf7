/*
 * Plays mob sounds sent from the server on the client, and routes a marked mob's sound through an
 * altered stream. `play` drops a packet for another dimension, a missing, dead, mismatched or
 * silent mob, or a mob too far away. Otherwise it builds an entity-bound instance from the packet,
 * and for marked mobs wraps it in `Voice`. `Voice` lets the original resolve its sound first, then
 * copies the choice with streaming turned on. Its `getStream` swaps in `VoidVocalStream`, and each
 * tick it stops, or fades out over three ticks, once the owner or the mark is gone.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import com.renvivel.goeticlegacy.api.event.VoidVocalEvent;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidMarkVisuals;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replays server-sent mob vocalizations on the client, distorting those of marked mobs.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class VoidMobVocals {

    /**
     * Holds only the static event handler, so it is never instantiated.
     */
    private VoidMobVocals() {
    }

    /**
     * Plays the server-selected vocalization, wrapped in a {@link Voice} when the mob is marked.
     *
     * @param event vocalization packet delivered on the client
     */
    @SubscribeEvent
    public static void play(VoidVocalEvent event) {
        var packet = event.receipt();
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        // The UUID check rejects a client entity that holds the packet's id but is a different
        // mob. The value from m_82557_ is compared against 128 * 128, which is 16384.
        if (!(minecraft.f_91073_.m_6815_(packet.entityId()) instanceof Mob mob)
                || !mob.m_20148_().equals(packet.entityUuid()) || !mob.m_6084_() || mob.m_20067_()
                || minecraft.f_91063_.m_109153_().m_90583_().m_82557_(mob.m_20182_())
                > 128 * 128) {
            return;
        }

        var ambient = SoundEvent.m_262824_(packet.sound());
        SoundInstance sound = new EntityBoundSoundInstance(
                ambient, packet.category(), packet.volume(), packet.pitch(), mob, packet.seed()
        );
        // Only marked mobs get the wrapper. The packet seed is cast to int, keeping its low 32
        // bits, so the same packet always selects the same filter behaviour.
        minecraft.m_91106_().m_120367_(VoidMarkVisuals.isMarked(mob)
                ? new Voice(sound, mob, ambient, (int) packet.seed()) : sound);
    }

    /**
     * Streams the selected variant of the original sound through {@link VoidVocalStream}.
     */
    public static final class Voice extends EntityBoundSoundInstance {
        /**
         * The packet-built instance whose sound selection, stream and scaled values this wrapper
         * reuses.
         */
        private final SoundInstance original;
        private final Mob owner;
        private final int filterSeed;
        /**
         * Counts fade ticks from 0 up to 3 once the mark is lost; it never goes back down.
         */
        private int closing;

        public Voice(SoundInstance original, Mob owner, SoundEvent sound, int filterSeed) {
            // The base seed comes from the owner's UUID hash, while the filter seed is passed in
            // separately.
            super(sound, original.m_8070_(), 1.0F, 1.0F, owner, owner.m_20148_().hashCode());
            this.original = original;
            this.owner = owner;
            this.filterSeed = filterSeed;
        }

        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            // The original must resolve first so that m_5891_ returns the variant it picked.
            var result = original.m_6775_(manager);
            var selected = original.m_5891_();
            // Force the selected variant to be streamed so its audio can be filtered
            this.f_119570_ = (selected == SoundManager.f_120344_
                    || selected == SoundManager.f_271451_)
                    ? selected : new Sound(
                    selected.m_119787_().toString(), selected.m_235146_(),
                    selected.m_235147_(), selected.m_7789_(), selected.m_119795_(),
                    true, false, selected.m_119798_()
            );
            return result;
        }

        @Override
        public float m_7769_() {
            // For an original value of 1.0 this returns 0.64, then about 0.427 and 0.213 as
            // closing reaches 1 and 2. At 3 the sound is stopped.
            return original.m_7769_() * 0.64F * (1.0F - closing / 3.0F);
        }

        @Override
        public float m_7783_() {
            return original.m_7783_();
        }

        @Override
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary resources, Sound sound, boolean looping
        ) {
            // Asks the original for a non-looping stream and wraps it with this voice's filter
            // seed.
            return original.getStream(resources, sound, false)
                    .thenApply(stream -> new VoidVocalStream(stream, filterSeed));
        }

        @Override
        public void m_7788_() {
            super.m_7788_();
            // Stops at once when the owner has left the client's current level or m_6084_ is
            // false. Otherwise, once the mark disappears, closing keeps rising even if the mark
            // comes back later.
            if (owner.m_9236_() != Minecraft.m_91087_().f_91073_ || !owner.m_6084_()) {
                m_119609_();
            } else if (closing > 0 || !VoidMarkVisuals.isMarked(owner)) {
                // Fade out over a few ticks once the mark is gone
                if (++closing >= 3) {
                    m_119609_();
                }
            }
        }
    }
}
