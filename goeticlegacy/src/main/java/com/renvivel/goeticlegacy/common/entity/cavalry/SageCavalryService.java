package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.GroundPortalSummonPlanner;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusPlacement;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpawnProfile;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreCavalry;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns, ticks, links and retires Sage Cavalry. New cavalry is always one mounted body; a rider
 * paired with a separate horse only exists in older saves and core posts, and is folded into the
 * single body wherever that is allowed.
 *
 * <p>Lifetimes: a Sage's cavalry keeps an absolute expiry (game time); a player's cavalry counts
 * its lifespan down like other player summons, so the Sage Laurel can hold it. A lifetime of 0
 * spawns cavalry without any lifetime.
 */
public final class SageCavalryService {
    /** Key on the Sage's persistent data: game time from which a phase-two cavalry may be summoned. */
    private static final String PHASE_TWO_ELIGIBLE_AT = "SageCavalryPhaseTwoEligibleAt";
    /** A horse left without its rider for this many ticks is dismissed. Loading clamps to the same bound. */
    private static final int ORPHAN_LIMIT = 40;
    /** The mounted single body is 1.4 wide and 3.55 tall. */
    private static final double BODY_HALF_WIDTH = 0.7D;
    private static final double BODY_HEIGHT = 3.55D;
    /** Sage cavalry appears within this horizontal distance of the Sage. */
    private static final double SAGE_SPAWN_RADIUS = 8.0D;

    private SageCavalryService() {
    }

    /** A freshly prepared cavalry, not yet in the level. The horse is only set for two-body pairs. */
    public record CorePair(SageCavalryEntity rider, @Nullable SageCavalryHorseEntity horse) {
    }

    // ---- spawning ------------------------------------------------------------------------------

    /**
     * Summons one cavalry for the Sage at the origin chosen by {@link #findSpawnOrigin}, facing its
     * target. The portal projection opens over the summon window.
     */
    public static Optional<SageCavalryEntity> spawn(ServerLevel level, SageEntity sage, @Nullable Vec3 origin,
                                                    @Nullable CavalryTier tier, int lifetime) {
        if (origin == null || !sage.m_6084_() || sage.m_9236_() != level || lifetime < 0) return Optional.empty();
        CavalryTier resolved = tier == null ? CavalryTier.PHASE_ONE : tier;
        LivingEntity target = sage.m_5448_();
        float yaw = target != null ? yawTowards(origin, target.m_20182_()) : sage.m_146908_();
        SageCavalryEntity rider = create(level, sage, origin, yaw, resolved);
        if (rider == null) return Optional.empty();
        long now = level.m_46467_();
        rider.setLease(lifetime > 0 ? now + lifetime : 0L, resolved.phaseTwo() ? 2 : 1);
        rider.setSummonProjection(now, origin, yaw, SageCombatTuning.CAVALRY_SUMMON_WINDOW_TICKS);
        if (!add(level, rider)) return Optional.empty();
        if (target != null && rider.isValidCombatTarget(target)) rider.m_6710_(target);
        return Optional.of(rider);
    }

    public static Optional<SageCavalryEntity> spawnForPlayer(ServerLevel level, Player owner, Vec3 origin,
                                                             float yaw, CavalryTier tier, int lifetime) {
        return spawnForPlayer(level, owner, origin, yaw, tier, lifetime, 0);
    }

    public static Optional<SageCavalryEntity> spawnForPlayer(ServerLevel level, Player owner, Vec3 origin,
                                                             float yaw, CavalryTier tier, int lifetime,
                                                             int buffLevel) {
        SageCavalryEntity rider = preparePlayer(level, owner, origin, yaw, tier, lifetime, buffLevel);
        if (rider == null || !add(level, rider)) return Optional.empty();
        return Optional.of(rider);
    }

