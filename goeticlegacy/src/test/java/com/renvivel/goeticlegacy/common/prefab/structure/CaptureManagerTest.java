/*
 * Saves a 2x1x2 slab of blocks as a capture named Watchtower and looks for it in the capture list
 * by the id that saving returned. The test checks the listed display name and that the capture
 * time is positive, then deletes the capture. TestGame.start runs once for the class, before the
 * test.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Capture files: what is saved can be listed again. */
class CaptureManagerTest {
    @BeforeAll
    static void start() {
        TestGame.start();
    }

    @Test
    void aSavedCaptureIsListedWithItsName() {
        String captureId = CaptureManager.saveCapture(PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK), "Watchtower");
        assertNotNull(captureId);
        CaptureManager.CaptureEntry entry = CaptureManager.listCaptures().stream()
                .filter(e -> e.captureId().equals(captureId)).findFirst().orElse(null);
        assertNotNull(entry, "the saved capture is listed");
        assertEquals("Watchtower", entry.displayName());
        assertTrue(entry.captureTime() > 0);
        // The capture is deleted only after every assertion passes, so a failed check leaves the
        // capture file in place.
        CaptureManager.deleteCapture(captureId);
    }
}
