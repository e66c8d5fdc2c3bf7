/*
 * Wraps a trial View received from the server so it can be posted on the Forge event bus.
 */
package com.renvivel.goeticlegacy.network.trial;

import net.minecraftforge.eventbus.api.Event;

public final class TrialViewEvent extends Event {
    public final TrialNetwork.View view;

    public TrialViewEvent(TrialNetwork.View view) {
        this.view = view;
    }
}
