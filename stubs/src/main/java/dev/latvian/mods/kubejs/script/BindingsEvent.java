// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.BindingsEvent (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs.script;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the names given to Java values in scripts. */
public class BindingsEvent {
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    public void add(String name, Object value) {
        bindings.put(name, value);
    }
}
