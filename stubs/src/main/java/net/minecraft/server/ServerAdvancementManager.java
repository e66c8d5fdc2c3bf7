// Stand-in for net.minecraft.server.ServerAdvancementManager (host/library type; the advancements loaded on the server).
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the advancements from the last data load, each added only after its parent, and looks them
 * up by id. Each advancement is checked for its shape alone; rewards are not read, so a malformed
 * rewards object does not drop it as it does in the game.
 */
public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private static final Set<String> FRAMES = Set.of("task", "challenge", "goal");

    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    /**
     * The data load of the advancements (data/<namespace>/advancements/**.json): the loaded ones replace
     * those before. An advancement needs "criteria" (an object, not empty), each criterion a "trigger"
     * that the game has; "requirements" (optional) are lists of criterion names that together name every
     * criterion; "display" (optional) needs a title, a description and an icon item that exists, and a
     * known frame; "parent" (optional) must itself load. One that fails is left out, as the game logs
     * and skips it.
     */
    public void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        Map<ResourceLocation, ResourceLocation> parents = new LinkedHashMap<>();
        Map<ResourceLocation, Advancement> parsed = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                if (!json.isJsonObject()) throw new JsonSyntaxException("Expected advancement to be a JsonObject");
                // A Forge "conditions" list is ignored here, so an advancement whose conditions
                // fail still loads, whereas Forge's loader skips it.
                JsonObject object = json.getAsJsonObject();
                if (object.has("parent")) parents.put(id, new ResourceLocation(GsonHelper.m_13906_(object, "parent")));
                if (object.has("display")) checkDisplay(object.getAsJsonObject("display"));
                parsed.put(id, parse(id, object));
            } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
                LOGGER.error("Parsing error loading custom advancement {}: {}", id, e.getMessage());
            }
        });
        advancements.clear();
        // Each advancement is added once its parent is; those whose parent never comes are refused.
        boolean added = true;
        while (added) {
            added = false;
            for (var it = parsed.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                ResourceLocation parent = parents.get(entry.getKey());
                if (parent == null || advancements.containsKey(parent)) {
                    advancements.put(entry.getKey(), entry.getValue());
                    it.remove();
                    added = true;
                }
            }
        }
        if (!parsed.isEmpty()) {
            LOGGER.error("Couldn't load advancements: {}", parsed.keySet());
        }
    }

    private static Advancement parse(ResourceLocation id, JsonObject json) {
        if (!json.has("criteria") || !json.get("criteria").isJsonObject()) {
            throw new JsonSyntaxException("Missing criteria, expected to find a JsonObject");
        }
        JsonObject criteria = json.getAsJsonObject("criteria");
        if (criteria.size() == 0) throw new JsonSyntaxException("Advancement criteria cannot be empty");
        for (Map.Entry<String, JsonElement> criterion : criteria.entrySet()) {
            // Only the trigger's name is checked; the criterion's conditions are not read, so a
            // bad condition loads here, whereas the game logs that advancement and skips it.
            String trigger = GsonHelper.m_13906_(criterion.getValue().getAsJsonObject(), "trigger");
            if (CriteriaTriggers.getCriterion(new ResourceLocation(trigger)) == null) {
                throw new JsonSyntaxException("Invalid criterion trigger: " + trigger);
            }
        }
        List<String> names = List.copyOf(criteria.keySet());
        JsonArray listed = json.has("requirements") ? json.getAsJsonArray("requirements") : new JsonArray();
        String[][] requirements = new String[listed.size()][];
        for (int i = 0; i < listed.size(); i++) {
            JsonArray group = listed.get(i).getAsJsonArray();
            requirements[i] = new String[group.size()];
            for (int j = 0; j < group.size(); j++) {
                requirements[i][j] = group.get(j).getAsJsonPrimitive().getAsString();
                if (!criteria.has(requirements[i][j])) {
                    throw new JsonSyntaxException("Unknown required criterion '" + requirements[i][j] + "'");
                }
            }
        }
        if (requirements.length == 0) {
            requirements = names.stream().map(name -> new String[] {name}).toArray(String[][]::new);
        }
        List<String> required = new ArrayList<>();
        for (String[] group : requirements) required.addAll(Arrays.asList(group));
        for (String name : names) {
            if (!required.contains(name)) {
                throw new JsonSyntaxException("Criterion '" + name + "' isn't a requirement for completion");
            }
        }
        return new Advancement(id, names, requirements);
    }

    private static void checkDisplay(JsonObject display) {
        if (!display.has("title") || !display.has("description")
                || Component.Serializer.m_130691_(display.get("title")) == null
                || Component.Serializer.m_130691_(display.get("description")) == null) {
            throw new JsonSyntaxException("Both title and description must be set");
        }
        if (!display.has("icon") || !display.get("icon").isJsonObject()) {
            throw new JsonSyntaxException("Unsupported icon type, currently only items are supported (item tag)");
        }
        String item = GsonHelper.m_13906_(display.getAsJsonObject("icon"), "item");
        if (!ForgeRegistries.ITEMS.containsKey(new ResourceLocation(item))) {
            throw new JsonSyntaxException("Unknown item '" + item + "'");
        }
        if (display.has("frame") && !FRAMES.contains(GsonHelper.m_13906_(display, "frame"))) {
            throw new IllegalArgumentException("Invalid frame type: " + display.get("frame"));
        }
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
