/*
 * Checks HudLayout's position arithmetic: legacy presets by index, moving an element to a dropped
 * point in either reference frame, switching frames, and the clamping of fractions and scale. A
 * position is computed from the screen width and height and the element's size, so the same layout
 * can be checked at two window sizes.
 */
package com.renvivel.goeticlegacy.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HudLayoutTest {
    private static void assertAt(double x, double y, HudLayout.Point point) {
        assertEquals(x, point.x(), 1e-9);
        assertEquals(y, point.y(), 1e-9);
    }

    @Test
    void numberedPresetsLandWhereTheOldPresetsDrewAndFollowTheirAnchorOnResize() {
        // Holy dot, 48 px, text row 9: bottom-left, top-right and right of the hotbar.
        assertAt(4, 240 - 48 - 9 - 4, HudLayout.legacy(true, 0, 320, 240, 9).position(320, 240, 48));
        // Top-right: x is 320 - 48 - 4, putting the 48 px dot 4 px in from the right edge, and y
        // is the 9 px text row plus 4.
        assertAt(320 - 52, 9 + 4, HudLayout.legacy(true, 3, 320, 240, 9).position(320, 240, 48));
        assertAt(160 + 91 + 6, 240 - 48 - 9 - 4, HudLayout.legacy(true, 5, 320, 240, 9).position(320, 240, 48));
        // Focus, 28 px: middle-right and left of the hotbar.
        assertAt(320 - 32, 120 - 14, HudLayout.legacy(false, 1, 320, 240, 9).position(320, 240, 28));
        HudLayout besideHotbar = HudLayout.legacy(false, 5, 320, 240, 9);
        // Left of the hotbar: x is 160 - 91 - 28 - 29 = 12 and y is 240 - 25 = 215.
        assertAt(160 - 91 - 28 - 29, 240 - 25, besideHotbar.position(320, 240, 28));
        // A bigger window keeps each element at its anchor: beside the hotbar, at the right edge.
        assertAt(320 - 91 - 28 - 29, 480 - 25, besideHotbar.position(640, 480, 28));
        assertAt(640 - 52, 9 + 4, HudLayout.legacy(true, 3, 320, 240, 9).position(640, 480, 48));
    }

    @Test
    void movingAnElementPutsItsTopLeftWhereItWasDroppedInEitherFrame() {
        HudLayout screen = new HudLayout(HudLayout.Frame.SCREEN, 0.5, 0.5, 0, 0, HudLayout.Anchor.CENTER, 1.5, true);
        HudLayout moved = screen.moveTo(100, 60, 400, 300, 28);
        assertAt(100, 60, moved.position(400, 300, 28));

        HudLayout hotbar = new HudLayout(HudLayout.Frame.HOTBAR, 1, 0, 2, 0, HudLayout.Anchor.CENTER_LEFT, 1, true);
        HudLayout movedOnHotbar = hotbar.moveTo(300, 250, 400, 300, 28);
        assertAt(300, 250, movedOnHotbar.position(400, 300, 28));
        // Moving in the hotbar frame changes only the offsets; the reference fractions stay 1 and
        // 0.
        assertEquals(1.0, movedOnHotbar.referenceX());
        assertEquals(0.0, movedOnHotbar.referenceY());

        // Switching the moved layout to HOTBAR keeps its top-left at (100, 60).
        HudLayout switched = moved.withReference(HudLayout.Frame.HOTBAR, 400, 300, 28);
        assertEquals(HudLayout.Frame.HOTBAR, switched.reference());
        assertAt(100, 60, switched.position(400, 300, 28));
    }

    @Test
    void fractionsAndScaleAreClampedAndBrokenValuesRejected() {
        // Out-of-range numbers are clamped rather than rejected: fractions to 0..1 and scale to
        // 0.5..2, so -1, 3 and 9 become 0, 1 and 2. A NaN fraction and a null frame do throw.
        HudLayout layout = new HudLayout(HudLayout.Frame.SCREEN, -1, 3, 0, 0, HudLayout.Anchor.TOP_LEFT, 9, true);
        assertEquals(0.0, layout.referenceX());
        assertEquals(1.0, layout.referenceY());
        assertEquals(2.0, layout.scale());
        assertEquals(0.5, layout.withScale(0.1).scale());
        assertThrows(IllegalArgumentException.class, () ->
                new HudLayout(HudLayout.Frame.SCREEN, Double.NaN, 0, 0, 0, HudLayout.Anchor.TOP_LEFT, 1, true));
        assertThrows(IllegalArgumentException.class, () ->
                new HudLayout(null, 0, 0, 0, 0, HudLayout.Anchor.TOP_LEFT, 1, true));
    }
}
