/*
 * Turns a structure tag's palette and block list into a Bill of item ids and counts. JSON rules
 * supply per-block overrides and ignored blocks, and a resolver handles blocks outside the
 * built-in mapping. Blocks with no item, fluids, waterlogged states and non-vanilla multi-part
 * blocks go to the unsupported list, which makes Bill.valid() false. Bill can also express its
 * contents as merged ConstructionItemRequirement entries, the form
 * ConstructionInventorySources.inspect consumes. structuralCopy keeps only size, palette,
 * DataVersion and each block's pos and state.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Counts the items a structure needs without placing any blocks. */
public final class ConstructionMaterials {
    private ConstructionMaterials() {}

    /**
     * items maps plain item ids to counts, exactItems carries full item identities, and
     * unsupported names the blocks that could not be costed.
     */
    public record Bill(Map<String, Integer> items, List<String> unsupported,
                       List<ConstructionItemRequirement> exactItems) {
        public Bill(Map<String, Integer> items, List<String> unsupported) {
            this(items, unsupported, List.of());
        }

        public Bill {
            // Re-sorted into a TreeMap and wrapped read-only; exactItems is merged so each
            // identity appears once.
            items = Collections.unmodifiableMap(new TreeMap<>(items));
            unsupported = List.copyOf(unsupported);
            exactItems = ConstructionItemRequirement.merge(exactItems);
        }

        public boolean valid() { return unsupported.isEmpty(); }

        /** All required items as exact item identities, merged. */
        public List<ConstructionItemRequirement> requirements() {
            var all = new ArrayList<>(exactItems);
            // Each plain id becomes an identity holding only that id, so it matches serialized
            // stacks whose tag is just that id once Count is removed; an exact identity with no
            // extra data merges with it.
            items.forEach((item, count) -> {
                var identity = new CompoundTag();
                identity.m_128359_("id", item);
                all.add(new ConstructionItemRequirement(identity, count));
            });
            return ConstructionItemRequirement.merge(all);
        }

        /**
         * Flattens exact identities to their item id; for example, items {stone=5} plus an exact
         * tagged stone of 3 gives stone=8.
         */
        public Map<String, Integer> totals() {
            var totals = new TreeMap<String, Integer>(items);
            exactItems.forEach(item -> totals.merge(item.itemId(), item.count(), Math::addExact));
            return Collections.unmodifiableMap(totals);
        }
    }

    @FunctionalInterface
    public interface ItemResolver { String itemForBlock(String blockId); }

    /**
     * Default resolver: returns null when the id does not parse, m_7804_ rejects it, or the
     * resulting item is Items.f_41852_, and otherwise returns the item's key string.
     */
    public static Bill count(CompoundTag structure, JsonObject rules) {
        return count(structure, rules, blockId -> {
            var location = ResourceLocation.m_135820_(blockId);
            if (location == null || !BuiltInRegistries.f_256975_.m_7804_(location)) return null;
            Item item = BuiltInRegistries.f_256975_.m_7745_(location).m_5456_();
            return item == Items.f_41852_ ? null : BuiltInRegistries.f_257033_.m_7981_(item).toString();
        });
    }

