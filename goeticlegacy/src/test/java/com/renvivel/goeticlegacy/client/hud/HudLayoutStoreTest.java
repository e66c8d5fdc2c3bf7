/*
 * Checks HudLayoutStore, which keeps HUD layouts by element id and reads and writes them as one
 * JSON file. A lookup for an id with no stored layout returns the supplied preset. Put changes
 * only memory until save writes the file, and a new store on the same path reads it back. An entry
 * that can't be read falls back to its own preset alone, while an unreadable file falls back for
 * every id.
 */
package com.renvivel.goeticlegacy.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudLayoutStoreTest {
    private static final HudLayout PRESET =
            new HudLayout(HudLayout.Frame.SCREEN, 0, 1, 4, -13, HudLayout.Anchor.BOTTOM_LEFT, 1, true);
    private static final HudLayout MOVED =
            new HudLayout(HudLayout.Frame.HOTBAR, 1, 0.5, 6.5, -2, HudLayout.Anchor.CENTER_LEFT, 1.3, false);

    @TempDir
    Path dir;

    @Test
    void layoutsSurviveASaveAndAreOnlyWrittenBySave() {
        Path file = dir.resolve("config").resolve("goeticlegacy_hud_layout.json");
        HudLayoutStore store = new HudLayoutStore(file);
        store.put("goeticlegacy:scroll_focus", MOVED);
        assertEquals(PRESET, store.get("goeticlegacy:holy_dot", () -> PRESET));
        // Put alone hasn't created the file.
        assertFalse(Files.exists(file));

        store.save();
        HudLayoutStore reloaded = new HudLayoutStore(file);
        assertEquals(MOVED, reloaded.get("goeticlegacy:scroll_focus", () -> PRESET));
        assertEquals(PRESET, reloaded.get("goeticlegacy:holy_dot", () -> MOVED));
    }

    @Test
    void aBrokenEntryFallsBackToItsPresetAndABrokenFileToAllPresets() throws Exception {
        Path file = dir.resolve("goeticlegacy_hud_layout.json");
        HudLayoutStore store = new HudLayoutStore(file);
        store.put("goeticlegacy:scroll_focus", MOVED);
        store.put("goeticlegacy:holy_dot", MOVED);
        store.save();
        // Only the first "hotbar" in the saved text is changed; the test expects it to belong to
        // scroll_focus, so only that entry breaks and holy_dot still loads.
        Files.writeString(file, Files.readString(file).replaceFirst("\"hotbar\"", "\"sideways\""));

        HudLayoutStore partly = new HudLayoutStore(file);
        assertEquals(PRESET, partly.get("goeticlegacy:scroll_focus", () -> PRESET));
        assertEquals(MOVED, partly.get("goeticlegacy:holy_dot", () -> PRESET));

        Files.writeString(file, "{ not json");
        assertEquals(PRESET, new HudLayoutStore(file).get("goeticlegacy:scroll_focus", () -> PRESET));
    }
}
