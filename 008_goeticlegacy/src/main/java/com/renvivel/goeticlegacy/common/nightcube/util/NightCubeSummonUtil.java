package com.renvivel.goeticlegacy.common.nightcube.util;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.common.entities.projectiles.MagicFire;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;
import com.renvivel.goeticlegacy.common.item.lantern.soul.VizierSoulDamageSource;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeSummonUtil {
   public static final int MAX_SUMMONED_LIVINGS_PER_PLAYER = 16;
   public static final int MAX_SUMMONED_PROJECTILES_PER_PLAYER = 24;
   public static final int MAX_SUMMONED_SECONDARY_PROJECTILES_PER_PLAYER = 192;
   public static final int MAX_SUMMONS_PER_TICK_LIVING = 5;
   public static final int MAX_SUMMONS_PER_TICK_PROJECTILE = 6;
   public static final String TAG = "GoeticLegacyNightCubeSummoned";
   public static final String OWNER = "GoeticLegacyNightCubeOwner";
   public static final String CONTENT = "GoeticLegacyNightCubeContent";
   public static final String SECONDARY = "GoeticLegacyNightCubeSecondary";

   public enum SummonKind { LIVING, PROJECTILE, SECONDARY_PROJECTILE }

   /** A summoning context: caster, owner, content id and the cast's budget state.
    *  {@code ticking} marks the context a summoned entity's own tick pushes rather than a cast. */
   private record Context(Entity caster, UUID owner, String content, boolean ticking, SummonBudget.Cast cast) {}

   private static final ThreadLocal<Deque<Context>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
   private static final ThreadLocal<Integer> BLOCKED = ThreadLocal.withInitial(() -> 0);
   /** The per-server summon ledgers, keyed weakly by server. */
   private static final Map<MinecraftServer, Ledger> LEDGERS = new WeakHashMap<>();

   /** The per-server summon ledger: the loaded summons by entity UUID, their join ticks, the
    *  {@link SummonBudget}, and a live count per owner and kind. */
   private static final class Ledger {
      final Map<UUID, Entity> loaded = new HashMap<>();
      final Map<UUID, Integer> joinedAt = new HashMap<>();
      final SummonBudget budget = new SummonBudget();
      final Map<UUID, int[]> counts = new HashMap<>();
      /** The tick the live set was last reconciled. */
      long lastPrune = Long.MIN_VALUE;

      void remove(Entity entity) {
         // The two-argument remove only succeeds if this exact instance is the one stored, so
         // removing a stale entity that shares a UUID with a newer one leaves the tally alone.
         if (!this.loaded.remove(entity.m_20148_(), entity)) {
            return;
         }
         this.joinedAt.remove(entity.m_20148_());
         UUID owner = entity.getPersistentData().m_128342_(OWNER);
         int[] tally = this.counts.get(owner);
         if (tally != null) {
            tally[kind(entity).ordinal()]--;
            // The owner entry is dropped once all three kinds reach zero, so the map only holds
            // owners with live summons.
            if (tally[SummonKind.LIVING.ordinal()] == 0
                  && tally[SummonKind.PROJECTILE.ordinal()] == 0
                  && tally[SummonKind.SECONDARY_PROJECTILE.ordinal()] == 0) {
               this.counts.remove(owner);
            }
         }
      }

      void add(Entity entity) {
         // One ledger entry per UUID. A different instance with the same UUID first removes the
         // old one, so its tally is decremented before the new one is counted.
         Entity previous = this.loaded.get(entity.m_20148_());
         if (previous == entity) {
            return;
         }
         if (previous != null) {
            remove(previous);
         }
         this.loaded.put(entity.m_20148_(), entity);
         this.joinedAt.put(entity.m_20148_(), entity.m_20194_().m_129921_());
         this.counts.computeIfAbsent(entity.getPersistentData().m_128342_(OWNER), id -> new int[3])[kind(entity).ordinal()]++;
      }
   }

   public interface Scope extends AutoCloseable {
      void close();
   }

   private NightCubeSummonUtil() {
   }

   public static void push(Entity caster, Player owner, String content) {
      STACK.get().push(new Context(caster, owner.m_20148_(), content, false, new SummonBudget.Cast()));
   }

   public static void pop() {
      Deque<Context> stack = STACK.get();
      if (!stack.isEmpty()) {
         stack.pop();
      }
      if (stack.isEmpty()) {
         STACK.remove();
      }
   }

   /**
    * Brackets a damage call: while the scope is open, nothing may proc or be summoned if the given
    * source may not proc according to {@link #canProc}.
    */
   public static Scope damageScope(DamageSource source) {
      // Close restores the depth seen on entry rather than decrementing, so nested scopes unwind
      // correctly, but they must close in reverse order of opening.
      int before = BLOCKED.get();
      if (!canProc(source)) {
         BLOCKED.set(before + 1);
      }
      return () -> {
         if (before == 0) {
            BLOCKED.remove();
         } else {
            BLOCKED.set(before);
         }
      };
   }

   /** Whether an effect may proc from the given damage source: not while blocked, not from the
    *  current summoning context, and not from dismissal, derived or summoned damage. */
   public static boolean canProc(DamageSource source) {
      return BLOCKED.get() == 0
            && !contextDamage(source)
            && !(source instanceof VizierSoulDamageSource)
            && !LanternSoulApostleHellfire.derived(source)
            && !source.m_276093_(ModDamageSource.DISMISSED)
            && !ChainDamageSource.isThunderChain(source)
            && !isNightCubeSummoned(source.m_7640_())
            && !isNightCubeSummoned(source.m_7639_());
   }

   private static boolean contextDamage(DamageSource source) {
      for (Context context : STACK.get()) {
         if (source.m_7639_() == context.caster || source.m_7640_() == context.caster) {
            return true;
         }
         // A ticking summon's own area damage arrives with no attacker and no direct entity. It is
         // matched by damage type against the kind of summon whose tick is running.
         if (context.ticking && source.m_7639_() == null && source.m_7640_() == null) {
            if (context.caster instanceof MagicFire && source.m_276093_(ModDamageSource.MAGIC_FIRE)) {
               return true;
            }
            if (context.caster instanceof Hellfire && source.m_276093_(ModDamageSource.HELLFIRE)) {
               return true;
            }
            if (context.caster instanceof Cyclone && source.m_276093_(DamageTypes.f_268515_)) {
               return true;
            }
            if (context.caster instanceof FireTornado && source.m_276093_(DamageTypes.f_268631_)) {
               return true;
            }
         }
      }
      return false;
   }

   private static SummonKind kind(Entity entity) {
      return entity instanceof LivingEntity
            ? SummonKind.LIVING
            : entity.getPersistentData().m_128471_(SECONDARY)
                  ? SummonKind.SECONDARY_PROJECTILE
                  : SummonKind.PROJECTILE;
   }

   public static Scope tickScope(Entity entity) {
      if (!isNightCubeSummoned(entity)) {
         return () -> {
         };
      }
      // Without an owner, no context is pushed and an empty scope is returned, so closing it never
      // pops someone else's context.
      if (!entity.getPersistentData().m_128403_(OWNER)) {
         // Retry owner resolution every 100 ticks.
         if (entity.f_19797_ % 100 == 0) {
            admit(entity, true);
         }
         if (!entity.getPersistentData().m_128403_(OWNER)) {
            return () -> {
            };
         }
      }
      STACK.get().push(
            new Context(entity, entity.getPersistentData().m_128342_(OWNER), entity.getPersistentData().m_128461_(CONTENT), true, null)
      );
      // The returned scope pops exactly the context pushed above.
      return NightCubeSummonUtil::pop;
   }

   public static boolean isNightCubeSummoned(Entity entity) {
      return entity != null && entity.getPersistentData().m_128471_(TAG);
   }

   /** A public {@code getOwner()} accessor per entity class, if it has one, looked up once per class. */
   private static final ClassValue<Optional<Method>> OWNER_ACCESSORS = new ClassValue<>() {
      @Override
      protected Optional<Method> computeValue(Class<?> type) {
         try {
            return Optional.of(type.getMethod("getOwner"));
         } catch (NoSuchMethodException ignored) {
            return Optional.empty();
         }
      }
   };

   private static Entity ownerOf(Entity entity) {
      if (entity == null) {
         return null;
      }
      if (entity instanceof Projectile projectile) {
         return projectile.m_19749_();
      }
      if (entity instanceof IOwned owned) {
         return owned.getTrueOwner();
      }
      if (entity instanceof OwnableEntity ownable) {
         return ownable.m_269323_();
      }
      // ClassValue caches the lookup, so reflection runs once per entity class, including classes
      // without the method.
      Optional<Method> accessor = OWNER_ACCESSORS.get(entity.getClass());
      if (accessor.isEmpty()) {
         return null;
      }
      try {
         // A getOwner returning something other than an Entity fails the cast and is treated as no
         // owner.
         return (Entity) accessor.get().invoke(entity);
      } catch (ReflectiveOperationException | ClassCastException ignored) {
         return null;
      }
   }

   private static Ledger ledger(MinecraftServer server) {
      return LEDGERS.computeIfAbsent(server, key -> new Ledger());
   }

   private static int count(MinecraftServer server, UUID owner, SummonKind kind) {
      Ledger ledger = ledger(server);
      // Reconcile the live set once per tick: drop entities that were removed or are no longer in the
      // world, except those that joined during this tick.
      long tick = server.m_129921_();
      if (ledger.lastPrune != tick) {
         ledger.lastPrune = tick;
         // Iterates a copy because remove mutates the loaded map.
         for (Entity entity : new ArrayList<>(ledger.loaded.values())) {
            // An entity stays if it is not removed and is either in the world or joined on this
            // very tick, since it may not be marked added yet. With no recorded join tick, the
            // default never matches a tick.
            if (!entity.m_213877_()
                  && (entity.isAddedToWorld()
                  || ledger.joinedAt.getOrDefault(entity.m_20148_(), Integer.MIN_VALUE) == tick)) {
               continue;
            }
            ledger.remove(entity);
         }
      }
      int[] tally = ledger.counts.get(owner);
      return tally == null ? 0 : tally[kind.ordinal()];
   }

   public static int countSummonedLoaded(Player player, SummonKind kind) {
      return player.m_20194_() == null ? 0 : count(player.m_20194_(), player.m_20148_(), kind);
   }

   /**
    * Must match the MAX_SUMMONED_* constants; the two are not linked.
    */
   private static int max(SummonKind kind) {
      return switch (kind) {
         case LIVING -> 16;
         case PROJECTILE -> 24;
         case SECONDARY_PROJECTILE -> 192;
      };
   }

   public static boolean allowSummon(Player player, SummonKind kind) {
      // Never allowed on the client side or while a damage scope is blocking.
      if (player == null || player.m_9236_().f_46443_ || BLOCKED.get() != 0) {
         return false;
      }
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return false;
      }
      Context context = STACK.get().peek();
      // Within the player's own already charged cast, projectiles are only limited by the loaded cap.
      if (kind == SummonKind.PROJECTILE && context != null && !context.ticking
            && context.owner.equals(player.m_20148_()) && context.cast.isCharged()) {
         return max(kind) <= 0 || countSummonedLoaded(player, kind) < max(kind);
      }
      return ledger(server).budget.canAdmit(
            player.m_20148_(), server.m_129783_().m_46467_(), kind.ordinal(),
            countSummonedLoaded(player, kind), max(kind), perTick(kind));
   }

   /**
    * Must match the MAX_SUMMONS_PER_TICK_* constants. Secondary projectiles use their loaded cap
    * of 192, so the per-tick limit never binds tighter than the cap.
    */
   private static int perTick(SummonKind kind) {
      return switch (kind) {
         case LIVING -> 5;
         case PROJECTILE -> 6;
         case SECONDARY_PROJECTILE -> 192;
      };
   }

   /**
    * Classifies one added entity and reports whether it may stay. {@code loadedFromDisk} marks chunk
    * loads and re-checks, which never tag new entities and are never charged to the budget.
    */
   public static boolean admit(Entity entity, boolean loadedFromDisk) {
      if (!(entity.m_9236_() instanceof ServerLevel level)) return true;
      CompoundTag data = entity.getPersistentData();
      Context context = STACK.get().peek();
      boolean marked = data.m_128471_(TAG);
      boolean newlyAttributed = false;
      if (!marked) {
         // An untagged entity is only ever tagged inside a summoning context and never on a chunk
         // load or re-check.
         if (context == null || loadedFromDisk) return true;
         if (NightCubeSummonProducts.contains(context.content,
               ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString())) {
            // Tag a product of the current context; non-living products of a ticking summon are secondary.
            newlyAttributed = true;
            data.m_128379_(TAG, true);
            data.m_128362_(OWNER, context.owner);
            data.m_128359_(CONTENT, context.content);
            // Living products are always primary. A ticking context only produces secondaries for
            // non-living entities.
            data.m_128379_(SECONDARY, context.ticking && !(entity instanceof LivingEntity));
         }
      }
      if (!isNightCubeSummoned(entity)) return true;
      // Entities tagged without a content id get one inferred from their entity type id.
      if (data.m_128461_(CONTENT).isEmpty()) {
         data.m_128359_(
               CONTENT,
               NightCubeSummonProducts.inferLegacyContent(
                     ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString()
               )
         );
      }
      // Only fills a missing key. MagicFire and Hellfire default to secondary, everything else to
      // primary.
      if (!data.m_128441_(SECONDARY)) {
         data.m_128379_(SECONDARY, entity instanceof MagicFire || entity instanceof Hellfire);
      }
      if (!data.m_128403_(OWNER)) {
         // Walk the owner chain, at most 8 steps, up to a player.
         Entity root = ownerOf(entity);
         int depth = 0;
         // The 8-step bound stops owner cycles. A chain of nine non-player owners leaves OWNER
         // unset.
         while (depth < 8 && root != null && !(root instanceof Player)) {
            root = ownerOf(root);
            depth++;
         }
         if (root instanceof Player player) data.m_128362_(OWNER, player.m_20148_());
      }
      // With no owner resolved, the entity stays but is neither counted nor charged.
      if (!data.m_128403_(OWNER)) return true;
      UUID ownerId = data.m_128342_(OWNER);
      Ledger ledger = ledger(level.m_7654_());
      // Only an entity newly attributed in this call and not yet in the ledger is charged to the budget.
      if (newlyAttributed && !ledger.loaded.containsKey(entity.m_20148_())) {
         // newlyAttributed implies a non-null context. A PROJECTILE kind can only come from a
         // non-ticking context, because ticking ones mark non-living products secondary, so
         // context.cast is non-null there.
         SummonKind kind = kind(entity);
         int loaded = count(level.m_7654_(), ownerId, kind);
         long tick = level.m_7654_().m_129783_().m_46467_();
         boolean accepted = kind == SummonKind.PROJECTILE
               ? ledger.budget.admitCast(ownerId, tick, loaded, max(kind), perTick(kind), context.cast)
               : ledger.budget.admit(ownerId, tick, kind.ordinal(), loaded, max(kind), perTick(kind));
         // All four tags are stripped so the rejected entity is no longer seen as a summon; the
         // false return means it may not stay.
         if (!accepted) {
            data.m_128473_(TAG);
            data.m_128473_(OWNER);
            data.m_128473_(CONTENT);
            data.m_128473_(SECONDARY);
            return false;
         }
      }
      // Re-adding the same instance is a no-op, so repeated re-checks do not double-count.
      ledger.add(entity);
      return true;
   }

   /** Removes the entity from its server's ledger. */
   public static void leave(Entity entity) {
      if (entity.m_9236_() instanceof ServerLevel level) {
         Ledger ledger = LEDGERS.get(level.m_7654_());
         if (ledger != null) {
            ledger.remove(entity);
         }
      }
   }

   /** Copies the summon attribution from an entity to its replacement. */
   private static void copyAttribution(Entity before, Entity after) {
      after.getPersistentData().m_128379_(TAG, true);
      if (before.getPersistentData().m_128403_(OWNER)) {
         after.getPersistentData().m_128362_(OWNER, before.getPersistentData().m_128342_(OWNER));
      }
      after.getPersistentData().m_128359_(CONTENT, before.getPersistentData().m_128461_(CONTENT));
      after.getPersistentData().m_128379_(SECONDARY, before.getPersistentData().m_128471_(SECONDARY));
   }

   /**
    * Moves a summon's attribution and ledger entry to the entity it was converted into, without
    * charging the budget again.
    */
   public static void converted(Entity before, Entity after) {
      if (!isNightCubeSummoned(before)) {
         return;
      }
      // The replacement may already be in the ledger under its own attribution. It is removed
      // first so re-admitting it with the copied tags counts it once.
      leave(after);
      copyAttribution(before, after);
      leave(before);
      // loadedFromDisk is true, so the converted entity is tracked without charging the budget.
      admit(after, true);
   }

   /**
    * Spawns a replacement for a summon through {@code spawn}, carrying over its attribution. On
    * success the old entity leaves the ledger, on failure the replacement does. A non-summon is a
    * plain pass-through.
    */
   public static boolean replace(Entity before, Entity after, BooleanSupplier spawn) {
      if (!isNightCubeSummoned(before)) {
         return spawn.getAsBoolean();
      }
      // Tags are copied before spawning, so the replacement is already marked and admit never
      // charges it.
      copyAttribution(before, after);
      boolean success = false;
      try {
         success = spawn.getAsBoolean();
         return success;
      } finally {
         // success stays false if spawn throws, so a failed or aborted spawn always removes the
         // replacement instead of the original.
         if (success) {
            leave(before);
         } else {
            leave(after);
         }
      }
   }

   public static void clear(MinecraftServer server) {
      // Drops the server's ledger at once instead of waiting for the weak key to be collected.
      LEDGERS.remove(server);
   }
}
