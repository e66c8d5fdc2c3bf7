// Stand-in for the Goety mod's com.Polarice3.Goety.utils.MathHelper (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

public class MathHelper {
    public static int secondsToTicks(int seconds) {
        return seconds * 20;
    }

    public static int minecraftDayToTicks(int days) {
        return days * 24000;
    }
}
