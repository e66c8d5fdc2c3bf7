// Stand-in for Forge's net.minecraftforge.event.AddReloadListenerEvent (host type; collects server data reload listeners).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent() {
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host: the listeners added, in order. */
    public List<PreparableReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
