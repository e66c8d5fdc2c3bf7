/*
 * Computes two animation signals for the nihil armor from game time alone, with no stored state,
 * so each frame recomputes them. sweep returns a 0–1 level over a repeating 22-second cycle. It is
 * zero, ramps up briefly, holds at 1 for most of the cycle, ramps down, and is zero again. glitch
 * splits time into 96-tick bursts and lays out two to four short pulses from a BurstRandom seeded
 * by the burst number and the wearer's seed. It returns the active pulse's parameters or
 * Glitch.NONE.
 */
package com.renvivel.goeticlegacy.client.visual.nihilarmor;

final class NihilArmorAmbient {
    private static final double ENTER = 4.1;
    private static final double SWEEP = 0.26;
    private static final double HOLD = 11.0;
    private static final double FULL = ENTER + SWEEP;
    private static final double EXIT = FULL + HOLD;
    private static final double END = EXIT + SWEEP;
    private static final double GLITCH_PERIOD = 4.8;

    private NihilArmorAmbient() {
    }

    static float sweep(long gameTime, float partialTick) {
        // partialTick is added after the modulo so the value moves smoothly between ticks, and
        // floorMod keeps negative times inside 0..439. Example: gameTime 85 with partialTick 0
        // gives 4.25 s, which is on the rising ramp, so the result is (4.25 − 4.1) / 0.26 ≈ 0.58.
        final double second = ((double) Math.floorMod(gameTime, 440) + partialTick) / 20.0;
        if (second <= ENTER || second >= END) {
            return 0.0F;
        }
        if (second < FULL) {
            return (float) ((second - ENTER) / SWEEP);
        }
        if (second <= EXIT) {
            return 1.0F;
        }
        return (float) ((END - second) / SWEEP);
    }

    static Glitch glitch(long gameTime, float partialTick, int wearerSeed) {
        // A burst lasts 96 ticks (4.8 s × 20), and every frame inside the same burst rebuilds the
        // same random layout from burstIndex.
        final int burstIndex = (int) Math.floorDiv(gameTime, (long) (GLITCH_PERIOD * 20.0));
        final double period = (double) Math.floorMod(gameTime, (long) (GLITCH_PERIOD * 20.0)) + partialTick;
        final double second = period / 20.0;
        if (second < 0.65 || second >= GLITCH_PERIOD) {
            return Glitch.NONE;
        }

        // The int sum wraps on overflow but still gives one fixed seed per burst and wearer, so
        // different wearers glitch differently in the same burst.
        final BurstRandom rng = new BurstRandom(burstIndex - 1640531493 + wearerSeed);
        final double offset = 0.65 + rng.next() * 2.55;
        if (second <= offset) {
            return Glitch.NONE;
        }

        // A pattern below 0.16 gives two pulses, above 0.87 four, and otherwise three. gap2 and
        // gap3 are drawn only when their pulse exists, so the number of draws varies by pattern
        // but is fixed for a given burst.
        final double pattern = rng.next();
        final int primaryDirection = rng.next() < 0.5 ? -1 : 1;
        final double gap1 = 0.1 + rng.next() * 0.035;
        final double gap2 = pattern >= 0.16 ? 0.021 + rng.next() * 0.019 : 0.0;
        final double gap3 = pattern > 0.87 ? 0.049 + rng.next() * 0.031 : 0.0;
        final int visiblePulseCount = pattern < 0.16 ? 2 : (pattern > 0.87 ? 4 : 3);
        double pulseStart = offset;
        for (int pulse = 0; pulse < visiblePulseCount; pulse++) {
            // Pulse 0 starts at offset. Each later pulse starts its gap after the previous pulse
            // ends, because pulseStart also gains that pulse's duration at the end of the loop.
            pulseStart += switch (pulse) {
                case 1 -> gap1;
                case 2 -> gap2;
                case 3 -> gap3;
                default -> 0.0;
            };
            final double age = second - pulseStart;
            if (age <= 0.0) {
                return Glitch.NONE;
            }
            // Pulse 1 tears the opposite way to the other pulses, with a longer base duration and
            // a higher base amplitude.
            final int direction = pulse == 1 ? -primaryDirection : primaryDirection;
            final double duration = (pulse == 1 ? 0.098 : 0.075) + rng.next() * 0.033;
            final double amplitude = (pulse == 1 ? 0.92 : (pulse == 0 ? 0.76 : (pulse == 2 ? 0.71 : 0.57))) + rng.next() * 0.08;
            // Every pulse draws its full set of values so later pulses stay stable.
            final float tear = (float) (direction * (0.056 + rng.next() * 0.025));
            final float rowA = (float) (0.33 + rng.next() * 0.32);
            final float rowB = (float) (0.59 + rng.next() * 0.16);
            final float heightA = (float) (0.045 + rng.next() * 0.075);
            final float heightB = (float) (0.024 + rng.next() * 0.043);
            final float shiftX = (float) (direction * (0.004 + rng.next() * 0.006));
            final float shiftY = (float) ((rng.next() - 0.5) * 0.007);
            if (age < duration) {
                // progress rises over the first 0.02 s, falls over the last 0.04 s and is capped
                // at 1, and the smoothstep softens both ends. Example: age 0.01 gives progress
                // 0.5, envelope 0.5 and a gain of half the amplitude.
                final double progress = Math.min(1.0, Math.min(age / 0.02, (duration - age) / 0.04));
                final double envelope = progress * progress * (3.0 - 2.0 * progress);
                return new Glitch(
                        (float) (envelope * amplitude),
                        tear,
                        rowA,
                        rowB,
                        heightA,
                        heightB,
                        shiftX,
                        shiftY
                );
            }
            pulseStart += duration;
        }
        return Glitch.NONE;
    }

    record Glitch(float gain, float tear, float rowA, float rowB, float heightA, float heightB, float shiftX, float shiftY) {
        static final Glitch NONE = new Glitch(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    // Small deterministic hash-based generator for per-burst values.
    private static final class BurstRandom {
        private int seed;

        private BurstRandom(int seed) {
            this.seed = seed;
        }

        private double next() {
            // The seed advances by a fixed odd step before mixing, and the unsigned 32-bit result
            // divided by 2^32 always lies in [0, 1).
            seed += 0x6D2B79F5;
            int value = seed;
            value = (value ^ value >>> 15) * (value | 1);
            value ^= value + (value ^ value >>> 7) * (value | 61);
            value = value ^ value >>> 14;
            return Integer.toUnsignedLong(value) / 4_294_967_296.0;
        }
    }
}