    /**
     * Like {@link StatueFocusSummoner#statueNear}: tries the preferred spot, then rings around the
     * owner, and checks the landing again once the cavalry is in the level.
     */
    public static Optional<SageCavalryEntity> spawnNearForPlayer(ServerLevel level, Player owner, Vec3 preferred,
                                                                 CavalryTier tier, int lifetime, int buffLevel) {
        SageCavalryEntity rider = preparePlayer(level, owner, preferred, owner.m_146908_(), tier, lifetime, buffLevel);
        if (rider == null) return Optional.empty();
        if (StatueFocusPlacement.find(level, preferred, owner.m_20182_(), rider).isEmpty()
                || !StatueFocusPlacement.clear(level, rider)) {
            rider.m_146870_();
            return Optional.empty();
        }
        Vec3 landing = rider.m_20182_();
        UUID identity = rider.m_20148_();
        if (!level.m_7967_(rider) || rider.m_213877_() || !rider.m_6084_()
                || !landing.equals(rider.m_20182_()) || !identity.equals(rider.m_20148_())
                || !owner.m_20148_().equals(rider.getOwnerId())
                || !StatueFocusPlacement.clear(level, rider)) {
            rider.m_146870_();
            return Optional.empty();
        }
        return Optional.of(rider);
    }

    /** Spawns a cavalry without an owner, as the plain spawn egg does. */
    public static Optional<SageCavalryEntity> spawnUnbound(ServerLevel level, Vec3 origin, float yaw, int lifetime) {
        if (lifetime < 0) return Optional.empty();
        SageCavalryEntity rider = create(level, null, origin, yaw, null);
        if (rider == null) return Optional.empty();
        applyLifetime(rider, null, lifetime);
        if (!add(level, rider)) return Optional.empty();
        return Optional.of(rider);
    }

    /**
     * A ground spot near the Sage where the mounted body fits, or null when there is none.
     */
    @Nullable
    public static Vec3 findSpawnOrigin(SageEntity sage) {
        if (!(sage.m_9236_() instanceof ServerLevel level)) return null;
        List<Vec3> sites = GroundPortalSummonPlanner.planSites(level, sage.m_20182_(), 1, 1,
                SAGE_SPAWN_RADIUS, 1.0D, ground -> bodyFits(level, ground));
        return sites.isEmpty() ? null : sites.get(0);
    }

    /**
     * A cavalry woken from statue blocks. Player owners get a player cavalry, a Sage owner its own,
     * and no owner an unbound one. The rider stands at the center.
     */
    @Nullable
    public static CorePair prepareField(ServerLevel level, @Nullable LivingEntity owner, Vec3 center, float yaw) {
        SageCavalryEntity rider;
        if (owner instanceof Player player) {
            rider = preparePlayer(level, player, center, yaw, playerTier(player), -1, 0);
        } else if (owner instanceof SageEntity sage) {
            rider = create(level, sage, center, yaw,
                    sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER ? CavalryTier.PHASE_TWO : CavalryTier.PHASE_ONE);
        } else if (owner == null) {
            rider = create(level, null, center, yaw, null);
        } else {
            return null;
        }
        return rider == null ? null : new CorePair(rider, null);
    }

    /** The body a statue core raises for a cavalry post: one mounted body with the default lifetime. */
    @Nullable
    public static CorePair prepareCore(ServerLevel level, Player owner, Vec3 home, float yaw) {
        SageCavalryEntity rider = preparePlayer(level, owner, home, yaw, playerTier(owner), -1, 0);
        return rider == null ? null : new CorePair(rider, null);
    }

    /**
     * Links a restored core rider with its restored horse: the horse stands at home facing yaw and
     * takes the rider's tier; neither keeps an absolute expiry, the core keeps the time.
     */
    public static void linkCore(SageCavalryEntity rider, SageCavalryHorseEntity horse, Player owner, Vec3 home, float yaw) {
        horse.setPair(rider, owner, 0L);
        horse.setCavalryTier(rider.cavalryTier());
        horse.m_7678_(home.f_82479_, home.f_82480_, home.f_82481_, yaw, 0.0F);
        horse.lockSummonYaw(yaw);
        rider.setPair(horse, 0L, rider.birthPhase());
    }

