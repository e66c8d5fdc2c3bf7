/*
 * Plans which nearby container slots can supply a bill of materials, without taking anything out
 * of them. inspect walks the 9x9x9 cube around an anchor in the player's server level and keeps
 * only containers that pass the level and container checks for that player. It then claims stack
 * counts greedily, in scan order and slot order, against a running copy of the bill. The resulting
 * Plan holds the claimed slots with snapshots of their stacks, plus whatever the bill still lacks.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class ConstructionInventorySources {
   /**
    * Scan reach in blocks from the anchor; inspect and ConstructionRangeService.send both spell
    * the same 4 as literals.
    */
   public static final int RADIUS = 4;

   private ConstructionInventorySources() {}

   /**
    * One claim on a container slot: before is a stack snapshot made during inspect, and count is
    * between 1 and that stack's size.
    */
   public record Slot(BlockPos position, Container container, int slot, ItemStack before, int count) {}

   public record Plan(List<Slot> slots, Map<String, Integer> missing) {
      /**
       * Both collections are copied into unmodifiable ones, so inspect's working list and map
       * cannot change a returned Plan.
       */
      public Plan {
         slots = List.copyOf(slots);
         missing = Map.copyOf(missing);
      }
   }

   public static Plan inspect(ServerPlayer player, BlockPos anchor, BoundingBox target, ConstructionMaterials.Bill bill) {
      ServerLevel level = player.m_284548_();
      // Starts as the whole bill and shrinks as slots are claimed; if it ends empty, the bill is
      // fully covered.
      Map<String, Integer> missing = new TreeMap(bill.items());
      List<Slot> slots = new ArrayList();
      for (BlockPos cursor : BlockPos.m_121940_(anchor.m_7918_(-4, -4, -4), anchor.m_7918_(4, 4, 4))) {
         BlockPos pos = cursor.m_7949_();
         if (level.m_46805_(pos) && level.m_7966_(player, pos)) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof BaseContainerBlockEntity container && container.m_7525_(player) && container.m_6542_(player)) {
               // Any qualifying container inside the target box aborts the whole plan; a null
               // target skips this check.
               if (target != null && target.m_71051_(pos)) {
                  throw new IllegalArgumentException("Construction overlaps a material container: " + pos.m_123344_());
               }
               for (int slot = 0; slot < container.m_6643_(); slot++) {
                  ItemStack stack = container.m_8020_(slot);
                  // Sided containers only contribute slots that can be extracted from some face
                  if (container instanceof WorldlyContainer sided) {
                     boolean extractable = false;
                     for (Direction face : Direction.values()) {
                        int index = slot;
                        if (Arrays.stream(sided.m_7071_(face)).anyMatch(value -> value == index) && sided.m_7157_(slot, stack, face)) {
                           extractable = true;
                           break;
                        }
                     }
                     if (!extractable) {
                        continue;
                     }
                  }
                  // Only non-empty stacks for which m_41782_ is false are counted, so a slot
                  // holding one of those stacks is skipped.
                  if (!stack.m_41619_() && !stack.m_41782_()) {
                     // Stacks carrying capability data are not treated as plain materials
                     CompoundTag serialized = stack.m_41739_(new CompoundTag());
                     if (serialized.m_128441_("ForgeCaps")) {
                        continue;
                     }
                     String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                     // Items not in the bill, or already fully covered and removed from it, give 0
                     // here and are skipped by the take > 0 test.
                     int needed = missing.getOrDefault(id, 0);
                     // Example: needing 10 cobblestone, a slot of 6 takes 6 and leaves 4 missing,
                     // then a later slot of 64 takes 4 and removes the id.
                     int take = Math.min(needed, stack.m_41613_());
                     if (take > 0) {
                        slots.add(new Slot(pos, container, slot, stack.m_41777_(), take));
                        if (take == needed) {
                           missing.remove(id);
                        } else {
                           missing.put(id, needed - take);
                        }
                     }
                  }
               }
            }
         }
      }
      return new Plan(slots, missing);
   }
}
