// Stand-in for the Goety mod's com.Polarice3.Goety.utils.RandomUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import net.minecraft.util.RandomSource;

public class RandomUtil {
    /** A random int in 0..bound-1, or 0 when the bound is not positive. */
    public static int nextInt(RandomSource random, int bound) {
        return bound <= 0 ? 0 : random.m_188503_(bound);
    }
}
