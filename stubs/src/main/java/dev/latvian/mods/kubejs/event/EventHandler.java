// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventHandler (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs.event;

import java.util.function.Supplier;
import dev.latvian.mods.kubejs.script.ScriptType;

/** One named script event of a group. No scripts run in the stand-in, so it has no listeners. */
public class EventHandler {
    private final EventGroup group;
    private final String name;
    private final Supplier<Class<? extends EventJS>> eventType;

    EventHandler(EventGroup group, String name, Supplier<Class<? extends EventJS>> eventType) {
        this.group = group;
        this.name = name;
        this.eventType = eventType;
    }

    public boolean hasListeners() {
        return false;
    }

    /** Passes the event to the scripts listening on it; there are none. */
    public void post(ScriptType type, EventJS event) {
    }
}
