/*
 * Describes one settings entry: an id, one of three scopes, label and value text, an availability
 * flag that defaults to true, and an activate action.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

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
