/*
 * Turns a golden scroll opening into timed sound cues and plays them. A Timeline built from the
 * opening packet fixes the tick of every beat, settle, resolve and bag landing up front, then is
 * polled with the opening's age; each poll returns the cues whose ticks fall after the previous
 * poll, and the caller passes them to play. play maps each cue kind, and for roll beats its step,
 * to one or more sounds whose pitch and volume are fixed or scaled by the cue's ratio.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Sound cues for the golden scroll opening. The timeline is a pure tick-to-cue mapping built from
 * the opening packet; the cues are played as non-positional UI sounds. Client-only.
 */
public final class GoldenScrollOpeningAudio
{
    public enum CueKind
    {
        DOOM_OMEN,
        ROLL_GOLD_BEAT,
        ROLL_COIN_BEAT,
        SETTLE_GOLD,
        SETTLE_COIN,
        REVEAL_NORMAL,
        REVEAL_MAX,
        REROLL_ADVANTAGE,
        REROLL_ADVANTAGE_MAX,
        REROLL_DISADVANTAGE,
        REROLL_DOOM_EASED,
        WARD_JADE_TAP,
        BACKLASH_SHATTER,
        BACKLASH_DRAIN,
        BACKLASH_BOTTLE,
        BAG_LAND,
        BAG_LAND_SHINY
    }

    /**
     * step tells repeated cues apart (beat position, or first versus second settle); ratio is the
     * roll's points over the die's top face.
     */
    public record Cue(CueKind kind, int step, float ratio)
    {
    }

    public static final class Timeline
    {
        // Ticks on which each roll beat plays, for a single roll or a reroll of gold or coin.
        private static final int[] SINGLE_GOLD_BEATS = {0, 3, 8};
        private static final int[] SINGLE_COIN_BEATS = {0, 3, 8};
        /**
         * The reroll arrays have as many entries as the pitch tables play uses for gold and coin
         * beats.
         */
        private static final int[] DUAL_GOLD_BEATS = {0, 2, 4, 7, 10};
        private static final int[] DUAL_COIN_BEATS = {0, 2, 5, 8};

        private final PacketGoldenScrollOpening packet;
        private final boolean coin;
        private final boolean reroll;
        private final float ratio;
        private final int[] beats;
        private final int settleTickA;
        private final int settleTickB;
        private final int resolveTick;
        private final int bagLandTick;
        /**
         * Highest tick already handled; starting at -1 lets cues on tick 0 fire on the first poll.
         */
        private int lastTick = -1;

        public Timeline(PacketGoldenScrollOpening packet)
        {
            this.packet = packet;
            this.coin = packet.die() == GoldenRoll.Die.COIN;
            this.reroll = packet.hasReroll();
            // The face at the last side index is the divisor: 15 points over a top face of 20
            // gives 0.75; results are clamped to 0–1, and a non-positive top face gives 0.
            int maxFace = packet.die().face(packet.die().sides() - 1);
            this.ratio = maxFace <= 0 ? 0F
                : Mth.m_14036_((float) packet.points() / maxFace, 0F, 1F);
            this.beats = coin ? (reroll ? DUAL_COIN_BEATS : SINGLE_COIN_BEATS)
                : (reroll ? DUAL_GOLD_BEATS : SINGLE_GOLD_BEATS);
            // Single roll: gold settles at 15 and coin at 14, and the outcome resolves on that
            // settle tick; reroll: the dice settle at 16 and 18 and resolve at 30. The bag lands
            // at 32 for gold, 28 for coin and 46 after a reroll.
            this.settleTickA = reroll ? 16 : (coin ? 14 : 15);
            this.settleTickB = reroll ? 18 : settleTickA;
            this.resolveTick = reroll ? 30 : settleTickA;
            this.bagLandTick = reroll ? 46 : (coin ? 28 : 32);
        }

        /** The cues whose tick has passed since the previous call; a tick that doesn't advance yields none. */
        public List<Cue> advance(int ageTick)
        {
            // Without a visibility flag the bag counts as visible whenever there are extra rolls.
            return advance(ageTick, packet.extraRolls() > 0);
        }

