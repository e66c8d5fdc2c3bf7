/*
 * Replays server-sent mob sounds on the client, and gives marked mobs a filtered voice. play
 * accepts a packet only when the mob matches by id and UUID, is alive, is not silent and is within
 * 128 blocks of the camera. It then plays a plain entity-bound sound, or a Voice wrapped around it
 * when the mob is marked. Voice takes selection, volume and pitch from that wrapped sound, forces
 * streaming so its audio passes through NihilVocalStream, and fades out over 3 ticks once the mark
 * is gone.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.renvivel.goeticlegacy.api.event.NihilVocalEvent;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilMarkVisuals;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVocal;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilMobVocals {
    private NihilMobVocals() {
    }

    @SubscribeEvent
    public static void play(NihilVocalEvent event) {
        PacketNihilVocal p = event.receipt();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())) return;
        Entity target = mc.f_91073_.m_6815_(p.entityId());
        // The distance test rejects squared distances above 128², so a sound exactly at 128 blocks
        // still plays.
        if (target instanceof Mob mob && mob.m_20148_().equals(p.entityUuid()) && mob.m_6084_()
                && !mob.m_20067_()
                && !(mc.f_91063_.m_109153_().m_90583_().m_82557_(mob.m_20182_())
                > 128.0 * 128.0)) {
            SoundEvent ambient = SoundEvent.m_262824_(p.sound());
            EntityBoundSoundInstance sound = new EntityBoundSoundInstance(ambient, p.category(), p.volume(),
                    p.pitch(), mob, p.seed());
            // Unmarked mobs get the plain sound with no filter.
            mc.m_91106_().m_120367_(NihilMarkVisuals.isMarked(mob)
                    ? new Voice(sound, mob, ambient, (int) p.seed()) : sound);
        }
    }

    public static final class Voice extends EntityBoundSoundInstance {
        private final SoundInstance original;
        private final Mob owner;
        private final int filterSeed;
        /**
         * Counts fade ticks from 0 to 3. Once it is above zero, the fade continues even if the mob
         * becomes marked again.
         */
        private int closing;

        public Voice(SoundInstance original, Mob owner, SoundEvent event, int seed) {
            // The volume, pitch and seed given to super here are not used for output, because
            // selection, volume, pitch and stream all come from the original.
            super(event, original.m_8070_(), 1.0F, 1.0F, owner, owner.m_20148_().hashCode());
            this.original = original;
            this.owner = owner;
            this.filterSeed = seed;
        }

        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            WeighedSoundEvents result = original.m_6775_(manager);
            Sound selected = original.m_5891_();
            // Resolution goes through the original so the packet's seed picks the variant. The two
            // SoundManager constants pass through as is, and other sounds become streamed,
            // non-preloaded copies routed through getStream.
            f_119570_ = selected == SoundManager.f_120344_ || selected == SoundManager.f_271451_
                    ? selected
                    : new Sound(selected.m_119787_().toString(), selected.m_235146_(), selected.m_235147_(),
                    selected.m_7789_(), selected.m_119795_(), true, false, selected.m_119798_());
            return result;
        }

        @Override
        public float m_7769_() { return original.m_7769_() * 0.64F * (1.0F - closing / 3.0F); }

        @Override
        public float m_7783_() { return original.m_7783_(); }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound selected, boolean loop) {
            return original.getStream(buffers, selected, false)
                    .thenApply(stream -> new NihilVocalStream(stream, filterSeed));
        }

        @Override
        public void m_7788_() {
            // The inherited entity-bound tick runs first, before the mark and level checks.
            super.m_7788_();
            // The voice stops at once if the mob dies or the client level changes.
            if (owner.m_9236_() != Minecraft.m_91087_().f_91073_ || !owner.m_6084_()) {
                m_119609_();
            } else if (closing > 0 || !NihilMarkVisuals.isMarked(owner)) {
                // The first tick without the mark sets closing to 1 and the next sets it to 2. The
                // third stops the sound, and the volume never reaches the zero point of the
                // formula.
                if (++closing >= 3) m_119609_();
            }
        }
    }
}
