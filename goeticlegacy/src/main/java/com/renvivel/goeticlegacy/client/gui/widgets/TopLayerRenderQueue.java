package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Defers a small amount of graphics work until {@link #flush()} is called, so overlays can be
 * drawn after the normal widgets.
 */
@OnlyIn(Dist.CLIENT)
public final class TopLayerRenderQueue {
    /**
     * Static and unsynchronized; one queue shared by every caller.
     */
    private static final List<Runnable> QUEUE = new ArrayList<>();

    private TopLayerRenderQueue() {}

    public static void defer(Runnable draw) {
        if (draw != null) {
            QUEUE.add(draw);
        }
    }

    public static boolean isEmpty() {
        return QUEUE.isEmpty();
    }

    public static void flush() {
        if (QUEUE.isEmpty()) {
            return;
        }
        // Iterates a copy, so draws that defer further work do not modify the list being run; that
        // work waits for the next flush.
        List<Runnable> pending = new ArrayList<>(QUEUE);
        QUEUE.clear();
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }
}
