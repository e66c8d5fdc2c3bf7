/*
 * Turns a captured structure tag into a copy that construction can restore. Block-entity data is
 * rebuilt for each kind of block: container inventories, sign text and banner patterns. Every
 * other block entity is dropped and reported. Only painting and item-frame entities are kept, and
 * only with a fixed set of keys. While walking blocks and entities, the code gathers problems into
 * sorted sets and item costs into lists, then returns them all in one Projection. The public entry
 * points differ only in flags. project is the legacy path: it reports unhandled data as
 * unsupported and never keeps inventories. projectForConstruction reports those cases as warnings
 * and can keep container or frame contents when each item passes the supplied round-trip check.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Reduces captured structure NBT to the block-entity and entity data that construction
 * may restore, and collects the item costs of that data.
 */
public final class ConstructionContentPolicy {
    /**
     * ConstructionDesignStore writes VERSION into legacy design records and INVENTORY_VERSION into
     * records built through projectForConstruction; get requires INVENTORY_VERSION on version 3
     * records.
     */
    public static final int VERSION = 1;
    public static final int INVENTORY_VERSION = 2;
    private ConstructionContentPolicy() {}

    /**
     * Block paths with the namespace already stripped; only blocks in the minecraft namespace can
     * match. Shulker boxes are matched separately by their suffix.
     */
    private static final Set<String> EMPTY_CONTAINERS = Set.of(
            "chest",
            "trapped_chest",
            "barrel",
            "hopper",
            "dispenser",
            "dropper",
            "furnace",
            "blast_furnace",
            "smoker",
            "brewing_stand");

    /**
     * Entity ids that survive projection; every other captured entity is dropped silently, with no
     * warning or unsupported entry.
     */
    private static final Set<String> DECORATIONS = Set.of(
            "minecraft:painting",
            "minecraft:item_frame",
            "minecraft:glow_item_frame"
    );

    /**
     * structure is the filtered copy. entityCosts counts each kept decoration, and each plain
     * displayed item, by id. unsupported and warnings are sorted, de-duplicated text. itemCosts
     * holds exact item requirements from kept inventories and non-plain frame items.
     */
    public record Projection(CompoundTag structure, Map<String, Integer> entityCosts,
                             List<String> unsupported, List<ConstructionItemRequirement> itemCosts,
                             List<String> warnings) {}

    /**
     * Legacy projection: it never keeps contents, turns unhandled block entities and non-plain
     * frame items into unsupported entries, and accepts every item in its round-trip check.
     */
    public static Projection project(CompoundTag source) {
        return project(source, false, true, item -> true);
    }

    /**
     * Passes a check that accepts every item, so kept inventory and frame items are not tested for
     * restorability.
     */
    public static Projection projectForConstruction(CompoundTag source, boolean includeContents) {
        return projectForConstruction(source, includeContents, item -> true);
    }

    public static Projection projectForConstruction(CompoundTag source, boolean includeContents,
                                                    java.util.function.Predicate<CompoundTag> itemRoundTrips) {
        return project(source, includeContents, false, itemRoundTrips);
    }

