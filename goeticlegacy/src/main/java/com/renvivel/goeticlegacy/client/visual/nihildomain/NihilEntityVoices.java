/*
 * Plays server-sent entity voice sounds on the client through a filtered, streamed sound instance.
 * play checks the dimension, records a short death window on the local player for DEATH packets,
 * and queues a Voice when the sound's position is within 128 blocks of the camera. Voice hands
 * sound selection, volume and pitch to a plain SimpleSoundInstance built from the same packet and
 * seed. It then forces the chosen sound to stream so it can wrap the audio in NihilVocalStream.
 * consumeDeath reads the death window once and clears it.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.renvivel.goeticlegacy.api.event.NihilEntityVocalEvent;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilEntityVocal;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilEntityVoices {
    private static final String DEATH = "goeticlegacy:nihil_audio_death_until";

    private NihilEntityVoices() {
    }

    @SubscribeEvent
    public static void play(NihilEntityVocalEvent event) {
        PacketNihilEntityVocal p = event.receipt();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(p.dimension())) return;
        Entity entity = level.m_6815_(p.entityId());
        // The death window is set only when the packet targets the local player, by both id and
        // UUID, and the kind is DEATH. It stays open for 40 ticks of level time.
        if (entity == mc.f_91074_ && entity != null && entity.m_20148_().equals(p.entityUuid())
                && p.kind() == PacketNihilEntityVocal.Kind.DEATH) {
            entity.getPersistentData().m_128356_(DEATH, level.m_46467_() + 40L);
        }
        // This compares squared distance against 128², so it avoids a square root.
        if (mc.f_91063_.m_109153_().m_90583_().m_82557_(p.position()) <= 128.0 * 128.0) {
            mc.m_91106_().m_120367_(new Voice(p, level));
        }
    }

    public static boolean consumeDeath(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // The result is true only when the level's flag is set, the marker exists, and its tick
        // has not passed. The marker is removed in every case, so a second call returns false.
        boolean received = entity.m_9236_().f_46443_ && data.m_128441_(DEATH)
                && data.m_128454_(DEATH) >= entity.m_9236_().m_46467_();
        data.m_128473_(DEATH);
        return received;
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final SoundInstance original;
        private final ClientLevel level;
        /**
         * The packet's long seed is cut down to an int for the stream filter.
         */
        private final int seed;

        Voice(PacketNihilEntityVocal p, ClientLevel level) {
            super(SoundEvent.m_262824_(p.sound()), p.category(), RandomSource.m_216335_(p.seed()));
            this.level = level;
            seed = (int) p.seed();
            f_119575_ = p.position().f_82479_;
            f_119576_ = p.position().f_82480_;
            f_119577_ = p.position().f_82481_;
            // Both this instance and the original are seeded with the packet seed, but only the
            // original's resolved sound, volume and pitch are used.
            original = new SimpleSoundInstance(SoundEvent.m_262824_(p.sound()), p.category(),
                    p.volume(), p.pitch(), RandomSource.m_216335_(p.seed()), f_119575_, f_119576_, f_119577_);
        }

        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            // Resolution goes through the original so the packet's seed picks the variant. The two
            // SoundManager constants pass through as is. Any other sound is rebuilt as a streamed,
            // non-preloaded copy, so the engine asks getStream for its audio.
            WeighedSoundEvents result = original.m_6775_(manager);
            Sound selected = original.m_5891_();
            f_119570_ = selected == SoundManager.f_120344_ || selected == SoundManager.f_271451_
                    ? selected
                    : new Sound(selected.m_119787_().toString(), selected.m_235146_(), selected.m_235147_(),
                    selected.m_7789_(), selected.m_119795_(), true, false, selected.m_119798_());
            return result;
        }

        @Override
        public float m_7769_() {
            // Voices play at 0.64 of the packet volume.
            return original.m_7769_() * 0.64F;
        }

        @Override
        public float m_7783_() {
            return original.m_7783_();
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound selected, boolean loop) {
            // Looping is forced off, and each decoded stream is wrapped in the filter seeded for
            // this voice.
            return original.getStream(buffers, selected, false)
                    .thenApply(stream -> new NihilVocalStream(stream, seed));
        }

        @Override
        public void m_7788_() {
            // The voice stops when the client level is no longer the one it was created in.
            if (Minecraft.m_91087_().f_91073_ != level) m_119609_();
        }
    }
}
