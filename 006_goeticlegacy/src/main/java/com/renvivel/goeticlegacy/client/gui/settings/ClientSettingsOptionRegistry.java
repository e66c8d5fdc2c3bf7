/*
 * Holds settings options in one static map keyed by id and hands them out filtered by scope.
 * register rejects a repeated id and keeps the option registered first; entries returns only
 * options that match the scope and are available.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ClientSettingsOptionRegistry {
    private static final Map<ResourceLocation, ClientSettingsOption> OPTIONS = new LinkedHashMap<>();

    private ClientSettingsOptionRegistry() {
    }

    public static synchronized void register(ClientSettingsOption option) {
        if (OPTIONS.putIfAbsent(option.id(), option) != null) {
            throw new IllegalArgumentException("Duplicate client settings option: " + option.id());
        }
    }

    public static synchronized List<ClientSettingsOption> entries(ClientSettingsOption.Scope scope) {
        List<ClientSettingsOption> result = new ArrayList<>();
        for (ClientSettingsOption option : OPTIONS.values()) {
            if (option.scope() == scope && option.available()) {
                result.add(option);
            }
        }
        // Sorting by the id's string form makes the result independent of registration order, and
        // the returned copy can't be modified by callers.
        result.sort(Comparator.comparing(option -> option.id().toString()));
        return List.copyOf(result);
    }
}
