// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** A sum of gradient-noise octaves: octave i runs at 2^(firstOctave + i) times the input scale. */
public class NormalNoise {
    private final ImprovedNoise[] octaves;
    private final double[] amplitudes;
    private final int firstOctave;

    private NormalNoise(RandomSource random, int firstOctave, double[] amplitudes) {
        this.firstOctave = firstOctave;
        this.amplitudes = amplitudes.clone();
        this.octaves = new ImprovedNoise[amplitudes.length];
        for (int i = 0; i < octaves.length; i++) octaves[i] = new ImprovedNoise(random);
    }

    public static NormalNoise m_230504_(RandomSource random, int firstOctave, double... amplitudes) {
        return new NormalNoise(random, firstOctave, amplitudes);
    }

    public double m_75380_(double x, double y, double z) {
        double value = 0.0;
        double total = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            if (amplitudes[i] == 0.0) continue;
            double scale = Math.pow(2.0, firstOctave + i);
            value += amplitudes[i] * octaves[i].m_164308_(x * scale, y * scale, z * scale);
            total += Math.abs(amplitudes[i]);
        }
        return total == 0.0 ? 0.0 : value / total;
    }
}
