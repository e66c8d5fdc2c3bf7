/*
 * Maps a byte action code to its charge time, with a shorter time for action 0 when the classic,
 * non-modern interaction is in use.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

public final class PrefabInteractionChargeTimes {
    public static final int RETRACT = 40;
    public static final int CREATE = 20;
    public static final int COPY = 5;
    public static final int CLASSIC_PREVIEW = 20;
    public static final int PREVIEW_OR_PLACE = 60;

    private PrefabInteractionChargeTimes() {
    }

    /**
     * Code 4 gives COPY and 3 gives CREATE. Codes 0 and 1 share the longest time. Every other
     * code, including 2 and negatives, falls back to RETRACT.
     */
    public static int forAction(byte action) {
        if (action == 4) return COPY;
        if (action == 3) return CREATE;
        if (action == 0 || action == 1) {
            return PREVIEW_OR_PLACE;
        }
        return RETRACT;
    }

    public static int forAction(byte action, boolean modernInteraction) {
        if (!modernInteraction && action == 0) return CLASSIC_PREVIEW;
        return forAction(action);
    }
}
