/*
 * Turns a structure template's NBT, a palette plus a list of blocks pointing into it, into a bill
 * of item ids and counts. A rules JSON can give per-block overrides ("item" and "count") and a
 * list of ignored block ids. Each block is handled in a fixed order: air-like ids and ignored ids
 * are skipped, then overrides apply, then vanilla paired halves are counted once. After that,
 * fluids and modded paired blocks go to the unsupported list, and every other block gets its
 * multiplicity and an item id. structuralCopy makes a reduced copy of a template that keeps only
 * size, palette, DataVersion and block positions and states.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonObject;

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
import net.minecraft.world.level.block.Block;

public final class ConstructionMaterials {
   private ConstructionMaterials() {}

   /**
    * items is sorted by id and read-only; unsupported names block ids that could not be priced,
    * and the bill is valid only when that list is empty.
    */
   public record Bill(Map<String, Integer> items, List<String> unsupported) {
      public Bill {
         items = Collections.unmodifiableMap(new TreeMap(items));
         unsupported = List.copyOf(unsupported);
      }

      public boolean valid() {
         return this.unsupported.isEmpty();
      }
   }

   @FunctionalInterface
   public interface ItemResolver {
      String itemForBlock(String blockId);
   }

   public static ConstructionMaterials.Bill count(CompoundTag structure, JsonObject rules) {
      // Default lookup through the block registry: it gives null for an id that does not parse, a
      // block not in the registry, or a block whose item is Items.f_41852_.
      return count(structure, rules, id -> {
         ResourceLocation key = ResourceLocation.m_135820_(id);
         if (key != null && BuiltInRegistries.f_256975_.m_7804_(key)) {
            Item item = ((Block)BuiltInRegistries.f_256975_.m_7745_(key)).m_5456_();
            return item == Items.f_41852_ ? null : BuiltInRegistries.f_257033_.m_7981_(item).toString();
         } else {
            return null;
         }
      });
   }

   public static ConstructionMaterials.Bill count(CompoundTag structure, JsonObject rules, ConstructionMaterials.ItemResolver resolver) {
      Map<String, Integer> counts = new TreeMap<>();
      Set<String> unsupported = new TreeSet<>();
      // Both rule keys are optional; without them, no block has an override and none are ignored.
      JsonObject overrides = rules.has("overrides") ? rules.getAsJsonObject("overrides") : new JsonObject();
      Set<String> ignored = new HashSet<>();
      if (rules.has("ignoredBlocks")) {
         rules.getAsJsonArray("ignoredBlocks").forEach(v -> ignored.add(v.getAsString()));
      }

      ListTag palette = structure.m_128437_("palette", 10);
      for (Tag tag : structure.m_128437_("blocks", 10)) {
         CompoundTag block = (CompoundTag)tag;
         int state = block.m_128451_("state");
         // A state index outside the palette fails the whole count instead of skipping the block.
         if (state < 0 || state >= palette.size()) {
            throw new IllegalArgumentException("Invalid palette index");
         }

         CompoundTag entry = palette.m_128728_(state);
         String id = entry.m_128461_("Name");
         CompoundTag properties = entry.m_128469_("Properties");
         if (!Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:structure_void").contains(id) && !ignored.contains(id)) {
            if (overrides.has(id)) {
               JsonObject rule = overrides.getAsJsonObject(id);
               String item = rule.get("item").getAsString();
               // intValueExact throws for fractional or out-of-range counts such as 2.5; the count
               // applies per block, so 10 blocks with count 3 add 30.
               int amount = rule.get("count").getAsBigDecimal().intValueExact();
               if (ResourceLocation.m_135820_(item) == null || amount <= 0) {
                  throw new IllegalArgumentException("Invalid material override: " + id);
               }

               // Math::addExact makes totals that overflow an int throw instead of wrapping.
               counts.merge(item, amount, Math::addExact);
            } else {
               boolean vanilla = id.startsWith("minecraft:");
               // The upper half / head part of vanilla multi-block structures is counted by its other half
               if ((!vanilla || !"upper".equals(properties.m_128461_("half"))) && (!vanilla || !"head".equals(properties.m_128461_("part")))) {
                  // Modded blocks that have a half or part property are listed as unsupported
                  // rather than counted per block.
                  if (!vanilla && (properties.m_128441_("half") || properties.m_128441_("part"))) {
                     unsupported.add(id);
                  } else if (id.equals("minecraft:water")
                     || id.equals("minecraft:lava")
                     || properties.m_128461_("waterlogged").equals("true")) {
                     unsupported.add(id + " (fluid requires explicit rule)");
                  } else {
                     // Example: a double slab gives 2, snow with layers=3 gives 3, and a vanilla
                     // sea pickle with pickles=4 gives 4. If several count properties are present,
                     // the last one in the list wins, and a non-numeric value throws
                     // NumberFormatException.
                     int amount = properties.m_128461_("type").equals("double") ? 2 : 1;
                     if (id.equals("minecraft:snow")) {
                        amount = Integer.parseInt(properties.m_128461_("layers"));
                     }

                     if (vanilla) {
                        for (String countProperty : List.of("candles", "pickles", "eggs", "flower_amount")) {
                           if (properties.m_128441_(countProperty)) {
                              amount = Integer.parseInt(properties.m_128461_(countProperty));
                           }
                        }
                     }

                     // Multiplicity must be 1 to 64, so values such as snow layers=0 fail the
                     // count.
                     if (amount < 1 || amount > 64) {
                        throw new IllegalArgumentException("Invalid block multiplicity: " + id);
                     }

                     // Blocks whose item id differs from the block id are mapped by name; every
                     // other block goes to the resolver.
                     String mapped = switch (id) {
                        case "minecraft:potatoes" -> "minecraft:potato";
                        case "minecraft:redstone_wire" -> "minecraft:redstone";
                        case "minecraft:wall_torch" -> "minecraft:torch";
                        case "minecraft:redstone_wall_torch" -> "minecraft:redstone_torch";
                        case "minecraft:soul_wall_torch" -> "minecraft:soul_torch";
                        case "minecraft:tripwire" -> "minecraft:string";
                        case "minecraft:farmland", "minecraft:dirt_path" -> "minecraft:dirt";
                        case "minecraft:wheat" -> "minecraft:wheat_seeds";
                        case "minecraft:carrots" -> "minecraft:carrot";
                        case "minecraft:beetroots" -> "minecraft:beetroot_seeds";
                        default -> resolver.itemForBlock(id);
                     };
                     // A null or "minecraft:air" result means there is no item to consume, so the
                     // block is recorded as unsupported.
                     if (mapped != null && !mapped.equals("minecraft:air")) {
                        counts.merge(mapped, amount, Math::addExact);
                     } else {
                        unsupported.add(id);
                     }
                  }
               }
            }
         }
      }

      // The TreeSet makes unsupported entries sorted and free of duplicates, even when one block
      // id appears many times.
      return new ConstructionMaterials.Bill(counts, List.copyOf(unsupported));
   }

   /**
    * Only size, palette, DataVersion and each block's pos and state are carried over; any other
    * block data is left out, and entities is always an empty list.
    */
   public static CompoundTag structuralCopy(CompoundTag source) {
      CompoundTag result = new CompoundTag();

      for (String key : List.of("size", "palette", "DataVersion")) {
         if (source.m_128441_(key)) {
            result.m_128365_(key, source.m_128423_(key).m_6426_());
         }
      }

      ListTag blocks = new ListTag();

      for (Tag raw : source.m_128437_("blocks", 10)) {
         CompoundTag entry = (CompoundTag)raw;
         CompoundTag block = new CompoundTag();
         if (entry.m_128441_("pos")) {
            block.m_128365_("pos", entry.m_128423_("pos").m_6426_());
         }

         block.m_128405_("state", entry.m_128451_("state"));
         blocks.add(block);
      }

      result.m_128365_("blocks", blocks);
      result.m_128365_("entities", new ListTag());
      return result;
   }
}
