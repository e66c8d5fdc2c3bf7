/*
 * Keeps up to 16 playbacks, each pairing a show with its own AmethystAudioTimeline and the sound
 * instances it has started. begin registers a show. update, driven by the render partial tick,
 * asks each timeline which cues became due at the show's current age and starts one Voice per due
 * cue. A playback is dropped and its voices stopped when its age leaves the range 0 to END, when
 * its player is null or fails m_6084_, or when starting cues throws. clear stops and forgets all
 * playbacks.
 */
package com.renvivel.goeticlegacy.client.visual.amethyst;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Plays the crystal sound cues of active amethyst read shows on the render clock. */
final class AmethystAudio {
    private static final List<Playback> PLAYBACKS = new ArrayList<>(16);

    private AmethystAudio() {
    }

    static void begin(AmethystReadVisual.Show show) {
        // Once 16 playbacks are active, further shows are ignored and play without sound.
        if (PLAYBACKS.size() < 16) {
            PLAYBACKS.add(new Playback(show));
        }
    }

    static void update(float partial) {
        var mc = Minecraft.m_91087_();
        // When m_91104_ reports true, no ages are polled. Because the timeline skips cues more
        // than 0.12 s late, cues that fall due during that time may never play.
        if (mc.m_91104_()) {
            return;
        }
        var iterator = PLAYBACKS.iterator();
        while (iterator.hasNext()) {
            var p = iterator.next();
            float age = p.show.ageAt(partial);
            if (!Float.isFinite(age) || age < 0f || age >= AmethystAudioTimeline.END
                    || p.show.player() == null || !p.show.player().m_6084_()) {
                p.stop();
                iterator.remove();
                continue;
            }
            try {
                // Bit i of the mask means cue i is due now. For example, a mask of 0b101 starts
                // cues 0 and 2.
                int due = p.clock.poll(age);
                for (int i = 0; i < AmethystAudioTimeline.START.length; i++) {
                    if ((due & (1 << i)) != 0) {
                        // Every voice is anchored at the same point relative to the show, 1.12 up
                        // and 1.65 forward along -z, which matches the book's final root
                        // translation.
                        var voice = new Voice(i, p.show.local(),
                                p.show.toWorld(0f, 1.12f, -1.65f));
                        p.voices.add(voice);
                        mc.m_91106_().m_120367_(voice);
                    }
                }
            } catch (RuntimeException error) {
                // Stopping and removing here keeps a failing playback from throwing again on every
                // frame.
                p.stop();
                iterator.remove();
                LogUtils.getLogger().warn("[AmethystRead] Crystal audio cancelled; visual retained", error);
            }
        }
    }

    static void clear() {
        for (var p : PLAYBACKS) {
            p.stop();
        }
        PLAYBACKS.clear();
    }

    private static final class Playback {
        final AmethystReadVisual.Show show;
        final AmethystAudioTimeline clock = new AmethystAudioTimeline();
        final List<SoundInstance> voices = new ArrayList<>(12);

        Playback(AmethystReadVisual.Show show) {
            this.show = show;
        }

        /**
         * Stops every voice this playback started, including those that have already finished,
         * then forgets them.
         */
        void stop() {
            for (var voice : voices) {
                Minecraft.m_91087_().m_91106_().m_120399_(voice);
            }
            voices.clear();
        }
    }

    /**
     * Builds the sound id from the cue number padded to two digits plus an owner or world suffix,
     * so cue 3 for the owner becomes amethyst_read.c03_owner. Owner voices use no attenuation and
     * zero for the three anchor components. World voices use linear attenuation at the anchor.
     */
    private static final class Voice extends AbstractSoundInstance {
        Voice(int cue, boolean owner, Vec3 anchor) {
            super(SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "amethyst_read.c" + (cue < 10 ? "0" : "") + cue + (owner ? "_owner" : "_world"))),
                    SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.f_119573_ = 1f;
            this.f_119574_ = 1f;
            this.f_119582_ = owner;
            this.f_119580_ = owner ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = owner ? 0d : anchor.f_82479_;
            this.f_119576_ = owner ? 0d : anchor.f_82480_;
            this.f_119577_ = owner ? 0d : anchor.f_82481_;
        }
    }
}