    /** A core rider whose horse is lost continues on foot, keeping its health fraction. */
    public static void coreDismount(SageCavalryEntity rider) {
        if (rider.m_9236_().f_46443_ || rider.isDismounted()) return;
        rider.restoreFootStock();
    }

    public static void coreHorseDismiss(SageCavalryHorseEntity horse) {
        horse.clearRider();
        horse.beginDismissal();
    }

    // ---- lifetime and ticking ------------------------------------------------------------------

    /**
     * A player's cavalry counts its lifespan down. An absolute expiry left from an older save is
     * turned into the remaining ticks; one already passed expires the cavalry, and the tick is
     * skipped (false).
     */
    public static boolean preparePlayerLifetime(SageCavalryEntity rider) {
        if (!(rider.m_9236_() instanceof ServerLevel level) || CoreGuards.marked(rider)) return true;
        long expiry = rider.expiresAt();
        if (expiry <= 0L || !(rider.getTrueOwner() instanceof Player)) return true;
        long remaining = expiry - level.m_46467_();
        if (remaining <= 0L) {
            expireFromLifespan(rider);
            return false;
        }
        rider.useRemainingLifetime((int) Math.min(Integer.MAX_VALUE, remaining));
        return true;
    }

    /**
     * Whether a two-body pair found in the world may be folded into the rider's single body: the
     * horse carries nothing but this rider and is not held by a statue core.
     */
    public static boolean canAbsorbWorld(SageCavalryEntity rider, SageCavalryHorseEntity horse) {
        return !rider.singleBody() && !rider.isDismounted() && !CoreGuards.marked(horse)
                && !rider.m_20160_()
                && horse.m_20197_().stream().allMatch(passenger -> passenger == rider)
                && !horse.m_20159_();
    }

    public static void tickRider(SageCavalryEntity rider) {
        if (!(rider.m_9236_() instanceof ServerLevel level) || rider.isDismissing() || !rider.m_6084_()
                || CoreGuards.marked(rider)) return;
        long expiry = rider.expiresAt();
        if (expiry > 0L && level.m_46467_() >= expiry) {
            expireFromLifespan(rider);
            return;
        }
        // A paired rider whose horse is gone goes on foot.
        if (!rider.singleBody() && !rider.isDismounted() && rider.pairedHorse() == null) {
            rider.restoreFootStock();
        }
    }

    public static void tickHorse(SageCavalryHorseEntity horse) {
        if (!(horse.m_9236_() instanceof ServerLevel level) || horse.isDismissing() || !horse.m_6084_()
                || CoreGuards.marked(horse)) return;
        long expiry = horse.expiresAt();
        if (expiry > 0L && level.m_46467_() >= expiry) {
            expireFromLifespan(horse);
            return;
        }
        // The horse is no Goety servant, so its counted lifespan is run down here.
        if (horse.hasLifespan() && horse.getLifespan() > 0) {
            horse.setLifespan(horse.getLifespan() - 1);
            if (horse.getLifespan() == 0) {
                horse.lifeSpanDamage();
                return;
            }
        }
        SageCavalryEntity rider = horse.pairedRider();
        if (rider == null) {
            horse.orphanTick();
            if (horse.orphanTicks() >= ORPHAN_LIMIT) horse.beginDismissal();
            return;
        }
        horse.resetOrphanTicks();
        if (rider.cavalryTier() != horse.cavalryTier()) horse.setCavalryTier(rider.cavalryTier());
    }

    public static void expireFromLifespan(LivingEntity body) {
        dismissPair(body);
    }

    /** Dismisses the cavalry this body belongs to: the rider and, for a two-body pair, its horse. */
    public static void dismissPair(LivingEntity body) {
        if (body.m_9236_().f_46443_) return;
        if (CoreGuards.marked(body)) {
            CoreCavalry.dismiss(body);
            return;
        }
        SageCavalryEntity rider = body instanceof SageCavalryEntity r ? r
                : body instanceof SageCavalryHorseEntity h ? h.pairedRider() : null;
        SageCavalryHorseEntity horse = body instanceof SageCavalryHorseEntity h ? h
                : rider != null ? rider.pairedHorse() : null;
        if (rider != null) rider.beginDismissal();
        if (horse != null) horse.beginDismissal();
    }