    /**
     * Reads each block from source but writes the cleaned nbt into the copy at the same index.
     * This relies on structuralCopy keeping the blocks list in the same order.
     */
    private static Projection project(CompoundTag source, boolean includeContents, boolean legacy,
                                      java.util.function.Predicate<CompoundTag> itemRoundTrips) {
        CompoundTag result = ConstructionMaterials.structuralCopy(source);
        ListTag originals = source.m_128437_("blocks", 10);
        ListTag blocks = result.m_128437_("blocks", 10);
        ListTag palette = source.m_128437_("palette", 10);
        Set<String> unsupported = new TreeSet<>();
        Set<String> warnings = new TreeSet<>();
        java.util.ArrayList<ConstructionItemRequirement> itemCosts = new java.util.ArrayList<>();
        for (int i = 0; i < originals.size(); i++) {
            CompoundTag block = originals.m_128728_(i);
            if (!block.m_128425_("nbt", 10)) continue;
            // The block's state number indexes the palette for its name. A name outside the
            // minecraft namespace gives an empty path, so that block falls through to the
            // unsupported or reset branch.
            String id = palette.m_128728_(block.m_128451_("state")).m_128461_("Name");
            CompoundTag original = block.m_128469_("nbt");
            CompoundTag clean = new CompoundTag();
            String path = id.startsWith("minecraft:") ? id.substring(10) : "";
            if (EMPTY_CONTAINERS.contains(path) || path.endsWith("shulker_box")) {
                if (includeContents) {
                    try {
                        ListTag inventory = original.m_128437_("Items", 10);
                        // An Items entry that exists but is not a list of compounds is rejected,
                        // so the inventory is reset with a warning rather than read as empty. An
                        // empty list passes whatever its element type.
                        if (original.m_128441_("Items") && !(original.m_128423_("Items") instanceof ListTag list
                                && (list.isEmpty() || list.m_7264_() == 10))) {
                            throw new IllegalArgumentException("Invalid captured inventory");
                        }
                        java.util.ArrayList<ConstructionItemRequirement> capturedCosts = new java.util.ArrayList<>();
                        java.util.Set<Integer> slots = new java.util.HashSet<>();
                        for (Tag raw : inventory) {
                            CompoundTag stack = ((CompoundTag) raw).m_6426_();
                            int slot = stack.m_128445_("Slot");
                            // Each stack needs a byte Slot inside the container's capacity that no
                            // earlier stack used. For example, slot 5 in a hopper fails because
                            // capacity gives 5, and a second stack in slot 0 fails the slots.add
                            // check.
                            if (!stack.m_128425_("Slot", 1) || slot < 0 || slot >= capacity(path)
                                    || !slots.add(slot)) {
                                throw new IllegalArgumentException("Invalid captured inventory slot");
                            }
                            // Slot is removed from the tag that is tested and costed, so neither
                            // the round-trip check nor the requirement sees the slot number.
                            stack.m_128473_("Slot");
                            if (!itemRoundTrips.test(stack.m_6426_())) {
                                throw new IllegalArgumentException("Item data cannot be restored");
                            }
                            capturedCosts.add(ConstructionItemRequirement.fromStack(stack));
                        }
                        if (!inventory.isEmpty()) {
                            clean.m_128365_("Items", inventory.m_6426_());
                        }
                        // Costs join the shared list only after the whole inventory is accepted,
                        // so a rejected inventory adds neither saved items nor costs.
                        itemCosts.addAll(capturedCosts);
                    } catch (IllegalArgumentException invalidInventory) {
                        // A rejected inventory leaves clean empty, so the block entry in the copy
                        // is left untouched.
                        warnings.add(id + " (inventory reset: invalid captured items)");
                    }
                }
            } else if (path.endsWith("_sign") || path.endsWith("_wall_sign")) {
                // Both sides are written even when the original lacks them, so every sign's clean
                // tag holds front_text, back_text and is_waxed.
                for (String side : List.of("front_text", "back_text")) {
                    CompoundTag text = original.m_128469_(side).m_6426_();
                    for (String key : List.of("messages", "filtered_messages")) {
                        ListTag messages = text.m_128437_(key, 8);
                        ListTag safe = new ListTag();
                        for (Tag message : messages) {
                            try {
                                // Each line is parsed as JSON text and stripped of actions. A line
                                // that fails to parse becomes an empty JSON string, so the number
                                // of lines is kept.
                                com.google.gson.JsonElement json = com.google.gson.JsonParser.parseString(message.m_7916_());
                                removeActions(json);
                                safe.add(net.minecraft.nbt.StringTag.m_129297_(json.toString()));
                            } catch (RuntimeException invalidText) {
                                safe.add(net.minecraft.nbt.StringTag.m_129297_("\"\""));
                            }
                        }
                        // A messages list is only replaced when the key existed, so missing lists
                        // are not created.
                        if (text.m_128441_(key)) {
                            text.m_128365_(key, safe);
                        }
                    }
                    // Iterates over a copy of the key set because keys are removed inside the
                    // loop. Only the message lists, color and has_glowing_text remain.
                    for (String key : new java.util.HashSet<>(text.m_128431_())) {
                        if (!Set.of("messages", "filtered_messages", "color", "has_glowing_text").contains(key)) {
                            text.m_128473_(key);
                        }
                    }
                    clean.m_128365_(side, text);
                }
                clean.m_128379_("is_waxed", original.m_128471_("is_waxed"));
            } else if (path.endsWith("_banner")) {
                // Only Patterns is kept from a banner; any other banner data is dropped without a
                // warning.
                if (original.m_128441_("Patterns")) {
                    clean.m_128365_("Patterns", original.m_128423_("Patterns").m_6426_());
                }
            } else if (path.endsWith("_bed") || path.equals("ender_chest")) {
                // Beds and ender chests keep no block-entity data.
            } else if (legacy) {
                unsupported.add(id + " (no safe block-entity construction adapter)");
            } else {
                warnings.add(id + " (additional machine data reset)");
            }
            // An empty clean tag leaves the copied block entry as structuralCopy produced it. For
            // example, a chest projected without contents.
            if (!clean.m_128456_()) blocks.m_128728_(i).m_128365_("nbt", clean);
        }
        ListTag entities = new ListTag();
        Map<String, Integer> costs = new TreeMap<>();
        for (Tag raw : source.m_128437_("entities", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            CompoundTag nbt = entry.m_128469_("nbt");
            String id = nbt.m_128461_("id");
            if (!DECORATIONS.contains(id)) continue;
            CompoundTag clean = new CompoundTag();
            clean.m_128359_("id", id);
            // Only orientation and variant keys are copied. Position comes from the outer entry,
            // and any other entity data is dropped.
            for (String key : List.of("Facing", "facing", "Rotation", "variant", "ItemRotation")) {
                if (nbt.m_128441_(key)) clean.m_128365_(key, nbt.m_128423_(key).m_6426_());
            }
            CompoundTag item = nbt.m_128469_("Item");
            if (!item.m_128456_()) {
                String itemId = item.m_128461_("id");
                // A displayed item is plain only if its keys are exactly id and Count, Count is 1,
                // and its id is neither blank nor air. A plain item is charged by id in
                // entityCosts; anything else takes the exact-item path below.
                if (!item.m_128431_().stream().allMatch(itemKey -> Set.of("id", "Count").contains(itemKey))
                        || item.m_128445_("Count") != 1 || itemId.isBlank()
                        || itemId.equals("minecraft:air")) {
                    if (legacy) {
                        unsupported.add(id + " (displayed item has unsupported data)");
                        // In legacy mode the whole decoration is skipped, so it adds no cost and
                        // no entity.
                        continue;
                    }
                    if (includeContents) {
                        try {
                            // A Count other than 1 always ends in the reset warning, even if the
                            // item would otherwise round-trip.
                            if (item.m_128445_("Count") != 1) {
                                throw new IllegalArgumentException("A frame displays exactly one item");
                            }
                            if (!itemRoundTrips.test(item.m_6426_())) {
                                throw new IllegalArgumentException("Item data cannot be restored");
                            }
                            ConstructionItemRequirement requirement = ConstructionItemRequirement.fromStack(item);
                            itemCosts.add(requirement);
                            clean.m_128365_("Item", item.m_6426_());
                        } catch (IllegalArgumentException invalidFrameItem) {
                            warnings.add(id + " (displayed item reset)");
                        }
                    } else {
                        warnings.add(id + " (displayed item omitted)");
                    }
                } else {
                    // Math::addExact makes a count overflow throw ArithmeticException instead of
                    // wrapping to a negative cost.
                    costs.merge(itemId, 1, Math::addExact);
                    clean.m_128365_("Item", item.m_6426_());
                }
            }
            // Each kept decoration costs one of its own entity id. For example, a frame holding a
            // plain stick adds 1 under the frame id and 1 under the stick id.
            costs.merge(id, 1, Math::addExact);
            CompoundTag copy = new CompoundTag();
            for (String key : List.of("pos", "blockPos")) {
                if (entry.m_128441_(key)) copy.m_128365_(key, entry.m_128423_(key).m_6426_());
            }
            copy.m_128365_("nbt", clean);
            entities.add(copy);
        }
        // Replaces the copy's entities list outright, so only the filtered decorations remain.
        result.m_128365_("entities", entities);
        return new Projection(result, Map.copyOf(costs), List.copyOf(unsupported),
                ConstructionItemRequirement.merge(itemCosts), List.copyOf(warnings));
    }

    /**
     * Number of slots for each container path. The default of 27 covers the chest, trapped_chest
     * and barrel paths and every shulker_box path.
     */
    private static int capacity(String path) {
        return switch (path) {
            case "hopper", "brewing_stand" -> 5;
            case "furnace", "blast_furnace", "smoker" -> 3;
            case "dispenser", "dropper" -> 9;
            default -> 27;
        };
    }

    /**
     * Removes click, hover and insertion fields from every JSON object at any depth, walking
     * object values and array elements. Primitive values are left as they are.
     */
    private static void removeActions(com.google.gson.JsonElement value) {
        if (value.isJsonObject()) {
            com.google.gson.JsonObject object = value.getAsJsonObject();
            object.remove("clickEvent");
            object.remove("hoverEvent");
            object.remove("insertion");
            object.entrySet().forEach(entry -> removeActions(entry.getValue()));
        } else if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(ConstructionContentPolicy::removeActions);
        }
    }

}
