/*
 * Tracks Starfall scene entities per server level and, at the end of each level tick, assigns each
 * eligible player to at most one scene. It then sends that player a boundary packet computed from
 * their offset to the scene's center. A static identity map holds the scenes, and level-leave,
 * unload and server-stop events prune it. Each scene owns an instance holding its participants,
 * settings and last tick. A participant not reached in a tick is dropped from that scene.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.config.StarfallBoundaryConfig;
import com.renvivel.goeticlegacy.network.starfall.PacketStarfallBoundary;
import com.renvivel.goeticlegacy.network.starfall.StarfallBoundaryNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
@SuppressWarnings({"null", "deprecation"})
public final class StarfallSoftBoundary {
   private static final Map<ServerLevel, Set<SageStarfallEntity>> ACTIVE_SCENES =
      new IdentityHashMap<>();
   // Mirrors whether ACTIVE_SCENES has any entry, so handlers can return early without reading the
   // map; every removal path recomputes it.
   private static volatile boolean hasActiveScenes;

   private record PlayerState(int entityId, long tick) {
   }

   // Keyed by UUID but storing the entity id, so a player whose entity id has changed, for example
   // after a respawn, no longer counts as joined.
   private final Map<UUID, PlayerState> players = new HashMap<>();
   private StarfallBoundaryRules.Settings settings;
   // Starts at Long.MIN_VALUE, so the first begin call almost always sees a gap and clears
   // players.
   private long tick = Long.MIN_VALUE;

   // Only accepts a live scene already added to the given level; the per-level set compares by
   // identity, not equals.
   static void track(ServerLevel level, SageStarfallEntity scene) {
      if (
         level == null
            || scene == null
            || scene.m_213877_()
            || !scene.isAddedToWorld()
            || scene.m_9236_() != level
      ) {
         return;
      }

      ACTIVE_SCENES
         .computeIfAbsent(level, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
         .add(scene);
      hasActiveScenes = true;
   }

   static void untrack(ServerLevel level, SageStarfallEntity scene) {
      if (!hasActiveScenes || level == null || scene == null) {
         return;
      }

      Set<SageStarfallEntity> scenes = ACTIVE_SCENES.get(level);
      // Drops the level entry only once its last scene is gone.
      if (scenes != null && scenes.remove(scene) && scenes.isEmpty()) {
         ACTIVE_SCENES.remove(level);
         hasActiveScenes = !ACTIVE_SCENES.isEmpty();
      }
   }

   static void clearLevel(ServerLevel level) {
      if (!hasActiveScenes || level == null) {
         return;
      }

      if (ACTIVE_SCENES.remove(level) != null) {
         hasActiveScenes = !ACTIVE_SCENES.isEmpty();
      }
   }

   static void clearServer(MinecraftServer server) {
      if (!hasActiveScenes || server == null) {
         return;
      }

      // Removes every level belonging to the stopped server, not just one.
      ACTIVE_SCENES.keySet().removeIf(level -> level.m_7654_() == server);
      hasActiveScenes = !ACTIVE_SCENES.isEmpty();
   }

   static boolean hasTrackedScenes(ServerLevel level) {
      if (!hasActiveScenes || level == null) {
         return false;
      }

      Set<SageStarfallEntity> scenes = ACTIVE_SCENES.get(level);
      return scenes != null && !scenes.isEmpty();
   }

   @SubscribeEvent
   public static void onLeave(EntityLeaveLevelEvent event) {
      if (
         !event.getLevel().f_46443_
            && event.getLevel() instanceof ServerLevel level
            && event.getEntity() instanceof SageStarfallEntity scene
      ) {
         untrack(level, scene);
      }
   }

   @SubscribeEvent
   public static void onLevelUnload(LevelEvent.Unload event) {
      if (event.getLevel() instanceof ServerLevel level) {
         clearLevel(level);
      }
   }

   @SubscribeEvent
   public static void onServerStopped(ServerStoppedEvent event) {
      clearServer(event.getServer());
   }

   void clear() {
      players.clear();
      settings = null;
      tick = Long.MIN_VALUE;
   }

   int participantCount() {
      return players.size();
   }

   private void begin(long now, StarfallBoundaryRules.Settings next) {
      // Keeps participants only across consecutive ticks with equal settings. Example: last tick
      // 100, now 101 keeps them; now 103 clears them, so players must re-register within
      // registrationRadius.
      if (!next.equals(settings) || now != tick + 1L) {
         players.clear();
      }

      settings = next;
      tick = now;
   }

   private boolean joined(ServerPlayer player) {
      PlayerState state = players.get(player.m_20148_());
      // A matching UUID alone is not enough; the entity id must match too.
      return state != null && state.entityId == player.m_19879_();
   }

   private record Field(SageStarfallEntity scene, SageEntity boss) {
   }

   @SubscribeEvent
   public static void levelTick(TickEvent.LevelTickEvent event) {
      if (
         event.phase != TickEvent.Phase.END
            || !hasActiveScenes
            || !(event.level instanceof ServerLevel level)
      ) {
         return;
      }

      Set<SageStarfallEntity> scenes = ACTIVE_SCENES.get(level);
      if (scenes == null || scenes.isEmpty()) {
         return;
      }

      // Config.read yields a Boolean, which is unboxed here.
      Boolean enabled = Config.read(() -> StarfallBoundaryConfig.ENABLED);
      if (!enabled) {
         return;
      }

      tickLevel(level, StarfallBoundaryConfig.settings());
   }

   static void tickLevel(ServerLevel level, StarfallBoundaryRules.Settings settings) {
      // Production path sends packets over the network; the three-argument overload accepts any
      // other consumer.
      tickLevel(level, settings, StarfallBoundaryNetwork::send);
   }

   static void tickLevel(
      ServerLevel level,
      StarfallBoundaryRules.Settings settings,
      BiConsumer<ServerPlayer, PacketStarfallBoundary> projection
   ) {
      Set<SageStarfallEntity> scenes = hasActiveScenes ? ACTIVE_SCENES.get(level) : null;
      if (scenes == null || scenes.isEmpty()) {
         return;
      }

      List<Field> fields = new ArrayList<>();
      for (Iterator<SageStarfallEntity> it = scenes.iterator(); it.hasNext();) {
         SageStarfallEntity scene = it.next();
         // Stale scenes have their state cleared and are removed through the iterator to avoid
         // concurrent modification.
         if (
            scene == null
               || scene.m_213877_()
               || !scene.isAddedToWorld()
               || scene.m_9236_() != level
               || level.m_8791_(scene.m_20148_()) != scene
         ) {
            if (scene != null) {
               scene.softBoundary.clear();
            }
            it.remove();
            continue;
         }

         SageEntity boss = scene.boundaryOwner(level);
         // A scene without a boss is cleared but stays tracked, so it can resume on a later tick.
         if (boss == null) {
            scene.softBoundary.clear();
            continue;
         }

         // Must run before players are assigned, since begin may wipe the participant map that
         // joined reads.
         scene.softBoundary.begin(level.m_46467_(), settings);
         fields.add(new Field(scene, boss));
      }

      if (scenes.isEmpty()) {
         ACTIVE_SCENES.remove(level);
         hasActiveScenes = !ACTIVE_SCENES.isEmpty();
      }

      if (fields.isEmpty()) {
         return;
      }

      // Per-scene sets of the players handled this tick; they are used to prune players after the
      // loop.
      Map<SageStarfallEntity, Set<UUID>> visited = new IdentityHashMap<>();
      for (Field field : fields) {
         visited.put(field.scene, new HashSet<>());
      }

      for (ServerPlayer player : level.m_6907_()) {
         if (
            !player.m_6084_()
               || player.m_213877_()
               || player.m_7500_()
               || player.m_5833_()
               || player.m_5803_()
               || player.m_8958_()
         ) {
            continue;
         }

         Entity body = player.m_20201_();
         // The player must either be the root of their vehicle stack or the entity controlling it;
         // the body is what the packet targets.
         if (body != player && body.m_6688_() != player) {
            continue;
         }

         Field chosen = null;
         double best = Double.POSITIVE_INFINITY;
         for (Field field : fields) {
            // Skips scenes whose boss is allied with the player or cannot target them.
            if (field.boss.m_7307_(player) || !field.boss.m_6779_(player)) {
               continue;
            }

            Vec3 arena = field.scene.boundaryCenter();
            double distance =
               Math.hypot(player.m_20185_() - arena.f_82479_, player.m_20189_() - arena.f_82481_);
            // Players already joined stay in regardless of distance; new ones must be within
            // registrationRadius of the center, measured on the horizontal plane only.
            if (
               !field.scene.softBoundary.joined(player)
                  && distance > settings.registrationRadius()
            ) {
               continue;
            }

            // Nearest scene wins, and an exact tie goes to the smaller UUID. Example: two scenes
            // at distance 5.0 pick the lower UUID, so assignment stays stable between ticks.
            if (
               distance < best
                  || distance == best
                     && (
                        chosen == null
                           || field.scene.m_20148_().compareTo(chosen.scene.m_20148_()) < 0
                     )
            ) {
               chosen = field;
               best = distance;
            }
         }

         if (chosen == null) {
            continue;
         }

         // Only the chosen scene records the player, so a player never counts as a participant in
         // two scenes at once.
         visited.get(chosen.scene).add(player.m_20148_());
         chosen.scene.softBoundary.apply(
            level,
            player,
            body,
            chosen.scene.boundaryCenter(),
            projection
         );
      }

      for (Field field : fields) {
         // Removes players not reached this tick, for example those who died or switched scene.
         field.scene.softBoundary.players.keySet().retainAll(visited.get(field.scene));
      }
   }

   private void apply(
      ServerLevel level,
      ServerPlayer player,
      Entity body,
      Vec3 arena,
      BiConsumer<ServerPlayer, PacketStarfallBoundary> projection
   ) {
      // Non-finite positions skip both registration and the packet.
      if (
         !Double.isFinite(arena.m_82556_()) || !Double.isFinite(player.m_20182_().m_82556_())
      ) {
         return;
      }

      double dx = player.m_20185_() - arena.f_82479_;
      double dz = player.m_20189_() - arena.f_82481_;
      double height = player.m_20186_() - arena.f_82480_;
      // Registers or refreshes the player at the current tick before sending the packet.
      players.put(player.m_20148_(), new PlayerState(player.m_19879_(), tick));
      // Force uses the horizontal offset and the height separately, while screen pressure uses the
      // horizontal distance via hypot.
      StarfallBoundaryRules.Force force = StarfallBoundaryRules.force(settings, dx, dz, height);
      projection.accept(
         player,
         new PacketStarfallBoundary(
            level.m_46472_().m_135782_(),
            body.m_19879_(),
            body.m_20148_(),
            level.m_46467_(),
            force,
            StarfallBoundaryRules.screenPressure(settings, Math.hypot(dx, dz), height),
            StarfallBoundaryRules.screenHeight(settings, height),
            arena,
            settings
         )
      );
   }
}
