/*
 * Fixed size and shape numbers for three portal sizes, looked up by lowercase id; PortalMount
 * reads height to place a grounded portal's centre.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import java.util.Locale;

public enum PortalPreset {
    /**
     * Arguments follow the constructor order of width, height, bulge, top, bottom, taper, skew,
     * seed, rise, so swapping two values changes that preset's shape without any error.
     */
    BOSS_SMALL(1, 2, .08, .16, .09, .22, -.035, .7, .16),
    NORMAL(2, 3, .15, .23, .14, .16, .045, 1.8, .17),
    BOSS_LARGE(3, 4, .25, .30, .18, .10, -.06, 2.9, .18);

    public final double width;
    public final double height;
    public final double bulge;
    public final double top;
    public final double bottom;
    public final double taper;
    public final double skew;
    public final double seed;
    public final double rise;

    PortalPreset(double width, double height, double bulge, double top, double bottom, double taper, double skew,
                 double seed, double rise) {
        this.width = width;
        this.height = height;
        this.bulge = bulge;
        this.top = top;
        this.bottom = bottom;
        this.taper = taper;
        this.skew = skew;
        this.seed = seed;
        this.rise = rise;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive inverse of id(); an unknown name makes valueOf throw
     * IllegalArgumentException, and a null id throws NullPointerException.
     */
    public static PortalPreset parse(String id) {
        return PortalPreset.valueOf(id.toUpperCase(Locale.ROOT));
    }
}
