// Stand-in for net.minecraft.tags.TagLoader (host type; reads the tags of one registry from the data packs and builds them).
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tag file ({"replace": false, "values": [...]}) adds its values to the tag of the same id in the
 * packs below it, or replaces them when "replace" is true. A value is an element id, "#" and a tag id,
 * or {"id": ..., "required": false} for one that may be missing. A file that cannot be read is skipped;
 * a tag with a required value that is missing (or that refers to itself) is not loaded; both are
 * logged.
 */
public class TagLoader<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    private final Function<ResourceLocation, Optional<? extends T>> idToValue;
    private final String directory;

    public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    private record Entry(ResourceLocation id, boolean tag, boolean required) {
    }

    public Map<ResourceLocation, Collection<T>> loadAndBuild(ResourceManager resources) {
        Map<ResourceLocation, List<Entry>> files = new LinkedHashMap<>();
        resources.listResourceStacks(directory, id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            for (Resource resource : stack) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<Entry> entries = parse(json);
                    List<Entry> tag = files.computeIfAbsent(id, k -> new ArrayList<>());
                    if (json.has("replace") && json.getAsJsonPrimitive("replace").getAsBoolean()) {
                        tag.clear();
                    }
                    tag.addAll(entries);
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", id, file, resource.m_215506_(), e);
                }
            }
        });
        Map<ResourceLocation, Collection<T>> built = new LinkedHashMap<>();
        for (ResourceLocation id : files.keySet()) {
            build(id, files, built, new HashSet<>());
        }
        built.values().removeIf(java.util.Objects::isNull);
        return built;
    }

    private static List<Entry> parse(JsonObject json) {
        if (!json.has("values") || !json.get("values").isJsonArray()) {
            throw new JsonSyntaxException("Expected values to be a list of tag entries");
        }
        List<Entry> entries = new ArrayList<>();
        for (JsonElement value : json.getAsJsonArray("values")) {
            String id;
            boolean required = true;
            if (value.isJsonObject()) {
                id = GsonHelper.m_13906_(value.getAsJsonObject(), "id");
                if (value.getAsJsonObject().has("required")) {
                    required = value.getAsJsonObject().getAsJsonPrimitive("required").getAsBoolean();
                }
            } else {
                id = value.getAsJsonPrimitive().getAsString();
            }
            boolean tag = id.startsWith("#");
            entries.add(new Entry(new ResourceLocation(tag ? id.substring(1) : id), tag, required));
        }
        return entries;
    }

    /** The tag's elements (built once; null when it cannot be built, kept so that it is not tried again). */
    private Collection<T> build(ResourceLocation id, Map<ResourceLocation, List<Entry>> files,
                                Map<ResourceLocation, Collection<T>> built, Set<ResourceLocation> building) {
        if (built.containsKey(id)) {
            return built.get(id);
        }
        if (!files.containsKey(id) || !building.add(id)) {
            return null;
        }
        Set<T> elements = new LinkedHashSet<>();
        List<ResourceLocation> missing = new ArrayList<>();
        for (Entry entry : files.get(id)) {
            Collection<? extends T> found = entry.tag() ? build(entry.id(), files, built, building)
                    : idToValue.apply(entry.id()).<Collection<? extends T>>map(List::of).orElse(null);
            if (found != null) {
                elements.addAll(found);
            } else if (entry.required()) {
                missing.add(entry.id());
            }
        }
        building.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
        }
        built.put(id, missing.isEmpty() ? List.copyOf(elements) : null);
        return built.get(id);
    }
}
