/*
 * Portal kind; PortalSession gives STRUCTURED_SUMMON longer minimum open and closing times when
 * closed.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import java.util.Locale;

public enum PortalStyle {
    ORDINARY,
    STRUCTURED_SUMMON;

    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static PortalStyle parse(String id) {
        return PortalStyle.valueOf(id.toUpperCase(java.util.Locale.ROOT));
    }
}