        /**
         * As {@link #advance(int)}, with whether the bag is visible; the bag landing cue is only
         * produced when it is.
         */
        public List<Cue> advance(int ageTick, boolean hasVisibleBag)
        {
            // Repeated or earlier ticks return nothing and leave lastTick unchanged, so each cue
            // fires at most once per timeline.
            if (ageTick <= lastTick)
            {
                return List.of();
            }
            // The window is (from, ageTick]; if ticks are skipped, for example a single gold roll
            // polled at 2 and then at 9, the beats at 3 and 8 both fire in this call.
            int from = lastTick;
            lastTick = ageTick;
            List<Cue> due = new ArrayList<>();
            if (packet.doomForced() && crossed(0, from, ageTick))
            {
                due.add(new Cue(CueKind.DOOM_OMEN, 0, ratio));
            }
            for (int s = 0; s < beats.length; s++)
            {
                if (crossed(beats[s], from, ageTick))
                {
                    // s is the beat's position, which play uses to pick its pitch and volume.
                    due.add(new Cue(coin ? CueKind.ROLL_COIN_BEAT : CueKind.ROLL_GOLD_BEAT, s, ratio));
                }
            }
            if (crossed(settleTickA, from, ageTick))
            {
                due.add(new Cue(coin ? CueKind.SETTLE_COIN : CueKind.SETTLE_GOLD, 0, ratio));
            }
            // For a single roll settleTickB equals settleTickA, so the check on reroll keeps that
            // settle from playing twice.
            if (reroll && crossed(settleTickB, from, ageTick))
            {
                due.add(new Cue(coin ? CueKind.SETTLE_COIN : CueKind.SETTLE_GOLD, 1, ratio));
            }
            // At most one resolve cue, in priority order: ward, then backlash, then the reroll
            // outcome, then a max roll, then a normal reveal only when there are extra rolls.
            if (crossed(resolveTick, from, ageTick))
            {
                if (packet.warded())
                {
                    due.add(new Cue(CueKind.WARD_JADE_TAP, 0, ratio));
                }
                else if (packet.backlash())
                {
                    due.add(new Cue(CueKind.BACKLASH_SHATTER, 0, ratio));
                }
                else if (reroll)
                {
                    if (packet.reroll() == GoldenRoll.Reroll.ADVANTAGE)
                    {
                        due.add(new Cue(packet.maxRoll()
                            ? CueKind.REROLL_ADVANTAGE_MAX : CueKind.REROLL_ADVANTAGE, 0, ratio));
                    }
                    else if (packet.doomDelta() < 0)
                    {
                        due.add(new Cue(CueKind.REROLL_DOOM_EASED, 0, ratio));
                    }
                    else
                    {
                        due.add(new Cue(CueKind.REROLL_DISADVANTAGE, 0, ratio));
                    }
                }
                else if (packet.maxRoll())
                {
                    // The ratio is fixed at 1 here regardless of the points rolled.
                    due.add(new Cue(CueKind.REVEAL_MAX, 0, 1F));
                }
                else if (packet.extraRolls() > 0)
                {
                    due.add(new Cue(CueKind.REVEAL_NORMAL, 0, ratio));
                }
            }
            // For an unwarded backlash, the drain follows resolve by 2 ticks and the bottle by 5,
            // the bottle only when there are doom bottle slots.
            if (packet.backlash() && !packet.warded())
            {
                if (crossed(resolveTick + 2, from, ageTick))
                {
                    due.add(new Cue(CueKind.BACKLASH_DRAIN, 0, ratio));
                }
                if (!packet.doomBottleSlots().isEmpty() && crossed(resolveTick + 5, from, ageTick))
                {
                    due.add(new Cue(CueKind.BACKLASH_BOTTLE, 0, ratio));
                }
            }
            if (hasVisibleBag && packet.extraRolls() > 0 && crossed(bagLandTick, from, ageTick))
            {
                // A max roll or an advantage reroll gets the shiny landing.
                boolean shiny = packet.maxRoll() || packet.reroll() == GoldenRoll.Reroll.ADVANTAGE;
                due.add(new Cue(shiny ? CueKind.BAG_LAND_SHINY : CueKind.BAG_LAND, 0, ratio));
            }
            return due;
        }

        private static boolean crossed(int target, int prev, int now)
        {
            return target > prev && target <= now;
        }
    }

    private GoldenScrollOpeningAudio()
    {
    }

