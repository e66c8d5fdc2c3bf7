/*
 * Runs the server side of choosing two corners for a design capture at a player's shaping staff.
 * begin opens a session for the staff's anchor, a first corner call stores one corner, and a
 * second call passes both corners to DesignCaptureService.capture. Every path that ends a session
 * through cancel also sends the client an inactive selection and clears message slots 4 and 5.
 * Failures are reported as IOException with a player-facing reason.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketDesignCaptureSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class DesignCaptureSelectionService {
   /**
    * One session per player UUID; first stays null until a first corner is chosen.
    */
   private static final Map<UUID, DesignCaptureSelectionService.Session> SESSIONS = new HashMap<>();

   private DesignCaptureSelectionService() {}

   public static void begin(ServerPlayer player, PlacedShapingStaffBlockEntity staff) throws IOException {
      if (player.m_20148_().equals(staff.owner) && BlueprintWritingMenu.emptyEcho(staff.design)) {
         // A session is refused while a construction transaction or a capture recovery is pending
         // for this same anchor.
         if (ConstructionManufacturingService.pending(player, staff.m_58899_()) != null) {
            throw new IOException("Construction transaction is active");
         } else if (DesignCaptureService.pending(player, staff.m_58899_()) != null) {
            throw new IOException("Design capture recovery is active");
         } else {
            // Replaces any earlier session of this player, even one at another anchor.
            SESSIONS.put(player.m_20148_(), new DesignCaptureSelectionService.Session(staff.m_58899_(), null));
            sync(player, true, staff.m_58899_(), null);
            PacketShowPrefabMessage.sendToPlayer(player, "message.goeticlegacy.construction.capture_controls", 4, 6000);
         }
      } else {
         throw new IOException("Place one empty echo in the shaping sphere first");
      }
   }

   public static void corner(ServerPlayer player, BlockPos anchor, BlockPos position, boolean first) throws IOException {
      DesignCaptureSelectionService.Session session = SESSIONS.get(player.m_20148_());
      // Corner calls must name the anchor the session was opened for.
      if (session == null || !session.anchor().equals(anchor)) {
         throw new IOException("Design capture session expired");
      } else if (!(anchor.m_123331_(player.m_20183_()) > 64.0) && !(anchor.m_123331_(position) > 16384.0)) {
         if (player.m_284548_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity staff
            && player.m_20148_().equals(staff.owner)
            && BlueprintWritingMenu.emptyEcho(staff.design)) {
            // A first corner can be chosen again, which simply replaces the stored one.
            if (first) {
               SESSIONS.put(player.m_20148_(), new DesignCaptureSelectionService.Session(anchor, position));
               sync(player, true, anchor, position);
               PacketShowPrefabMessage.sendToPlayer(player, "message.goeticlegacy.construction.capture_first", 5, 80, position.m_123344_());
            } else if (session.first() == null) {
               // A second corner without a first one throws and keeps the session open.
               throw new IOException("Select the first corner with attack");
            } else {
               // The session ends after a capture attempt, whether it succeeds or not
               try {
                  DesignCaptureService.capture(player, anchor, session.first(), position);
               } finally {
                  cancel(player);
               }
            }
         } else {
            // If the staff is gone, has another owner or no longer holds an empty echo, the
            // session is cancelled before the error.
            cancel(player);
            throw new IOException("Design capture shaping sphere changed");
         }
      } else {
         throw new IOException("Design capture corner is too far away");
      }
   }

   public static void cancel(ServerPlayer player) {
      DesignCaptureSelectionService.Session removed = SESSIONS.remove(player.m_20148_());
      // With no session, the inactive sync uses the BlockPos.f_121853_ constant as its anchor.
      sync(player, false, removed == null ? BlockPos.f_121853_ : removed.anchor(), null);
      PacketShowPrefabMessage.sendToPlayer(player, Component.m_237119_(), 4, 1);
      PacketShowPrefabMessage.sendToPlayer(player, Component.m_237119_(), 5, 1);
   }

   /**
    * Unlike cancel, this drops the session without sending anything to the client.
    */
   public static void discard(ServerPlayer player) {
      SESSIONS.remove(player.m_20148_());
   }

   /**
    * Drops every player's session without notifying any client.
    */
   public static void clearAll() {
      SESSIONS.clear();
   }

   private static void sync(ServerPlayer player, boolean active, BlockPos anchor, BlockPos first) {
      ModNetwork.INSTANCE
         .send(PacketDistributor.PLAYER.with(() -> player), new PacketDesignCaptureSelection(active, anchor, first));
   }

   private record Session(BlockPos anchor, BlockPos first) {
   }
}
