/*
 * Tags entities spawned during a summon with owner and content marks, counts them per owner and
 * kind in a per-server ledger, and keeps procs from chaining off summon-derived damage. A caster
 * pushes a Context onto a per-thread stack, runs its spawning action and pops it, and entity joins
 * call admit, which checks the top context. A JoinAttempt can wrap a join so its ledger entry
 * stays pending until close, which either confirms it or undoes it. Projectile casts settle their
 * budget and cooldown after the action, based on how many projectile roots actually joined. Scopes
 * from damageScope and tickScope must be closed in reverse order of opening.
 */
package com.renvivel.goeticlegacy.common.nightcube.util;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.common.entities.projectiles.MagicFire;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;
import com.renvivel.goeticlegacy.common.item.lantern.soul.VizierSoulDamageSource;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
   /**
    * Per-owner caps on loaded tracked entities for each kind, read through max(); a cap of zero or
    * less is treated as unlimited by allowSummon and hasSecondaryHeadroom.
    */
   public static final int MAX_SUMMONED_LIVINGS_PER_PLAYER = 16;
   public static final int MAX_SUMMONED_PROJECTILES_PER_PLAYER = 16;
   public static final int MAX_SUMMONED_SECONDARY_PROJECTILES_PER_PLAYER = 80;
   /**
    * Per-tick limits handed to SummonBudget through perTick().
    */
   public static final int MAX_SUMMONS_PER_TICK_LIVING = 5;
   public static final int MAX_SUMMONS_PER_TICK_PROJECTILE = 3;
   /**
    * Persistent-data keys for the summon marks. The methods below write these keys as string
    * literals, so changing a constant here does not change what they read or write.
    */
   public static final String TAG = "GoeticLegacyNightCubeSummoned";
   public static final String OWNER = "GoeticLegacyNightCubeOwner";
   public static final String CONTENT = "GoeticLegacyNightCubeContent";
   public static final String SECONDARY = "GoeticLegacyNightCubeSecondary";
   /**
    * Per-thread stack of active summon contexts, newest on top. stackOrCreate creates it lazily
    * and pop removes it once empty, so an idle thread holds no deque.
    */
   private static final ThreadLocal<Deque<NightCubeSummonUtil.Context>> STACK = new ThreadLocal();
   /**
    * Per-thread stack of open join attempts; admit only consults the top frame, and only when that
    * frame wraps the same entity.
    */
   private static final ThreadLocal<Deque<NightCubeSummonUtil.JoinAttempt<Entity>>> JOIN_FRAMES = new ThreadLocal();
   /**
    * Nesting depth of open damage scopes whose source may not proc. While it is nonzero, canProc,
    * isProcReady, allowSummon, castProjectile and castInstant all refuse.
    */
   private static final ThreadLocal<Integer> BLOCKED = ThreadLocal.withInitial(() -> {
      return 0;
   });
   /**
    * One ledger per server, created on first use by ledger(). The weak keys let a server with no
    * other references be collected, and clear() drops a ledger explicitly.
    */
   private static final Map<MinecraftServer, NightCubeSummonUtil.Ledger<Entity>> LEDGERS = new WeakHashMap();

   private NightCubeSummonUtil() {
      super();
   }

   private static Deque<NightCubeSummonUtil.Context> stackOrCreate() {
      Deque<NightCubeSummonUtil.Context> stack = (Deque)STACK.get();
      if (stack == null) {
         stack = new ArrayDeque();
         STACK.set(stack);
      }

      return (Deque)stack;
   }

   /**
    * True between a push and its matching pop, or while a tickScope for a tracked entity is open.
    */
   public static boolean hasActiveSummonContext() {
      Deque<NightCubeSummonUtil.Context> stack = (Deque)STACK.get();
      return stack != null && !stack.isEmpty();
   }

   /**
    * Opens a join frame for one entity. The caller must call complete(true) once the entity is
    * actually in the level and then close the attempt; if complete is never called, close treats
    * the join as failed and undoes any entry it created.
    */
   public static NightCubeSummonUtil.JoinAttempt<Entity> beginJoinAttempt(Entity entity) {
      Deque<NightCubeSummonUtil.JoinAttempt<Entity>> frames = (Deque)JOIN_FRAMES.get();
      if (frames == null) {
         frames = new ArrayDeque();
         JOIN_FRAMES.set(frames);
      }

      NightCubeSummonUtil.JoinAttempt<Entity> attempt = new NightCubeSummonUtil.JoinAttempt(entity, frames);
      ((Deque)frames).push(attempt);
      return attempt;
   }

   public static void push(Entity caster, Player owner, NightCubeSummonProducts.Profile profile) {
      push(caster, owner, profile.contentId());
   }

   /**
    * Pushes a non-ticking context with a fresh Cast and checks no cooldown or budget, unlike
    * castProjectile. It must be paired with pop, normally in a finally block.
    */
   public static void push(Entity caster, Player owner, String content) {
      stackOrCreate().push(new NightCubeSummonUtil.Context(caster, owner.m_20148_(), content, false, new SummonBudget.Cast()));
   }

   /**
    * Tolerates a missing or empty stack, and drops the thread-local once the last context is gone.
    */
   public static void pop() {
      Deque<NightCubeSummonUtil.Context> stack = (Deque)STACK.get();
      if (stack != null) {
         if (!stack.isEmpty()) {
            stack.pop();
         }

         if (stack.isEmpty()) {
            STACK.remove();
         }
      }

   }

   /**
    * Raises the block depth only when the source cannot proc, but the returned scope always
    * restores the exact value seen on entry. For example, with depth 0 and a non-procing source,
    * the depth becomes 1 and close removes the thread-local, which reads as 0 again. Nested scopes
    * must close innermost first, or an outer close would restore a stale depth.
    */
   public static NightCubeSummonUtil.Scope damageScope(DamageSource source) {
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

   /**
    * Rejects null sources, anything inside a blocking damage scope, damage traced to an active
    * summon context, several derived, chained and dismissed sources, and damage whose direct or
    * causing entity carries the summoned tag.
    */
   public static boolean canProc(DamageSource source) {
      return source != null && BLOCKED.get() == 0 && !contextDamage(source) && !(source instanceof VizierSoulDamageSource) && !LanternSoulApostleHellfire.derived(source) && !source.m_276093_(ModDamageSource.DISMISSED) && !ChainDamageSource.isThunderChain(source) && !isNightCubeSummoned(source.m_7640_()) && !isNightCubeSummoned(source.m_7639_());
   }

   /**
    * On top of canProc, requires a non-null target whose level flag f_46443_ is false. It also
    * excludes damage applied as true damage or as a holy armor settlement, plus a fixed list of
    * vanilla and mod damage types.
    */
   public static boolean isEligibleCombatSource(LivingEntity target, DamageSource source) {
      return target != null && !target.m_9236_().f_46443_ && source != null && canProc(source) && !TrueDamageUtils.isApplyingTrueDamage(target) && !HolyArmorDotDamageSource.isSettlement(target, source) && !source.m_276093_(DamageTypes.f_268440_) && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(AxisBurrowingConstructs.damageType()) && !source.m_276093_(ModDamageTypes.METEOR_PERCENT) && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE) && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING);
   }

   // True when the damage comes from something that is itself part of an active summon context.
   private static boolean contextDamage(DamageSource source) {
      Deque<NightCubeSummonUtil.Context> stack = (Deque)STACK.get();
      if (stack != null && !stack.isEmpty()) {
         Entity sourceEntity = source.m_7639_();
         Entity directEntity = source.m_7640_();
         UUID sourceEntityUuid = sourceEntity == null ? null : sourceEntity.m_20148_();
         UUID directEntityUuid = directEntity == null ? null : directEntity.m_20148_();
         // Root owners are resolved lazily, at most once per entity, and only when some context
         // actually needs owner matching (a non-ticking context or a non-living caster).
         UUID sourceRootOwner = null;
         boolean sourceRootResolved = false;
         UUID directRootOwner = null;
         boolean directRootResolved = false;

         // ArrayDeque iterates from the head, where push adds, so contexts are checked newest
         // first; the first match returns true.
         for (NightCubeSummonUtil.Context context : stack) {
            boolean casterIsLiving = context.caster instanceof LivingEntity;
            // For a ticking living caster, the owner is not looked up and only direct identity
            // with the caster counts. Damage dealt by the owner during such a tick scope is
            // therefore not treated as context damage.
            Entity casterOwner = context.ticking && casterIsLiving ? null : ownerOf(context.caster);
            if ((!context.ticking || !casterIsLiving) && sourceEntity != null && !sourceRootResolved) {
               sourceRootOwner = rootOwnerUuid(sourceEntity);
               sourceRootResolved = true;
            }

            if ((!context.ticking || !casterIsLiving) && directEntity != null && !directRootResolved) {
               directRootOwner = rootOwnerUuid(directEntity);
               directRootResolved = true;
            }

            if (isDerivedFromContext(context.ticking, casterIsLiving, context.owner, context.caster, casterOwner, sourceEntity, sourceEntityUuid, sourceRootOwner, directEntity, directEntityUuid, directRootOwner)) {
               return true;
            }

            // Entity-less damage from ticking fire/wind products of the summon
            if (context.ticking && sourceEntity == null && directEntity == null) {
               if ((Object)context.caster instanceof MagicFire && source.m_276093_(ModDamageSource.MAGIC_FIRE)) {
                  return true;
               }

               if (context.caster instanceof Hellfire && source.m_276093_(ModDamageSource.HELLFIRE)) {
                  return true;
               }

               if ((Object)context.caster instanceof Cyclone && source.m_276093_(DamageTypes.f_268515_)) {
                  return true;
               }

               if ((Object)context.caster instanceof FireTornado && source.m_276093_(DamageTypes.f_268631_)) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Checks whether the damage's entities are derived from one context. Identity with the caster
    * always matches. Owner matching runs only for non-ticking contexts or non-living casters, so
    * with a ticking living caster and a source that is the owner player the result is false.
    */
   static boolean isDerivedFromContext(boolean ticking, boolean casterIsLiving, UUID contextOwner, Object contextCaster, Object casterOwner, Object sourceEntity, UUID sourceEntityUuid, UUID sourceEntityRootOwner, Object directEntity, UUID directEntityUuid, UUID directEntityRootOwner) {
      if (sourceEntity != null && sourceEntity == contextCaster) {
         return true;
      } else if (directEntity != null && directEntity == contextCaster) {
         return true;
      } else if (!ticking || !casterIsLiving) {
         if (matchesOwnerReference(sourceEntity, sourceEntityUuid, sourceEntityRootOwner, contextOwner, casterOwner)) {
            return true;
         } else {
            return matchesOwnerReference(directEntity, directEntityUuid, directEntityRootOwner, contextOwner, casterOwner);
         }
      } else {
         return false;
      }
   }

   /**
    * A null entity never matches. An identity match with the caster's owner wins; otherwise the
    * context owner's UUID must equal the entity's own UUID or its root owner UUID, and a null
    * context owner then never matches.
    */
   private static boolean matchesOwnerReference(Object entity, UUID entityUuid, UUID rootOwnerUuid, UUID contextOwner, Object casterOwner) {
      if (entity == null) {
         return false;
      } else if (casterOwner != null && entity == casterOwner) {
         return true;
      } else {
         return contextOwner != null && (contextOwner.equals(entityUuid) || contextOwner.equals(rootOwnerUuid));
      }
   }

   // Follows the owner chain (up to 8 steps) to a player, falling back to a stored owner id.
   private static UUID rootOwnerUuid(Entity entity) {
      // Walks ownerOf up to eight hops and stops at the first player. If the chain breaks at an
      // IOwned or OwnableEntity, that entity's stored owner id is returned, which need not be a
      // player's. For projectile, then summon, then player, two hops yield the player's UUID;
      // eight hops without reaching a player yield null.
      Entity root = entity;

      for(int i = 0; i < 8 && root != null && !(root instanceof Player); ++i) {
         Entity next = ownerOf(root);
         if (next == null) {
            if (root instanceof IOwned owned) {
               return owned.getOwnerId();
            }

            if (root instanceof OwnableEntity ownable) {
               return ownable.m_21805_();
            }

            return null;
         }

         root = next;
      }

      return root instanceof Player ? root.m_20148_() : null;
   }

   /**
    * Living entities are always LIVING; any other entity is SECONDARY_PROJECTILE or PROJECTILE
    * according to its secondary flag. The entity must be non-null.
    */
   private static NightCubeSummonUtil.SummonKind kind(Entity entity) {
      return entity instanceof LivingEntity ? NightCubeSummonUtil.SummonKind.LIVING : (entity.getPersistentData().m_128471_("GoeticLegacyNightCubeSecondary") ? NightCubeSummonUtil.SummonKind.SECONDARY_PROJECTILE : NightCubeSummonUtil.SummonKind.PROJECTILE);
   }

   /**
    * Returns a no-op scope for untagged entities. For tagged ones it pushes a ticking context
    * carrying the stored owner and content, so damage and spawns during the entity's tick are
    * attributed to it; closing the scope pops that context.
    */
   public static NightCubeSummonUtil.Scope tickScope(Entity entity) {
      if (!isNightCubeSummoned(entity)) {
         return () -> {
         };
      } else {
         if (!entity.getPersistentData().m_128403_("GoeticLegacyNightCubeOwner")) {
            // Retry resolving the owner every 100 ticks
            if (entity.f_19797_ % 100 == 0) {
               admit(entity, true);
            }

            // If the owner is still unknown, no context is pushed, and damage from this entity is
            // caught only by the tag check in canProc.
            if (!entity.getPersistentData().m_128403_("GoeticLegacyNightCubeOwner")) {
               return () -> {
               };
            }
         }

         // Ticking contexts carry a null cast. admit marks non-living entities spawned under a
         // ticking context as secondary, so this null never reaches admitCast, and allowSummon's
         // charged-cast branch requires a non-ticking context.
         stackOrCreate().push(new NightCubeSummonUtil.Context(entity, entity.getPersistentData().m_128342_("GoeticLegacyNightCubeOwner"), entity.getPersistentData().m_128461_("GoeticLegacyNightCubeContent"), true, (SummonBudget.Cast)null));
         return NightCubeSummonUtil::pop;
      }
   }

   /**
    * Null-safe: a null entity is never summoned.
    */
   public static boolean isNightCubeSummoned(Entity entity) {
      return entity != null && entity.getPersistentData().m_128471_("GoeticLegacyNightCubeSummoned");
   }

   // Cached reflective "getOwner" lookup for entity types without a known owner interface.
   private static final ClassValue<Optional<Method>> OWNER_ACCESSORS = new ClassValue<Optional<Method>>() {
      // getMethod finds only public methods, inherited ones included. ClassValue caches the result
      // per class, including the empty result for classes without the method.
      protected Optional<Method> computeValue(Class<?> type) {
         try {
            return Optional.of(type.getMethod("getOwner"));
         } catch (NoSuchMethodException ignored) {
            return Optional.empty();
         }
      }
   };

   /**
    * Checks the owner interfaces in a fixed order before falling back to reflection. A reflective
    * getOwner that throws or returns a non-Entity yields null, since invocation failures arrive as
    * ReflectiveOperationException and a wrong return type as ClassCastException.
    */
   private static Entity ownerOf(Entity entity) {
      if (entity == null) {
         return null;
      } else if (entity instanceof Projectile projectile) {
         return projectile.m_19749_();
      } else if (entity instanceof IOwned owned) {
         return owned.getTrueOwner();
      } else if (entity instanceof OwnableEntity ownable) {
         return ownable.m_269323_();
      } else {
         Optional<Method> accessor = (Optional)OWNER_ACCESSORS.get(entity.getClass());
         if (accessor.isEmpty()) {
            return null;
         } else {
            try {
               return (Entity)(accessor.get()).invoke(entity);
            } catch (ReflectiveOperationException | ClassCastException ignored) {
               return null;
            }
         }
      }
   }

   /**
    * Creates the server's ledger with a fresh budget and cooldown table on first access.
    */
   private static NightCubeSummonUtil.Ledger<Entity> ledger(MinecraftServer server) {
      return LEDGERS.computeIfAbsent(server, (key) -> {
         return new NightCubeSummonUtil.Ledger(new SummonBudget(), new NightCubeProcCooldowns());
      });
   }

   /**
    * Prunes dead entries first (at most once per server tick) so the count covers only live
    * entities.
    */
   private static int count(MinecraftServer server, UUID owner, NightCubeSummonUtil.SummonKind kind) {
      NightCubeSummonUtil.Ledger<Entity> ledger = ledger(server);
      ledger.prune(server.m_129921_(), Entity::m_213877_, Entity::isAddedToWorld);
      return ledger.count(owner, kind);
   }

   /**
    * Yields 0 when the player has no server.
    */
   public static int countSummonedLoaded(Player player, NightCubeSummonUtil.SummonKind kind) {
      return player.m_20194_() == null ? 0 : count(player.m_20194_(), player.m_20148_(), kind);
   }

   /**
    * The default branch is reachable only if SummonKind gains a constant not listed here.
    */
   private static int max(NightCubeSummonUtil.SummonKind kind) {
      int value;
      switch (kind) {
         case LIVING:
            value = MAX_SUMMONED_LIVINGS_PER_PLAYER;
            break;
         case PROJECTILE:
            value = MAX_SUMMONED_PROJECTILES_PER_PLAYER;
            break;
         case SECONDARY_PROJECTILE:
            value = MAX_SUMMONED_SECONDARY_PROJECTILES_PER_PLAYER;
            break;
         default:
            throw new IncompatibleClassChangeError();
      }

      return value;
   }

   /**
    * Reads the channel's cooldown at the game time of server.m_129783_(). It returns false on the
    * client, without a server, or inside a blocking damage scope.
    */
   public static boolean isProcReady(Player player, NightCubeProcCooldowns.Channel channel) {
      if (player != null && !player.m_9236_().f_46443_ && BLOCKED.get() == 0) {
         MinecraftServer server = player.m_20194_();
         if (server == null) {
            return false;
         } else {
            return ledger(server).cooldowns.isReady(player.m_20148_(), server.m_129783_().m_46467_(), channel);
         }
      } else {
         return false;
      }
   }

   /**
    * Unlike isProcReady, this starts the cooldown even inside a blocking damage scope.
    */
   public static void markProcCooldown(Player player, NightCubeProcCooldowns.Channel channel) {
      if (player != null && !player.m_9236_().f_46443_) {
         MinecraftServer server = player.m_20194_();
         if (server == null) {
            return;
         }

         ledger(server).cooldowns.start(player.m_20148_(), server.m_129783_().m_46467_(), channel);
      }

   }

   /**
    * Checks room for more secondary projectiles under the loaded cap. For example, with 75 loaded
    * and a cap of 80, asking for 5 gives 80 <= 80 and returns true, while asking for 6 returns
    * false.
    */
   public static boolean hasSecondaryHeadroom(Player player, int requiredFree) {
      if (player != null && !player.m_9236_().f_46443_ && player.m_20194_() != null) {
         int cap = max(NightCubeSummonUtil.SummonKind.SECONDARY_PROJECTILE);
         return cap <= 0 || countSummonedLoaded(player, NightCubeSummonUtil.SummonKind.SECONDARY_PROJECTILE) + requiredFree <= cap;
      } else {
         return false;
      }
   }

   /**
    * Answers whether one more summon of the kind may be spawned now, without charging anything. It
    * refuses on the client, without a server, or while blocked.
    */
   public static boolean allowSummon(Player player, NightCubeSummonUtil.SummonKind kind) {
      if (player != null && !player.m_9236_().f_46443_ && BLOCKED.get() == 0) {
         MinecraftServer server = player.m_20194_();
         if (server == null) {
            return false;
         } else {
            Deque<NightCubeSummonUtil.Context> stack = (Deque)STACK.get();
            NightCubeSummonUtil.Context context = stack == null ? null : stack.peek();
            // An already charged cast only needs room under the loaded cap
            if (kind == NightCubeSummonUtil.SummonKind.PROJECTILE && context != null && !context.ticking && context.owner.equals(player.m_20148_()) && context.cast.isCharged()) {
               return max(kind) <= 0 || countSummonedLoaded(player, kind) < max(kind);
            } else {
               // Otherwise the budget judges both the per-tick limit and the loaded cap against
               // the current count.
               return ledger(server).budget.canAdmit(player.m_20148_(), server.m_129783_().m_46467_(), kind.ordinal(), countSummonedLoaded(player, kind), max(kind), perTick(kind));
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Runs a projectile-spawning action under a fresh cast context. It needs allowSummon and a
    * successful cooldown entry first, and returns true only if at least one projectile root joined
    * during the action. The finally block pops the context and settles the cast even when the
    * action throws.
    */
   public static boolean castProjectile(LivingEntity caster, Player owner, NightCubeSummonProducts.Profile profile, NightCubeProcCooldowns.Channel channel, Runnable action) {
      if (owner != null && caster != null && !owner.m_9236_().f_46443_ && BLOCKED.get() == 0) {
         MinecraftServer server = owner.m_20194_();
         if (server != null && allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            NightCubeSummonUtil.Ledger<Entity> ledger = ledger(server);
            long now = server.m_129783_().m_46467_();
            if (!ledger.cooldowns.tryEnter(owner.m_20148_(), now, channel)) {
               return false;
            } else {
               SummonBudget.Cast cast = new SummonBudget.Cast();
               NightCubeSummonUtil.Context context = new NightCubeSummonUtil.Context(caster, owner.m_20148_(), profile.contentId(), false, cast);
               stackOrCreate().push(context);

               boolean result;
               try {
                  action.run();
                  // joinedRoots is raised only when a PROJECTILE entry created during this cast is
                  // confirmed by a closing join attempt.
                  result = context.joinedRoots > 0;
               } finally {
                  pop();
                  finishProjectileCast(ledger, context.owner, now, channel, cast, context.joinedRoots);
               }

               return result;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Refunds the cast when no root joined, then finishes the cooldown with the joined flag, so a
    * cast that produced nothing is reported to the cooldowns as not joined.
    */
   static void finishProjectileCast(NightCubeSummonUtil.Ledger<?> ledger, UUID owner, long tick, NightCubeProcCooldowns.Channel channel, SummonBudget.Cast cast, int joinedRoots) {
      boolean joined = settleCastJoinedCount(ledger.budget, owner, tick, cast, joinedRoots);
      ledger.cooldowns.finish(owner, tick, channel, joined);
   }

   /**
    * Like castProjectile but with no summon budget check, and success means only that the action
    * returned normally. If it throws, the cooldown is finished with completed still false.
    */
   public static boolean castInstant(LivingEntity caster, Player owner, NightCubeSummonProducts.Profile profile, NightCubeProcCooldowns.Channel channel, Runnable action) {
      if (owner != null && caster != null && !owner.m_9236_().f_46443_ && BLOCKED.get() == 0) {
         MinecraftServer server = owner.m_20194_();
         if (server == null) {
            return false;
         } else {
            NightCubeSummonUtil.Ledger<Entity> ledger = ledger(server);
            long now = server.m_129783_().m_46467_();
            if (!ledger.cooldowns.tryEnter(owner.m_20148_(), now, channel)) {
               return false;
            } else {
               boolean completed = false;
               push(caster, owner, profile);

               boolean result;
               try {
                  action.run();
                  result = completed = true;
               } finally {
                  pop();
                  ledger.cooldowns.finish(owner.m_20148_(), now, channel, completed);
               }

               return result;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Any positive count keeps the charge; zero refunds the whole cast to the owner's budget.
    */
   static boolean settleCastJoinedCount(SummonBudget budget, UUID ownerId, long now, SummonBudget.Cast cast, int joinedRoots) {
      if (joinedRoots > 0) {
         return true;
      } else {
         budget.refundCast(ownerId, now, cast);
         return false;
      }
   }

   /**
    * Removes all four marks, so the entity is no longer treated as summoned by canProc or
    * tickScope.
    */
   private static void stripAttribution(Entity entity) {
      CompoundTag data = entity.getPersistentData();
      data.m_128473_("GoeticLegacyNightCubeSummoned");
      data.m_128473_("GoeticLegacyNightCubeOwner");
      data.m_128473_("GoeticLegacyNightCubeContent");
      data.m_128473_("GoeticLegacyNightCubeSecondary");
   }

   private static int perTick(NightCubeSummonUtil.SummonKind kind) {
      int value;
      switch (kind) {
         case LIVING:
            value = MAX_SUMMONS_PER_TICK_LIVING;
            break;
         case PROJECTILE:
            value = MAX_SUMMONS_PER_TICK_PROJECTILE;
            break;
         case SECONDARY_PROJECTILE:
            value = 80;
            break;
         default:
            throw new IncompatibleClassChangeError();
      }

      return value;
   }

   /**
    * Called when an entity joins a level. It returns false only when the ledger rejects a newly
    * attributed entity; every other path (non-server level, untagged entity, unresolved owner,
    * accepted entry) returns true.
    */
   public static boolean admit(Entity entity, boolean loadedFromDisk) {
      if (!(entity.m_9236_() instanceof ServerLevel level)) {
         return true;
      } else {
         CompoundTag data = entity.getPersistentData();
         Deque<NightCubeSummonUtil.Context> stack = (Deque)STACK.get();
         NightCubeSummonUtil.Context context = stack == null ? null : stack.peek();
         boolean marked = data.m_128471_("GoeticLegacyNightCubeSummoned");
         // Nothing to do for an untagged entity when no context is active, or when an untagged
         // entity is loaded from disk.
         if (!marked && (context == null || loadedFromDisk)) {
            return true;
         } else {
            boolean newlyAttributed = false;
            // A fresh attribution needs a live join under a context whose content lists this
            // entity's registry key.
            if (!loadedFromDisk && !marked && context != null && NightCubeSummonProducts.contains(context.content, ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString())) {
               newlyAttributed = true;
               data.m_128379_("GoeticLegacyNightCubeSummoned", true);
               data.m_128362_("GoeticLegacyNightCubeOwner", context.owner);
               data.m_128359_("GoeticLegacyNightCubeContent", context.content);
               // Non-living entities spawned while a tracked entity ticks count as secondary
               // projectiles, with their own larger cap.
               data.m_128379_("GoeticLegacyNightCubeSecondary", context.ticking && !(entity instanceof LivingEntity));
            }

            // An untagged entity whose type is not in the context's content is left untracked.
            if (!isNightCubeSummoned(entity)) {
               return true;
            } else {
               // Tags without a content string get one inferred from the entity type.
               if (data.m_128461_("GoeticLegacyNightCubeContent").isEmpty()) {
                  data.m_128359_("GoeticLegacyNightCubeContent", NightCubeSummonProducts.inferLegacyContent(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString()));
               }

               // When the secondary key is absent, MagicFire and Hellfire entities count as
               // secondary.
               if (!data.m_128441_("GoeticLegacyNightCubeSecondary")) {
                  data.m_128379_("GoeticLegacyNightCubeSecondary", (Object)entity instanceof MagicFire || entity instanceof Hellfire);
               }

               // Recover a missing owner by walking the owner chain to a player
               if (!data.m_128403_("GoeticLegacyNightCubeOwner")) {
                  Entity root = ownerOf(entity);

                  for(int i = 0; i < 8 && root != null && !(root instanceof Player); root = ownerOf(root)) {
                     ++i;
                  }

                  // If the chain ends at a non-player, the owner stays unset.
                  if (root instanceof Player player) {
                     data.m_128362_("GoeticLegacyNightCubeOwner", player.m_20148_());
                  }
               }

               // Entities with no resolvable owner are admitted without tracking; tickScope
               // retries resolution later.
               if (!data.m_128403_("GoeticLegacyNightCubeOwner")) {
                  return true;
               } else {
                  UUID ownerId = data.m_128342_("GoeticLegacyNightCubeOwner");
                  MinecraftServer server = level.m_7654_();
                  NightCubeSummonUtil.Ledger<Entity> ledger = ledger(server);
                  int serverTick = server.m_129921_();
                  Deque<NightCubeSummonUtil.JoinAttempt<Entity>> frames = (Deque)JOIN_FRAMES.get();
                  // Only a live join can attach to the top frame, and only when that frame wraps
                  // this same entity; otherwise the entry is settled immediately.
                  NightCubeSummonUtil.JoinAttempt<Entity> frame = !loadedFromDisk && frames != null ? (NightCubeSummonUtil.JoinAttempt)frames.peek() : null;
                  if (frame != null && frame.entity != entity) {
                     frame = null;
                  }

                  NightCubeSummonUtil.Attribution attribution = null;
                  // Only new attributions are charged to the budget; reloaded or converted
                  // entities are only counted. Pruning first keeps stale entries out of the cap
                  // check.
                  if (newlyAttributed) {
                     ledger.prune(serverTick, Entity::m_213877_, Entity::isAddedToWorld);
                     // rootJoined feeds the cast's joined count, and strip removes the marks if
                     // the ledger rejects the entity or the join fails.
                     attribution = new NightCubeSummonUtil.Attribution(server.m_129783_().m_46467_(), context.cast, () -> {
                        ++context.joinedRoots;
                     }, () -> {
                        stripAttribution(entity);
                     });
                  }

                  return ledger.admit(entity, ownerId, kind(entity), serverTick, frame, attribution);
               }
            }
         }
      }
   }

   /**
    * A no-op when the server has no ledger or the entity is untracked.
    */
   public static void leave(Entity entity) {
      if (entity.m_9236_() instanceof ServerLevel level) {
         NightCubeSummonUtil.Ledger<Entity> ledger = (NightCubeSummonUtil.Ledger)LEDGERS.get(level.m_7654_());
         if (ledger != null) {
            ledger.remove(entity);
         }

      }
   }

   /**
    * The owner is copied only when the old entity has one; content and the secondary flag are
    * copied unconditionally, and the new entity is always tagged.
    */
   private static void copyAttribution(Entity before, Entity after) {
      after.getPersistentData().m_128379_("GoeticLegacyNightCubeSummoned", true);
      if (before.getPersistentData().m_128403_("GoeticLegacyNightCubeOwner")) {
         after.getPersistentData().m_128362_("GoeticLegacyNightCubeOwner", before.getPersistentData().m_128342_("GoeticLegacyNightCubeOwner"));
      }

      after.getPersistentData().m_128359_("GoeticLegacyNightCubeContent", before.getPersistentData().m_128461_("GoeticLegacyNightCubeContent"));
      after.getPersistentData().m_128379_("GoeticLegacyNightCubeSecondary", before.getPersistentData().m_128471_("GoeticLegacyNightCubeSecondary"));
   }

   /**
    * For a tagged entity becoming another entity: any entry the new entity already had is dropped,
    * the marks are copied, the old entry is released, and the new entity is re-admitted as loaded,
    * so no budget is charged again.
    */
   public static void converted(Entity before, Entity after) {
      if (isNightCubeSummoned(before)) {
         leave(after);
         copyAttribution(before, after);
         leave(before);
         admit(after, true);
      }

   }

   /**
    * Marks are copied before spawning so the join-time admit sees them. On success the old
    * entity's entry is released; on failure or an exception the new entity's entry is released
    * instead.
    */
   public static boolean replace(Entity before, Entity after, BooleanSupplier spawn) {
      if (!isNightCubeSummoned(before)) {
         return spawn.getAsBoolean();
      } else {
         copyAttribution(before, after);
         boolean success = false;

         boolean result;
         try {
            success = spawn.getAsBoolean();
            result = success;
         } finally {
            if (success) {
               leave(before);
            } else {
               leave(after);
            }

         }

         return result;
      }
   }

   /**
    * Clears only the player's proc cooldowns; tracked entity counts and budgets stay.
    */
   public static void clearPlayer(Player player) {
      if (player != null && !player.m_9236_().f_46443_) {
         MinecraftServer server = player.m_20194_();
         if (server == null) {
            return;
         }

         NightCubeSummonUtil.Ledger<Entity> ledger = (NightCubeSummonUtil.Ledger)LEDGERS.get(server);
         if (ledger != null) {
            ledger.cooldowns.clear(player.m_20148_());
         }

      }
   }

   /**
    * Drops the whole ledger, counts, budget and cooldowns, for that server.
    */
   public static void clear(MinecraftServer server) {
      LEDGERS.remove(server);
   }

   /**
    * Keeps an identity map from tracked entities to their entries plus per-owner counts, one slot
    * per SummonKind ordinal. admit and remove keep the two in step.
    */
   static final class Ledger<E> {
      private final Map<E, NightCubeSummonUtil.Entry> loaded = new IdentityHashMap();
      private final Map<UUID, int[]> counts = new HashMap();
      final SummonBudget budget;
      final NightCubeProcCooldowns cooldowns;
      /**
       * Starting at Integer.MIN_VALUE lets the first prune run.
       */
      private int lastPrune = Integer.MIN_VALUE;

      Ledger(SummonBudget budget, NightCubeProcCooldowns cooldowns) {
         super();
         this.budget = budget;
         this.cooldowns = cooldowns;
      }

      /**
       * Tracks an entity, charging the budget first when an attribution is proposed. If the frame
       * already holds an entry, a nested join of the same attempt returns true at once. An entity
       * that is already tracked is neither recharged nor recounted.
       */
      boolean admit(E entity, UUID owner, NightCubeSummonUtil.SummonKind kind, int serverTick, NightCubeSummonUtil.JoinAttempt<E> frame, NightCubeSummonUtil.Attribution proposed) {
         NightCubeSummonUtil.Entry entry = this.loaded.get(entity);
         if (frame != null && frame.entry != null) {
            return true;
         } else {
            if (entry == null) {
               if (proposed != null) {
                  int count = this.count(owner, kind);
                  // Projectiles are charged against the cast, and other kinds per kind ordinal; a
                  // rejected charge strips the marks and returns false before anything is counted.
                  boolean accepted = kind == NightCubeSummonUtil.SummonKind.PROJECTILE ? this.budget.admitCast(owner, proposed.tick, count, NightCubeSummonUtil.max(kind), NightCubeSummonUtil.perTick(kind), proposed.cast) : this.budget.admit(owner, proposed.tick, kind.ordinal(), count, NightCubeSummonUtil.max(kind), NightCubeSummonUtil.perTick(kind));
                  if (!accepted) {
                     proposed.strip.run();
                     return false;
                  }
               }

               entry = new NightCubeSummonUtil.Entry(owner, kind, serverTick);
               this.loaded.put(entity, entry);
               (this.counts.computeIfAbsent(owner, (id) -> {
                  return new int[3];
               }))[kind.ordinal()]++;
               // Inside a join attempt the entry stays pending until the attempt closes
               if (frame != null) {
                  entry.pending = true;
                  entry.attribution = proposed;
                  frame.ownsEntry = true;
               }
            }

            // A pending entry met again during the same frame is attached to it, so close settles
            // it; settled entries are never attached.
            if (frame != null && entry.pending) {
               frame.ledger = this;
               frame.entry = entry;
            }

            return true;
         }
      }

      boolean tracks(E entity) {
         return this.loaded.containsKey(entity);
      }

      int count(UUID owner, NightCubeSummonUtil.SummonKind kind) {
         int[] n = this.counts.get(owner);
         return n == null ? 0 : n[kind.ordinal()];
      }

      void remove(E entity) {
         NightCubeSummonUtil.Entry entry = this.loaded.get(entity);
         if (entry != null) {
            this.remove(entity, entry);
         }

      }

      /**
       * Removal succeeds only while the map still pairs the entity with this entry, so a stale
       * entry cannot decrement twice. An owner's counts are dropped once all three reach zero.
       */
      private void remove(E entity, NightCubeSummonUtil.Entry entry) {
         if (this.loaded.remove(entity, entry)) {
            int[] n = this.counts.get(entry.owner);
            int index = entry.kind.ordinal();
            n[index]--;
            if (n[0] == 0 && n[1] == 0 && n[2] == 0) {
               this.counts.remove(entry.owner);
            }

         }
      }

      // At most once per tick, drops settled entries whose entity is removed or no longer in the world.
      void prune(int tick, Predicate<E> isRemoved, Predicate<E> isAdded) {
         if (this.lastPrune != tick) {
            this.lastPrune = tick;

            // Iterates over a copy of the keys so entries can be removed during the loop.
            for (E entity : new ArrayList<>(this.loaded.keySet())) {
               NightCubeSummonUtil.Entry entry = this.loaded.get(entity);
               // Pending entries are kept. An entry created this tick is not dropped merely for
               // not yet being in the world.
               if (!entry.pending && (isRemoved.test(entity) || entry.trackedAt != tick && !isAdded.test(entity))) {
                  this.remove(entity, entry);
               }
            }

         }
      }
   }

   /**
    * Charge made at admission: the game tick used for the budget, the cast (null outside
    * projectile casts), and callbacks to count a joined root or strip the marks.
    */
   record Attribution(long tick, SummonBudget.Cast cast, Runnable rootJoined, Runnable strip) {
   }

   /**
    * Ledger record for one tracked entity. pending stays true while an open join attempt may still
    * confirm or undo it, and attribution is held only until then.
    */
   private static final class Entry {
      final UUID owner;
      final NightCubeSummonUtil.SummonKind kind;
      final int trackedAt;
      boolean pending;
      NightCubeSummonUtil.Attribution attribution;

      Entry(UUID owner, NightCubeSummonUtil.SummonKind kind, int trackedAt) {
         super();
         this.owner = owner;
         this.kind = kind;
         this.trackedAt = trackedAt;
      }
   }

   /**
    * Frame for a single entity join. It links to the ledger entry created during the join so that
    * close can confirm it or roll it back.
    */
   public static final class JoinAttempt<E> implements AutoCloseable {
      private final E entity;
      private final Deque<NightCubeSummonUtil.JoinAttempt<E>> frames;
      private NightCubeSummonUtil.Ledger<E> ledger;
      private NightCubeSummonUtil.Entry entry;
      /**
       * Set only when this attempt created the entry; a failed join undoes only entries it owns.
       */
      private boolean ownsEntry;
      private boolean added;
      private boolean closed;

      JoinAttempt(E entity, Deque<NightCubeSummonUtil.JoinAttempt<E>> frames) {
         super();
         this.entity = entity;
         this.frames = frames;
      }

      public void complete(boolean added) {
         this.added = added;
      }

      /**
       * Idempotent. It removes itself from the frame stack even when it is not on top, and clears
       * the thread-local once the stack is empty.
       */
      public void close() {
         if (!this.closed) {
            this.closed = true;
            if (this.frames != null) {
               if (this.frames.peek() == this) {
                  this.frames.pop();
               } else {
                  this.frames.removeFirstOccurrence(this);
               }

               if (this.frames.isEmpty()) {
                  NightCubeSummonUtil.JOIN_FRAMES.remove();
               }
            }

            if (this.entry != null && this.entry.pending) {
               // A confirmed join clears pending and, for projectiles, counts a joined root toward
               // the cast.
               if (this.added) {
                  this.entry.pending = false;
                  NightCubeSummonUtil.Attribution attribution = this.entry.attribution;
                  this.entry.attribution = null;
                  if (attribution != null && this.entry.kind == NightCubeSummonUtil.SummonKind.PROJECTILE) {
                     attribution.rootJoined.run();
                  }

               } else {
                  // The join failed: undo the tracking, refund the budget and strip the tags
                  if (this.ownsEntry) {
                     this.entry.pending = false;
                     this.ledger.remove(this.entity, this.entry);
                     NightCubeSummonUtil.Attribution attribution = this.entry.attribution;
                     this.entry.attribution = null;
                     if (attribution != null) {
                        // Projectile charges were taken against the cast and are settled by
                        // settleCastJoinedCount, so only other kinds are refunded here.
                        if (this.entry.kind != NightCubeSummonUtil.SummonKind.PROJECTILE) {
                           this.ledger.budget.refund(this.entry.owner, attribution.tick, this.entry.kind.ordinal());
                        }

                        attribution.strip.run();
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * One active summon scope: the caster, the owner's UUID, the content id, whether it comes from
    * a tracked entity's tick, the cast (null when ticking), and a mutable count of joined
    * projectile roots.
    */
   private static final class Context {
      final Entity caster;
      final UUID owner;
      final String content;
      final boolean ticking;
      final SummonBudget.Cast cast;
      int joinedRoots;

      Context(Entity caster, UUID owner, String content, boolean ticking, SummonBudget.Cast cast) {
         super();
         this.caster = caster;
         this.owner = owner;
         this.content = content;
         this.ticking = ticking;
         this.cast = cast;
      }
   }

   /**
    * Narrows close to throw no checked exception, so scopes fit try-with-resources without a
    * catch.
    */
   public interface Scope extends AutoCloseable {
      void close();
   }

   /**
    * Ordinals index the ledger's three-slot count arrays and the budget's per-kind slots.
    * Reordering changes stored slots, and adding a constant also needs the array size, max and
    * perTick updated.
    */
   public static enum SummonKind {
      LIVING,
      PROJECTILE,
      SECONDARY_PROJECTILE;

      private SummonKind() {
      }
   }
}
