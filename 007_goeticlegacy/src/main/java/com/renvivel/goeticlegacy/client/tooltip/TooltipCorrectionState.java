/*
 * Holds the latest tooltip-correction packet for the local player and answers whether an item id
 * or vessel UUID is corrected. receive stores a packet only when its player UUID and dimension
 * match the local player, remembering that player object and its level. Every query passes through
 * current, which demands the same player object and level, the same dimension, and the two player
 * state checks. login, logout, and any end-of-tick change of player or level, or a failed m_6084_
 * check, drop the snapshot.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shared client snapshot for item- and entity-specific tooltip correction. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class TooltipCorrectionState {
  private static PacketTooltipCorrections snapshot;
  private static Player owner;
  private static Level level;

  private TooltipCorrectionState() {
  }

  public static void receive(PacketTooltipCorrections value) {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    // Packets addressed to another player or another dimension are ignored, and any existing
    // snapshot is kept.
    if (player == null || !value.player().equals(player.m_20148_())
        || !value.dimension().equals(player.m_9236_().m_46472_().m_135782_())) {
      return;
    }
    // Stored by reference so that a respawned or replaced player object, or a new level,
    // invalidates the snapshot.
    owner = player;
    level = player.m_9236_();
    snapshot = value;
  }

  public static boolean lanternActive(UUID vessel) {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    return vessel != null && current(player) && snapshot.lanternVessels().contains(vessel);
  }

  public static boolean lanternCorrected(UUID vessel) {
    return lanternActive(vessel) && snapshot.correctedLanternVessels().contains(vessel);
  }

  /**
   * The generic queries read the same lantern vessel sets.
   */
  public static boolean genericActive(UUID vessel) {
    return lanternActive(vessel);
  }

  public static boolean genericCorrected(UUID vessel) {
    return lanternCorrected(vessel);
  }

  private static boolean current(Player player) {
    // Needs m_6084_ to be true and m_5833_ to be false, on top of the identity and dimension
    // checks.
    return snapshot != null && player == owner && player != null && player.m_6084_()
        && !player.m_5833_() && player.m_9236_() == level && snapshot.dimension()
        .equals(player.m_9236_().m_46472_().m_135782_());
  }

  public static boolean active(ResourceLocation item) {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    return item != null && current(player) && snapshot.corrected().contains(item);
  }

  public static boolean issuedArmor() {
    // The armor flag counts only while nameless_scrow is in the corrected item set.
    return active(new ResourceLocation("goeticlegacy", "nameless_scrow"))
        && snapshot.issuedArmor();
  }

  private static void clear() {
    snapshot = null;
    owner = null;
    level = null;
  }

  @SubscribeEvent
  public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
    clear();
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    // Runs each client tick, so a stale snapshot is cleared even when no tooltip asks for it.
    if (player == null || player != owner || player.m_9236_() != level
        || !player.m_6084_()) {
      clear();
    }
  }
}
