/*
 * Lets nearby piglins join an apostle carrier's fight through short leases, with state kept
 * separately for each server. hit records the last living target each player struck for 40 ticks.
 * Every tick, tick drops expired or unusable records and leases. Every 20 ticks it gives each free
 * qualifying piglin within 16 blocks the target of the closest recording player, writing its
 * attack-target memory for 40 ticks and a lease. target then supplies the leased target while the
 * piglin has none of its own, and clear and stop drop one player's or a whole server's state.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.MobUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.level.Level;

public final class LanternSoulApostlePiglinAid {
    /**
     * A player's last struck target, the dimension the player was in, and the server time at which
     * the record expires.
     */
    private record Recent(UUID target, ResourceKey<Level> dimension, long until) {
    }

    // A piglin lent to a player's fight; hurtStamp invalidates the lease once the piglin is hurt again.
    private record Lease(
            UUID player,
            UUID target,
            ResourceKey<Level> dimension,
            long until,
            int hurtStamp
    ) {
    }

    /**
     * A candidate assignment built during one 20-tick pass before the closest claim per piglin is
     * chosen.
     */
    private record Claim(ServerPlayer player, LivingEntity target, AbstractPiglin piglin) {
    }

    /**
     * recent is keyed by player UUID and leases by piglin UUID, so each piglin holds at most one
     * lease.
     */
    private static final class State {
        final Map<UUID, Recent> recent = new HashMap<>();
        final Map<UUID, Lease> leases = new HashMap<>();
    }

    /**
     * Keyed weakly by server so that a discarded server is not kept reachable. Entries are also
     * removed once both maps are empty.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private LanternSoulApostlePiglinAid() {
    }

    public static void hit(ServerPlayer player, LivingEntity target) {
        // Overwrites any earlier record, so only the latest target counts, and it expires 40 ticks
        // after the current server time.
        STATES.computeIfAbsent(player.f_8924_, ignored -> new State()).recent.put(
                player.m_20148_(),
                new Recent(target.m_20148_(), player.m_9236_().m_46472_(), player.f_8924_.m_129921_() + 40L)
        );
    }

    public static void tick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) {
            return;
        }
        long now = server.m_129921_();
        // A record also goes once its player goes offline, leaves the recorded dimension or stops
        // passing the availability checks.
        state.recent.entrySet().removeIf(e -> e.getValue().until() <= now || !available(server, e.getKey(), e.getValue().dimension()));
        // Keeps a lease for an unloaded piglin only while its player remains available. For a
        // loaded piglin, the lease is dropped without touching memory when the piglin is busy, has
        // been hurt since the lease or has switched to a different target. It is kept while the
        // player is available and the target is absent or alive. Otherwise its own memory is
        // erased and the lease is dropped.
        state.leases.entrySet().removeIf(e -> {
            Lease lease = e.getValue();
            ServerLevel level = server.m_129880_(lease.dimension());
            AbstractPiglin piglin = level != null && level.m_8791_(e.getKey()) instanceof AbstractPiglin found ? found : null;
            boolean source = lease.until() > now && available(server, lease.player(), lease.dimension());
            if (piglin == null) {
                return !source;
            }
            if (nativeBusy(piglin) || piglin.m_21213_() != lease.hurtStamp()) {
                return true;
            }
            Optional<LivingEntity> currentTarget = piglin.m_6274_().m_21952_(MemoryModuleType.f_26372_);
            if (currentTarget.isPresent() && !currentTarget.get().m_20148_().equals(lease.target())) {
                return true;
            }
            if (source && (!currentTarget.isPresent() || currentTarget.get().m_6084_())) {
                return false;
            }
            eraseOwn(piglin, lease);
            return true;
        });
        // Cleanup runs every tick, but new assignments are only made on multiples of 20.
        if (now % 20L != 0L) {
            return;
        }
        Map<UUID, Claim> chosen = new HashMap<>();
        for (Map.Entry<UUID, Recent> entry : state.recent.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Recent recent = entry.getValue();
            if (player == null || !(player.m_284548_().m_8791_(recent.target()) instanceof LivingEntity target)
                    || !LanternSoulApostleCombat.validEnemy(player, target)) {
                continue;
            }
            // The search box reaches 16 blocks beyond the player's bounds, and the
            // squared-distance check of 256 trims it to 16 blocks from the player.
            for (AbstractPiglin piglin : player.m_284548_().m_45976_(
                    AbstractPiglin.class, player.m_20191_().m_82400_(16.0))) {
                Lease own = state.leases.get(piglin.m_20148_());
                if (!wildAdult(piglin) || nativeBusy(piglin) || piglin.m_20280_(player) > 256.0
                        || piglin == target || piglin.m_7307_(target) || !MobUtil.canAttack(piglin, target)) {
                    continue;
                }
                Optional<LivingEntity> current = piglin.m_6274_().m_21952_(MemoryModuleType.f_26372_);
                // A piglin already targeting something is left alone unless that target is the one
                // its own lease set, so it can be re-claimed but never pulled away from its own
                // choice.
                if (current.isPresent() && (own == null || !own.target().equals(current.get().m_20148_()))) {
                    continue;
                }
                Claim claim = new Claim(player, target, piglin);
                Claim old = chosen.get(piglin.m_20148_());
                // When several players compete for one piglin, the closest player wins. Ties go to
                // the smaller UUID string, so the result does not depend on map order.
                if (old == null || closer(claim, old)) {
                    chosen.put(piglin.m_20148_(), claim);
                }
            }
        }
        for (Claim claim : chosen.values()) {
            AbstractPiglin piglin = claim.piglin();
            // Memory and lease both last 40 ticks and are renewed every 20, so an ongoing fight
            // keeps the piglin continuously engaged.
            piglin.m_6274_().m_21882_(MemoryModuleType.f_26372_, claim.target(),
                    40L);
            state.leases.put(piglin.m_20148_(), new Lease(
                    claim.player().m_20148_(), claim.target().m_20148_(), piglin.m_9236_().m_46472_(),
                    now + 40L, piglin.m_21213_()));
        }
        if (state.recent.isEmpty() && state.leases.isEmpty()) {
            STATES.remove(server);
        }
    }

    private static boolean closer(Claim candidate, Claim old) {
        // Example: squared distances 25 and 36 make the candidate closer. Equal distances fall
        // through to the UUID string comparison.
        int distance = Double.compare(candidate.piglin().m_20280_(candidate.player()), old.piglin().m_20280_(old.player()));
        return distance < 0 || distance == 0
                && candidate.player().m_20148_().toString().compareTo(old.player().m_20148_().toString()) < 0;
    }

    /**
     * Returns original unchanged when it already has a target, on the client side, without a
     * server, or when the piglin is busy. The leased target is only substituted if the lease is
     * unexpired, its player is available and within 16 blocks, the piglin has not been hurt since,
     * and the target is found in the piglin's level and passes validEnemy.
     */
    public static Optional<LivingEntity> target(AbstractPiglin piglin, Optional<LivingEntity> original) {
        if (original.isPresent() || piglin.m_9236_().f_46443_ || piglin.m_20194_() == null || nativeBusy(piglin)) {
            return original;
        }
        State state = STATES.get(piglin.m_20194_());
        Lease lease = state == null ? null : state.leases.get(piglin.m_20148_());
        if (lease == null || lease.until() <= piglin.m_20194_().m_129921_()
                || !available(piglin.m_20194_(), lease.player(), lease.dimension())
                || piglin.m_21213_() != lease.hurtStamp()) {
            return original;
        }
        ServerPlayer player = piglin.m_20194_().m_6846_().m_11259_(lease.player());
        if (!(piglin.m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(lease.target()) instanceof LivingEntity target)
                || player == null || piglin.m_20280_(player) > 256.0
                || !LanternSoulApostleCombat.validEnemy(player, target)) {
            return original;
        }
        return Optional.of(target);
    }

    private static boolean wildAdult(AbstractPiglin piglin) {
        // Requires both state checks and one of exactly two entity types, so piglins registered
        // under any other type never qualify.
        return piglin.m_6084_() && !piglin.m_6162_()
                && (piglin.m_6095_() == EntityType.f_20511_ || piglin.m_6095_() == EntityType.f_20512_);
    }

    private static boolean nativeBusy(AbstractPiglin piglin) {
        // Any failed wildAdult check, a non-empty item in the checked slot or any of the three
        // listed memories makes the piglin count as busy. Busy piglins are never claimed, and
        // their leases are dropped.
        return !wildAdult(piglin) || !piglin.m_21206_().m_41619_()
                || piglin.m_6274_().m_21874_(MemoryModuleType.f_26334_)
                || piglin.m_6274_().m_21874_(MemoryModuleType.f_26336_)
                || piglin.m_6274_().m_21874_(MemoryModuleType.f_26382_);
    }

    private static boolean available(
            MinecraftServer server,
            UUID id,
            ResourceKey<Level> dimension
    ) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        // The player must be online, pass both state checks, still be in the recorded dimension
        // and carry an active apostle soul.
        return player != null && player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().equals(dimension)
                && LanternSoulApostleTitles.eligible(player);
    }

    private static void eraseOwn(AbstractPiglin piglin, Lease lease) {
        Optional<LivingEntity> current = piglin.m_6274_().m_21952_(MemoryModuleType.f_26372_);
        // Clears the memory only while it still holds the leased target and the piglin is neither
        // busy nor hurt since the lease, so a target the piglin picked itself is never erased.
        if (!nativeBusy(piglin) && piglin.m_21213_() == lease.hurtStamp() && current.isPresent()
                && current.get().m_20148_().equals(lease.target())) {
            piglin.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        }
    }

    /**
     * Drops the player's record and all of their leases. Memory is erased on loaded piglins, while
     * leases for unloaded piglins are discarded without touching them.
     */
    public static void clear(ServerPlayer player) {
        State state = STATES.get(player.f_8924_);
        if (state == null) {
            return;
        }
        state.recent.remove(player.m_20148_());
        state.leases.entrySet().removeIf(e -> {
            Lease lease = e.getValue();
            if (!lease.player().equals(player.m_20148_())) {
                return false;
            }
            ServerLevel level = player.f_8924_.m_129880_(lease.dimension());
            if (level != null) {
                Entity entity = level.m_8791_(e.getKey());
                if (entity instanceof AbstractPiglin piglin) {
                    eraseOwn(piglin, lease);
                }
            }
            return true;
        });
        if (state.recent.isEmpty() && state.leases.isEmpty()) {
            STATES.remove(player.f_8924_);
        }
    }

    public static void stop(MinecraftServer server) {
        STATES.remove(server);
    }
}