    /** Ends a finished dismissal countdown: the body leaves the level, and a paired horse goes too. */
    public static void finishDismissal(LivingEntity body) {
        if (body instanceof SageCavalryEntity rider) {
            SageCavalryHorseEntity horse = rider.pairedHorse();
            rider.m_8127_();
            rider.m_146870_();
            if (horse != null && !horse.m_213877_()) {
                horse.clearRider();
                horse.beginDismissal();
            }
        } else if (body instanceof SageCavalryHorseEntity horse) {
            horse.m_20153_();
            horse.clearRider();
            horse.m_146870_();
        }
    }

    /** The rider died: its horse, if any, is dismissed, and a Sage waits before replacing it. */
    public static void onRiderDeath(SageCavalryEntity rider) {
        if (!(rider.m_9236_() instanceof ServerLevel level)) return;
        SageCavalryHorseEntity horse = rider.pairedHorse();
        if (horse != null) {
            horse.clearRider();
            horse.beginDismissal();
        }
        if (rider.getTrueOwner() instanceof SageEntity sage
                && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER) {
            long next = level.m_46467_() + SageCombatTuning.CAVALRY_REPLACEMENT_DELAY_TICKS;
            sage.getPersistentData().m_128356_(PHASE_TWO_ELIGIBLE_AT,
                    Math.max(next, sage.getPersistentData().m_128454_(PHASE_TWO_ELIGIBLE_AT)));
        }
    }

    /** A horse killed in battle is the defeat of the mounted form: the rider goes on foot. */
    public static void onHorseDeath(SageCavalryHorseEntity horse, @Nullable SageCavalryEntity rider) {
        if (rider != null && rider.m_6084_() && !rider.isDismissing()) rider.mountedDefeated();
    }

    // ---- the Sage's cavalry --------------------------------------------------------------------

    /** Live, not dismissing cavalry riders with this owner in the level. */
    public static int activePairs(ServerLevel level, UUID owner) {
        return owned(level, owner).size();
    }

    /**
     * In phase two a new cavalry may be summoned once none is left and the replacement delay has
     * passed.
     */
    public static boolean canUsePhaseTwoReplacement(SageEntity sage, ServerLevel level) {
        return sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && level.m_46467_() >= sage.getPersistentData().m_128454_(PHASE_TWO_ELIGIBLE_AT)
                && activePairs(level, sage.m_20148_()) == 0;
    }

    public static void upgradeOwnedForPhaseTwo(ServerLevel level, SageEntity sage) {
        for (SageCavalryEntity rider : owned(level, sage.m_20148_())) {
            rider.setCavalryTier(CavalryTier.PHASE_TWO);
            SageCavalryHorseEntity horse = rider.pairedHorse();
            if (horse != null) horse.setCavalryTier(CavalryTier.PHASE_TWO);
        }
    }

