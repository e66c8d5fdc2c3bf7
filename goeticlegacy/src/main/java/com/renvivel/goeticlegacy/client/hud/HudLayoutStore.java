/*
 * get, put and save each start with load, so the file is parsed at most once, on the first of
 * these calls. Layouts read from disk and fallbacks stored by get share one insertion-ordered map,
 * and save writes the whole map with a version number, so those fallbacks are written too. Read
 * problems never throw: a bad file leaves the map empty and a bad entry is dropped, and those
 * elements take their fallbacks.
 */
package com.renvivel.goeticlegacy.client.hud;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The saved HUD layouts, one per element id, kept in a JSON file. The file is read on the first
 * access; nothing is written until save().
 */
public final class HudLayoutStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(HudLayoutStore.class);
    private static final int VERSION = 1;
    private final Path path;
    private final Map<String, HudLayout> layouts = new LinkedHashMap<>();
    /**
     * Set before the file is read, so a missing or unreadable file is not tried again until a new
     * store is made.
     */
    private boolean loaded;

    public HudLayoutStore(Path path) {
        this.path = path;
    }

    /**
     * Returns the stored layout, or stores and returns the fallback when the id has none.
     */
    public HudLayout get(String id, Supplier<HudLayout> fallback) {
        load();
        // The supplier runs only when the id is missing; its result stays in the map and is
        // written by the next save.
        return layouts.computeIfAbsent(id, ignored -> fallback.get());
    }

    public void put(String id, HudLayout layout) {
        load();
        layouts.put(id, layout);
    }

    public void save() {
        load();
        JsonObject elements = new JsonObject();
        layouts.forEach((id, layout) -> elements.add(id, write(layout)));
        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        json.add("elements", elements);
        Path temporary = null;
        try {
            Files.createDirectories(path.getParent());
            // Written beside the target so the move can replace it in one step.
            temporary = Files.createTempFile(path.getParent(), "hud-layout-", ".tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(json));
            try {
                // ATOMIC_MOVE is tried first; a file system that refuses it gets a plain replacing
                // move instead.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            // Failures are logged, not thrown, and the layouts stay in memory.
            LOGGER.warn("Could not save HUD layout: {}", path, failure);
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it removes the leftover file.
            if (temporary != null) try {
                Files.deleteIfExists(temporary);
            } catch (IOException failure) {
                LOGGER.warn("Could not remove temporary HUD layout file: {}", temporary, failure);
            }
        }
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // No file, or a directory at the path, leaves the map empty so every element gets its
        // fallback.
        if (!Files.isRegularFile(path)) {
            return;
        }
        JsonObject elements;
        try {
            // Bad JSON, a root that is not an object, or an "elements" member that is not one all
            // land in the catch, and the whole file is ignored.
            JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            elements = json.getAsJsonObject("elements");
        } catch (Exception failure) {
            LOGGER.warn("Could not read HUD layout, using defaults: {}", path, failure);
            return;
        }
        // A file without "elements" is treated like a missing one.
        if (elements == null) {
            return;
        }
        // A broken entry is skipped on its own; its element falls back to its preset layout.
        for (Map.Entry<String, JsonElement> entry : elements.entrySet()) {
            try {
                layouts.put(entry.getKey(), read(entry.getValue().getAsJsonObject()));
            } catch (Exception failure) {
                LOGGER.warn("Ignoring HUD layout entry {} in {}", entry.getKey(), path, failure);
            }
        }
    }

    private static HudLayout read(JsonObject json) {
        // All eight fields are required: a missing one makes get return null and the call throw,
        // which drops just this entry. Enum names are upper-cased with Locale.ROOT, so "hotbar"
        // matches HOTBAR.
        return new HudLayout(
                HudLayout.Frame.valueOf(json.get("reference").getAsString().toUpperCase(Locale.ROOT)),
                json.get("reference_x").getAsDouble(),
                json.get("reference_y").getAsDouble(),
                json.get("offset_x").getAsDouble(),
                json.get("offset_y").getAsDouble(),
                HudLayout.Anchor.valueOf(json.get("anchor").getAsString().toUpperCase(Locale.ROOT)),
                json.get("scale").getAsDouble(),
                json.get("enabled").getAsBoolean());
    }

    private static JsonObject write(HudLayout layout) {
        JsonObject json = new JsonObject();
        // Enum names are written lower-case to match the upper-casing in read.
        json.addProperty("reference", layout.reference().name().toLowerCase(Locale.ROOT));
        json.addProperty("reference_x", layout.referenceX());
        json.addProperty("reference_y", layout.referenceY());
        json.addProperty("offset_x", layout.offsetX());
        json.addProperty("offset_y", layout.offsetY());
        json.addProperty("anchor", layout.elementAnchor().name().toLowerCase(Locale.ROOT));
        json.addProperty("scale", layout.scale());
        json.addProperty("enabled", layout.enabled());
        return json;
    }
}
