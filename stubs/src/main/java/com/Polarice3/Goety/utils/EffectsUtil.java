// Stand-in for the Goety mod's com.Polarice3.Goety.utils.EffectsUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

public class EffectsUtil {
    /** The duration that marks an effect as never running out. */
    public static int infiniteEffect() {
        return -1;
    }
}
