/*
 * Runs a summoned mounted spearman that exists either as one combined mounted body or as a rider
 * bound to a separate SageCavalryHorseEntity, and converts between those forms. While paired,
 * healing and damage on the server are routed to the horse, and the rider's health is copied from
 * the horse's health fraction. Each server tick may fold a qualifying horse into the single body
 * through absorbLegacyHorse. When the mounted single body falls, markDismounted restores archived
 * foot attributes and enters the awakening state instead of dying. Synced entity data carries
 * form, mount id, tier and summon projection to clients, and pair lifetime, dismissal and rider
 * death are delegated to SageCavalryService.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.statue.StatueCombatTuning;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpawnProfile;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreCavalry;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The mounted Sage Spearman: either one mounted body or a rider paired with a separate horse, dismounting when the mounted form is defeated. */
public final class SageCavalryEntity extends StatueEntity {
    /**
     * Synced flag for the one-body form; it selects the larger hitbox and, unless dismounted, the
     * mounted attribute set. It defaults to true in the data definitions.
     */
    private static final EntityDataAccessor<Boolean> SINGLE_BODY =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_135035_);
    /**
     * UUID of the separate paired horse; empty in single-body form and after clearPair.
     */
    private static final EntityDataAccessor<Optional<UUID>> MOUNT_ID =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Synced dismount flag; once set, pairedHorse returns null and usesMountedCombat is false.
     */
    private static final EntityDataAccessor<Boolean> DISMOUNTED =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Synced id of the CavalryTier, read back through CavalryTier.byId.
     */
    private static final EntityDataAccessor<Integer> CAVALRY_TIER =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Summon projection values are written only on the server by setSummonProjection or on load,
     * and are exposed to clients through the summon getters.
     */
    private static final EntityDataAccessor<Long> SUMMON_START =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<org.joml.Vector3f> SUMMON_ORIGIN =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Float> SUMMON_YAW =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> SUMMON_WINDOW =
            SynchedEntityData.m_135353_(SageCavalryEntity.class, EntityDataSerializers.f_135028_);

    /**
     * NBT keys for the pair state and summon projection; the load method reads the same keys back.
     */
    private static final String NBT_MOUNT = "CavalryMount";
    private static final String NBT_EXPIRES = "CavalryExpiresAt";
    private static final String NBT_PHASE = "CavalryBirthPhase";
    private static final String NBT_DISMOUNTED = "CavalryDismounted";
    private static final String NBT_TIER = "CavalryTier";
    private static final String NBT_SUMMON_START = "SummonStartGameTime";
    private static final String NBT_SUMMON_ORIGIN_X = "SummonOriginX";
    private static final String NBT_SUMMON_ORIGIN_Y = "SummonOriginY";
    private static final String NBT_SUMMON_ORIGIN_Z = "SummonOriginZ";
    private static final String NBT_SUMMON_YAW = "SummonYaw";
    private static final String NBT_SUMMON_WINDOW = "SummonWindowTicks";
    /**
     * UUID of the horse absorbed by absorbLegacyHorse, kept for saving and for consumedMountId.
     */
    private UUID consumedMount;
    /**
     * Saved data of the absorbed horse with its Passengers entry removed.
     */
    private CompoundTag legacyMountArchive = new CompoundTag();
    /**
     * The rider's foot attribute data archived before absorption, with effect-granted modifiers
     * stripped; markDismounted loads it back.
     */
    private ListTag legacyFootAttributes = new ListTag();

    /**
     * Game time set by setPair or setLease; useRemainingLifetime zeroes it.
     */
    private long expiresAt;
    private int birthPhase = 2;
    private CavalryTier cavalryTier = CavalryTier.PHASE_TWO;
    private SageCavalryMountedCombatGoal mountedCombat;
    /**
     * Values below 2 come from saves without a CavalryCombatVersion tag; syncMountedHealth and
     * absorbLegacyHorse then use the lower of both health fractions once and set this to 2.
     */
    private int combatVersion = 2;
    /**
     * Game time until which canRaiseCavalryShield is false; a shield-disabling hit sets it 100
     * ticks ahead.
     */
    private long shieldDisabledUntil;

    @Override
    protected boolean allowUnboundProfile() { return true; }

    /**
     * Adds the mounted combat goal at priority 1 after the inherited goals; until this runs the
     * field is null, and every user of it checks for null.
     */
    @Override protected void m_8099_() {
        super.m_8099_();
        mountedCombat = new SageCavalryMountedCombatGoal(this);
        this.f_21345_.m_25352_(1, mountedCombat);
    }

    /**
     * The move control is replaced here, and steer and stopCavalryMovement cast it back to
     * SageCavalryMoveControl.
     */
    public SageCavalryEntity(EntityType<? extends Owned> type, Level world) {
        super(type, world, StatueRole.SPEARMAN, true);
        this.f_21342_ = new SageCavalryMoveControl(this);
        m_274367_(1.0F);
        m_6210_();
    }

    /**
     * A paired horse that is not the current vehicle does not count; mounted combat needs either
     * the single body or actually riding a SageCavalryHorseEntity.
     */
    @Override public boolean usesMountedCombat() { return !isDismounted() && (singleBody() || this.m_20202_() instanceof SageCavalryHorseEntity); }
    @Override public boolean usesDedicatedCombat() { return true; }

    /**
     * Takes the current vehicle if its UUID equals mountId, otherwise looks mountId up in the
     * server level. The horse is returned only if it names this entity as rider and has the same
     * owner; on the client or after dismount the result is null.
     */
    @Nullable SageCavalryHorseEntity pairedHorse() {
        if (isDismounted() || !(this.m_9236_() instanceof ServerLevel level)) return null;
        Entity entity = this.m_20202_() instanceof SageCavalryHorseEntity mounted && mounted.m_20148_().equals(mountId()) ? mounted : mountId() == null ? null : level.m_8791_(mountId());
        return entity instanceof SageCavalryHorseEntity horse && this.m_20148_().equals(horse.riderId()) && Objects.equals(this.getOwnerId(), horse.getOwnerId()) ? horse : null;
    }
    /**
     * Keeps the rider's health at the horse's fraction of max. Example: horse 30 of 60 with rider
     * max 40 gives rider 20. A horse at 0 health leaves the rider unchanged.
     */
    void syncMountedHealth(SageCavalryHorseEntity horse) {
        if (isDismounted() || isDismissing() || !horse.m_6084_() || horse.isDismissing()) return;
        // Older data first lowers the horse to the smaller fraction, e.g. rider 0.5 and horse 0.8
        // puts the horse at 0.5 of its max.
        if (combatVersion < 2) {
            float proportion = Math.min(this.m_21223_() / this.m_21233_(), horse.m_21223_() / horse.m_21233_());
            horse.m_21153_(horse.m_21233_() * Math.max(0f, Math.min(1f, proportion)));
            combatVersion = 2;
        }
        if (horse.m_21223_() > 0f) this.m_21153_(this.m_21233_() * horse.m_21223_() / horse.m_21233_());
    }
    /**
     * Refill happens after markDismounted recomputes attributes, so health becomes the foot
     * maximum rather than the mounted one.
     */
    void mountedDefeated() {
        if (isDismounted() || isDismissing() || m_213877_()) return;
        markDismounted();
        this.m_21153_(this.m_21233_());
        this.f_19802_ = 20;
    }
    /**
     * Movement commands go to the horse only when paired and mounted. The cast matches
     * usesMountedCombat, which without singleBody requires the vehicle to be a
     * SageCavalryHorseEntity.
     */
    @Override public Mob playerMovementBody() { return singleBody() || !usesMountedCombat() ? this : (SageCavalryHorseEntity) this.m_20202_(); }
    /**
     * Stops the combat goal and both possible movers so neither the horse nor this body keeps
     * steering.
     */
    @Override public void cancelPlayerMovement() {
        super.cancelPlayerMovement();
        if (mountedCombat != null) mountedCombat.m_8041_();
        if (this.m_20202_() instanceof SageCavalryHorseEntity horse) horse.stopCavalryMovement();
        if (singleBody()) stopCavalryMovement();
    }
    /**
     * Returns true for the current vehicle and for any entity whose UUID equals mountId, on top of
     * the inherited rule.
     */
    @Override public boolean m_7307_(Entity entity) { return entity == this.m_20202_() || entity.m_20148_().equals(mountId()) || super.m_7307_(entity); }
    public boolean isNeutralSpawn() { return spawnProfile() == StatueSpawnProfile.UNBOUND; }

    /**
     * On the server the SageCavalryService lifetime check runs first and can skip the whole tick.
     * A live paired horse is then either absorbed into the single body or used to resync health,
     * before the inherited tick runs.
     */
    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_ && !isDismissing() && !SageCavalryService.preparePlayerLifetime(this)) return;
        if (!this.m_9236_().f_46443_ && m_6084_() && !isDismissing()) {
            SageCavalryHorseEntity horse = pairedHorse();
            // Absorption needs a live, non-dismissing horse, the service's world check and no
            // CoreGuards mark; the horse is unlinked and removed right after its state is copied.
            if (horse != null && horse.m_6084_() && !horse.isDismissing() && SageCavalryService.canAbsorbWorld(this, horse) && !CoreGuards.marked(this)) {
                absorbLegacyHorse(horse);
                horse.clearRider();
                horse.m_146870_();
            } else if (horse != null) syncMountedHealth(horse);
        }
        super.m_8119_();
        // Checked after the inherited tick so the goal stops as soon as it can no longer run.
        if (!this.m_9236_().f_46443_ && mountedCombat != null) mountedCombat.stopIfUnavailable();
        if (this.m_9236_().f_46443_ || m_213877_() || !m_6084_()) return;
        SageCavalryService.tickRider(this);
        // A paired rider copies the horse's yaw and body yaw, then looks at a valid target or
        // along the horse's heading.
        if (!singleBody() && usesMountedCombat()) {
            LivingEntity horse = (LivingEntity) this.m_20202_();
            this.m_146922_(horse.m_146908_());
            this.f_20883_ = horse.m_146908_();
            if (isValidCombatTarget(this.m_5448_())) this.m_21563_().m_24960_(this.m_5448_(), 12f, 10f);
            else this.m_5616_(horse.m_146908_());
        }
    }

    /**
     * Switches to the two-body form bound to the given horse, clears dismount and records lease
     * expiry and birth phase.
     */
    public void setPair(SageCavalryHorseEntity horse, long expiry, int phase) {
        this.f_19804_.m_135381_(SINGLE_BODY, false);
        this.f_19804_.m_135381_(MOUNT_ID, Optional.of(horse.m_20148_()));
        m_6210_();
        this.f_19804_.m_135381_(DISMOUNTED, false);
        this.expiresAt = expiry;
        this.birthPhase = phase;
    }

    /**
     * Server only; a null tier is ignored. A phase-two tier upgrades the statue if it is not yet
     * phase two, then attribute bases are recomputed.
     */
    public void setCavalryTier(CavalryTier tier) {
        if (this.m_9236_().f_46443_ || tier == null) return;
        this.cavalryTier = tier;
        this.f_19804_.m_135381_(CAVALRY_TIER, tier.id());
        if (tier.phaseTwo() && !phaseTwo()) upgradePhaseTwo(false);
        setConfigurableAttributes();
    }

    /**
     * Matches only when the tier's phase agrees with the requested one as well as the inherited
     * check.
     */
    @Override protected boolean enhancementMatches(boolean phaseTwo) { return super.enhancementMatches(phaseTwo) && cavalryTier().phaseTwo() == phaseTwo; }
    /**
     * Keeps the tier field and the synced tier in step with the player enhancement flag.
     */
    @Override protected void playerEnhancementFlag(boolean enhanced) {
        super.playerEnhancementFlag(enhanced);
        cavalryTier = enhanced ? CavalryTier.PHASE_TWO : CavalryTier.PHASE_ONE;
        f_19804_.m_135381_(CAVALRY_TIER, cavalryTier.id());
    }

    public CavalryTier cavalryTier() {
        return CavalryTier.byId(this.f_19804_.m_135370_(CAVALRY_TIER));
    }

    /**
     * Chooses among four value sets: mounted single body or rider, each in phase one or two. Phase
     * two holds if either the tier or the inherited phase flag says so, and a dismounted single
     * body uses rider values. Example speeds: single body phase two 0.38, rider phase one 0.30;
     * damage depends only on phase.
     */
    @Override public void setConfigurableAttributes() {
        super.setConfigurableAttributes();
        boolean phaseTwo = cavalryTier != null && cavalryTier.phaseTwo() || phaseTwo();
        boolean singleBody = singleBody() && !isDismounted();
        setBase(Attributes.f_22276_, singleBody
                ? (phaseTwo ? SageCombatTuning.configuredCavalryHorsePhaseTwoHealth() : SageCombatTuning.configuredCavalryHorseHealth())
                : phaseTwo ? SageCombatTuning.configuredCavalryRiderPhaseTwoHealth() : SageCombatTuning.configuredCavalryRiderHealth());
        setBase(Attributes.f_22284_, singleBody
                ? (phaseTwo ? SageCombatTuning.configuredCavalryHorsePhaseTwoArmor()
                : SageCombatTuning.configuredCavalryHorseArmor())
                : phaseTwo ? SageCombatTuning.configuredCavalryRiderPhaseTwoArmor()
                : SageCombatTuning.configuredCavalryRiderArmor());
        setBase(Attributes.f_22285_, singleBody
                ? (phaseTwo ? SageCombatTuning.configuredCavalryHorsePhaseTwoToughness()
                : SageCombatTuning.configuredCavalryHorseToughness())
                : phaseTwo ? SageCombatTuning.configuredCavalryRiderPhaseTwoToughness()
                : SageCombatTuning.configuredCavalryRiderToughness());
        setBase(Attributes.f_22279_, singleBody ? (phaseTwo ? 0.38 : 0.34) : phaseTwo ? 0.36 : 0.30);
        setBase(Attributes.f_22281_, phaseTwo ? SageCombatTuning.configuredCavalryRiderPhaseTwoDamage()
                : SageCombatTuning.configuredCavalryRiderDamage());
    }

    /**
     * Puts a fresh stack of the fixed item in the offhand; isShieldBearer only checks that the
     * offhand is not empty.
     */
    @Override protected void normalizeRoleEquipment() { this.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_)); }
    @Override public boolean isShieldBearer() { return !this.m_21206_().m_41619_(); }
    @Override public boolean keepsShieldDuringMainHandAction() { return true; }
    /** The shield can be raised while it is held and not on cooldown after being disabled. */
    public boolean canRaiseCavalryShield() { return isShieldBearer() && this.m_9236_().m_46467_() >= shieldDisabledUntil; }
    @Override public boolean m_21254_() { return false; }

    /**
     * While paired, healing goes to the horse scaled by the max health ratio, then the rider is
     * resynced. Example: rider max 40, horse max 80, heal 5 gives the horse 10. The first sync
     * also applies the one-time version reconciliation.
     */
    @Override public void m_5634_(float amount) {
        if (!this.m_9236_().f_46443_ && !isDismissing()) {
            SageCavalryHorseEntity horse = pairedHorse();
            if (horse != null && horse.m_6084_()) {
                syncMountedHealth(horse);
                horse.m_5634_(amount * horse.m_21233_() / this.m_21233_());
                syncMountedHealth(horse);
                return;
            }
        }
        super.m_5634_(amount);
    }

    /**
     * A dismissal source ends the pair through the service and deals no damage; while dismissing,
     * all damage is refused. With a live paired horse on the server, the horse takes the whole hit
     * and the rider's health only moves through syncMountedHealth; otherwise the shield may reduce
     * the amount first.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            SageCavalryService.dismissPair(this);
            return false;
        }
        if (isDismissing()) return false;
        SageCavalryHorseEntity horse = pairedHorse();
        if (!this.m_9236_().f_46443_ && horse != null && horse.m_6084_()) {
            syncMountedHealth(horse);
            return horse.m_6469_(source, amount);
        }
        return super.m_6469_(source, protectWithShield(source, amount));
    }

    /**
     * Reduces a hit only on the server, when the shield can be raised, an item has been in use for
     * at least 16 ticks and the state is BLOCKING or MELEE_ATTACK; sources in the excluded damage
     * tag or without a position pass unchanged.
     */
    float protectWithShield(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_ || amount <= 0f || !canRaiseCavalryShield() || !this.m_6117_()
                || this.m_21252_() < 16 || (state() != StatueEntityState.BLOCKING && state() != StatueEntityState.MELEE_ATTACK)
                || source.m_269533_(DamageTypeTags.f_276146_)) return amount;
        var origin = source.m_7270_();
        if (origin == null) return amount;
        // Horizontal direction to the source; a source straight above or below has near-zero
        // length and is not blocked.
        var toAttacker = origin.m_82546_(this.m_20182_()).m_82542_(1d, 0d, 1d);
        if (toAttacker.m_82556_() < 1.0E-6d) return amount;
        toAttacker = toAttacker.m_82541_();
        // Facing comes from the body yaw; a dot product of at least 0.5 means the source lies
        // within 60 degrees of straight ahead.
        float radians = (float) Math.toRadians(-this.f_20883_);
        var facing = new net.minecraft.world.phys.Vec3(Math.sin(radians), 0d, Math.cos(radians));
        if (facing.m_82526_(toAttacker) < 0.5d) return amount;
        // An attacker whose main-hand item can disable shields puts the shield on a 100-tick
        // cooldown and sends entity event 30, but the current hit is still reduced.
        if (source.m_7640_() instanceof LivingEntity living
                && living.m_21205_().canDisableShield(this.m_21211_(), this, living)) {
            shieldDisabledUntil = this.m_9236_().m_46467_() + 100L;
            this.m_5810_();
            this.m_9236_().m_7605_(this, (byte) 30);
        }
        return amount * SageCombatTuning.configuredCavalryShieldFrontMultiplier();
    }

    /**
     * Spawns a lance 0.7 blocks ahead of the eyes, aimed at the target's eyes with an upward lift
     * of 0.035 per block of horizontal distance, e.g. 0.7 at 20 blocks. Damage is the attack
     * attribute times the ranged buff multiplier, launched at speed 1.8 with no spread.
     */
    void throwLance(LivingEntity target) {
        if (this.m_9236_().f_46443_ || !isValidCombatTarget(target) || !CavalryActions.canThrow(isDismounted())) return;
        SageCavalryLanceEntity lance = new SageCavalryLanceEntity(ModEntities.SAGE_CAVALRY_LANCE.get(), this.m_9236_());
        lance.m_5602_(this);
        var origin = this.m_146892_().m_82549_(this.m_20154_().m_82490_(0.7d));
        lance.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        lance.setDamage((float) (this.m_21133_(Attributes.f_22281_) * StatueCombatTuning.rangedBuffMultiplier(this)));
        var direction = target.m_146892_().m_82546_(origin);
        lance.m_6686_(direction.f_82479_, direction.f_82480_ + direction.m_165924_() * 0.035d,
                direction.f_82481_, 1.8F, 0.0F);
        this.m_9236_().m_7967_(lance);
    }

    /**
     * Sets the base value only when this entity has the attribute.
     */
    private void setBase(Attribute attribute, double value) {
        if (this.m_21051_(attribute) != null) this.m_21051_(attribute).m_22100_(value);
    }

    /**
     * Server only; a null origin keeps the previous projection. Start is floored at 0 and the
     * window clamped to 0..200, so 250 becomes 200.
     */
    void setSummonProjection(long start, Vec3 origin, float yaw, int window) {
        if (this.m_9236_().f_46443_ || origin == null) return;
        this.f_19804_.m_135381_(SUMMON_START, Math.max(0L, start));
        this.f_19804_.m_135381_(SUMMON_ORIGIN, new org.joml.Vector3f(
                (float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_));
        this.f_19804_.m_135381_(SUMMON_YAW, yaw);
        this.f_19804_.m_135381_(SUMMON_WINDOW, Math.max(0, Math.min(200, window)));
    }

    public long summonStartGameTime() { return this.f_19804_.m_135370_(SUMMON_START); }
    /**
     * Rebuilds a Vec3 from the synced float vector, so coordinates carry float precision only.
     */
    public Vec3 summonOrigin() {
        org.joml.Vector3f value = this.f_19804_.m_135370_(SUMMON_ORIGIN);
        return new Vec3(value.x(), value.y(), value.z());
    }
    public float summonYaw() { return this.f_19804_.m_135370_(SUMMON_YAW); }
    public int summonWindowTicks() { return this.f_19804_.m_135370_(SUMMON_WINDOW); }

    public boolean singleBody() { return this.f_19804_.m_135370_(SINGLE_BODY); }
    @Nullable UUID consumedMountId() { return consumedMount; }
    /**
     * The mounted single body uses a 1.4 by 3.55 box with eye height 3.25; dismounted or paired
     * forms use the inherited size.
     */
    @Override public EntityDimensions m_6972_(Pose pose) {
        return singleBody() && !isDismounted()
                ? EntityDimensions.m_20395_(1.4F, 3.55F)
                : super.m_6972_(pose);
    }
    @Override protected float m_6431_(Pose pose, EntityDimensions size) {
        return singleBody() && !isDismounted() ? 3.25F : super.m_6431_(pose, size);
    }
    /**
     * Size is also refreshed when either form flag arrives through synced data, which covers
     * clients.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (SINGLE_BODY.equals(key) || DISMOUNTED.equals(key)) m_6210_();
    }
    /** While the mounted combat goal passes through living entities, they neither collide with nor push this body. */
    @Override public boolean m_7337_(Entity entity) {
        // Living entities are excluded only while the combat goal reports pass-through; everything
        // else falls back to the inherited rule.
        return (!(entity instanceof LivingEntity) || !passesThroughLiving()) && super.m_7337_(entity);
    }
    /**
     * Also reports false while passing through living entities.
     */
    @Override public boolean m_6094_() { return !passesThroughLiving() && super.m_6094_(); }
    /**
     * Pushes between this body and living entities are skipped while passing through; non-living
     * entities are unaffected.
     */
    @Override public void m_7334_(Entity entity) {
        if (!(entity instanceof LivingEntity) || !passesThroughLiving()) super.m_7334_(entity);
    }
    @Override protected void m_7324_(Entity entity) {
        if (!(entity instanceof LivingEntity) || !passesThroughLiving()) super.m_7324_(entity);
    }
    /**
     * Defers to the mounted combat goal and is false before goals are registered.
     */
    boolean passesThroughLiving() { return mountedCombat != null && mountedCombat.passesThroughLiving(); }

    /**
     * Both steer overloads rely on the move control set in the constructor.
     */
    void steer(Vec3 velocity, double speed) { ((SageCavalryMoveControl) this.f_21342_).steer(velocity, speed); }
    void steer(Vec3 velocity, double speed, Vec3 look) { ((SageCavalryMoveControl) this.f_21342_).steer(velocity, speed, look); }
    void stopCavalryMovement() { this.m_21573_().m_26573_(); ((SageCavalryMoveControl) this.f_21342_).stop(); }

    /**
     * Updates the lease without touching the pair or form.
     */
    void setLease(long expiry, int phase) { this.expiresAt = expiry; this.birthPhase = phase; }

    /**
     * Merges a separate horse into this rider as the mounted single body; does nothing when
     * already single or dismounted. It archives the horse's data and the rider's foot attributes,
     * leaves the vehicle, clears the pair, switches form and reapplies mounted bases, then loads
     * the horse's attribute data and effects, takes its health fraction, position and the shorter
     * lifespan.
     */
    public void absorbLegacyHorse(SageCavalryHorseEntity horse) {
        if (singleBody() || isDismounted()) return;
        // Max is floored at 1 to avoid dividing by zero; e.g. horse 45 of 60 gives 0.75.
        float proportion = horse.m_21223_() / Math.max(1f, horse.m_21233_());
        if (combatVersion < 2) proportion = Math.min(proportion, this.m_21223_() / Math.max(1f, this.m_21233_()));
        net.minecraft.world.phys.Vec3 horsePosition = horse.m_20182_();
        consumedMount = horse.m_20148_();
        horse.m_20240_(legacyMountArchive);
        legacyMountArchive.m_128473_("Passengers");
        legacyFootAttributes = new ListTag();
        for (var attribute : java.util.List.of(Attributes.f_22276_, Attributes.f_22284_,
                Attributes.f_22285_, Attributes.f_22279_)) {
            if (this.m_21051_(attribute) != null) legacyFootAttributes.add(this.m_21051_(attribute).m_22136_());
        }
        // Effect modifiers are removed from the archive so loading it later and reapplying effects
        // does not add them twice.
        stripEffectModifiers(legacyFootAttributes, this.m_21220_());
        this.m_8127_();
        clearPair();
        this.f_19804_.m_135381_(SINGLE_BODY, true);
        setConfigurableAttributes();
        m_6210_();
        // Loads each horse attribute's saved data into the matching attribute of this body.
        for (var attribute : java.util.List.of(Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_, Attributes.f_22279_)) {
            if (this.m_21051_(attribute) != null && horse.m_21051_(attribute) != null) {
                this.m_21051_(attribute).m_22113_(horse.m_21051_(attribute).m_22136_());
            }
        }
        // Removes modifiers of the horse's and this body's effects, copies the horse's effects
        // over, then removes and reapplies modifiers for every effect now active.
        for (var effect : horse.m_21220_()) {
            effect.m_19544_().m_6386_(this, this.m_21204_(), effect.m_19564_());
        }
        for (var effect : this.m_21220_()) {
            effect.m_19544_().m_6386_(this, this.m_21204_(), effect.m_19564_());
        }
        for (var effect : horse.m_21220_()) {
            this.m_7292_(new MobEffectInstance(effect));
        }
        for (var effect : this.m_21220_()) {
            effect.m_19544_().m_6386_(this, this.m_21204_(), effect.m_19564_());
            effect.m_19544_().m_6385_(this, this.m_21204_(), effect.m_19564_());
        }
        this.m_21153_(this.m_21233_() * net.minecraft.util.Mth.m_14036_(proportion, 0f, 1f));
        // Lifespan is only ever shortened, and only when both are positive and the horse has one.
        if (horse.hasLifespan() && horse.getLifespan() > 0 && this.getLifespan() > 0) setLifespan(Math.min(this.getLifespan(), horse.getLifespan()));
        combatVersion = 2;
        this.m_6034_(horsePosition.f_82479_, horsePosition.f_82480_, horsePosition.f_82481_);
    }

    /**
     * Copies the given tag and merges the existing archive on top, so archived keys override;
     * passengers are dropped again.
     */
    public void preserveLegacyMountSource(CompoundTag source) {
        legacyMountArchive = source.m_6426_().m_128391_(legacyMountArchive);
        legacyMountArchive.m_128473_("Passengers");
    }

    /**
     * Collects the UUIDs of all modifiers the given effects can grant and removes saved modifiers
     * carrying those UUIDs from each attribute's Modifiers list.
     */
    private static void stripEffectModifiers(ListTag attributes, Collection<MobEffectInstance> effects) {
        java.util.HashSet<UUID> ids = new java.util.HashSet<>();
        for (MobEffectInstance effect : effects) effect.m_19544_().m_19485_().values().forEach(modifier -> ids.add(modifier.m_22209_()));
        for (Tag attribute : attributes) {
            ListTag modifiers = ((CompoundTag) attribute).m_128437_("Modifiers", Tag.TAG_COMPOUND);
            modifiers.removeIf(tag -> ((CompoundTag) tag).m_128403_("UUID") && ids.contains(((CompoundTag) tag).m_128342_("UUID")));
        }
    }

    /**
     * Only acts once dismounted: unlinks any horse and sets the single-body flag; attributes still
     * use the rider sets because dismount overrides singleBody.
     */
    public void acceptLegacyFoot() {
        if (!isDismounted()) return;
        clearPair();
        f_19804_.m_135381_(SINGLE_BODY, true);
        m_6210_();
        setConfigurableAttributes();
    }

    /** Dismounts onto foot while keeping the current health fraction. */
    public void restoreFootStock() {
        // The fraction is taken before dismounting changes max health, e.g. 30 of 60 becomes 20 of
        // a 40 foot maximum.
        float proportion = this.m_21223_() / Math.max(1f, this.m_21233_());
        markDismounted();
        acceptLegacyFoot();
        this.m_21153_(this.m_21233_() * net.minecraft.util.Mth.m_14036_(proportion, 0f, 1f));
    }

    /**
     * Returns to an undismounted single body with mounted base values and full health.
     */
    public void restoreMountedForm() {
        f_19804_.m_135381_(SINGLE_BODY, true);
        f_19804_.m_135381_(DISMOUNTED, false);
        clearPair();
        m_6210_();
        setConfigurableAttributes();
        this.m_21153_(this.m_21233_());
    }

    public void clearPair() { this.f_19804_.m_135381_(MOUNT_ID, Optional.empty()); }
    public @Nullable UUID mountId() { return this.f_19804_.m_135370_(MOUNT_ID).orElse(null); }
    public boolean isDismounted() { return this.f_19804_.m_135370_(DISMOUNTED); }
    /**
     * A second call does nothing. Loads archived foot attributes and reapplies effect modifiers,
     * stops combat, leaves the vehicle, clears the pair, sets the flag, recomputes attributes,
     * halts action, navigation and motion, then enters AWAKENING.
     */
    void markDismounted() {
        if (isDismounted()) return;
        if (!legacyFootAttributes.isEmpty()) {
            m_21204_().m_22168_(legacyFootAttributes);
            for (var effect : m_21220_()) {
                effect.m_19544_().m_6386_(this, m_21204_(), effect.m_19564_());
                effect.m_19544_().m_6385_(this, m_21204_(), effect.m_19564_());
            }
        }
        if (mountedCombat != null) mountedCombat.m_8041_();
        this.m_8127_(); clearPair(); this.f_19804_.m_135381_(DISMOUNTED, true);
        m_6210_();
        setConfigurableAttributes();
        interruptCombatAction(); this.m_21573_().m_26573_(); this.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        setState(StatueEntityState.AWAKENING);
    }
    long expiresAt() { return expiresAt; }
    /**
     * Hands timing to the limited-life mechanism and clears the stored expiry.
     */
    void useRemainingLifetime(int ticks) { expiresAt = 0L; setLimitedLife(ticks); }
    int birthPhase() { return birthPhase; }

    /**
     * A dismissal source ends the pair. A mounted single body on the server does not die: it stays
     * at 1 health while CoreGuards marks it and CoreCavalry does not report defeat, otherwise it
     * dismounts. Other cases stop the combat goal, report rider death unless marked, and die
     * normally.
     */
    @Override public void m_6667_(DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) SageCavalryService.dismissPair(this);
        else if (isDismissing()) return;
        else if (!this.m_9236_().f_46443_ && singleBody() && !isDismounted()) {
            if (CoreGuards.marked(this) && !CoreCavalry.singleMountedDefeated(this)) this.m_21153_(1f);
            else mountedDefeated();
            return;
        }
        else {
            if (!this.m_9236_().f_46443_ && mountedCombat != null) mountedCombat.m_8041_();
            if (!this.m_9236_().f_46443_ && !CoreGuards.marked(this)) SageCavalryService.onRiderDeath(this);
            super.m_6667_(source);
        }
    }
    /**
     * Lifespan expiry is ignored while guarded or dismissing; otherwise the server hands it to the
     * service.
     */
    @Override public void lifeSpanDamage() {
        if (CoreGuards.marked(this)) return;
        if (isDismissing()) return;
        else if (!this.m_9236_().f_46443_) SageCavalryService.expireFromLifespan(this);
    }
    @Override protected void finishDismissal() { SageCavalryService.finishDismissal(this); }

    /**
     * Body version 3 marks the single body and 2 the paired form; loading treats 3 or more as
     * single. Shield cooldown is saved as remaining ticks clamped to 0..100, so it is rebased on
     * the game time at load.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("CavalryBodyVersion", singleBody() ? 3 : 2);
        if (consumedMount != null) tag.m_128362_("CavalryConsumedMount", consumedMount);
        if (!legacyMountArchive.m_128456_()) tag.m_128365_("CavalryLegacyMount", legacyMountArchive.m_6426_());
        if (!legacyFootAttributes.isEmpty()) tag.m_128365_("CavalryLegacyFootAttributes", legacyFootAttributes.m_6426_());
        UUID mount = mountId(); if (mount != null) tag.m_128362_(NBT_MOUNT, mount);
        tag.m_128356_(NBT_EXPIRES, expiresAt); tag.m_128405_(NBT_PHASE, birthPhase);
        tag.m_128379_(NBT_DISMOUNTED, isDismounted()); tag.m_128405_(NBT_TIER, cavalryTier.id());
        tag.m_128405_("CavalryCombatVersion", combatVersion);
        tag.m_128405_("CavalryShieldCooldown", (int) Math.max(0L,
                Math.min(100L, shieldDisabledUntil - this.m_9236_().m_46467_())));
        if (!this.m_9236_().f_46443_ && mountedCombat != null) tag.m_128365_("CavalryCooldowns", mountedCombat.saveCooldowns());
        tag.m_128356_(NBT_SUMMON_START, summonStartGameTime());
        var origin = summonOrigin();
        tag.m_128347_(NBT_SUMMON_ORIGIN_X, origin.f_82479_);
        tag.m_128347_(NBT_SUMMON_ORIGIN_Y, origin.f_82480_);
        tag.m_128347_(NBT_SUMMON_ORIGIN_Z, origin.f_82481_);
        tag.m_128350_(NBT_SUMMON_YAW, summonYaw());
        tag.m_128405_(NBT_SUMMON_WINDOW, summonWindowTicks());
    }

    /**
     * Form flags are set before the inherited load runs, then the own fields are restored. A
     * missing combat version loads as 1, which triggers the one-time health reconciliation; birth
     * phase clamps to 1..2 with default 2, and a missing tier falls back to birth phase.
     */
    @Override public void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(SINGLE_BODY, tag.m_128451_("CavalryBodyVersion") >= 3);
        f_19804_.m_135381_(DISMOUNTED, tag.m_128471_("CavalryDismounted"));
        super.m_7378_(tag);
        consumedMount = tag.m_128403_("CavalryConsumedMount") ? tag.m_128342_("CavalryConsumedMount") : null;
        legacyMountArchive = tag.m_128469_("CavalryLegacyMount").m_6426_();
        legacyFootAttributes = tag.m_128437_("CavalryLegacyFootAttributes", Tag.TAG_COMPOUND).m_6426_();
        combatVersion = tag.m_128441_("CavalryCombatVersion")
                ? Math.max(1, tag.m_128451_("CavalryCombatVersion")) : 1;
        shieldDisabledUntil = this.m_9236_().m_46467_() + Math.max(0,
                Math.min(100, tag.m_128451_("CavalryShieldCooldown")));
        f_19804_.m_135381_(MOUNT_ID, tag.m_128403_(NBT_MOUNT) ? Optional.of(tag.m_128342_(NBT_MOUNT)) : Optional.empty());
        f_19804_.m_135381_(DISMOUNTED, tag.m_128471_(NBT_DISMOUNTED));
        expiresAt = tag.m_128454_(NBT_EXPIRES);
        birthPhase = tag.m_128425_(NBT_PHASE, Tag.TAG_INT)
                ? Math.max(1, Math.min(2, tag.m_128451_(NBT_PHASE))) : 2;
        int tier = tag.m_128425_(NBT_TIER, Tag.TAG_INT) ? tag.m_128451_(NBT_TIER) : birthPhase;
        cavalryTier = CavalryTier.byId(tier);
        f_19804_.m_135381_(CAVALRY_TIER, cavalryTier.id());
        f_19804_.m_135381_(SUMMON_START, Math.max(0L, tag.m_128454_(NBT_SUMMON_START)));
        // The origin is restored only when all three coordinates are stored as doubles; otherwise
        // the default zero vector stays.
        if (tag.m_128425_(NBT_SUMMON_ORIGIN_X, Tag.TAG_DOUBLE)
                && tag.m_128425_(NBT_SUMMON_ORIGIN_Y, Tag.TAG_DOUBLE)
                && tag.m_128425_(NBT_SUMMON_ORIGIN_Z, Tag.TAG_DOUBLE)) {
            f_19804_.m_135381_(SUMMON_ORIGIN, new org.joml.Vector3f(
                    (float) tag.m_128459_(NBT_SUMMON_ORIGIN_X),
                    (float) tag.m_128459_(NBT_SUMMON_ORIGIN_Y),
                    (float) tag.m_128459_(NBT_SUMMON_ORIGIN_Z)));
        }
        f_19804_.m_135381_(SUMMON_YAW, tag.m_128457_(NBT_SUMMON_YAW));
        f_19804_.m_135381_(SUMMON_WINDOW, Math.max(0, Math.min(200, tag.m_128451_(NBT_SUMMON_WINDOW))));
        // Reapplies the tier, which recomputes attributes on the server; a paired rider saved as
        // dismounted is converted to the single foot form.
        setCavalryTier(cavalryTier);
        m_6210_();
        if (isDismounted() && !singleBody()) acceptLegacyFoot();
        if (!this.m_9236_().f_46443_ && mountedCombat != null) mountedCombat.loadCooldowns(tag.m_128469_("CavalryCooldowns"));
    }

    /**
     * Defaults: single body, no mount, not dismounted, phase-two tier and a zeroed summon
     * projection.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SINGLE_BODY, true);
        this.f_19804_.m_135372_(MOUNT_ID, Optional.empty());
        this.f_19804_.m_135372_(DISMOUNTED, false);
        this.f_19804_.m_135372_(CAVALRY_TIER, CavalryTier.PHASE_TWO.id());
        this.f_19804_.m_135372_(SUMMON_START, 0L);
        this.f_19804_.m_135372_(SUMMON_ORIGIN, new org.joml.Vector3f());
        this.f_19804_.m_135372_(SUMMON_YAW, 0f);
        this.f_19804_.m_135372_(SUMMON_WINDOW, 0);
    }
}
