// Stand-in for KubeJS's dev.latvian.mods.kubejs.event.EventGroup (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A named group of script events, such as "ServerEvents". */
public class EventGroup {
    private static final Map<String, EventGroup> REGISTERED = new LinkedHashMap<>();

    private final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /** Makes the group known to scripts. */
    public void register() {
        synchronized (REGISTERED) {
            REGISTERED.put(name, this);
        }
    }

    /** Adds a server-side event to the group. */
    public EventHandler server(String name, Supplier<Class<? extends EventJS>> eventType) {
        EventHandler handler = new EventHandler(this, name, eventType);
        handlers.put(name, handler);
        return handler;
    }
}
