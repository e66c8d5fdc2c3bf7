/*
 * Fixed phase boundaries for the sacrifice animation, which can be used only with a 3-second
 * recipe.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

public final class NightCubeSacrificeTiming {
    public static final int RISE_END = 16;
    public static final int ORBIT_END = 46;
    public static final int FRACTURE_START = 32;
    public static final int ABSORB_END = 148;
    public static final int CONTRACT_END = 154;
    public static final int DISPLAY_END = 174;
    public static final int RETURN_END = 240;
    public static final int FINISH_RAY = 260;
    public static final int MODEL_SWITCH = 270;
    public static final int END = 280;
    /**
     * Start of the tail phases; any duration other than 3 throws, and so does totalTicks.
     */
    public static int tailStart(int recipeSeconds) {
        // Only the 3-second recipe duration is supported by the fixed animation timings.
        if (recipeSeconds != 3) throw new IllegalArgumentException("NightCube sacrifice duration is authored at 3 seconds; animation timing is not configurable");
        return ABSORB_END;
    }
    /**
     * For 3 seconds this is 148 + 280 - 148 = 280 ticks.
     */
    public static int totalTicks(int recipeSeconds) { return tailStart(recipeSeconds) + END - ABSORB_END; }
    private NightCubeSacrificeTiming() {}
}
