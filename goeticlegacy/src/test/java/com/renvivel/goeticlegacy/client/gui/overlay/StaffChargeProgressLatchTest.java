package com.renvivel.goeticlegacy.client.gui.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The staff charge bar's rule (StaffChargeOverlay feeds it the use key and the charge each frame). */
class StaffChargeProgressLatchTest {
    @Test
    void whileUseIsHeldTheBarNeverDropsAndReleasingStartsOver() {
        StaffChargeProgressLatch latch = new StaffChargeProgressLatch();
        assertEquals(0.4F, latch.display(true, 0.4F));
        assertEquals(0.4F, latch.display(true, 0.1F));
        assertEquals(0.7F, latch.display(true, 0.7F));

        assertEquals(0.1F, latch.display(false, 0.1F));
        assertEquals(0.2F, latch.display(true, 0.2F));
    }
}
