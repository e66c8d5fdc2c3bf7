/*
 * Tracks soul visual effects per server and broadcasts PacketLanternSoulVisual packets to a player
 * and to everyone tracking them. The public hooks build packets and record them as short tickets
 * that expire after a mode-based lifetime. Activations with remaining ticks also open a window
 * keyed by player and vessel. The server tick expires or stops tickets whose source is gone and
 * refreshes windows as RESUME packets until their ticks run out. Logout, dimension change and
 * cloning clear a player's entries, and each server's State is created on demand and dropped once
 * empty.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulVisualService {
  /**
   * Caps per State. A full window map turns activations into one-shot packets, a full appearance
   * map evicts its oldest entry, and a full ticket map refuses new tickets.
   */
  private static final int MAX_WINDOWS = 1024;
  private static final int MAX_APPEARANCES = 1024;
  private static final int MAX_SHORT_TICKETS = 2048;
  /**
   * expiresAt is measured in State.visualTick, not in level time.
   */
  private record ShortTicket(PacketLanternSoulVisual packet, long expiresAt) {}
  /**
   * Allows at most one running window per player and vessel pair.
   */
  private record Key(UUID player, UUID vessel) {}
  /**
   * Remembered at capture; activated reuses its type and appearance only for the same owner and
   * kind.
   */
  private record Source(UUID owner, LanternSoulKind kind, ResourceLocation type, @Nullable LanternSoulVfxAppearance appearance) {}
  /**
   * visualTick advances once per END server tick while this State exists and restarts from zero
   * when the State is recreated. This is consistent because every ticket's expiry lives in the
   * same State.
   */
  private static final class State {
    final Map<Key, PacketLanternSoulVisual> windows = new HashMap<>();
    final Map<UUID, ShortTicket> shortTickets = new HashMap<>();
    long visualTick;
    /**
     * Insertion order lets captured evict the first-inserted vessel; re-capturing an existing
     * vessel keeps its place in that order.
     */
    final LinkedHashMap<UUID, Source> appearances = new LinkedHashMap<>();
  }
  /**
   * One State per running server, removed in stopped or whenever all its collections are empty.
   */
  private static final Map<MinecraftServer, State> SERVERS = new HashMap<>();
  /**
   * Counts reported failures; only the first eight are logged, until a server stop resets the
   * count.
   */
  private static int failures;

  private LanternSoulVisualService() {}

  /**
   * Null both for an unregistered entity type and for a sampling failure.
   */
  @Nullable
  public static LanternSoulVfxAppearance deathAppearance(LivingEntity entity) {
    try { return LanternSoulVfxAppearance.sample(entity); }
    catch (RuntimeException failure) { report(failure); return null; }
  }

  /**
   * Stops any running window for the same player and vessel before broadcasting the new ACTIVATE
   * packet. Both time fields start at the same m_46467_ value. Remembered type and appearance are
   * reused only when the capture's owner and kind match; otherwise both are null.
   */
  public static void activated(ServerPlayer player, LanternSoulCarrierPolicy.ActiveSoul soul) {
    try {
      if (!player.f_8924_.m_18695_()) return;
      State state = SERVERS.computeIfAbsent(player.f_8924_, ignored -> new State());
      Source source = state.appearances.get(soul.vesselId());
      LanternSoulVfxAppearance appearance = source == null || !source.owner().equals(player.m_20148_()) || source.kind() != soul.kind() ? null : source.appearance();
      PacketLanternSoulVisual packet = new PacketLanternSoulVisual(
          PacketLanternSoulVisual.Mode.ACTIVATE,
          UUID.randomUUID(),
          player.m_20148_(),
          soul.vesselId(),
          player.m_9236_().m_46472_().m_135782_(),
          soul.kind().id(),
          player.m_9236_().m_46467_(),
          player.m_9236_().m_46467_(),
          remaining(player, soul),
          player.m_20182_(),
          player.m_146908_(),
          source == null || !source.owner().equals(player.m_20148_()) || source.kind() != soul.kind() ? null : source.type(),
          appearance);
      Key key = new Key(player.m_20148_(), soul.vesselId());
      PacketLanternSoulVisual replaced = state.windows.remove(key);
      if (replaced != null) broadcast(player, project(replaced, PacketLanternSoulVisual.Mode.STOP, 0, player.m_9236_().m_46467_()));
      // With zero remaining ticks, as for kinds that remaining maps to 0, no window opens and only
      // a 48-tick short ticket is kept.
      if (packet.remaining() > 0) {
        if (state.windows.size() < MAX_WINDOWS) state.windows.put(key, packet);
        // No room for another window: send a one-shot activation instead
        else packet = project(packet, PacketLanternSoulVisual.Mode.ACTIVATE, 0, player.m_9236_().m_46467_());
      }
      // If the ticket map is full, the window just stored is undone and nothing is sent, though a
      // replaced window has already been stopped.
      if (!rememberShort(state, packet)) {
        state.windows.remove(key);
        return;
      }
      broadcast(player, packet);
    } catch (RuntimeException failure) { report(failure); }
  }

  /**
   * Remembers the caught soul's appearance under its vessel for later activations and sends a
   * CAPTURE packet at the death spot. Re-capturing a vessel overwrites its owner and kind.
   */
  public static void captured(
      ServerPlayer player,
      UUID vessel,
      LanternSoulKind kind,
      ResourceLocation type,
      Vec3 deathPosition,
      float deathYaw,
      @Nullable LanternSoulVfxAppearance appearance) {
    try {
      if (!player.f_8924_.m_18695_()) return;
      State state = SERVERS.computeIfAbsent(player.f_8924_, ignored -> new State());
      // Evict the oldest remembered appearance when full
      if (state.appearances.size() >= MAX_APPEARANCES
          && !state.appearances.containsKey(vessel)) state.appearances.remove(state.appearances.keySet().iterator().next());
      state.appearances.put(vessel, new Source(player.m_20148_(), kind, type, appearance));
      PacketLanternSoulVisual packet = new PacketLanternSoulVisual(
          PacketLanternSoulVisual.Mode.CAPTURE,
          UUID.randomUUID(),
          player.m_20148_(),
          vessel,
          player.m_9236_().m_46472_().m_135782_(),
          kind.id(),
          player.m_9236_().m_46467_(),
          player.m_9236_().m_46467_(),
          0,
          deathPosition,
          deathYaw,
          type,
          appearance);
      if (rememberShort(state, packet)) broadcast(player, packet);
    } catch (RuntimeException failure) { report(failure); }
  }

  /**
   * Sends a RECALL packet with the GENERIC kind and opens no window. A null vessel or position, or
   * a failed m_18695_ check, sends nothing.
   */
  public static void recalledProjection(
      ServerPlayer player,
      UUID vessel,
      Vec3 projectionPosition,
      float projectionYaw,
      @Nullable ResourceLocation sourceType,
      @Nullable LanternSoulVfxAppearance appearance) {
    try {
      if (!player.f_8924_.m_18695_()
          || vessel == null
          || projectionPosition == null) return;
      State state = SERVERS.computeIfAbsent(
          player.f_8924_, ignored -> new State());
      PacketLanternSoulVisual packet = new PacketLanternSoulVisual(
          PacketLanternSoulVisual.Mode.RECALL,
          UUID.randomUUID(),
          player.m_20148_(),
          vessel,
          player.m_9236_().m_46472_().m_135782_(),
          LanternSoulKind.GENERIC.id(),
          player.m_9236_().m_46467_(),
          player.m_9236_().m_46467_(),
          0,
          projectionPosition,
          projectionYaw,
          sourceType,
          appearance);
      if (rememberShort(state, packet)) broadcast(player, packet);
    } catch (RuntimeException failure) { report(failure); }
  }

  /**
   * Uses get rather than computeIfAbsent, so a server without State is left alone.
   */
  public static void soulCleared(ServerPlayer player, UUID vessel) {
    try {
      if (!player.f_8924_.m_18695_() || vessel == null) return;
      State state = SERVERS.get(player.f_8924_);
      if (state == null) return;
      PacketLanternSoulVisual old = state.windows.remove(new Key(player.m_20148_(), vessel));
      // The window's ticket is removed first, so stopShorts cannot send a second STOP under the
      // same receipt.
      if (old != null) { state.shortTickets.remove(old.receipt()); stop(player, old); }
      // Then stops every other ticket this player holds for the vessel, such as captures and
      // recalls.
      stopShorts(state, player, vessel);
      Source source = state.appearances.get(vessel);
      // An appearance captured by another player for this vessel is kept.
      if (source != null && source.owner().equals(player.m_20148_())) state.appearances.remove(vessel);
      if (state.windows.isEmpty() && state.appearances.isEmpty() && state.shortTickets.isEmpty()) SERVERS.remove(player.f_8924_);
    } catch (RuntimeException failure) { report(failure); }
  }

  /**
   * Returns false without storing when 2048 tickets already exist. Lifetimes are 134 visual ticks
   * for CAPTURE, 52 for RECALL and 48 otherwise. A capture stored at visualTick 100 expires at 234
   * and is dropped on the tick that reaches it.
   */
  private static boolean rememberShort(State state, PacketLanternSoulVisual packet) {
    if (state.shortTickets.size() >= MAX_SHORT_TICKETS) return false;
    // Lifetime in visual ticks per packet mode
    long lifetime = packet.mode() == PacketLanternSoulVisual.Mode.CAPTURE
        ? 134L
        : packet.mode() == PacketLanternSoulVisual.Mode.RECALL
            ? 52L
            : 48L;
    state.shortTickets.put(
        packet.receipt(),
        new ShortTicket(packet, state.visualTick + lifetime));
    return true;
  }
  /**
   * Sends a STOP projection and swallows its own failure, so the loops that call it keep going.
   */
  private static void stop(ServerPlayer player, PacketLanternSoulVisual packet) { try { broadcast(player, project(packet, PacketLanternSoulVisual.Mode.STOP, 0, player.m_9236_().m_46467_())); } catch (RuntimeException failure) { report(failure); } }
  /**
   * A null vessel matches every vessel of the player. Matches are removed through the iterator,
   * which lets the loop delete entries while iterating.
   */
  private static void stopShorts(State state, ServerPlayer player, @Nullable UUID vessel) {
    Iterator<ShortTicket> iterator = state.shortTickets.values().iterator();
    while (iterator.hasNext()) {
      ShortTicket ticket = iterator.next();
      PacketLanternSoulVisual p = ticket.packet();
      if (!p.player().equals(player.m_20148_()) || (vessel != null && !p.vessel().equals(vessel))) continue;
      iterator.remove();
      stop(player, p);
    }
  }
  /**
   * Every mode needs the player to pass m_6084_, fail m_213877_ and be in the packet's dimension.
   * Recalls need nothing more. Activations need the vessel still active with the same kind id.
   * Captures need a held carrier, as checked below.
   */
  private static boolean shortSourcePresent(ServerPlayer player, PacketLanternSoulVisual p) {
    if (!player.m_6084_() || player.m_213877_() || !player.m_9236_().m_46472_().m_135782_().equals(p.dimension())) return false;
    if (p.mode() == PacketLanternSoulVisual.Mode.RECALL) return true;
    if (p.mode() != PacketLanternSoulVisual.Mode.CAPTURE) {
      LanternSoulCarrierPolicy.ActiveSoul soul = LanternSoulActiveDispatcher.activeSource(player, p.vessel());
      return soul != null && soul.kind().id().equals(p.kind());
    }
    // A capture stays visible while a held carrier still holds that soul
    List<ItemStack> accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
    // Only the two hand stacks count. Each must be a soul carrier with this vessel id, unique
    // among accessible vessels, and hold data whose kind id matches.
    for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_())) {
      if (!LanternSoulCarrierPolicy.isSoulCarrier(stack)
          || !p.vessel().equals(LanternSoulData.vesselId(stack.m_41783_()))
          || !LanternSoulCarrierPolicy.unique(accessible, stack, p.vessel())) continue;
      if (LanternSoulData.read(stack.m_41783_(), player.m_9236_().m_46467_())
          .map(kind -> kind.id().equals(p.kind())).orElse(false)) return true;
    }
    return false;
  }
  /**
   * Kinds without a case give 0, which means no lasting window.
   */
  private static int remaining(ServerPlayer player, LanternSoulCarrierPolicy.ActiveSoul soul) {
    return switch (soul.kind()) {
      case WITHER -> LanternSoulWitherShield.visualTicks(player, soul.vesselId());
      case ENDER_KEEPER -> LanternSoulWatcherStorm.visualTicks(player);
      case ENDER_DRAGON -> LanternSoulDragonFlight.visualTicks(player);
      case APOSTLE -> LanternSoulApostleTitles.visualTicks(player, soul.vesselId());
      case VIZIER -> LanternSoulVizierSummons.visualTicks(player);
      case HERESIARCH, BROOD_MOTHER, REDSTONE_GOLEM, MINISTER -> LanternSoulSupportSummons.visualTicks(player, soul.kind());
      default -> 0;
    };
  }
  /**
   * Keeps the receipt, start time, origin and every other field, changing only mode, current time
   * and remaining ticks. Clients can therefore match it to the packet it follows.
   */
  private static PacketLanternSoulVisual project(PacketLanternSoulVisual p, PacketLanternSoulVisual.Mode mode, int remaining, long now) { return new PacketLanternSoulVisual(mode, p.receipt(), p.player(), p.vessel(), p.dimension(), p.kind(), p.startedAt(), now, remaining, p.origin(), p.yaw(), p.sourceType(), p.appearance()); }
  /**
   * Reaches the player and every client tracking them.
   */
  private static void broadcast(ServerPlayer player, PacketLanternSoulVisual packet) { ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet); }

  /**
   * Runs at END phase only and does nothing for a server without State.
   */
  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    MinecraftServer server = event.getServer();
    State state = SERVERS.get(server);
    if (state == null) return;
    state.visualTick++;
    Iterator<ShortTicket> shorts = state.shortTickets.values().iterator();
    while (shorts.hasNext()) {
      ShortTicket ticket = shorts.next();
      PacketLanternSoulVisual p = ticket.packet();
      ServerPlayer owner = server.m_6846_().m_11259_(p.player());
      // Expiry is checked before the owner lookup. Expired or orphaned tickets are dropped without
      // a STOP packet.
      if (state.visualTick >= ticket.expiresAt()) { shorts.remove(); continue; }
      if (owner == null) { shorts.remove(); continue; }
      try {
        // A ticket whose source has vanished, or whose check throws, is dropped and stopped.
        if (!shortSourcePresent(owner, p)) { shorts.remove(); stop(owner, p); }
      } catch (RuntimeException failure) { shorts.remove(); stop(owner, p); report(failure); }
    }
    Iterator<Map.Entry<Key, PacketLanternSoulVisual>> iterator = state.windows.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Key, PacketLanternSoulVisual> entry = iterator.next();
      PacketLanternSoulVisual old = entry.getValue();
      ServerPlayer player = server.m_6846_().m_11259_(old.player());
      try {
        // soul is null if the player is offline, fails m_6084_, passes m_213877_ or is in another
        // dimension. A kind mismatch also yields zero ticks.
        LanternSoulCarrierPolicy.ActiveSoul soul = player == null || !player.m_6084_() || player.m_213877_() || !player.m_9236_().m_46472_().m_135782_().equals(old.dimension()) ? null : LanternSoulActiveDispatcher.activeSource(player, old.vessel());
        int ticks = soul == null || !soul.kind().id().equals(old.kind()) ? 0 : remaining(player, soul);
        // An ended window takes its ticket with it and sends STOP only if the player is still
        // online.
        if (ticks <= 0) { iterator.remove(); state.shortTickets.remove(old.receipt()); if (player != null) stop(player, old); continue; }
        // The stored packet becomes a RESUME with fresh ticks on every tick, even on ticks where
        // it is not sent.
        entry.setValue(project(old, PacketLanternSoulVisual.Mode.RESUME, ticks, player.m_9236_().m_46467_()));
        // Resync running windows every 10 server ticks
        if (server.m_129921_() % 10 == 0) broadcast(player, entry.getValue());
      } catch (RuntimeException failure) { iterator.remove(); report(failure); }
    }
    // Dropping an empty State also resets visualTick for the next one.
    if (state.windows.isEmpty() && state.appearances.isEmpty() && state.shortTickets.isEmpty()) SERVERS.remove(server);
  }
  /**
   * Replays the subject's windows in the observer's dimension as RESUME packets with freshly
   * computed ticks, sent to the observer alone. Windows with zero ticks are skipped but not
   * removed here, and short tickets are not replayed.
   */
  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    if (!(event.getEntity() instanceof ServerPlayer observer) || !(event.getTarget() instanceof ServerPlayer subject)) return;
    State state = SERVERS.get(subject.f_8924_);
    if (state == null) return;
    for (PacketLanternSoulVisual p : state.windows.values()) {
      if (!p.player().equals(subject.m_20148_()) || !p.dimension().equals(observer.m_9236_().m_46472_().m_135782_())) continue;
      try {
        LanternSoulCarrierPolicy.ActiveSoul soul = LanternSoulActiveDispatcher.activeSource(subject, p.vessel());
        int ticks = soul == null || !soul.kind().id().equals(p.kind()) ? 0 : remaining(subject, soul);
        if (ticks > 0) ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> observer), project(p, PacketLanternSoulVisual.Mode.RESUME, ticks, subject.m_9236_().m_46467_()));
      } catch (RuntimeException failure) { report(failure); }
    }
  }
  /**
   * Removes and stops all of a player's windows and tickets and forgets every appearance they
   * captured, so later activations lose the remembered look. A failed STOP still removes its
   * window.
   */
  private static void clear(ServerPlayer player) {
    State state = SERVERS.get(player.f_8924_);
    if (state == null) return;
    state.windows.entrySet().removeIf(entry -> {
      if (!entry.getKey().player().equals(player.m_20148_())) return false;
      try { broadcast(player, project(entry.getValue(), PacketLanternSoulVisual.Mode.STOP, 0, player.m_9236_().m_46467_())); } catch (RuntimeException failure) { report(failure); }
      return true;
    });
    stopShorts(state, player, null);
    state.appearances.values().removeIf(source -> source.owner().equals(player.m_20148_()));
    if (state.windows.isEmpty() && state.appearances.isEmpty() && state.shortTickets.isEmpty()) SERVERS.remove(player.f_8924_);
  }
  /**
   * Logout, dimension change and the original player in a clone each clear that player.
   */
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
  @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer player) clear(player); }
  /**
   * Resetting failures lets the next server log its first eight failures again.
   */
  @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SERVERS.remove(event.getServer()); failures = 0; }
  private static void report(RuntimeException failure) { if (failures++ < 8) LoggerFactory.getLogger(LanternSoulVisualService.class).warn("Skipped soul visual projection; gameplay unchanged", failure); }
}
