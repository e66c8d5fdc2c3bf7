/*
 * Holds one global Source that answers whether glow and star overlays are enabled. Callers read
 * the static glow() and stars() methods, which delegate to the current source. A built-in default
 * enables both, and setSource(null) restores it.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Process-wide switches for decorative overlays (glow and stars).
 */
@OnlyIn(Dist.CLIENT)
public final class UiDecoration {
    public interface Source {
        boolean glow();

        boolean stars();
    }

    private static final Source DEFAULT = new Source() {
        @Override
        public boolean glow() {
            return true;
        }

        @Override
        public boolean stars() {
            return true;
        }
    };
    /**
     * Shared by every caller in the process; changing it affects all later glow() and stars()
     * queries.
     */
    private static Source source = DEFAULT;

    private UiDecoration() {}

    public static void setSource(Source newSource) {
        // Null falls back to the default, so source is never null.
        source = newSource == null ? DEFAULT : newSource;
    }

    public static boolean glow() {
        return source.glow();
    }

    public static boolean stars() {
        return source.stars();
    }
}
