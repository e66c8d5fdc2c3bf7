/*
 * Keeps a process-wide, insertion-ordered map of settings options keyed by id. Registration
 * rejects duplicate ids, and lookups filter by scope and availability and return an unmodifiable
 * list sorted by id text. Both methods lock the class, so a registration cannot interleave with a
 * read.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

@Deprecated(forRemoval = true)
public final class ClientSettingsOptionRegistry {
    private static final Map<ResourceLocation, ClientSettingsOption> OPTIONS = new LinkedHashMap<>();

    public static synchronized void register(ClientSettingsOption option) {
        // putIfAbsent keeps the first option registered under an id; a second option with the same
        // id is not stored and throws.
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
        // Sorting by the id's string form makes the order independent of registration order, e.g.
        // "a:z" comes before "b:a".
        result.sort(Comparator.comparing(option -> option.id().toString()));
        return List.copyOf(result);
    }

    private ClientSettingsOptionRegistry() {
    }
}
