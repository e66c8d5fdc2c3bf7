/*
 * Maps visual slots to physical slots by reversing order inside each group of three, and sizes
 * orbit rings: the current orbit gets the full radius and the other unlocked orbits are packed
 * inward.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

public final class NightCubeOrbitLayout {
    public static final int MAX_PAGES = 6;
    public static final int MAX_SLOTS = 18;

    private NightCubeOrbitLayout() {
    }

    // Reverses the slot order within each group of three; the mapping is its own inverse.
    public static int physicalSlot(int visualSlot) {
        if (visualSlot < 0) {
            return -1;
        }
        return visualSlot / 3 * 3 + 2 - visualSlot % 3;
    }

    public static int visualSlot(int physicalSlot) {
        return physicalSlot(physicalSlot);
    }

    /**
     * With 4 unlocked pages and page 2 current, orbits 0, 1 and 3 get 0.20, 0.30 and 0.40, orbit 2
     * gets 1.0, and locked orbits get 0.
     */
    public static float radiusFraction(int orbit, int currentPage, int unlockedPages) {
        if (orbit < 0 || orbit >= unlockedPages) {
            return 0.0F;
        }
        if (orbit == currentPage) {
            return 1.0F;
        }
        int innerIndex = orbit < currentPage ? orbit : orbit - 1;
        return 0.20F + 0.10F * innerIndex;
    }
}
