/*
 * Lets nearby adult piglins help a player by lending them the player's recent enemy as an attack
 * target. hit records the last enemy each player struck. Once a second, tick turns those records
 * into short leases on piglins within 16 blocks, and target supplies the leased enemy whenever the
 * piglin's own brain has none. State is kept per server in a weak map, with recent hits keyed by
 * player and leases keyed by piglin; both maps are pruned every tick. The server's entry is
 * dropped once both maps are empty, and clear and stop discard state for one player or a whole
 * server.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.level.Level;

public final class LanternSoulApostlePiglinAid {
    /**
     * Lease length in server ticks, used both for how long a hit stays claimable and for the
     * memory expiry. Because it outlasts the 20-tick claim interval, a piglin re-chosen on the
     * next round keeps its target without a gap.
     */
    private static final int LEASE = 40;

    private record Recent(UUID target, ResourceKey<Level> dimension, long until) {
    }

    /**
     * Keyed in State.leases by the piglin's UUID. hurtStamp snapshots the piglin's m_21213_ value
     * at claim time, and any later change to that value ends the lease.
     */
    private record Lease(UUID player, UUID target, ResourceKey<Level> dimension, long until, int hurtStamp) {
    }

    private record Claim(ServerPlayer player, LivingEntity target, AbstractPiglin piglin) {
    }

    private static final class State {
        final Map<UUID, Recent> recent = new HashMap<>();
        final Map<UUID, Lease> leases = new HashMap<>();
    }

    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private LanternSoulApostlePiglinAid() {
    }

    public static void hit(ServerPlayer player, LivingEntity target) {
        // put overwrites, so only the latest target per player is kept. For example, a hit at tick
        // 1000 can be claimed until tick 1040, exclusive.
        STATES.computeIfAbsent(player.f_8924_, ignored -> new State()).recent.put(player.m_20148_(),
            new Recent(target.m_20148_(), player.m_9236_().m_46472_(), player.f_8924_.m_129921_() + (long) LEASE));
    }

    public static void tick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) {
            return;
        }
        long now = server.m_129921_();
        // A recent hit is dropped once its time runs out or its player is offline, dead,
        // spectating, in another dimension, or no longer eligible.
        state.recent.entrySet().removeIf(e -> e.getValue().until() <= now
            || !available(server, e.getKey(), e.getValue().dimension()));
        state.leases.entrySet().removeIf(e -> {
            Lease lease = e.getValue();
            ServerLevel level = server.m_129880_(lease.dimension());
            AbstractPiglin piglin = level != null && level.m_8791_(e.getKey()) instanceof AbstractPiglin patient
                ? patient : null;
            boolean source = lease.until() > now && available(server, lease.player(), lease.dimension());
            // If the piglin isn't loaded in the lease's dimension, the lease is kept only while
            // its source is still valid, so it can resume if the piglin comes back before expiry.
            if (piglin == null) {
                return !source;
            }
            // When the piglin's own behaviour takes over or its hurt stamp changes, the lease is
            // dropped without touching the piglin's memory.
            if (nativeBusy(piglin) || piglin.m_21213_() != lease.hurtStamp()) {
                return true;
            }
            Optional<LivingEntity> target = piglin.m_6274_().m_21952_(MemoryModuleType.f_26372_);
            // The piglin now targets something else of its own choosing, so the lease is dropped
            // and that memory is left alone.
            if (target.isPresent() && !target.get().m_20148_().equals(lease.target())) {
                return true;
            }
            // The lease survives while its source is valid and the target is either absent or
            // still alive; otherwise the borrowed memory is erased and the lease removed.
            if (source && (!target.isPresent() || target.get().m_6084_())) {
                return false;
            }
            eraseOwn(piglin, lease);
            return true;
        });

        // Claiming runs only on ticks that are a multiple of 20, while the pruning above runs
        // every tick.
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
            // The box is inflated by 16 blocks, and the squared-distance check against 256 then
            // trims it to a 16-block radius.
            for (AbstractPiglin piglin : player.m_284548_().m_45976_(AbstractPiglin.class,
                player.m_20191_().m_82400_(16.0D))) {
                Lease own = state.leases.get(piglin.m_20148_());
                if (!wildAdult(piglin) || nativeBusy(piglin) || piglin.m_20280_(player) > 256.0D
                    || piglin == target || piglin.m_7307_(target) || !MobUtil.canAttack(piglin, target)) {
                    continue;
                }
                Optional<LivingEntity> current = piglin.m_6274_().m_21952_(MemoryModuleType.f_26372_);
                // A piglin that already has a target is skipped, unless that target is exactly the
                // one its current lease supplied.
                if (current.isPresent() && (own == null || !own.target().equals(current.get().m_20148_()))) {
                    continue;
                }
                Claim claim = new Claim(player, target, piglin);
                // When several players' hits reach the same piglin, only the closer claim is kept.
                Claim old = chosen.get(piglin.m_20148_());
                if (old != null && !closer(claim, old)) {
                    continue;
                }
                chosen.put(piglin.m_20148_(), claim);
            }
        }
        for (Claim claim : chosen.values()) {
            AbstractPiglin piglin = claim.piglin();
            // The memory carries its own 40-tick expiry, so it lapses on its own if the lease
            // isn't renewed.
            piglin.m_6274_().m_21882_(MemoryModuleType.f_26372_, claim.target(), (long) LEASE);
            state.leases.put(piglin.m_20148_(), new Lease(claim.player().m_20148_(), claim.target().m_20148_(),
                piglin.m_9236_().m_46472_(), now + (long) LEASE, piglin.m_21213_()));
        }
        if (state.recent.isEmpty() && state.leases.isEmpty()) {
            STATES.remove(server);
        }
    }

    /**
     * Compares squared distances to each claim's player and breaks ties by UUID string order, so
     * the winner doesn't depend on map iteration order.
     */
    private static boolean closer(Claim candidate, Claim old) {
        int distance = Double.compare(candidate.piglin().m_20280_(candidate.player()),
            old.piglin().m_20280_(old.player()));
        return distance < 0 || distance == 0 && candidate.player().m_20148_().toString()
            .compareTo(old.player().m_20148_().toString()) < 0;
    }

    /**
     * Filters the piglin's own attack-target result: any present value, client-side call or
     * natively busy piglin passes through unchanged. Because it can run between ticks, it
     * re-checks expiry, availability, hurt stamp, range and enemy validity before returning the
     * leased target.
     */
    public static Optional<LivingEntity> target(AbstractPiglin piglin, Optional<LivingEntity> original) {
        if (original.isPresent() || piglin.m_9236_().f_46443_ || piglin.m_20194_() == null
            || nativeBusy(piglin)) {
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
            || player == null || piglin.m_20280_(player) > 256.0D
            || !LanternSoulApostleCombat.validEnemy(player, target)) {
            return original;
        }
        return Optional.of(target);
    }

    private static boolean wildAdult(AbstractPiglin piglin) {
        return piglin.m_6084_() && !piglin.m_6162_()
            && (piglin.m_6095_() == EntityType.f_20511_ || piglin.m_6095_() == EntityType.f_20512_);
    }

    /**
     * Also true whenever wildAdult fails, so dead or baby piglins always count as busy. The other
     * triggers are a non-empty m_21206_ stack or any of three brain memories being set.
     */
    private static boolean nativeBusy(AbstractPiglin piglin) {
        return !wildAdult(piglin) || !piglin.m_21206_().m_41619_()
            || piglin.m_6274_().m_21874_(MemoryModuleType.f_26334_)
            || piglin.m_6274_().m_21874_(MemoryModuleType.f_26336_)
            || piglin.m_6274_().m_21874_(MemoryModuleType.f_26382_);
    }

    private static boolean available(MinecraftServer server, UUID id, ResourceKey<Level> dimension) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        return player != null && player.m_6084_() && !player.m_5833_()
            && player.m_9236_().m_46472_().equals(dimension) && LanternSoulApostleTitles.eligible(player);
    }

    /**
     * Clears the attack memory only if it still holds this lease's target and the hurt stamp is
     * unchanged, so a target chosen by the piglin itself is never erased.
     */
    private static void eraseOwn(AbstractPiglin piglin, Lease lease) {
        Optional<LivingEntity> current = piglin.m_6274_().m_21952_(MemoryModuleType.f_26372_);
        if (!nativeBusy(piglin) && piglin.m_21213_() == lease.hurtStamp() && current.isPresent()
            && current.get().m_20148_().equals(lease.target())) {
            piglin.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        }
    }

    /**
     * Removes the player's recent hit and every lease they own, erasing any borrowed memory on
     * loaded piglins.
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
            if (level != null && level.m_8791_(e.getKey()) instanceof AbstractPiglin piglin) {
                eraseOwn(piglin, lease);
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
