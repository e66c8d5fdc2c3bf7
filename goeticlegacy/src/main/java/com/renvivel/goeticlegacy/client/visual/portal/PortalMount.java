/*
 * Says whether a portal sits on the ground or floats; GROUNDED raises its centre by 0.42 of the
 * preset height, so NORMAL gives 3 × 0.42 = 1.26.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import java.util.Locale;

public enum PortalMount {
    GROUNDED,
    FLOATING;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static PortalMount parse(String id) {
        return PortalMount.valueOf(id.toUpperCase(Locale.ROOT));
    }

    public double centerLift(PortalPreset preset) {
        return this == GROUNDED ? preset.height * 0.42 : 0;
    }
}
