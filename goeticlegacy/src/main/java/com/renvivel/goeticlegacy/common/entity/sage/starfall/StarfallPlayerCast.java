/*
 * Tracks one player's Starfall cast from charge to release. The player's persistent data holds the
 * scene entity's UUID and a lift lease, and scene() turns that UUID back into a live, player-cast
 * scene owned by the same player. charge creates the scene on first use and stores the prior
 * gravity in the lease. Both release and cancel then clear the lease. While the lease exists, lift
 * holds the player near a target height. playerTick drops the lease once the scene stops charging
 * or the lease expires, and login, logout, dimension travel and death each cancel the cast.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;

import java.util.Comparator;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StarfallPlayerCast {
    private static final String FLIGHT_SOURCE = "starfall_charge";
    private static final String SCENE = "goeticlegacy:player_starfall";
    private static final String LIFT = "goeticlegacy:starfall_lift";

    private StarfallPlayerCast() {
    }

    public static SageStarfallEntity scene(ServerLevel level, ServerPlayer player) {
        var tag = player.getPersistentData();
        // The lookup runs only when a UUID is stored, and it searches this level alone, so a scene
        // left in another dimension resolves to null.
        var entity = tag.m_128403_(SCENE) ? level.m_8791_(tag.m_128342_(SCENE)) : null;
        // Removed entities, scenes not cast by a player, and scenes with another caster all yield
        // null, so callers treat a stale or foreign UUID as having no scene.
        return entity instanceof SageStarfallEntity scene
                && !scene.m_213877_()
                && scene.playerCast()
                && player.m_20148_().equals(scene.casterId())
                ? scene
                : null;
    }

    public static boolean canCast(ServerLevel level, ServerPlayer player) {
        var scene = scene(level, player);
        // A committed scene blocks recasting until it is gone, while a scene that is still
        // charging may be charged again.
        return scene == null || scene.charging();
    }

    public static void charge(ServerLevel level, ServerPlayer player, int requested) {
        var scene = scene(level, player);
        if (scene == null) {
            // Any leftover lease is cleared first, so the gravity saved below is the player's own
            // and not the forced no-gravity of an earlier lift.
            restoreLift(player);
            scene = SageStarfallEntity.beginPlayerCharge(level, player, Math.max(1, requested));
            // If creation fails, nothing is stored and no lease is written.
            if (scene == null) return;
            player.getPersistentData().m_128362_(SCENE, scene.m_20148_());
            // Lease remembers the prior gravity state and expires shortly after the charge window
            var lease = new CompoundTag();
            lease.m_128362_("Scene", scene.m_20148_());
            lease.m_128379_("Gravity", player.m_20068_());
            // For example, a request of 40 at game time 1000 gives Until 1061, and playerTick
            // restores gravity after that even if the scene is still charging.
            lease.m_128356_("Until", level.m_46467_() + Math.max(1, requested) + 20L);
            player.getPersistentData().m_128365_(LIFT, lease);
        }
        // This also runs on the first call, right after the scene is created.
        if (scene.charging()) scene.chargePulse(level.m_46467_());
    }

    public static void release(ServerLevel level, ServerPlayer player) {
        release(level, player, 0);
    }

    public static void release(ServerLevel level, ServerPlayer player, int reserveTicks) {
        var scene = scene(level, player);
        // The lift is dropped only if commitPlayer succeeds; otherwise the scene keeps charging
        // and the player stays lifted.
        if (scene != null && scene.charging() && scene.commitPlayer(player, reserveTicks)) {
            restoreLift(player);
            // The effect lasts 100 ticks at amplifier 0, is not ambient, hides its particles and
            // shows its icon.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false, true));
        }
    }

    public static void cancel(ServerLevel level, ServerPlayer player) {
        var scene = scene(level, player);
        // Only a charging scene is discarded, so a committed scene plays out, but the lift is
        // restored either way.
        if (scene != null && scene.charging()) scene.m_146870_();
        restoreLift(player);
    }

    static void lift(ServerPlayer player, Vec3 origin, double elapsed, int charge) {
        // Without a lease this does nothing, so once restoreLift has run, later calls leave the
        // player alone.
        if (!player.getPersistentData().m_128441_(LIFT)) return;
        NightCubeContentHandler.grantFlight(player, FLIGHT_SOURCE);
        player.m_20242_(true);
        double target = origin.f_82480_ + StarfallCombatRules.liftHeight(elapsed, charge);
        // Each call moves the player at most 0.15 blocks, so a target 3 blocks up takes 20 calls
        // to reach.
        double correction = Math.max(-0.15, Math.min(0.15, target - player.m_20186_()));
        player.m_6478_(MoverType.SELF, new Vec3(0.0, correction, 0.0));
        // Vertical velocity is zeroed so momentum does not fight the correction, while horizontal
        // motion is kept.
        player.m_20256_(player.m_20184_().m_82542_(1.0, 0.0, 1.0));
        player.f_19789_ = 0.0F;
    }

    public static void restoreLift(ServerPlayer player) {
        // Flight is revoked even when there is no lease, so a grant without a lease is still
        // removed.
        NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
        var tag = player.getPersistentData();
        if (!tag.m_128441_(LIFT)) return;
        // A missing Gravity flag reads as false.
        player.m_20242_(tag.m_128469_(LIFT).m_128471_("Gravity"));
        player.f_19789_ = 0.0F;
        tag.m_128473_(LIFT);
    }

    public static boolean permitsDamage(Entity source, LivingEntity target) {
        if (source instanceof ServerPlayer player) {
            // The player cannot hit itself, players it may not harm, or entities and tamed animals
            // it owns. Sources that are not server players are always permitted.
            return target != player
                    && (!(target instanceof Player victim) || player.m_7099_(victim))
                    && !(target instanceof IOwned owned && player.m_20148_().equals(owned.getOwnerId()))
                    && !(target instanceof TamableAnimal tame && player.m_20148_().equals(tame.m_21805_()));
        }
        return true;
    }

    public static boolean valid(LivingEntity caster, LivingEntity target) {
        // The range check compares squared distance against 4096, which is 64 blocks.
        return target != null
                && target.m_9236_() == caster.m_9236_()
                && AxisCombatGeometry.enemy(caster, target)
                && permitsDamage(caster, target)
                && caster.m_20280_(target) <= 64.0 * 64.0;
    }

    public static LivingEntity target(ServerLevel level, ServerPlayer player) {
        return target(level, player, 0);
    }

    public static LivingEntity target(ServerLevel level, ServerPlayer player, int index) {
        // The last mob the player hurt, and the last mob that hurt it, count only within 600 ticks
        // of the hit.
        LivingEntity attacked = player.f_19797_ - player.m_21215_() < 600 ? player.m_21214_() : null;
        LivingEntity attacker = player.f_19797_ - player.m_21213_() < 600 ? player.m_21188_() : null;
        // Valid targets qualify if they are a recent combat partner, an Enemy, or a mob targeting
        // the player or one of its allies.
        var candidates = level.m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(64.0),
                candidate -> valid(player, candidate)
                        && (candidate == attacked
                        || candidate == attacker
                        || candidate instanceof Enemy
                        || candidate instanceof Mob mob
                        && mob.m_5448_() != null
                        && (mob.m_5448_() == player || MobUtil.areAllies(player, mob.m_5448_())))
        );
        // Recent combat partners first, then nearest, with the UUID as a stable tie-break
        candidates.sort(Comparator
                .comparingInt((LivingEntity candidate) -> candidate == attacked ? 0 : candidate == attacker ? 1 : 2)
                .thenComparingDouble(player::m_20280_)
                .thenComparing(LivingEntity::m_20148_));
        // The index wraps over at most the first eight candidates. With three candidates, index 5
        // picks 2 and index -1 also picks 2.
        return candidates.isEmpty() ? null : candidates.get(Math.floorMod(index, Math.min(8, candidates.size())));
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server is handled.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        var lease = player.getPersistentData().m_128469_(LIFT);
        // With no lease, the lookup returns an empty compound that has no Scene, so the method
        // returns here.
        if (!lease.m_128403_("Scene")) return;
        var scene = scene(player.m_284548_(), player);
        if (scene == null || !scene.charging() || player.m_9236_().m_46467_() > lease.m_128454_("Until")) {
            restoreLift(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging in also cancels, which clears a lease left in saved data.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player.m_284548_(), player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player.m_284548_(), player);
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            cancel(player.m_284548_(), player);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            cancel(player.m_284548_(), player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The new player object starts with neither key, so it never points at the old scene or
        // lease.
        player.getPersistentData().m_128473_(SCENE);
        player.getPersistentData().m_128473_(LIFT);
    }
}
