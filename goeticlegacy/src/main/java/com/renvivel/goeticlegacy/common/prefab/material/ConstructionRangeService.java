/*
 * Shows a player which block entities near a shaping staff anchor can serve as material sources.
 * toggle records or clears one Selection per player in the shared VISIBLE map and sends the result
 * right away. The tick handler then re-sends it every 20 player ticks until the selection stops
 * being valid. send builds the available and unavailable position lists, and a null selection
 * sends empty lists that switch the client display off.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(
   modid = "goeticlegacy"
)
public final class ConstructionRangeService {
   /**
    * Server-side, keyed by player UUID; an entry means that player keeps getting refreshes, and
    * logout removes it.
    */
   private static final Map<UUID, ConstructionRangeService.Selection> VISIBLE = new HashMap<>();

   private ConstructionRangeService() {}

   /**
    * Choosing the same dimension and anchor again switches the display off; any other anchor
    * replaces the current one.
    */
   public static void toggle(ServerPlayer player, BlockPos anchor) {
      ConstructionRangeService.Selection next = new ConstructionRangeService.Selection(
         player.m_9236_().m_46472_().m_135782_().toString(), anchor
      );
      if (next.equals(VISIBLE.get(player.m_20148_()))) {
         VISIBLE.remove(player.m_20148_());
         send(player, null);
      } else {
         VISIBLE.put(player.m_20148_(), next);
         send(player, next);
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.PlayerTickEvent event) {
      // Refresh once per second; drop the selection when the player leaves or the staff is gone
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
         ConstructionRangeService.Selection selection = VISIBLE.get(player.m_20148_());
         if (selection == null) {
            return;
         }

         // The selection is dropped if the player changed dimension, the anchor's distance measure
         // from the player exceeds 1024, or the level check on the anchor fails. It is also
         // dropped if the anchor no longer holds a staff owned by this player.
         if (!selection.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
            || selection.anchor.m_123331_(player.m_20183_()) > 1024.0
            || !player.m_9236_().m_46805_(selection.anchor)
            || !(player.m_9236_().m_7702_(selection.anchor) instanceof PlacedShapingStaffBlockEntity staff)
            || !player.m_20148_().equals(staff.owner)) {
            VISIBLE.remove(player.m_20148_());
            send(player, null);
         } else {
            send(player, selection);
         }
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      VISIBLE.remove(event.getEntity().m_20148_());
   }

   /**
    * available uses the same four checks as ConstructionInventorySources.inspect. unavailable
    * lists other containers, and block entities with an item handler capability, that fail those
    * checks; the staff itself is never listed.
    */
   private static void send(ServerPlayer player, ConstructionRangeService.Selection selection) {
      List<BlockPos> available = new ArrayList<>();
      List<BlockPos> unavailable = new ArrayList<>();
      if (selection != null) {
         int r = 4;

         for (BlockPos cursor : BlockPos.m_121940_(selection.anchor.m_7918_(-r, -r, -r), selection.anchor.m_7918_(r, r, r))) {
            if (player.m_9236_().m_46805_(cursor)) {
               BlockEntity entity = player.m_9236_().m_7702_(cursor);
               if (entity != null && !(entity instanceof PlacedShapingStaffBlockEntity)) {
                  if (entity instanceof BaseContainerBlockEntity container
                     && player.m_9236_().m_7966_(player, cursor)
                     && container.m_7525_(player)
                     && container.m_6542_(player)) {
                     available.add(cursor.m_7949_());
                  } else if (entity instanceof Container || entity.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) {
                     unavailable.add(cursor.m_7949_());
                  }
               }
            }
         }
      }

      ModNetwork.INSTANCE
         .send(
            PacketDistributor.PLAYER.with(() -> player),
            new PacketConstructionRange(
               selection == null ? "" : selection.dimension, selection == null ? BlockPos.f_121853_ : selection.anchor, available, unavailable
            )
         );
   }

   /**
    * Record equality on dimension text and anchor is what lets toggle detect a repeated choice.
    */
   private record Selection(String dimension, BlockPos anchor) {
   }
}
