/*
 * Holds one flight input sample: forward and strafe axes limited to -1 to 1, else the constructor
 * throws, plus jump and sneak.
 */
package com.renvivel.goeticlegacy.common.item.book.windflight;

public record WindFlightInput(int forward, int strafe, boolean jump, boolean sneak) {
    public static final WindFlightInput NEUTRAL = new WindFlightInput(0, 0, false, false);

    public WindFlightInput {
        if (forward < -1 || forward > 1 || strafe < -1 || strafe > 1) throw new IllegalArgumentException("Wind flight axis out of range");
    }
}
