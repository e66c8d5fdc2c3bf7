// Stand-in for KubeJS's dev.latvian.mods.kubejs.KubeJSPlugin (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.script.BindingsEvent;

/** A KubeJS plugin; the scripting mod calls its hooks while it loads. */
public class KubeJSPlugin {
    public void registerEvents() {
    }

    public void registerBindings(BindingsEvent event) {
    }
}
