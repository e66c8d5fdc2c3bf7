/*
 * Describes one settings option: a unique id, a scope, a label and current value to show, an
 * availability check that defaults to true, and an action to run.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

@Deprecated(forRemoval = true)
public interface ClientSettingsOption {
    ResourceLocation id();

    Scope scope();

    Component label();

    Component value();

    default boolean available() {
        return true;
    }

    void activate();

    enum Scope {
        STAFF_SERVER,
        SESSION_SERVER,
        CLIENT_LOCAL
    }
}
