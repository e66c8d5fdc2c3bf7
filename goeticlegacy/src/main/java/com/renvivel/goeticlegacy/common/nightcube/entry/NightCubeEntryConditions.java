/*
 * Holds the unlock conditions of an entry as a set of fact strings, plus whether any one or all of
 * them must hold. decode reads entry JSON in either legacy flat fields or a conditions object and
 * turns each condition into a fact such as advancement:<id> or killed:<id>. satisfied later tests
 * those strings against a predicate of recorded facts that the caller supplies. Acquired-item
 * conditions also map their fact to the item ID in acquiredItems.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public record NightCubeEntryConditions(Set<String> facts, boolean any, Map<String, ResourceLocation> acquiredItems) {
    /**
     * Both collections are copied into immutable ones before validation, so later changes to the
     * caller's set or map do not reach the record, and null elements are rejected.
     */
    public NightCubeEntryConditions(Set<String> facts, boolean any, Map<String, ResourceLocation> acquiredItems) {
        facts = Set.copyOf(facts);
        acquiredItems = Map.copyOf(acquiredItems);
        // The bound applies to the deduplicated set; acquiredItems has no size check.
        if (facts.isEmpty() || facts.size() > 64) {
            throw new IllegalArgumentException("Expected 1..64 entry conditions");
        }
        this.facts = facts;
        this.any = any;
        this.acquiredItems = acquiredItems;
    }

    public static NightCubeEntryConditions decode(JsonObject json) {
        var facts = new LinkedHashSet<String>();
        var items = new LinkedHashMap<String, ResourceLocation>();
        // Without a conditions object, the legacy fields are read and all of them must hold.
        if (!json.has("conditions")) {
            // acquired defaults to true when absent, so an empty object yields the single fact
            // acquired; acquired false with no other fields leaves the set empty and the
            // constructor throws.
            if (!json.has("acquired") || json.get("acquired").getAsBoolean()) {
                facts.add("acquired");
            }
            if (json.has("advancements")) {
                for (var id : json.getAsJsonArray("advancements")) {
                    facts.add("advancement:" + id(id.getAsString()));
                }
            }
            if (json.has("signals")) {
                for (var id : json.getAsJsonArray("signals")) {
                    facts.add("signal:" + id(id.getAsString()));
                }
            }
            return new NightCubeEntryConditions(facts, false, items);
        }
        if (json.has("acquired") || json.has("advancements") || json.has("signals")) {
            throw new IllegalArgumentException("Do not mix conditions with legacy condition fields");
        }
        var root = json.getAsJsonObject("conditions");
        // Accepts only a root with one key that is all or any: both keys, neither key, or any
        // extra key is rejected.
        if (root.has("all") == root.has("any") || root.size() != 1) {
            throw new IllegalArgumentException("Conditions require exactly one all or any array");
        }
        boolean any = root.has("any");
        var list = root.getAsJsonArray(any ? "any" : "all");
        // Counts raw array elements; duplicates later collapse in the set, e.g. two identical
        // advancement conditions give one fact.
        if (list.size() < 1 || list.size() > 64) {
            throw new IllegalArgumentException("Expected 1..64 conditions");
        }
        for (var element : list) {
            var condition = element.getAsJsonObject();
            var type = condition.get("type").getAsString();
            if ("acquired".equals(type)) {
                var item = id(condition.get("item").getAsString());
                String fact = "acquired:" + item;
                facts.add(fact);
                items.put(fact, item);
            } else if ("advancement".equals(type) || "signal".equals(type)) {
                facts.add(type + ":" + id(condition.get("id").getAsString()));
            } else if ("killed".equals(type) || "soul_captured".equals(type) || "entity".equals(type)) {
                String action = "entity".equals(type) ? condition.get("action").getAsString() : type;
                if (!"killed".equals(action) && !"soul_captured".equals(action)) throw new IllegalArgumentException("Entity action must be killed or soul_captured");
                facts.add(action + ":" + id(condition.get("entity").getAsString()));
            } else {
                throw new IllegalArgumentException("Unknown entry condition " + type);
            }
        }
        return new NightCubeEntryConditions(facts, any, items);
    }

    /**
     * With any set, one recorded fact suffices; otherwise every fact must be recorded. facts is
     * never empty, so allMatch cannot pass vacuously.
     */
    public boolean satisfied(Predicate<String> recorded) {
        return any ? facts.stream().anyMatch(recorded) : facts.stream().allMatch(recorded);
    }

    public static ResourceLocation id(String text) {
        var id = ResourceLocation.m_135820_(text);
        // Rejects text when m_135820_ gives null or the text is longer than 256 characters.
        if (id == null || text.length() > 256) {
            throw new IllegalArgumentException("Invalid resource ID: " + text);
        }
        return id;
    }
}
