/*
 * A meteor projectile that flies, sometimes homes in on a target, and on impact deals a direct
 * hit, falloff splash damage and a percent-of-max-health true damage share, then sends an impact
 * packet to nearby players. Each server tick m_8119_ checks the owner and the lifetime, re-aims
 * finale meteors, ramps formation speed and runs guide before the parent tick. hitDetection either
 * defers to the parent or, in starfall flight, sweeps straight toward a fixed landing point. The
 * configure methods are meant to run on the server after construction. State reaches clients
 * through spawn data and one synced landing tag, and reaches saves through m_7380_ and m_7378_.
 */
package com.renvivel.goeticlegacy.common.entity.meteor;

import com.Polarice3.Goety.common.entities.projectiles.SpellHurtingProjectile;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageStunPolicy;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.FinaleMeteorTracking;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallCombatRules;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPlayerCast;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallTerrain;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutionScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolOrigin;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyHitRules;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.meteor.PacketMeteorImpact;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public final class MeteorEntity extends SpellHurtingProjectile implements IEntityAdditionalSpawnData {
    /**
     * Server-side landing point, set only by configureBossLanding, readSpawnData or m_7378_. In
     * starfall flight it is the point where hitDetection forces the ground hit.
     */
    private Vec3 bossLanding;
    /**
     * Synced compound that stays empty until publishTrackedLanding writes X/Y/Z, so bossLanding()
     * can tell "never tracked" from a real point.
     */
    private static final EntityDataAccessor<CompoundTag> TRACKED_LANDING = SynchedEntityData.m_135353_(
            MeteorEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Persistent-data flag that switches hitDetection from the parent's detection to the landing
     * sweep.
     */
    private static final String STARFALL_FLIGHT = "StarfallTerrainFlight";
    /**
     * Filled only on the receiving side of spawn data, from the owner UUID that writeSpawnData
     * sends when a landing exists.
     */
    private UUID sageVisualOwner;
    /**
     * Game time at construction. Lifetime, formation ramp and the spawn packet all measure age
     * against it, and spawn data and saves overwrite it so every copy agrees on the age.
     */
    private long born;

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TRACKED_LANDING, new CompoundTag());
    }

    /**
     * Replaces the whole synced tag rather than editing it, so the new value is what gets synced.
     */
    private void publishTrackedLanding(Vec3 point) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("X", point.f_82479_);
        tag.m_128347_("Y", point.f_82480_);
        tag.m_128347_("Z", point.f_82481_);
        this.f_19804_.m_135381_(TRACKED_LANDING, tag);
    }

    /**
     * The flight flag is set only when configureBossLanding actually accepted the point, so a
     * rejected point leaves the meteor on the parent's hit detection.
     */
    public void configureStarfallLanding(Vec3 point) {
        this.configureBossLanding(point);
        if (!this.m_9236_().f_46443_ && this.bossLanding != null) {
            this.getPersistentData().m_128379_(STARFALL_FLIGHT, true);
        }
    }
    /**
     * An absent key reads as false, so meteors never configured for starfall use the default path.
     */
    private boolean starfallFlight() {
        return this.getPersistentData().m_128471_(STARFALL_FLIGHT);
    }

    /**
     * A point is accepted only on the server, only if it is non-null and finite, and only for a
     * SageEntity owner or for a ServerPlayer owner whose persistent data carries
     * PlayerStarfallRain; && binds tighter than ||, so that flag is checked only for players. A
     * rejected point leaves the previous value in place.
     */
    public void configureBossLanding(Vec3 point) {
        if (!this.m_9236_().f_46443_ && (this.m_19749_() instanceof SageEntity
                || this.m_19749_() instanceof ServerPlayer
                        && this.getPersistentData().m_128471_("PlayerStarfallRain"))
                && point != null && Double.isFinite(point.m_82556_())) {
            this.bossLanding = point;
        }
    }

    /**
     * Once the synced tag holds X, it wins over the local field, so clients see finale re-aims;
     * before that the local value from spawn data or configuration is returned, which may be null.
     */
    public Vec3 bossLanding() {
        CompoundTag tag = this.f_19804_.m_135370_(TRACKED_LANDING);
        return tag.m_128441_("X")
                ? new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"))
                : this.bossLanding;
    }

    public UUID sageVisualOwner() {
        return this.sageVisualOwner;
    }

    /**
     * Equals the splash radius, which is 0 until configureCombat, spawn data or a save sets it.
     */
    public double landingDangerRadius() {
        return this.splashRadius;
    }

    /**
     * Base damage; direct hits use it plus getExtraDamage, and splash scales that same sum.
     */
    private float damage = 6.0F;
    /**
     * Age limit in ticks, checked against born each server tick; every setter caps it at 200.
     */
    private int lifetime = 40;
    /**
     * Set at the start of m_6532_; afterwards hit detection, travel and impact handling all return
     * early, so a meteor resolves at most one impact.
     */
    private boolean impacted;
    /**
     * Stays 0 unless the tier is 2 when enableTierTwoPercentDamage runs.
     */
    private float percentDamageScale;
    private int tier;
    private int burning;
    private int stunTicks;
    private double splashRadius;
    /**
     * Defaults to 0, which turns splash off; only configureCombat (0.5) or a loaded save turns it
     * on.
     */
    private double splashRatio;
    private UUID targetId;
    /**
     * Consecutive ticks the homing target has been hidden behind blocks; reset on any clear tick.
     */
    private int targetOcclusionTicks;
    /**
     * When true, guide keeps searching for a new target and drops targets that fall behind the
     * meteor's motion.
     */
    private boolean autoAcquire;
    private double formationCruiseSpeed;
    /**
     * The target is dropped on the fourth blocked tick in a row, when the counter exceeds 3.
     */
    private static final int HOMING_OCCLUSION_GRACE_TICKS = 3;
    /**
     * findTarget ray-tests at most this many of the best-scored candidates.
     */
    private static final int MAX_LINE_OF_SIGHT_CANDIDATES = 3;

    /**
     * Must run after the tier is set; configureCombat sets the tier but also resets this scale to
     * 0. Example: tier 2 with scale 1.5 gives 1.0, tier 2 with NaN gives 0, and tier 1 always
     * gives 0.
     */
    public void enableTierTwoPercentDamage(float scale) {
        this.percentDamageScale = this.tier == 2 && Float.isFinite(scale)
                ? Math.max(0.0F, Math.min(1.0F, scale)) : 0.0F;
    }

    /**
     * Keeps the current direction and starts at 18% of the cruise speed; m_8119_ ramps it to full
     * speed over the next ticks. A negative speed is stored as 0, which also disables that ramp.
     */
    public void formationLaunch(double speed) {
        this.formationCruiseSpeed = Math.max(0.0, speed);
        this.m_20256_(this.m_20184_().m_82541_().m_82490_(this.formationCruiseSpeed * 0.18));
    }
    public int visualTier() {
        return this.tier;
    }

    /**
     * Clamped to 0..200; 0 disables stun in damageTarget.
     */
    public void setStunTicks(int ticks) {
        this.stunTicks = Math.max(0, Math.min(200, ticks));
    }

    /**
     * Tier is clamped to 0..2, radius to 0..8 and burning to at most 30. Duration adds 10 ticks
     * per unit, at most 16 units, onto the current lifetime, capped at 200: from the default 40,
     * duration 5 gives 90 and duration 20 gives 200. The target is kept only if it is alive and
     * passes canGuideTowards, which is judged against the owner set at this moment.
     */
    public void configureCombat(int tier, double radius, int burning, int duration,
            LivingEntity target) {
        this.tier = Math.max(0, Math.min(2, tier));
        this.percentDamageScale = 0.0F;
        this.splashRadius = Math.max(0.0, Math.min(8.0, radius));
        this.splashRatio = 0.5;
        this.burning = Math.min(30, burning);
        this.lifetime = Math.min(200, this.lifetime + Math.min(16, duration) * 10);
        this.targetId = target != null && target.m_6084_() && this.canGuideTowards(target)
                ? target.m_20148_() : null;
    }

    public void configureLifetime(int ticks) {
        this.lifetime = Math.max(1, Math.min(200, ticks));
    }

    public void configureDebugLifetime(int ticks) {
        this.configureLifetime(ticks);
    }

    /**
     * A Sage-owned meteor hits living candidates only if they pass m_271807_, fail m_20365_
     * against the sage and are AxisCombatGeometry enemies. A finale-marked meteor further needs a
     * live finale target and sage.m_6779_; any other sage meteor uses isValidCombatTarget. Splash,
     * hitDetection and homing all share this filter.
     */
    @Override
    protected boolean m_5603_(Entity candidate) {
        if (this.m_19749_() instanceof SageEntity sage
                && candidate instanceof LivingEntity living) {
            return candidate.m_271807_()
                    && !candidate.m_20365_(sage)
                    && AxisCombatGeometry.enemy(sage, living)
                    && (FinaleMeteorTracking.marked(this)
                            ? FinaleMeteorTracking.target(this) != null
                                    && sage.m_6779_(living)
                            : sage.isValidCombatTarget(living));
        }
        // Player starfall rain applies the same owner checks, then lets StarfallPlayerCast decide;
        // any other owner falls back to the parent rule.
        if (this.getPersistentData().m_128471_("PlayerStarfallRain")
                && candidate instanceof LivingEntity livingCandidate
                && this.m_19749_() instanceof LivingEntity owner) {
            return candidate.m_271807_() && !candidate.m_20365_(owner)
                    && AxisCombatGeometry.enemy(owner, livingCandidate)
                    && StarfallPlayerCast.permitsDamage(owner, livingCandidate);
        }
        return super.m_5603_(candidate);
    }

    /**
     * Runs one immediate 10-degree cone search from the caster's eye and keeps any existing
     * target. Later searches in guide use the wider per-tier cones from the meteor itself.
     */
    public void enableAutoAcquisition(Vec3 eye, Vec3 look, int range) {
        this.autoAcquire = true;
        if (this.targetId == null) {
            LivingEntity target = this.findTarget(eye, look, range, 10.0);
            if (target != null) {
                this.targetId = target.m_20148_();
            }
        }
    }

    /**
     * Sage- and statue-owned meteors never home on players, even where m_5603_ would let them hit
     * one.
     */
    private boolean canGuideTowards(LivingEntity target) {
        return this.m_5603_(target)
                && (!(target instanceof Player)
                        || !(this.m_19749_() instanceof SageEntity)
                                && !(this.m_19749_() instanceof StatueEntity));
    }

    /**
     * Returns null for a near-zero direction or a non-positive angle. The search box runs along
     * the cone axis, inflated by range·sin(angle)+1.5: range 24 at 30° gives 13.5.
     * MeteorGeometry.targetScore ranks the candidates, with cos(angle) (0.866 at 30°) passed as
     * the minimum alignment.
     */
    private LivingEntity findTarget(Vec3 origin, Vec3 direction, double range, double halfAngleDegrees) {
        if (direction.m_82556_() < 1.0E-8 || halfAngleDegrees <= 0.0) {
            return null;
        }
        Vec3 forward = direction.m_82541_();
        double radians = Math.toRadians(halfAngleDegrees);
        double width = range * Math.sin(radians) + 1.5;
        double minAlignment = Math.cos(radians);
        AABB search = new AABB(origin, origin.m_82549_(forward.m_82490_(range))).m_82400_(width);
        LivingEntity[] best = new LivingEntity[MAX_LINE_OF_SIGHT_CANDIDATES];
        double[] scores = new double[MAX_LINE_OF_SIGHT_CANDIDATES];
        // Infinite starting scores let the first finite scores fill the slots; a candidate scoring
        // infinity never enters the list.
        Arrays.fill(scores, Double.POSITIVE_INFINITY);
        // Keep the lowest-scoring candidates in ascending order.
        for (LivingEntity candidate : this.m_9236_().m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_() && this.canGuideTowards(entity))) {
            double score = MeteorGeometry.targetScore(origin, forward,
                    candidate.m_20191_().m_82399_(), range, minAlignment);
            // Insertion into a sorted array of three: lower scores shift the rest down one slot
            // and the last one falls off.
            for (int i = 0; i < best.length; i++) {
                if (score < scores[i]) {
                    for (int j = best.length - 1; j > i; j--) {
                        best[j] = best[j - 1];
                        scores[j] = scores[j - 1];
                    }
                    best[i] = candidate;
                    scores[i] = score;
                    break;
                }
            }
        }
        // The best three are ray-tested in order and the first with a clear line wins. If all
        // three are blocked the result is null, even when further candidates exist; an empty slot
        // means the list ran out.
        for (LivingEntity candidate : best) {
            if (candidate == null) {
                return null;
            }
            if (this.m_9236_().m_45547_(new ClipContext(origin, candidate.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_()
                            == HitResult.Type.MISS) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Runs on the server only. Searches happen when (game time + entity id) mod 5 is 0, so meteors
     * launched together search on different ticks: time 100 with id 7 gives 2 and no search. Cone
     * half-angles are 20°, 30° and 40° for tiers 0, 1 and 2.
     */
    private void guide() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (this.targetId == null && this.autoAcquire
                && Math.floorMod(server.m_46467_() + this.m_19879_(), 5) == 0) {
            double angle = switch (this.tier) {
                case 1 -> 30.0;
                case 2 -> 40.0;
                default -> 20.0;
            };
            LivingEntity target = this.findTarget(this.m_20182_(), this.m_20184_(), 24.0, angle);
            if (target != null) {
                this.targetId = target.m_20148_();
            }
        }
        if (this.targetId == null) {
            return;
        }
        // The target is dropped if it is gone, not living, dead, no longer guidable, or more than
        // 64 blocks away; squared distances are compared against 4096.
        Entity target = server.m_8791_(this.targetId);
        if (!(target instanceof LivingEntity living) || !living.m_6084_()
                || !this.canGuideTowards(living) || this.m_20280_(target) > 64.0 * 64.0) {
            this.targetId = null;
            return;
        }
        Vec3 aim = target.m_20191_().m_82399_();
        // With auto-acquire on, any target behind the motion (dot product ≤ 0) is dropped,
        // including one supplied by configureCombat.
        if (this.autoAcquire && this.m_20184_().m_82526_(aim.m_82546_(this.m_20182_())) <= 0.0) {
            this.targetId = null;
            return;
        }
        // While the line to the target is blocked the meteor keeps flying straight without
        // steering, and loses the target only after the grace ticks run out.
        if (this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), aim,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_()
                        != HitResult.Type.MISS) {
            if (++this.targetOcclusionTicks > HOMING_OCCLUSION_GRACE_TICKS) {
                this.targetId = null;
            }
            return;
        }
        this.targetOcclusionTicks = 0;
        // The most the motion may turn per tick is 5°, 8° or 12° by tier; MeteorGeometry.steer
        // applies it toward the target's box centre.
        double maxTurn = switch (this.tier) {
            case 1 -> Math.toRadians(8.0);
            case 2 -> Math.toRadians(12.0);
            default -> Math.toRadians(5.0);
        };
        this.m_20256_(MeteorGeometry.steer(this.m_20184_(),
                aim.m_82546_(this.m_20182_()), maxTurn));
        this.f_19812_ = true;
    }

    /**
     * The owner is never damaged. MeteorDamageRules splits a percent share into a pure part and an
     * ordinary part, using max health (0 for non-living targets), tier, scale, direct flag and
     * whether the owner is a Player.
     */
    private void damageTarget(Entity target, float amount, boolean direct) {
        if (target == this.m_19749_()) {
            return;
        }
        MeteorDamageRules.Percent components = MeteorDamageRules.percent(
                target instanceof LivingEntity living ? living.m_21233_() : 0.0,
                this.tier, this.percentDamageScale, direct,
                this.m_19749_() instanceof Player);
        float percent = (float) components.pure();
        // Player starfall rain replaces the pure share with 2% of max health times the hit
        // fraction times the potency multiplier, and adds no ordinary share. Splash fraction is
        // amount over full damage: 3 of 6 gives 0.5, so a target with 100 max health takes
        // 1·multiplier. Potency is read only when the key holds an int tag (type 3); otherwise it
        // is 0.
        if (this.getPersistentData().m_128471_("PlayerStarfallRain")
                && target instanceof LivingEntity starfallTarget) {
            double factor = direct ? 1.0
                    : this.damage + this.getExtraDamage() > 0.0F
                            ? amount / (this.damage + this.getExtraDamage()) : 0.0;
            int potency = this.getPersistentData().m_128425_("PlayerStarfallPotency", 3)
                    ? StarfallCombatRules.clampPlayerPotency(
                            this.getPersistentData().m_128451_("PlayerStarfallPotency")) : 0;
            percent = (float) (starfallTarget.m_21233_() * 0.02
                    * Math.max(0.0, Math.min(1.0, factor))
                    * StarfallCombatRules.playerTrueMultiplier(potency));
        } else {
            amount += (float) components.ordinary();
        }
        GeomancyCastContext cast = GeomancyCastContext.read(this.getPersistentData());
        DamageSource source = ModDamageTypes.meteor(this.m_9236_().m_9598_(), this, this.m_19749_());
        // Ordinary damage needs a positive amount. It goes through GeomancyDamage when a cast
        // context exists and the target is living, and through m_6469_ otherwise.
        boolean accepted = amount > 0.0F && (cast != null && target instanceof LivingEntity hurtTarget
                ? GeomancyDamage.hurt(hurtTarget, source, amount, cast,
                        this.getPersistentData())
                : target.m_6469_(source, amount));
        // True damage is applied whether or not the ordinary hit was accepted, but only on the
        // server and only to living targets.
        if (percent > 0.0F && this.m_9236_() instanceof ServerLevel server
                && target instanceof LivingEntity trueDamageTarget) {
            TrueDamageUtils.applyForcedDamage(server, trueDamageTarget,
                    ModDamageTypes.meteorPercent(this.m_9236_().m_9598_(), this, this.m_19749_()),
                    percent);
        }
        // Burning and stun need an accepted ordinary hit.
        if (accepted) {
            if (this.burning > 0) {
                target.m_20254_(this.burning);
            }
            if (this.stunTicks > 0 && target instanceof LivingEntity stunnedTarget) {
                SageStunPolicy.applyHit(this.m_19749_(), stunnedTarget, this.stunTicks, cast);
            }
        }
    }

    /**
     * Does nothing when radius or ratio is 0. The origin is pushed 0.02 along the surface normal
     * so rays do not start inside the struck block.
     */
    private void splash(Entity direct, Vec3 normal) {
        if (this.splashRadius <= 0.0 || this.splashRatio <= 0.0) {
            return;
        }
        Vec3 origin = this.m_20182_().m_82549_(normal.m_82490_(0.02));
        for (LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(this.splashRadius),
                entity -> entity != direct && entity.m_6084_() && this.m_5603_(entity))) {
            // Distance is measured to the nearest point of the target's box, so large targets are
            // reached from farther away; the box query's corners, at or beyond the radius, are
            // skipped.
            Vec3 nearest = MeteorGeometry.closest(target.m_20191_(), origin);
            double distance = nearest.m_82554_(origin);
            if (distance >= this.splashRadius) {
                continue;
            }
            boolean visible;
            // Starfall meteors ask StarfallTerrain whether the blast reaches the target; others
            // need a clear ray to the box centre.
            if (this.starfallFlight() && this.m_9236_() instanceof ServerLevel server) {
                visible = StarfallTerrain.blastReaches(server, this, origin,
                        target.m_20191_().m_82399_(), 4.0);
            } else {
                BlockHitResult obstruction = this.m_9236_().m_45547_(new ClipContext(origin,
                        target.m_20191_().m_82399_(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                visible = obstruction.m_6662_() == HitResult.Type.MISS;
            }
            if (!visible) {
                continue;
            }
            // Linear falloff: base 6, ratio 0.5, radius 4 and distance 1 give 6·0.5·0.75 = 2.25.
            // The direct-hit entity was filtered out above, so it is not damaged twice.
            this.damageTarget(target,
                    (float) ((this.damage + this.getExtraDamage()) * this.splashRatio
                            * (1.0 - distance / this.splashRadius)),
                    false);
        }
    }

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super((EntityType) type, level);
        // born comes from the level time at creation; spawn data and saves may replace it later.
        this.born = level.m_46467_();
        this.m_20242_(true);
    }

    /**
     * Resets lifetime to 40, so call it before configureCombat or configureLifetime, or their
     * values are lost. A default METEOR geomancy context is written only on the server and only
     * when none exists, which keeps an earlier explicit configureGeomancy.
     */
    public void configure(float amount) {
        this.damage = amount;
        this.lifetime = 40;
        if (!this.m_9236_().f_46443_ && !this.getPersistentData().m_128441_(
                "goeticlegacy:geomancy_cast_v1")) {
            this.configureGeomancy(GeomancyCastContext.Source.METEOR,
                    GeomancyHitRules.UNCONFIGURED);
        }
    }

    /**
     * Takes the spell origin from whatever SpellExecutionScope currently reports.
     */
    public void configureGeomancy(GeomancyCastContext.Source source,
            GeomancyHitRules rules) {
        this.configureGeomancy(source, rules, SpellExecutionScope.current());
    }

    /**
     * A no-op on the client, even for a bad source; on the server only METEOR and THUNDERSTORM are
     * accepted. The caster is the owner if it is living, so set the owner first.
     */
    public void configureGeomancy(GeomancyCastContext.Source source,
            GeomancyHitRules rules, SpellSchoolOrigin origin) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (source != GeomancyCastContext.Source.METEOR
                && source != GeomancyCastContext.Source.THUNDERSTORM) {
            throw new IllegalArgumentException("invalid meteor source");
        }
        GeomancyCastContext.capture(source, GeomancyCastContext.Policy.STAR_FRACTURE,
                this.m_19749_() instanceof LivingEntity caster ? caster : null,
                rules, origin).write(this.getPersistentData());
    }

    public long born() {
        return this.born;
    }

    /**
     * Steps in order: owner validity, lifetime, finale re-aim, formation ramp, then homing; the
     * removal branches return before the parent tick runs.
     */
    @Override
    public void m_8119_() {
        this.f_36815_ = this.f_36814_ = this.f_36813_ = 0.0;
        // A meteor tied to an owner UUID dies once that owner is gone, dead or in another level. A
        // player-rain owner must be a live ServerPlayer; a sage owner must also still be in
        // PHASE_ONE or PHASE_TWO_PLACEHOLDER.
        if (!this.m_9236_().f_46443_
                && this.getPersistentData().m_128403_("AxisSageMeteorOwner")
                && this.m_9236_() instanceof ServerLevel server) {
            Entity owner = server.m_8791_(this.getPersistentData().m_128342_("AxisSageMeteorOwner"));
            boolean valid = this.getPersistentData().m_128471_("PlayerStarfallRain")
                    ? owner instanceof ServerPlayer player
                            && player.m_6084_() && !player.m_213877_()
                    : owner instanceof SageEntity sage
                            && sage.m_6084_() && !sage.m_213877_()
                            && (sage.currentPhase() == SagePhase.PHASE_ONE
                                    || sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER);
            if (!valid || owner.m_9236_() != this.m_9236_()) {
                this.m_146870_();
                return;
            }
        }
        // Born at 1000 with lifetime 40, the meteor is removed on the tick when game time reaches
        // 1040.
        if (!this.m_9236_().f_46443_
                && this.m_9236_().m_46467_() - this.born >= this.lifetime) {
            this.m_146870_();
            return;
        }
        // A finale meteor whose player target is gone is removed. Every 5 ticks it re-aims at the
        // ground under the player, which requires an already configured landing.
        if (!this.m_9236_().f_46443_ && FinaleMeteorTracking.marked(this)) {
            ServerPlayer player = FinaleMeteorTracking.target(this);
            if (player == null) {
                this.m_146870_();
                return;
            }
            if (this.f_19797_ % 5 == 0) {
                Vec3 point = FinaleMeteorTracking.ground(this, player);
                if (point == null || this.bossLanding == null) {
                    this.m_146870_();
                    return;
                }
                this.configureStarfallLanding(point);
                this.publishTrackedLanding(point);
                // Fall is fixed at 2 per tick, and the horizontal speed closes the gap over that
                // many ticks. At height 100 with ground at 64, fall is 18, so a 9-block gap gives
                // 0.5 per tick and arrival after 36 blocks of drop.
                double fall = Math.max(1.0, (this.m_20186_() - point.f_82480_) / 2.0);
                this.m_20334_((point.f_82479_ - this.m_20185_()) / fall, -2.0,
                        (point.f_82481_ - this.m_20189_()) / fall);
            }
        }
        // Runs on both sides, since spawn data carries born and the cruise speed. The factor is
        // 0.18+0.82·t² with t = (age+1)/6: about 0.20 at age 0, full speed from age 5.
        if (this.formationCruiseSpeed > 0.0) {
            double t = Math.min(1.0, Math.max(0.0,
                    (this.m_9236_().m_46467_() - this.born + 1L) / 6.0));
            this.m_20256_(this.m_20184_().m_82541_()
                    .m_82490_(this.formationCruiseSpeed * (0.18 + 0.82 * t * t)));
        }
        if (!this.m_9236_().f_46443_) {
            this.guide();
        }
        super.m_8119_();
    }

    /**
     * Runs on the server only and never after impact. Starfall flight requires a server level, a
     * landing and downward motion, and removes the meteor otherwise.
     */
    @Override
    public void hitDetection() {
        if (this.m_9236_().f_46443_ || this.impacted) {
            return;
        }
        if (!this.starfallFlight()) {
            super.hitDetection();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)
                || this.bossLanding == null || this.m_20184_().f_82480_ >= 0.0) {
            this.m_146870_();
            return;
        }
        Vec3 from = this.m_20182_();
        // When this tick's step would reach the landing height, the segment ends exactly at the
        // landing point: at y 66 moving -3 toward a landing at 64, the end is 63, so it snaps.
        // Drift therefore never moves where the meteor lands.
        Vec3 end = from.m_82549_(this.m_20184_());
        boolean landing = end.f_82480_ <= this.bossLanding.f_82480_;
        if (landing) {
            end = this.bossLanding;
        }
        // If the swept area is not loaded the meteor is removed rather than flying through
        // unloaded terrain.
        if (!AxisCombatGeometry.loaded(server, new AABB(from, end).m_82400_(0.2))) {
            this.m_146870_();
            return;
        }
        // Only entities that pass m_5603_, in a 1.0-inflated box, are tested along the segment;
        // the ground counts only at the landing height.
        HitResult hit = ProjectileUtil.m_37304_(server, this, from, end,
                new AABB(from, end).m_82400_(1.0), this::m_5603_);
        // With no entity in the way, a landing becomes a block hit on the upward face of the block
        // below the landing point.
        if (hit == null && landing) {
            hit = new BlockHitResult(this.bossLanding, Direction.UP,
                    BlockPos.m_274446_(this.bossLanding).m_7495_(), false);
        }
        if (hit != null) {
            // If the Forge impact event is cancelled on a landing, the meteor is removed; a
            // cancelled mid-air entity hit lets it keep flying.
            if (ForgeEventFactory.onProjectileImpact(this, hit)) {
                if (landing) {
                    this.m_146870_();
                }
            } else {
                this.m_6532_(hit);
            }
        }
    }

    @Override
    public void travel() {
        // Skipped once removed or impacted, so the meteor does not move past its contact point.
        if (!this.m_213877_() && !this.impacted) {
            super.travel();
        }
    }

    public void trailParticle() {}

    protected boolean m_5931_() {
        return false;
    }

    protected float m_6884_() {
        return 1.0F;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Always returns false, so the meteor never accepts damage.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * Runs on the server only, for a non-miss hit, and at most once. impacted is set first, so
     * anything reached during splash or damage cannot start a second impact.
     */
    protected void m_6532_(HitResult hit) {
        if (this.m_9236_().f_46443_ || this.impacted
                || hit.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        this.impacted = true;
        Vec3 incoming = this.m_20184_();
        // Block hits use the struck face's normal; entity hits use the reversed direction of
        // motion.
        Vec3 normal = hit instanceof BlockHitResult block
                ? Vec3.m_82528_(block.m_82434_().m_122436_())
                : incoming.m_82541_().m_82490_(-1.0);
        Vec3 contact = hit instanceof EntityHitResult entityHit
                ? MeteorGeometry.contact(entityHit.m_82443_().m_20191_(), this.m_20182_(), incoming)
                : hit.m_82450_();
        // The contact point is applied before splash because splash measures from the meteor's own
        // position.
        this.m_146884_(contact);
        this.splash(hit instanceof EntityHitResult e ? e.m_82443_() : null, normal);
        if (hit instanceof EntityHitResult hitEntity) {
            this.damageTarget(hitEntity.m_82443_(), this.damage + this.getExtraDamage(), true);
        }
        // The packet reaches players within 128 blocks of the contact in the same dimension and
        // carries everything clients need for the impact: time, contact, normal, motion, block
        // flag, tier and radius.
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() ->
                new PacketDistributor.TargetPoint(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        128.0, this.m_9236_().m_46472_())),
                new PacketMeteorImpact(this.m_9236_().m_46472_().m_135782_(), this.m_20148_(),
                        this.m_9236_().m_46467_(), contact, normal, incoming,
                        hit instanceof BlockHitResult, this.tier, (float) this.splashRadius));
        MeteorSounds.playImpact(this.m_9236_(), contact);
        this.m_146870_();
    }

    /**
     * Builds the spawn packet through NetworkHooks so writeSpawnData and readSpawnData carry the
     * extra fields.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * The field order here must match readSpawnData exactly: tier, born, motion, cruise speed,
     * then the landing block with its radius, then the owner block. Radius and owner are sent only
     * when a landing exists.
     */
    public void writeSpawnData(FriendlyByteBuf buf) {
        buf.writeByte(this.tier);
        buf.writeLong(this.born);
        buf.writeDouble(this.m_20184_().f_82479_);
        buf.writeDouble(this.m_20184_().f_82480_);
        buf.writeDouble(this.m_20184_().f_82481_);
        buf.writeDouble(this.formationCruiseSpeed);
        buf.writeBoolean(this.bossLanding != null);
        if (this.bossLanding != null) {
            buf.writeDouble(this.bossLanding.f_82479_);
            buf.writeDouble(this.bossLanding.f_82480_);
            buf.writeDouble(this.bossLanding.f_82481_);
            buf.writeDouble(this.splashRadius);
        }
        UUID owner = this.bossLanding != null && this.m_19749_() instanceof LivingEntity caster
                ? caster.m_20148_() : null;
        buf.writeBoolean(owner != null);
        if (owner != null) {
            buf.m_130077_(owner);
        }
    }

    public void readSpawnData(FriendlyByteBuf buf) {
        // Every value is clamped or checked on arrival. A landing that is not finite, or whose
        // radius falls outside 0..8, is dropped as a pair, but its bytes are still read so later
        // fields stay aligned.
        this.tier = Math.max(0, Math.min(2, buf.readUnsignedByte()));
        this.born = buf.readLong();
        this.m_20334_(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.formationCruiseSpeed = Math.max(0.0, buf.readDouble());
        if (buf.readBoolean()) {
            Vec3 point = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            double radius = buf.readDouble();
            if (Double.isFinite(point.m_82556_()) && Double.isFinite(radius)
                    && radius >= 0.0 && radius <= 8.0) {
                this.bossLanding = point;
                this.splashRadius = radius;
            }
        }
        // The owner block is read only if bytes remain and a full 16-byte UUID is present;
        // otherwise sageVisualOwner stays null.
        boolean hasOwner = buf.isReadable() && buf.readBoolean();
        this.sageVisualOwner = hasOwner && buf.readableBytes() >= 16
                ? buf.m_130259_() : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Keys written here must match the ones m_7378_ reads; born, damage and lifetime are
        // written after the parent's save.
        tag.m_128350_("MeteorPercentScale", this.percentDamageScale);
        tag.m_128379_("MeteorImpacted", this.impacted);
        if (this.bossLanding != null) {
            CompoundTag landing = new CompoundTag();
            landing.m_128347_("X", this.bossLanding.f_82479_);
            landing.m_128347_("Y", this.bossLanding.f_82480_);
            landing.m_128347_("Z", this.bossLanding.f_82481_);
            tag.m_128365_("SageLandingPresentation", landing);
        }
        tag.m_128347_("FormationCruiseSpeed", this.formationCruiseSpeed);
        tag.m_128405_("MeteorTier", this.tier);
        tag.m_128405_("MeteorBurning", this.burning);
        tag.m_128405_("MeteorStun", this.stunTicks);
        tag.m_128347_("MeteorRadius", this.splashRadius);
        tag.m_128347_("MeteorRatio", this.splashRatio);
        if (this.targetId != null) {
            tag.m_128362_("MeteorTarget", this.targetId);
        }
        tag.m_128379_("MeteorAutoAcquire", this.autoAcquire);
        tag.m_128405_("MeteorTargetOcclusionTicks", this.targetOcclusionTicks);
        super.m_7380_(tag);
        tag.m_128356_("MeteorBorn", this.born);
        tag.m_128350_("MeteorDamage", this.damage);
        tag.m_128405_("MeteorLife", this.lifetime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Cleared first so a save without a valid landing leaves none. Types 10 and 6 are the NBT
        // ids for compound and double.
        this.bossLanding = null;
        if (tag.m_128425_("SageLandingPresentation", 10)) {
            CompoundTag landing = tag.m_128469_("SageLandingPresentation");
            if (landing.m_128425_("X", 6) && landing.m_128425_("Y", 6)
                    && landing.m_128425_("Z", 6)) {
                Vec3 point = new Vec3(landing.m_128459_("X"), landing.m_128459_("Y"),
                        landing.m_128459_("Z"));
                if (Double.isFinite(point.m_82556_())) {
                    this.bossLanding = point;
                }
            }
        }
        this.formationCruiseSpeed = Math.max(0.0, tag.m_128459_("FormationCruiseSpeed"));
        // The tier is read before the percent scale because enableTierTwoPercentDamage zeroes the
        // scale unless the tier is already 2.
        this.tier = Math.max(0, Math.min(2, tag.m_128451_("MeteorTier")));
        this.enableTierTwoPercentDamage(tag.m_128457_("MeteorPercentScale"));
        this.impacted = tag.m_128471_("MeteorImpacted");
        // Values are clamped to the same ranges the setters use. The occlusion counter is capped
        // at the grace limit, so a loaded target is at most one blocked tick from being dropped.
        this.burning = Math.max(0, Math.min(30, tag.m_128451_("MeteorBurning")));
        this.stunTicks = Math.max(0, Math.min(200, tag.m_128451_("MeteorStun")));
        this.splashRadius = Math.max(0.0, Math.min(8.0, tag.m_128459_("MeteorRadius")));
        this.splashRatio = Math.max(0.0, Math.min(1.0, tag.m_128459_("MeteorRatio")));
        this.targetId = tag.m_128403_("MeteorTarget") ? tag.m_128342_("MeteorTarget") : null;
        this.autoAcquire = tag.m_128471_("MeteorAutoAcquire");
        this.targetOcclusionTicks = Math.max(0, Math.min(
                HOMING_OCCLUSION_GRACE_TICKS, tag.m_128451_("MeteorTargetOcclusionTicks")));
        // Without a saved birth time the constructor's time stays, which restarts the age.
        if (tag.m_128441_("MeteorBorn")) {
            this.born = tag.m_128454_("MeteorBorn");
        }
        this.damage = Math.max(0.0F, tag.m_128457_("MeteorDamage"));
        // A missing MeteorLife reads as 0 and is raised to 1, so such a meteor expires on its
        // first server tick.
        this.lifetime = Math.max(1, Math.min(200, tag.m_128451_("MeteorLife")));
    }
}