    static void play(List<Cue> cues)
    {
        // Returns early when there are no cues or when f_91073_ on the client is null.
        if (cues.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        for (Cue cue : cues) switch (cue.kind())
        {
            case DOOM_OMEN -> playUi(mc, SoundEvents.f_215762_, 0.86F, 0.72F);
            case ROLL_GOLD_BEAT ->
            {
                float[] pitches = {0.88F, 0.96F, 0.92F, 1.02F, 0.97F};
                float[] vols = {0.58F, 0.62F, 0.66F, 0.62F, 0.6F};
                // Steps past the table reuse its last entry; a single gold roll's three beats use
                // the first three pitches, 0.88, 0.96 and 0.92.
                int s = Mth.m_14045_(cue.step(), 0, pitches.length - 1);
                playUi(mc, SoundEvents.f_144120_, pitches[s], vols[s]);
                // Beats 0 and 3 get an extra quiet layer as an accent.
                if (s == 0 || s == 3) playUi(mc, SoundEvents.f_144052_, 1.48F, 0.15F);
            }
            case ROLL_COIN_BEAT ->
            {
                float[] pitches = {1.62F, 1.76F, 1.88F, 1.98F};
                float[] vols = {0.52F, 0.56F, 0.58F, 0.54F};
                int s = Mth.m_14045_(cue.step(), 0, pitches.length - 1);
                playUi(mc, SoundEvents.f_144120_, pitches[s], vols[s]);
                if (s == 0) playUi(mc, SoundEvents.f_144052_, 1.74F, 0.26F);
            }
            // The second settle of a reroll (step 1) is pitched higher and played softer than the
            // first.
            case SETTLE_GOLD -> playUi(mc, SoundEvents.f_144119_,
                cue.step() == 1 ? 0.99F : 0.91F, cue.step() == 1 ? 0.68F : 0.75F);
            case SETTLE_COIN -> playUi(mc, SoundEvents.f_144119_,
                cue.step() == 1 ? 0.98F : 0.9F, 0.56F);
            case REVEAL_NORMAL ->
                playUi(mc, SoundEvents.f_12210_.get(), 1.08F + 0.36F * cue.ratio(), 0.5F);
            case REVEAL_MAX ->
            {
                playUi(mc, SoundEvents.f_12210_.get(), 1.54F, 0.62F);
                playUi(mc, SoundEvents.f_144243_, 1.48F, 0.72F);
            }
            case REROLL_ADVANTAGE ->
            {
                // Pitch scales from 1.28 at ratio 0 to 1.52 at ratio 1.
                playUi(mc, SoundEvents.f_144243_, 1.28F + 0.24F * cue.ratio(), 0.74F);
                playUi(mc, SoundEvents.f_11871_, 1.36F, 0.34F);
            }
            case REROLL_ADVANTAGE_MAX ->
            {
                playUi(mc, SoundEvents.f_144243_, 1.5F, 0.76F);
                playUi(mc, SoundEvents.f_12210_.get(), 1.54F, 0.52F);
                playUi(mc, SoundEvents.f_11871_, 1.44F, 0.34F);
            }
            case REROLL_DISADVANTAGE ->
            {
                playUi(mc, SoundEvents.f_11745_, 0.78F, 0.54F);
                playUi(mc, SoundEvents.f_144119_, 0.8F, 0.46F);
            }
            case REROLL_DOOM_EASED -> playUi(mc, SoundEvents.f_144243_, 1.36F, 0.74F);
            case WARD_JADE_TAP ->
            {
                playUi(mc, SoundEvents.f_144245_, 1.18F, 0.68F);
                playUi(mc, SoundEvents.f_144119_, 1.06F, 0.42F);
            }
            case BACKLASH_SHATTER -> playUi(mc, SoundEvents.f_11897_, 0.88F, 0.56F);
            case BACKLASH_DRAIN -> playUi(mc, ModSounds.SOUL_EAT.get(), 1.04F, 0.48F);
            case BACKLASH_BOTTLE -> playUi(mc, SoundEvents.f_11986_, 0.92F, 0.44F);
            case BAG_LAND -> playUi(mc, SoundEvents.f_184215_, 1.12F, 0.68F);
            case BAG_LAND_SHINY ->
            {
                playUi(mc, SoundEvents.f_184215_, 1.12F, 0.68F);
                playUi(mc, SoundEvents.f_11871_, 1.38F, 0.3F);
            }
        }
    }

    private static void playUi(Minecraft mc, SoundEvent sound, float pitch, float volume)
    {
        // Every cue sound goes through this one builder with the given pitch and volume.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }
}
