/*
 * Hooks into KubeJS by registering the NightCubeEvents group and by exposing GoeticLegacyBindings
 * and NightCubeBindings to scripts under the global names GoeticLegacy and NightCube.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;

public class GoeticKubeJSPlugin extends KubeJSPlugin {
    @Override
    public void registerEvents() {
        NightCubeEvents.GROUP.register();
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        event.add("GoeticLegacy", GoeticLegacyBindings.class);
        event.add("NightCube", NightCubeBindings.class);
    }
}
