/*
 * Registers GoeticLegacyBindings with KubeJS, so scripts reach its static subtitle and sound
 * methods through the global name GoeticLegacy.
 */
package com.renvivel.goeticlegacy.compat.kubejs;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;

public class GoeticKubeJSPlugin extends KubeJSPlugin {
    @Override
    public void registerBindings(BindingsEvent event) {
        // Scripts refer to the bindings by this exact name, so renaming it breaks any script that
        // uses it.
        event.add("GoeticLegacy", GoeticLegacyBindings.class);
    }
}
