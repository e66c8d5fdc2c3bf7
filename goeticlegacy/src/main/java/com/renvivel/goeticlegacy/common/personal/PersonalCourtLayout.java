package com.renvivel.goeticlegacy.common.personal;

/**
 * The supported personal-court platform layouts.
 */
public enum PersonalCourtLayout {
    /**
     * version is the persisted id matched by fromVersion, so it must stay unique per constant.
     */
    LEGACY(1, 64, -48, "platform_master.nbt"),
    ELEVATED(2, 176, -56, "platform_master_v2.nbt"),
    /**
     * Chunk-generated plots; reuses the elevated 176/-56 geometry.
     */
    CHUNK_GENERATED(3, 176, -56, "platform_master_v2.nbt");

    /** Local Y of the elevated platform floor within its master template. */
    static final int ELEVATED_LOCAL_FLOOR_Y = 223;

    private final int version;
    private final int platformY;
    private final int returnThresholdY;
    private final String masterFile;

    PersonalCourtLayout(int version, int platformY, int returnThresholdY, String masterFile) {
        this.version = version;
        this.platformY = platformY;
        this.returnThresholdY = returnThresholdY;
        this.masterFile = masterFile;
    }

    /**
     * Returns null for an unknown version.
     */
    static PersonalCourtLayout fromVersion(int version) {
        for (PersonalCourtLayout layout : values()) {
            if (layout.version == version) {
                return layout;
            }
        }
        return null;
    }

    int version() {
        return version;
    }

    public boolean chunkGenerated() {
        return this == CHUNK_GENERATED;
    }

    /**
     * Chunk-generated plots stop at level 3.
     */
    public int maxLevel() {
        return chunkGenerated() ? 3 : 5;
    }

    public int boundaryUnlockLevel() {
        return chunkGenerated() ? 3 : 4;
    }

    public int platformY() {
        return platformY;
    }

    public int returnThresholdY() {
        return returnThresholdY;
    }

    /**
     * World-anchor entry rule for personal courts. An anchor is refused inside a forbidden other
     * plot or below the return threshold; it is allowed within the court's own region, and beyond
     * it only when unlocked and inside the world bounds.
     */
    public boolean isAnchorAllowed(
        int centerX,
        int centerZ,
        int radius,
        int x,
        int y,
        int z,
        boolean unlocked,
        boolean insideForbiddenOtherPlot
    ) {
        // Both refusals apply even when the court is unlocked.
        if (insideForbiddenOtherPlot) {
            return false;
        } else if (y < returnThresholdY) {
            return false;
        }

        // Signed offsets from the plot center.
        long dx = (long) x - centerX;
        long dz = (long) z - centerZ;
        if (this.chunkGenerated()) {
            // Square region for chunk-generated plots.
            if (dx >= -radius && dx < radius && dz >= -radius && dz < radius) {
                return true;
            }
        } else {
            // Circle with an 8-block margin: radius 16 allows a distance of 24, so a squared
            // distance up to 576. The doubles avoid overflow.
            double allowed = radius + 8.0;
            if (((double) dx * dx) + ((double) dz * dz) <= allowed * allowed) {
                return true;
            }
        }

        // Outside the region an anchor is allowed only when unlocked, and both |x| and |z| must be
        // strictly below 29,999,984.
        return unlocked && Math.abs((long) x) < 29_999_984L && Math.abs((long) z) < 29_999_984L;
    }

    String masterPath() {
        return "structures/personal_court/" + masterFile;
    }
}
