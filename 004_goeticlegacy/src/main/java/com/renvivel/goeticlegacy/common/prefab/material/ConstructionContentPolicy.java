/*
 * Builds a construction copy of a structure tag. Block entity data is cut down to a small kept
 * subset per block kind, and only painting and item frame entities are kept, each adding to a
 * material cost map. Block entities with no adapter, and decorations whose shown item has extra
 * data, become unsupported notes. The result holds the rebuilt tag, an immutable cost map sorted
 * by id, and a sorted, deduplicated list of notes.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Projects block entities into a safe base geometry plus explicit material costs. */
public final class ConstructionContentPolicy {
    /**
     * Stored in each design record as ConstructionPolicy.
     */
    public static final int VERSION = 1;
    private ConstructionContentPolicy() {}
    public record Projection(CompoundTag structure, Map<String, Integer> entityCosts, List<String> unsupported) {}

    /**
     * These are matched against the path after the minecraft: prefix, so only vanilla ids qualify.
     */
    private static final Set<String> EMPTY_CONTAINERS = Set.of(
            "chest", "trapped_chest", "barrel", "hopper", "dispenser", "dropper",
            "furnace", "blast_furnace", "smoker", "brewing_stand");
    private static final Set<String> DECORATIONS = Set.of("minecraft:painting",
            "minecraft:item_frame", "minecraft:glow_item_frame");

    public static Projection project(CompoundTag source) {
        CompoundTag result = ConstructionMaterials.structuralCopy(source);
        ListTag originals = source.m_128437_("blocks", 10);
        // Cleaned tags are written into this copied list by the source index, so it must keep the
        // source's order and length.
        ListTag blocks = result.m_128437_("blocks", 10);
        ListTag palette = source.m_128437_("palette", 10);
        Set<String> unsupported = new TreeSet<>();
        for (int i = 0; i < originals.size(); i++) {
            CompoundTag block = originals.m_128728_(i);
            if (!block.m_128425_("nbt", 10)) continue;
            String id = palette.m_128728_(block.m_128451_("state")).m_128461_("Name");
            CompoundTag original = block.m_128469_("nbt");
            CompoundTag clean = new CompoundTag();
            // Stripping the 10-character "minecraft:" prefix turns "minecraft:oak_sign" into
            // "oak_sign". Any other namespace yields "", which matches no branch and is reported
            // as unsupported.
            String path = id.startsWith("minecraft:") ? id.substring(10) : "";
            if (EMPTY_CONTAINERS.contains(path) || path.endsWith("shulker_box")) {
                // Create an empty construction block only; the previous inventory is not fabricated.
            } else if (path.endsWith("_sign") || path.endsWith("_wall_sign")) {
                for (String side : List.of("front_text", "back_text")) {
                    CompoundTag text = original.m_128469_(side).m_6426_();
                    for (String key : List.of("messages", "filtered_messages")) {
                        ListTag messages = text.m_128437_(key, 8);
                        ListTag safe = new ListTag();
                        for (Tag message : messages) {
                            try {
                                // Each message is parsed as a JSON text component and stripped of
                                // actions. An unparsable one becomes an empty JSON string, so each
                                // side keeps its message count.
                                JsonElement json = JsonParser.parseString(message.m_7916_());
                                removeActions(json);
                                safe.add(StringTag.m_129297_(json.toString()));
                            } catch (RuntimeException invalid) {
                                safe.add(StringTag.m_129297_("\"\""));
                            }
                        }
                        // The key is only written back when it was present, so a missing list is
                        // not added as an empty one.
                        if (text.m_128441_(key)) text.m_128365_(key, safe);
                    }
                    // Iterating over a copy of the key set allows keys to be removed during the
                    // loop.
                    for (String key : new HashSet<>(text.m_128431_())) {
                        if (!Set.of("messages", "filtered_messages", "color", "has_glowing_text").contains(key))
                            text.m_128473_(key);
                    }
                    clean.m_128365_(side, text);
                }
                // is_waxed is always written, so every sign ends up with a non-empty nbt tag.
                clean.m_128379_("is_waxed", original.m_128471_("is_waxed"));
            } else if (path.endsWith("_banner")) {
                if (original.m_128441_("Patterns")) clean.m_128365_("Patterns", original.m_128423_("Patterns").m_6426_());
            } else if (path.endsWith("_bed") || path.equals("ender_chest")) {
                // Stateless metadata has been retained in the block palette.
            } else {
                unsupported.add(id + " (no safe block-entity construction adapter)");
            }
            // An empty clean tag writes nothing, leaving the copied block entry as structuralCopy
            // produced it.
            if (!clean.m_128456_()) blocks.m_128728_(i).m_128365_("nbt", clean);
        }

        // This new list replaces the copy's entities, so only the decorations kept below survive.
        ListTag entities = new ListTag();
        Map<String, Integer> costs = new TreeMap<>();
        for (Tag raw : source.m_128437_("entities", 10)) {
            CompoundTag entry = (CompoundTag)raw;
            CompoundTag nbt = entry.m_128469_("nbt");
            String id = nbt.m_128461_("id");
            if (!DECORATIONS.contains(id)) continue;
            CompoundTag clean = new CompoundTag();
            clean.m_128359_("id", id);
            for (String key : List.of("Facing", "facing", "Rotation", "variant", "ItemRotation"))
                if (nbt.m_128441_(key)) clean.m_128365_(key, nbt.m_128423_(key).m_6426_());
            CompoundTag item = nbt.m_128469_("Item");
            if (!item.m_128456_()) {
                String itemId = item.m_128461_("id");
                // The shown item may only hold id and Count, with Count exactly 1 and an id that
                // is neither blank nor air. Otherwise the whole decoration is skipped and adds no
                // cost.
                if (!item.m_128431_().stream().allMatch(key -> Set.of("id", "Count").contains(key))
                        || item.m_128445_("Count") != 1 || itemId.isBlank()
                        || itemId.equals("minecraft:air")) {
                    unsupported.add(id + " (displayed item has unsupported data)");
                    continue;
                }
                // addExact throws on overflow instead of wrapping. Two item frames each showing an
                // apple give minecraft:apple 2 and minecraft:item_frame 2.
                costs.merge(itemId, 1, Math::addExact);
                clean.m_128365_("Item", item.m_6426_());
            }
            costs.merge(id, 1, Math::addExact);
            CompoundTag copy = new CompoundTag();
            for (String key : List.of("pos", "blockPos")) if (entry.m_128441_(key)) copy.m_128365_(key, entry.m_128423_(key).m_6426_());
            copy.m_128365_("nbt", clean);
            entities.add(copy);
        }
        result.m_128365_("entities", entities);
        // The TreeSet sorts and removes duplicate notes before the list is frozen.
        return new Projection(result, Map.copyOf(costs), List.copyOf(unsupported));
    }

    /**
     * Recursion walks every object and array, so clickEvent, hoverEvent and insertion are removed
     * at any depth; primitives are left as they are.
     */
    private static void removeActions(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            object.remove("clickEvent");
            object.remove("hoverEvent");
            object.remove("insertion");
            object.entrySet().forEach(entry -> removeActions(entry.getValue()));
        } else if (value.isJsonArray()) value.getAsJsonArray().forEach(ConstructionContentPolicy::removeActions);
    }
}