    public static void dismissOwned(ServerLevel level, UUID owner) {
        List<LivingEntity> bodies = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SageCavalryEntity rider && owner.equals(rider.getOwnerId())
                    || entity instanceof SageCavalryHorseEntity horse && owner.equals(horse.getOwnerId())) {
                bodies.add((LivingEntity) entity);
            }
        }
        for (LivingEntity body : bodies) dismissPair(body);
    }

    /** The statue that carries a cavalry body: the rider itself, or the rider on a horse. */
    @Nullable
    public static StatueEntity statueBody(Entity entity) {
        if (entity instanceof StatueEntity statue) return statue;
        if (entity instanceof SageCavalryHorseEntity horse) {
            if (horse.m_146895_() instanceof SageCavalryEntity rider) return rider;
            return horse.pairedRider();
        }
        return null;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static List<SageCavalryEntity> owned(ServerLevel level, UUID owner) {
        List<SageCavalryEntity> riders = new ArrayList<>();
        if (owner == null) return riders;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SageCavalryEntity rider && owner.equals(rider.getOwnerId())
                    && rider.m_6084_() && !rider.isDismissing()) {
                riders.add(rider);
            }
        }
        return riders;
    }

    private static CavalryTier playerTier(Player owner) {
        return SageAccessoryRules.hasRobe(owner) ? CavalryTier.PHASE_TWO : CavalryTier.PHASE_ONE;
    }

    /**
     * A mounted single body, not yet in the level: spawn profile and owner first, then position,
     * spawn finalisation and tier, and the AWAKENING state last. A null tier keeps the entity's
     * own default.
     */
    @Nullable
    private static SageCavalryEntity create(ServerLevel level, @Nullable LivingEntity owner, Vec3 position, float yaw,
                                            @Nullable CavalryTier tier) {
        SageCavalryEntity rider = ModEntities.SAGE_CAVALRY.get().m_20615_(level);
        if (rider == null) return null;
        rider.configureSpawnProfile(owner == null ? StatueSpawnProfile.UNBOUND : StatueSpawnProfile.OWNER_BOUND, owner);
        rider.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
        rider.m_6518_(level, level.m_6436_(rider.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        if (tier != null) rider.setCavalryTier(tier);
        rider.lockSummonYaw(yaw);
        rider.setState(StatueEntityState.AWAKENING);
        return rider;
    }

    /**
     * A player's cavalry, not yet in the level. Lifetime -1 is the default player summon lifetime
     * (capped at {@link StatueFocusSummoner#PLAYER_SERVANT_LIFETIME}), 0 is none, a positive value
     * is that many ticks.
     */
    @Nullable
    private static SageCavalryEntity preparePlayer(ServerLevel level, Player owner, Vec3 position, float yaw,
                                                   CavalryTier tier, int lifetime, int buffLevel) {
        if (lifetime < -1) return null;
        SageCavalryEntity rider = create(level, owner, position, yaw, tier == null ? playerTier(owner) : tier);
        if (rider == null) return null;
        applyLifetime(rider, owner, lifetime < 0
                ? Math.max(1, Math.min(StatueFocusSummoner.PLAYER_SERVANT_LIFETIME, MobUtil.getSummonLifespan(level)))
                : lifetime);
        StatueFocusSummoner.applyPlayerBuff(rider, owner, buffLevel);
        return rider;
    }

    private static void applyLifetime(SageCavalryEntity rider, @Nullable LivingEntity owner, int lifetime) {
        if (lifetime > 0) {
            SageAccessoryRules.applySummonLifetime(rider, owner, lifetime);
        } else {
            rider.setHasLifespan(false);
            rider.setLifespan(0);
        }
    }

    /** Adds the prepared cavalry when the spawn check passes; otherwise it is discarded. */
    private static boolean add(ServerLevel level, SageCavalryEntity rider) {
        if (!level.m_45756_(rider, rider.m_20191_()) || !level.m_7967_(rider)) {
            rider.m_146870_();
            return false;
        }
        return true;
    }

    /** The mounted body's box standing on this ground is loaded, inside the border and free of blocks. */
    private static boolean bodyFits(ServerLevel level, Vec3 ground) {
        AABB box = new AABB(ground.f_82479_ - BODY_HALF_WIDTH, ground.f_82480_ + 0.01D, ground.f_82481_ - BODY_HALF_WIDTH,
                ground.f_82479_ + BODY_HALF_WIDTH, ground.f_82480_ + BODY_HEIGHT, ground.f_82481_ + BODY_HALF_WIDTH);
        return AxisCombatGeometry.loaded(level, box) && level.m_6857_().m_61935_(box) && level.m_45772_(box);
    }

    private static float yawTowards(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        if (dx * dx + dz * dz < 1.0E-6D) return 0.0F;
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
    }
}
