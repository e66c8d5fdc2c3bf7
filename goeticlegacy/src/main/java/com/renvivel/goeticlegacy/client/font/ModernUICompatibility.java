/*
 * Checks once, when the class initialises, whether the Modern UI text renderer class can be found,
 * and caches the answer in PRESENT for isPresent.
 */
package com.renvivel.goeticlegacy.client.font;

/** Optional ModernText integration without a required dependency on Modern UI classes. */
public final class ModernUICompatibility {
    private static final String MODERN_UI_FONT = "icyllis.modernui.mc.text.ModernTextRenderer";
    private static final boolean PRESENT = detect();

    private ModernUICompatibility() {}

    public static boolean isPresent() {
        return PRESENT;
    }

    private static boolean detect() {
        try {
            // Passing false loads the class without running its static initialisers; a missing
            // class and a linkage failure both count as absent.
            Class.forName(MODERN_UI_FONT, false, ModernUICompatibility.class.getClassLoader());
            return true;
        } catch (final LinkageError | ClassNotFoundException ignored) {
            return false;
        }
    }
}
