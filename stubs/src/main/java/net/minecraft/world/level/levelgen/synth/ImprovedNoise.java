// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.ImprovedNoise (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** Gradient (Perlin) noise in three dimensions, with a permutation and offset drawn from a random source. */
public final class ImprovedNoise {
    private static final int[][] GRADIENTS = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};
    private final int[] permutation = new int[512];
    private final double xo;
    private final double yo;
    private final double zo;

    public ImprovedNoise(RandomSource random) {
        this.xo = random.m_188500_() * 256.0;
        this.yo = random.m_188500_() * 256.0;
        this.zo = random.m_188500_() * 256.0;
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        // This shuffle runs from the last slot down with nextInt(i + 1), whereas Minecraft swaps
        // forward with nextInt(256 - i), so one seed gives a different permutation and different
        // noise than in the game.
        for (int i = 255; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++) permutation[i] = p[i & 255];
    }

    /** Noise at the point, about in -1..1. */
    public double m_164308_(double x, double y, double z) {
        x += xo;
        y += yo;
        z += zo;
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        double xf = x - xi, yf = y - yi, zf = z - zi;
        int X = xi & 255, Y = yi & 255, Z = zi & 255;
        double u = fade(xf), v = fade(yf), w = fade(zf);
        int a = permutation[X] + Y, aa = permutation[a] + Z, ab = permutation[a + 1] + Z;
        int b = permutation[X + 1] + Y, ba = permutation[b] + Z, bb = permutation[b + 1] + Z;
        return lerp(w,
                lerp(v, lerp(u, grad(permutation[aa], xf, yf, zf), grad(permutation[ba], xf - 1, yf, zf)),
                        lerp(u, grad(permutation[ab], xf, yf - 1, zf), grad(permutation[bb], xf - 1, yf - 1, zf))),
                lerp(v, lerp(u, grad(permutation[aa + 1], xf, yf, zf - 1), grad(permutation[ba + 1], xf - 1, yf, zf - 1)),
                        lerp(u, grad(permutation[ab + 1], xf, yf - 1, zf - 1), grad(permutation[bb + 1], xf - 1, yf - 1, zf - 1))));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double grad(int hash, double x, double y, double z) {
        int[] g = GRADIENTS[hash & 15];
        return g[0] * x + g[1] * y + g[2] * z;
    }
}
