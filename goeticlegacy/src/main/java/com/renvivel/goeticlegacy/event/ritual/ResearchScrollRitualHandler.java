/*
 * Holds a static ritual-finished method that takes an event and performs no action.
 */
package com.renvivel.goeticlegacy.event.ritual;

@Deprecated
public final class ResearchScrollRitualHandler {

    private ResearchScrollRitualHandler() {
    }

    public static void onRitualFinished(RitualFinishedEvent event) {
    }
}