    public static Bill count(CompoundTag structure, JsonObject rules, ItemResolver resolver) {
        var counts = new TreeMap<String, Integer>();
        var unsupported = new TreeSet<String>();
        var overrides = rules.has("overrides") ? rules.getAsJsonObject("overrides") : new JsonObject();
        var ignored = new HashSet<String>();
        if (rules.has("ignoredBlocks"))
            rules.getAsJsonArray("ignoredBlocks").forEach(value -> ignored.add(value.getAsString()));
        // Each block names its palette entry by its state index, which must fall inside the
        // palette.
        var palette = structure.m_128437_("palette", 10);
        for (Tag tag : structure.m_128437_("blocks", 10)) {
            var block = (CompoundTag) tag;
            int state = block.m_128451_("state");
            if (state < 0 || state >= palette.size())
                throw new IllegalArgumentException("Invalid palette index");
            var entry = palette.m_128728_(state);
            String id = entry.m_128461_("Name");
            var properties = entry.m_128469_("Properties");
            // Air variants, structure voids and ignored ids cost nothing.
            if (Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:structure_void").contains(id)
                    || ignored.contains(id)) continue;
            // An override bypasses every later check for that block id, including the multi-part
            // and fluid checks. count must be an exact positive integer, so 2.0 gives 2 while 2.5
            // throws.
            if (overrides.has(id)) {
                var rule = overrides.getAsJsonObject(id);
                String item = rule.get("item").getAsString();
                int amount = rule.get("count").getAsBigDecimal().intValueExact();
                if (ResourceLocation.m_135820_(item) == null || amount <= 0)
                    throw new IllegalArgumentException("Invalid material override: " + id);
                counts.merge(item, amount, Math::addExact);
                continue;
            }
            boolean vanilla = id.startsWith("minecraft:");
            // Vanilla two-block structures are charged once, because the upper half or head part
            // is skipped; a door counts as one item.
            if ((vanilla && "upper".equals(properties.m_128461_("half")))
                    || (vanilla && "head".equals(properties.m_128461_("part")))) continue;
            // Non-vanilla blocks with half or part properties are reported as unsupported instead
            // of being counted.
            if (!vanilla && (properties.m_128441_("half") || properties.m_128441_("part"))) {
                unsupported.add(id);
                continue;
            }
            // Water, lava and any waterlogged block need an override rule.
            if (id.equals("minecraft:water") || id.equals("minecraft:lava")
                    || properties.m_128461_("waterlogged").equals("true")) {
                unsupported.add(id + " (fluid requires explicit rule)");
                continue;
            }
            // Double slabs count 2, snow uses its layers value, and vanilla candles, pickles, eggs
            // or flower_amount replace the amount. For example, snow with layers=3 costs 3 of the
            // resolved item; values outside 1..64 throw.
            int amount = properties.m_128461_("type").equals("double") ? 2 : 1;
            if (id.equals("minecraft:snow")) amount = Integer.parseInt(properties.m_128461_("layers"));
            if (vanilla) for (String property : List.of("candles", "pickles", "eggs", "flower_amount"))
                if (properties.m_128441_(property)) amount = Integer.parseInt(properties.m_128461_(property));
            if (amount < 1 || amount > 64) throw new IllegalArgumentException("Invalid block multiplicity: " + id);
            // Blocks whose item has a different id are mapped here, such as wall torches to
            // standing torches and crops to seeds or produce; all others go through the resolver.
            String mapped = switch (id) {
                case "minecraft:redstone_wire" -> "minecraft:redstone";
                case "minecraft:wall_torch" -> "minecraft:torch";
                case "minecraft:redstone_wall_torch" -> "minecraft:redstone_torch";
                case "minecraft:soul_wall_torch" -> "minecraft:soul_torch";
                case "minecraft:tripwire" -> "minecraft:string";
                case "minecraft:farmland", "minecraft:dirt_path" -> "minecraft:dirt";
                case "minecraft:wheat" -> "minecraft:wheat_seeds";
                case "minecraft:carrots" -> "minecraft:carrot";
                case "minecraft:potatoes" -> "minecraft:potato";
                case "minecraft:beetroots" -> "minecraft:beetroot_seeds";
                default -> resolver.itemForBlock(id);
            };
            // A null or air result marks the block as unsupported rather than throwing.
            if (mapped == null || mapped.equals("minecraft:air")) unsupported.add(id);
            else counts.merge(mapped, amount, Math::addExact);
        }
        return new Bill(counts, List.copyOf(unsupported));
    }

    /**
     * Builds a reduced copy: size, palette and DataVersion are copied with m_6426_ when present,
     * each block keeps only pos and state, and entities is always an empty list.
     */
    public static CompoundTag structuralCopy(CompoundTag source) {
        var result = new CompoundTag();
        for (String key : List.of("size", "palette", "DataVersion")) if (source.m_128441_(key))
            result.m_128365_(key, source.m_128423_(key).m_6426_());
        var blocks = new ListTag();
        for (Tag raw : source.m_128437_("blocks", 10)) {
            var entry = (CompoundTag) raw;
            var block = new CompoundTag();
            if (entry.m_128441_("pos")) block.m_128365_("pos", entry.m_128423_("pos").m_6426_());
            block.m_128405_("state", entry.m_128451_("state"));
            blocks.add(block);
        }
        result.m_128365_("blocks", blocks);
        result.m_128365_("entities", new ListTag());
        return result;
    }
}
