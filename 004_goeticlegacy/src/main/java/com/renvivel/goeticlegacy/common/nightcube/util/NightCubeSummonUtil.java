package com.renvivel.goeticlegacy.common.nightcube.util;

import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.common.entities.projectiles.MagicFire;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tracks entities summoned through a Night Cube cast. Summons are tagged with
 * their owning player while a cast or ticking summon context is open, loaded
 * summons are counted per server in a ledger, and each player's summons are
 * capped per kind both in total and per tick.
 *
 * <p>Damage caused by a context's caster or by a tagged summon does not proc
 * Night Cube effects.
 */
public final class NightCubeSummonUtil {

    public static final String TAG = "GoeticLegacyNightCubeSummoned";
    public static final String OWNER = "GoeticLegacyNightCubeOwner";
    public static final String CONTENT = "GoeticLegacyNightCubeContent";
    public static final String SECONDARY =
            "GoeticLegacyNightCubeSecondary";

    /** Categories counted separately against each player's caps. */
    public enum SummonKind {
        LIVING, PROJECTILE, SECONDARY_PROJECTILE
    }

    private record Context(Entity caster, UUID owner, String content, boolean ticking,
                           SummonBudget.Cast cast) {}

    /**
     * Contexts nest per thread; canProc checks every open context, while allowSummon and admit use
     * only the innermost one.
     */
    private static final ThreadLocal<Deque<Context>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);
    /** Non-zero while inside a damage scope whose source may not proc. */
    private static final ThreadLocal<Integer> BLOCKED =
            ThreadLocal.withInitial(() -> 0);

    private NightCubeSummonUtil() {}

    public interface Scope extends AutoCloseable {
        @Override void close();
    }

    /**
     * Opens a cast context for the owner. Projectiles summoned inside it share
     * one charge of the owner's per-tick projectile budget.
     */
    public static void push(Entity caster, Player owner, String content) {
        // Cast contexts always carry a fresh Cast, while ticking contexts carry null. Projectiles
        // from a ticking context are flagged secondary, so admitCast never receives a null cast.
        STACK.get().push(new Context(caster, owner.m_20148_(), content, false,
                new SummonBudget.Cast()));
    }

    /** Closes the innermost context. */
    public static void pop() {
        Deque<Context> stack = STACK.get();
        if (!stack.isEmpty()) stack.pop();
        // Removing the thread-local once the stack is empty drops the deque, and the next get()
        // supplies a new one.
        if (stack.isEmpty()) STACK.remove();
    }

    /** Blocks procs for the duration of the scope if the source may not proc. */
    public static Scope damageScope(net.minecraft.world.damagesource.DamageSource source) {
        // Each scope restores the count it saw on opening, so nested scopes must close in reverse
        // order. Closing out of order restores a stale count.
        int before = BLOCKED.get();
        if (!canProc(source)) BLOCKED.set(before + 1);
        return () -> {
            // The outermost scope removes the thread-local instead of writing zero back.
            if (before == 0) BLOCKED.remove();
            else BLOCKED.set(before);
        };
    }

    /**
     * Whether damage from this source may trigger Night Cube effects: procs are
     * not blocked, no active context's caster caused it, it is not dismissal
     * damage, and neither of its entities is a Night Cube summon.
     */
    public static boolean canProc(net.minecraft.world.damagesource.DamageSource source) {
        // While blocked, allowSummon also refuses every summon.
        if (BLOCKED.get() > 0) return false;

        if (contextDamage(source)) return false;
        if (source.m_276093_(ModDamageSource.DISMISSED)) return false;

        if (isNightCubeSummoned(source.m_7639_())) return false;
        return !isNightCubeSummoned(source.m_7640_());
    }

    /**
     * Whether an active context's caster caused this damage, including
     * sourceless damage of the matching type from a ticking caster.
     */
    private static boolean contextDamage(
            net.minecraft.world.damagesource.DamageSource source) {
        // A hit matches the caster either as the causing or the direct entity.
        for (Context context : STACK.get()) {
            if (source.m_7639_() == context.caster
                    || source.m_7640_() == context.caster) return true;
            // Sourceless damage can only be tied to a ticking caster by its damage type, so each
            // caster class is paired with the one type it deals.
            if (context.ticking && source.m_7639_() == null
                    && source.m_7640_() == null) {
                if (context.caster instanceof MagicFire
                        && source.m_276093_(ModDamageSource.MAGIC_FIRE)) return true;
                if (context.caster instanceof Hellfire
                        && source.m_276093_(ModDamageSource.HELLFIRE)) return true;
                if (context.caster instanceof Cyclone
                        && source.m_276093_(DamageTypes.f_268515_)) return true;
                if (context.caster instanceof FireTornado
                        && source.m_276093_(DamageTypes.f_268631_)) return true;
            }
        }
        return false;
    }

    private static SummonKind kind(Entity entity) {
        // Living entities are always LIVING, so the secondary flag only matters for non-living
        // entities.
        if (entity instanceof LivingEntity) return SummonKind.LIVING;
        // Projectiles flagged as emitted by a ticking summon have their own cap.
        if (entity.getPersistentData().m_128471_(SECONDARY)) {
            return SummonKind.SECONDARY_PROJECTILE;
        }
        return SummonKind.PROJECTILE;
    }

    /**
     * Opens a context while a summoned entity ticks, so what it spawns or hurts
     * is attributed to its owner. A summon without a stored owner retries owner
     * resolution every 100 ticks and opens no context until one is found.
     */
    public static Scope tickScope(Entity entity) {
        if (!isNightCubeSummoned(entity)) return () -> {};
        if (!entity.getPersistentData().m_128403_(OWNER)) {
            // Passing true as the second argument means the entity is never newly attributed or
            // checked against the caps here. It is only given an owner and added to the ledger.
            if (entity.f_19797_ % 100 == 0) admit(entity, true);
            if (!entity.getPersistentData().m_128403_(OWNER)) return () -> {};
        }
        STACK.get().push(new Context(entity,
                entity.getPersistentData().m_128342_(OWNER),
                entity.getPersistentData().m_128461_(CONTENT), true, null));
        return NightCubeSummonUtil::pop;
    }

    public static boolean isNightCubeSummoned(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(TAG);
    }

    /**
     * Cached public zero-argument {@code getOwner()} lookup per class, used for
     * owner types not handled directly.
     */
    private static final java.lang.ClassValue<java.util.Optional<java.lang.reflect.Method>>
            OWNER_ACCESSORS = new java.lang.ClassValue<>() {
        @Override
        protected java.util.Optional<java.lang.reflect.Method> computeValue(Class<?> type) {
            try {
                return java.util.Optional.of(type.getMethod("getOwner"));
            } catch (NoSuchMethodException ignored) {
                return java.util.Optional.empty();
            }
        }
    };

    private static Entity ownerOf(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof Projectile projectile) return projectile.m_19749_();
        if (entity instanceof com.Polarice3.Goety.api.entities.IOwned owned) {
            return owned.getTrueOwner();
        }
        if (entity instanceof net.minecraft.world.entity.OwnableEntity ownable) {
            return ownable.m_269323_();
        }
        // ClassValue computes the getMethod lookup once per class, including misses.
        var accessor = OWNER_ACCESSORS.get(entity.getClass());
        if (accessor.isEmpty()) return null;
        try {
            // A getOwner that returns a non-Entity raises ClassCastException and yields null.
            return (Entity) accessor.get().invoke(entity);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Keys are weakly held, so an unreachable server's ledger can be dropped even without clear.
     */
    private static final java.util.Map<MinecraftServer, Ledger> LEDGERS =
            new java.util.WeakHashMap<>();

    /** Loaded summons and summon budget of one server. */
    private static final class Ledger {
        final java.util.Map<UUID, Entity> loaded = new java.util.HashMap<>();
        final java.util.Map<UUID, Integer> joinedAt = new java.util.HashMap<>();
        final SummonBudget budget = new SummonBudget();
        /** Loaded summons per owner, indexed by kind. */
        final java.util.Map<UUID, int[]> counts = new java.util.HashMap<>();
        /** Server tick of the last prune of stale entries. */
        long lastPrune = Long.MIN_VALUE;

        void remove(Entity entity) {
            // The two-argument remove only matches this exact instance. A stale instance sharing
            // the UUID leaves its replacement's counts intact. OWNER and SECONDARY must not change
            // while an entity is listed, or the decrement hits another owner or kind.
            if (!loaded.remove(entity.m_20148_(), entity)) return;
            joinedAt.remove(entity.m_20148_());
            UUID owner = entity.getPersistentData().m_128342_(OWNER);
            int[] n = counts.get(owner);
            if (n != null) {
                n[kind(entity).ordinal()]--;
                // Zero in all three kinds drops the owner entry, keeping counts free of empty
                // arrays.
                if (n[0] == 0 && n[1] == 0 && n[2] == 0) counts.remove(owner);
            }
        }

        void add(Entity entity) {
            Entity previous = loaded.get(entity.m_20148_());
            // Re-adding the same instance is a no-op, so repeated admits never double count.
            if (previous == entity) return;
            // Another instance with the same UUID is swapped out first, so each UUID counts once.
            if (previous != null) remove(previous);
            loaded.put(entity.m_20148_(), entity);
            // The join tick lets count keep an entry whose entity is not yet added to the world
            // during the tick it joined.
            joinedAt.put(entity.m_20148_(), entity.m_20194_().m_129921_());
            counts.computeIfAbsent(entity.getPersistentData().m_128342_(OWNER),
                    ignored -> new int[3])[kind(entity).ordinal()]++;
        }
    }

    /** Ledger of the server, created on first use. */
    private static Ledger ledger(MinecraftServer server) {
        return LEDGERS.computeIfAbsent(server, key -> new Ledger());
    }

    /**
     * Loaded summons of this kind for the owner. Once per server tick, entries
     * that are removed, or neither added to the world nor joined this tick, are
     * pruned first.
     */
    private static int count(net.minecraft.server.MinecraftServer server,
                             UUID owner, SummonKind kind) {
        Ledger ledger = ledger(server);
        long tick = server.m_129921_();
        // lastPrune starts at Long.MIN_VALUE, so the first call on a server always prunes.
        if (ledger.lastPrune != tick) {
            ledger.lastPrune = tick;
            // Iterates a copy because ledger.remove mutates loaded.
            for (Entity entity : new java.util.ArrayList<>(ledger.loaded.values())) {
                if (entity.m_213877_()) {
                    ledger.remove(entity);
                    continue;
                }
                if (entity.isAddedToWorld()) continue;
                // A missing join tick never equals the current tick, so such entries are pruned.
                if (ledger.joinedAt.getOrDefault(entity.m_20148_(),
                        Integer.MIN_VALUE) == tick) continue;
                ledger.remove(entity);
            }
        }
        int[] n = ledger.counts.get(owner);
        return n == null ? 0 : n[kind.ordinal()];
    }

    /** Live entities currently attributed to this player, per kind (loaded view). */
    public static int countSummonedLoaded(Player player, SummonKind kind) {
        // Without a server (client side) the count is 0.
        return player.m_20194_() == null ? 0
                : count(player.m_20194_(), player.m_20148_(), kind);
    }

    /**
     * A non-positive value means no loaded cap.
     */
    private static int max(SummonKind kind) {
        return switch (kind) {
            case LIVING -> Config.NIGHT_CUBE.maxSummonedLivingsPerPlayer.get();
            case PROJECTILE -> Config.NIGHT_CUBE.maxSummonedProjectilesPerPlayer.get();
            case SECONDARY_PROJECTILE ->
                    Config.NIGHT_CUBE.maxSummonedSecondaryProjectilesPerPlayer.get();
        };
    }

    public static boolean allowSummon(Player player, SummonKind kind) {
        if (player == null || player.m_9236_().f_46443_ || BLOCKED.get() > 0)
            return false;
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;

        Context context = STACK.get().peek();
        // Once the innermost cast of this player has been charged, further projectiles skip the
        // per-tick budget and only the loaded cap applies.
        if (kind == SummonKind.PROJECTILE && context != null && !context.ticking
                && context.owner.equals(player.m_20148_()) && context.cast.isCharged()) {
            return max(kind) <= 0 || countSummonedLoaded(player, kind) < max(kind);
        }

        // This only checks and charges nothing. admit does the charging.
        return ledger(server).budget.canAdmit(player.m_20148_(),
                server.m_129783_().m_46467_(), kind.ordinal(),
                countSummonedLoaded(player, kind), max(kind), perTick(kind));
    }

    private static int perTick(SummonKind kind) {
        return switch (kind) {
            case LIVING -> Config.NIGHT_CUBE.maxSummonsPerTickLiving.get();
            case PROJECTILE -> Config.NIGHT_CUBE.maxSummonsPerTickProjectile.get();
            case SECONDARY_PROJECTILE ->
                    Config.NIGHT_CUBE.maxSummonedSecondaryProjectilesPerPlayer.get();
        };
    }

    /**
     * Attributes an entity spawned inside a Night Cube context whose content
     * produces its type, and admits it against its owner's caps. Entities that
     * are already tagged get missing data filled in and are added to the ledger.
     *
     * @return false only when a newly attributed entity is rejected by the caps.
     */
    public static boolean admit(Entity entity, boolean loadedFromDisk) {
        // Client-side entities are always accepted untracked.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return true;
        var data = entity.getPersistentData();
        Context context = STACK.get().peek();
        boolean marked = data.m_128471_(TAG);
        // Untagged entities outside a context, or loaded from disk, are never attributed.
        if (!marked && (context == null || loadedFromDisk)) return true;

        boolean newlyAttributed = false;
        // Attribution requires that the context's content lists this entity type. Other entities
        // spawned during a cast stay untagged.
        if (!loadedFromDisk && !marked && context != null
                && NightCubeSummonProducts.contains(context.content,
                ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString())) {
            newlyAttributed = true;
            data.m_128379_(TAG, true);
            data.m_128362_(OWNER, context.owner);
            data.m_128359_(CONTENT, context.content);
            // Non-living entities spawned while a summon ticks become secondary projectiles with
            // their own cap.
            data.m_128379_(SECONDARY,
                    context.ticking && !(entity instanceof LivingEntity));
        }
        if (!isNightCubeSummoned(entity)) return true;
        if (data.m_128461_(CONTENT).isEmpty()) {
            // Data without stored content: infer it from the entity type.
            data.m_128359_(CONTENT, NightCubeSummonProducts.inferLegacyContent(
                    ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString()));
        }
        // Data without the secondary flag: fire entities count as secondary.
        if (!data.m_128441_(SECONDARY)) {
            data.m_128379_(SECONDARY, entity instanceof MagicFire
                    || entity instanceof Hellfire);
        }

        // Without a stored owner, follow the owner chain up to 8 steps to a player.
        if (!data.m_128403_(OWNER)) {
            Entity root = ownerOf(entity);
            // Up to nine lookups in total. For example, projectile → minion → player resolves
            // after one loop step.
            for (int i = 0; i < 8 && root != null && !(root instanceof Player); i++) {
                root = ownerOf(root);
            }
            if (root instanceof Player player) data.m_128362_(OWNER, player.m_20148_());
        }
        // A summon whose owner cannot be resolved stays tagged but is not tracked or capped.
        if (!data.m_128403_(OWNER)) return true;
        UUID ownerId = data.m_128342_(OWNER);

        Ledger ledger = ledger(level.m_7654_());

        // Already listed or previously tagged entities bypass the caps, so reloads and conversions
        // are never rejected.
        if (newlyAttributed && !ledger.loaded.containsKey(entity.m_20148_())) {
            // Only new summons are checked against the caps; projectiles of one
            // cast share a single charge of the per-tick budget.
            SummonKind kind = kind(entity);
            int loaded = count(level.m_7654_(), ownerId, kind);
            long tick = level.m_7654_().m_129783_().m_46467_();
            boolean accepted = kind == SummonKind.PROJECTILE
                    ? ledger.budget.admitCast(ownerId, tick, loaded,
                    max(kind), perTick(kind), context.cast)
                    : ledger.budget.admit(ownerId, tick, kind.ordinal(),
                    loaded, max(kind), perTick(kind));
            // A rejected entity loses all four tags, so it is no longer a Night Cube summon.
            if (!accepted) {
                data.m_128473_(TAG);
                data.m_128473_(OWNER);
                data.m_128473_(CONTENT);
                data.m_128473_(SECONDARY);
                return false;
            }
        }
        ledger.add(entity);
        return true;
    }

    /** Removes the entity from its server's ledger. */
    public static void leave(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        Ledger ledger = LEDGERS.get(level.m_7654_());
        if (ledger != null) ledger.remove(entity);
    }

    /** Copies the Night Cube tags from one entity to another. */
    private static void copyAttribution(Entity before, Entity after) {
        after.getPersistentData().m_128379_(TAG, true);
        if (before.getPersistentData().m_128403_(OWNER)) {
            after.getPersistentData().m_128362_(OWNER,
                    before.getPersistentData().m_128342_(OWNER));
        }
        after.getPersistentData().m_128359_(CONTENT,
                before.getPersistentData().m_128461_(CONTENT));
        after.getPersistentData().m_128379_(SECONDARY,
                before.getPersistentData().m_128471_(SECONDARY));
    }

    /** Moves attribution from a converted summon to its result and admits the result. */
    public static void converted(Entity before, Entity after) {
        if (!isNightCubeSummoned(before)) return;
        // The result leaves the ledger under its old tags before they are overwritten, so its
        // counts decrement the right owner and kind.
        leave(after);
        copyAttribution(before, after);
        leave(before);
        // Passing true admits the result without cap checks.
        admit(after, true);
    }

    /**
     * Copies attribution to a replacement, then drops from the ledger the
     * original if the spawn succeeds, otherwise the replacement.
     */
    public static boolean replace(Entity before, Entity after, BooleanSupplier spawn) {
        if (!isNightCubeSummoned(before)) return spawn.getAsBoolean();
        // Tags are copied before spawning, so the replacement is already a summon when it joins.
        copyAttribution(before, after);
        boolean success = false;
        try {
            success = spawn.getAsBoolean();
            return success;
        } finally {
            // Exactly one of the two leaves the ledger. If spawn throws, success stays false and
            // the replacement is dropped.
            if (success) leave(before);
            else leave(after);
        }
    }

    /** Discards the ledger of a stopping server. */
    public static void clear(MinecraftServer server) {
        LEDGERS.remove(server);
    }

}
