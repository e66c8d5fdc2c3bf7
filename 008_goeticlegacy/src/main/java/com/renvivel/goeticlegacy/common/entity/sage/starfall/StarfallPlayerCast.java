/*
 * Runs a player's Starfall cast from charge through release or cancellation, and decides which
 * entities it may target or damage. Two persistent-data keys carry state: the scene's UUID, and a
 * lift lease holding that UUID, the flag lift later sets to true, and an expiry tick. The first
 * charge call creates the scene and the lease, and later calls only pulse it. release commits the
 * scene and restores the flag, while cancel discards a scene that is still charging. Tick, login,
 * logout, travel, death and clone handlers clear leftover state. scene() is the gate every step
 * goes through.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Caster-owned lifecycle and pure target policy for the player Starfall scene. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StarfallPlayerCast {
    /**
     * Presence of this key alone does not mean a scene exists; scene() re-checks everything.
     */
    private static final String SCENE = "goeticlegacy:player_starfall";
    private static final String LIFT = "goeticlegacy:starfall_lift";
    private StarfallPlayerCast() {
    }

    /**
     * Returns null unless the stored UUID resolves in this level to a live, player-cast scene
     * whose caster is this player. A scene in another dimension is therefore not found.
     */
    public static SageStarfallEntity scene(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        Entity found = data.m_128403_(SCENE)
                ? level.m_8791_(data.m_128342_(SCENE)) : null;
        if (found instanceof SageStarfallEntity scene && !scene.m_213877_()
                && scene.playerCast() && player.m_20148_().equals(scene.casterId())) return scene;
        return null;
    }

    public static boolean canCast(ServerLevel level, ServerPlayer player) {
        SageStarfallEntity scene = scene(level, player);
        // Allowed with no scene or while still charging. A released scene blocks new casts until
        // scene() stops finding it.
        return scene == null || scene.charging();
    }

    public static void charge(ServerLevel level, ServerPlayer player, int freezeTicks) {
        SageStarfallEntity scene = scene(level, player);
        if (scene == null) {
            // Recover from a stale lift lease before recording the player's current gravity.
            restoreLift(player);
            // The lease is restored before this point, so even when beginPlayerCharge returns null
            // no stale flag remains.
            scene = SageStarfallEntity.beginPlayerCharge(level, player, Math.max(1, freezeTicks));
            if (scene == null) return;
            player.getPersistentData().m_128362_(SCENE, scene.m_20148_());
            CompoundTag lease = new CompoundTag();
            lease.m_128362_("Scene", scene.m_20148_());
            lease.m_128379_("Gravity", player.m_20068_());
            // The lease expires 20 ticks after the charge window; for example, freezeTicks 60 at
            // tick 1000 gives an Until of 1080.
            lease.m_128356_("Until", level.m_46467_() + Math.max(1, freezeTicks) + 20L);
            player.getPersistentData().m_128365_(LIFT, lease);
        }
        // Repeat charge calls on an existing scene only pulse it.
        if (scene.charging()) scene.chargePulse(level.m_46467_());
    }

    public static void release(ServerLevel level, ServerPlayer player) {
        release(level, player, 0);
    }

    public static void release(ServerLevel level, ServerPlayer player, int potency) {
        SageStarfallEntity scene = scene(level, player);
        // Nothing changes unless the scene is charging and commitPlayer succeeds. Only then are
        // the lift restored and a 100-tick effect at level 0 applied.
        if (scene == null || !scene.charging() || !scene.commitPlayer(player, potency)) return;
        restoreLift(player);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false, true));
    }

    public static void cancel(ServerLevel level, ServerPlayer player) {
        SageStarfallEntity scene = scene(level, player);
        // A scene that has already been released keeps running; only a charging one is removed.
        // The lift is restored either way.
        if (scene != null && scene.charging()) scene.m_146870_();
        restoreLift(player);
    }

    /** Spares the caster, unharmable players and the caster's own summons and pets. */
    public static boolean permitsDamage(Entity owner, LivingEntity target) {
        // Owners that are not players place no restrictions here. The caster is spared, as are
        // players for which the caster's own check returns false and entities whose owner UUID is
        // the caster's.
        if (owner instanceof ServerPlayer caster) {
            if (target == caster || target instanceof Player player && !caster.m_7099_(player)) return false;
            if (target instanceof IOwned summon && caster.m_20148_().equals(summon.getOwnerId())) return false;
            if (target instanceof TamableAnimal pet && caster.m_20148_().equals(pet.m_21805_())) return false;
        }
        return true;
    }

    /** Same-dimension, enemy, damageable and within 64 blocks of the caster. */
    public static boolean valid(LivingEntity caster, LivingEntity target) {
        // Compares squared distance with 4096, which is 64 blocks.
        return target != null && target.m_9236_() == caster.m_9236_()
                && AxisCombatGeometry.enemy(caster, target) && permitsDamage(caster, target)
                && caster.m_20280_(target) <= 64 * 64;
    }

    public static LivingEntity target(ServerLevel level, ServerPlayer caster) {
        return target(level, caster, 0);
    }

    public static LivingEntity target(ServerLevel level, ServerPlayer caster, int fixture) {
        // Each remembered entity counts only if its timestamp is under 600 ticks old; otherwise it
        // is null.
        LivingEntity attacked = caster.f_19797_ - caster.m_21215_() < 600 ? caster.m_21214_() : null;
        LivingEntity avenged = caster.f_19797_ - caster.m_21213_() < 600 ? caster.m_21188_() : null;
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(64), entity -> {
            if (!valid(caster, entity)) return false;
            // Recent combat partners qualify even when they are not hostile.
            if (entity == attacked || entity == avenged) return true;
            if (entity instanceof Enemy) return true;
            // Non-hostile mobs qualify when they are targeting the caster or one of the caster's
            // allies.
            return entity instanceof Mob mob && mob.m_5448_() != null
                    && (mob.m_5448_() == caster || MobUtil.areAllies(caster, mob.m_5448_()));
        });
        // Ranks the attacked entity first, the avenged one second, then the rest by squared
        // distance. UUID breaks ties, so the order is repeatable.
        candidates.sort(Comparator.<LivingEntity>comparingInt(entity ->
                entity == attacked ? 0 : entity == avenged ? 1 : 2)
                .thenComparingDouble(caster::m_20280_)
                .thenComparing(Entity::m_20148_));
        // Only the first eight are eligible, and floorMod keeps any fixture in range; with five
        // candidates, fixture 10 picks index 0 and fixture −1 picks index 4.
        return candidates.isEmpty() ? null
                : candidates.get(Math.floorMod(fixture, Math.min(8, candidates.size())));
    }

    static void lift(ServerPlayer player, Vec3 start, double elapsed, int duration) {
        // Without a lease the player is not moved.
        if (!player.getPersistentData().m_128441_(LIFT)) return;
        player.m_20242_(true);
        double target = start.f_82480_ + StarfallCombatRules.liftHeight(elapsed, duration);
        // Each call moves at most 0.15 blocks toward start plus liftHeight, so a full 4.5 lift
        // takes at least 30 calls.
        player.m_6478_(MoverType.SELF, new Vec3(0,
                Math.max(-0.15, Math.min(0.15, target - player.m_20186_())), 0));
        // Clears the vertical part of the player's motion so only this stepped move raises the
        // player.
        player.m_20256_(player.m_20184_().m_82542_(1, 0, 1));
        player.f_19789_ = 0;
    }

    public static boolean isChargingAscent(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        CompoundTag lift = player.getPersistentData().m_128469_(LIFT);
        // The lease must name a scene and not be past Until, and that UUID must match this
        // player's current charging scene.
        if (!lift.m_128403_("Scene") || player.m_9236_().m_46467_() > lift.m_128454_("Until")) return false;
        SageStarfallEntity scene = scene(player.m_284548_(), player);
        return scene != null && scene.charging() && scene.m_20148_().equals(lift.m_128342_("Scene"));
    }

    /**
     * Writes back the recorded flag and deletes the lease; without a lease it does nothing, so
     * repeat calls are harmless.
     */
    public static void restoreLift(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(LIFT)) return;
        player.m_20242_(data.m_128469_(LIFT).m_128471_("Gravity"));
        player.f_19789_ = 0;
        data.m_128473_(LIFT);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, for server players only.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag lift = player.getPersistentData().m_128469_(LIFT);
        if (!lift.m_128403_("Scene")) return;
        SageStarfallEntity scene = scene(player.m_284548_(), player);
        // Clear the lift once its scene stops charging or the lease expires.
        if (scene == null || !scene.charging() || player.m_9236_().m_46467_() > lift.m_128454_("Until"))
            restoreLift(player);
    }

    /**
     * Logout and login both cancel, so a charge never carries across a reconnect.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            cancel(player.m_284548_(), player);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            cancel(player.m_284548_(), player);
    }

    /**
     * Travel and death are ignored if another handler already canceled the event.
     */
    @SubscribeEvent public static void travel(EntityTravelToDimensionEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player)
            cancel(player.m_284548_(), player);
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player)
            cancel(player.m_284548_(), player);
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Removes both keys from the new player without restoring the lift flag.
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getPersistentData().m_128473_(SCENE);
            player.getPersistentData().m_128473_(LIFT);
        }
    }
}
