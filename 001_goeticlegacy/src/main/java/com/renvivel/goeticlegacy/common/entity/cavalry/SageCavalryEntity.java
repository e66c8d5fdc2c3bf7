/*
 * Runs a mounted statue rider that pairs with a SageCavalryHorseEntity and fights through a
 * dedicated mounted combat goal until it is dismounted. While the rider is paired with a living
 * horse on the server, healing and damage go to the horse, and the rider's health is kept at the
 * same fraction of its maximum as the horse's. Synced entity data carries the mount UUID, the
 * dismount flag, the tier and the summon projection, so clients can read them. Lifetime, death and
 * dismissal are handed to SageCavalryService, and the shield, lance and goal cooldowns are handled
 * here and saved with the entity.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.entity.statue.StatueCombatTuning;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpawnProfile;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SageCavalryEntity extends StatueEntity {

    /**
     * Synced UUID of the paired horse. It is empty until setPair runs and after clearPair.
     * pairedHorse and m_7307_ compare entity UUIDs against it.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> MOUNT_ID = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Synced flag that only markDismounted sets to true; setPair and loading can clear it. While
     * it is true, pairedHorse returns null and usesMountedCombat is false.
     */
    private static final EntityDataAccessor<Boolean> DISMOUNTED = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Synced copy of the tier id, read by cavalryTier() and so visible on clients. Attribute setup
     * and saving use the cavalryTier field instead, so every writer updates both.
     */
    private static final EntityDataAccessor<Integer> CAVALRY_TIER = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Summon start time, origin, yaw and window are written together by setSummonProjection and
     * read back through the public getters.
     */
    private static final EntityDataAccessor<Long> SUMMON_START = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_244073_);

    private static final EntityDataAccessor<Vector3f> SUMMON_ORIGIN = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_268676_);

    private static final EntityDataAccessor<Float> SUMMON_YAW = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Integer> SUMMON_WINDOW = SynchedEntityData.m_135353_(
            SageCavalryEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Keys for saved data. The combat version, shield cooldown and goal cooldowns are saved under
     * literal keys in m_7380_ instead.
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
     * Expiry value passed in by setPair. useRemainingLifetime resets it to 0 when the lifetime
     * moves to setLimitedLife.
     */
    private long expiresAt;

    /**
     * Defaults to 2, and loading clamps it to 1..2. It also serves as the tier id when a save
     * holds no tier.
     */
    private int birthPhase = 2;

    private CavalryTier cavalryTier = CavalryTier.PHASE_TWO;

    private SageCavalryMountedCombatGoal mountedCombat;

    /**
     * Saves that lack this key load as 1. The next syncMountedHealth then runs a one-time health
     * reconciliation and raises the value to 2; new entities start at 2 and skip it.
     */
    private int combatVersion = 2;

    /**
     * Game time before which canRaiseCavalryShield is false. It is saved as the remaining ticks
     * (0..100) and rebuilt from the current game time on load.
     */
    private long shieldDisabledUntil;

    /**
     * False until m_8099_ has created the goal.
     */
    boolean passesThroughLiving() {
        return this.mountedCombat != null && this.mountedCombat.passesThroughLiving();
    }

    public SageCavalryEntity(final EntityType<? extends Owned> type, final Level level) {
        super(type, level, StatueRole.SPEARMAN, true);
    }

    @Override
    protected boolean allowUnboundProfile() {
        return true;
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // The goal is kept in a field so that ticking, dismounting, death and saving can reach it.
        // Every use checks for null because it exists only after goal registration.
        this.mountedCombat = new SageCavalryMountedCombatGoal(this);
        this.f_21345_.m_25352_(1, this.mountedCombat);
    }

    @Override
    public boolean usesMountedCombat() {
        // Both checks are needed: the flag can be false while the rider has left the saddle, and
        // the vehicle can be a horse after the flag is set.
        return !this.isDismounted() && this.m_20202_() instanceof SageCavalryHorseEntity;
    }

    @Override
    public boolean usesDedicatedCombat() {
        return true;
    }

    /**
     * Server only. The current vehicle is used when its UUID matches mountId; otherwise the horse
     * is looked up by mountId in the server level. The result is accepted only if the horse's
     * riderId points back to this rider and Objects.equals finds the owners equal, so two null
     * owners match. Otherwise it returns null, as it does on the client or once dismounted.
     */
    @Nullable
    SageCavalryHorseEntity pairedHorse() {
        if (this.isDismounted() || !(this.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        final Entity entity = this.m_20202_() instanceof final SageCavalryHorseEntity horse && horse.m_20148_().equals(this.mountId())
                ? horse
                : this.mountId() == null ? null : level.m_8791_(this.mountId());
        return entity instanceof final SageCavalryHorseEntity horse
                && this.m_20148_().equals(horse.riderId())
                && Objects.equals(this.getOwnerId(), horse.getOwnerId())
                ? horse : null;
    }

    /**
     * Sets the rider's health to the horse's fraction of its maximum: a horse at 30/60 and a rider
     * with max 40 give the rider 20. The legacy branch first lowers the horse to the smaller
     * ratio: rider 10/40 (0.25) and horse 45/60 (0.75) set the horse to 15. When the horse is at
     * 0, the rider is not zeroed.
     */
    void syncMountedHealth(final SageCavalryHorseEntity horse) {
        if (this.isDismounted() || this.isDismissing() || !horse.m_6084_() || horse.isDismissing()) {
            return;
        }
        if (this.combatVersion < 2) {
            final float ratio = Math.min(this.m_21223_() / this.m_21233_(), horse.m_21223_() / horse.m_21233_());
            horse.m_21153_(horse.m_21233_() * Math.max(0.0F, Math.min(1.0F, ratio)));
            this.combatVersion = 2;
        }
        if (horse.m_21223_() > 0.0F) {
            this.m_21153_(this.m_21233_() * horse.m_21223_() / horse.m_21233_());
        }
    }

    /**
     * Called when the mounted pair is beaten. The rider dismounts instead of dying, refills to
     * full health and gets 20 invulnerable ticks. It does nothing if the rider is already
     * dismounted, dismissing or removed.
     */
    void mountedDefeated() {
        if (this.isDismounted() || this.isDismissing() || this.m_213877_()) {
            return;
        }
        this.markDismounted();
        this.m_21153_(this.m_21233_());
        this.f_19802_ = 20;
    }

    @Override
    public Mob playerMovementBody() {
        // The cast holds because usesMountedCombat has already checked the vehicle type.
        return this.usesMountedCombat() ? (SageCavalryHorseEntity) this.m_20202_() : this;
    }

    @Override
    public void cancelPlayerMovement() {
        // Along with the base cancel, this stops the mounted goal and the horse's own movement so
        // that neither keeps driving the pair.
        super.cancelPlayerMovement();
        if (this.mountedCombat != null) {
            this.mountedCombat.m_8041_();
        }
        if (this.m_20202_() instanceof final SageCavalryHorseEntity horse) {
            horse.stopCavalryMovement();
        }
    }

    @Override
    public boolean m_7307_(final Entity entity) {
        // Treats the current vehicle, and any entity whose UUID equals the stored mount id, as
        // allied even when the rider is no longer seated. A null mountId matches nothing.
        return entity == this.m_20202_() || entity.m_20148_().equals(this.mountId()) || super.m_7307_(entity);
    }

    /**
     * Unbound profiles are allowed here because allowUnboundProfile returns true.
     */
    public boolean isNeutralSpawn() {
        return this.spawnProfile() == StatueSpawnProfile.UNBOUND;
    }

    /**
     * Server order: first, if preparePlayerLifetime returns false, the whole tick is skipped, base
     * tick included. Next, health is synced from the horse before the base tick runs, and the goal
     * is then told to stop if it can no longer run. Last, the service tick runs, and while mounted
     * the body and yaw follow the mount; the head tracks a valid target (limits 12 and 10) or the
     * mount's yaw.
     */
    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_ && !this.isDismissing() && !SageCavalryService.preparePlayerLifetime(this)) {
            return;
        }
        if (!this.m_9236_().f_46443_ && this.m_6084_() && !this.isDismissing()) {
            final SageCavalryHorseEntity horse = this.pairedHorse();
            if (horse != null) {
                this.syncMountedHealth(horse);
            }
        }
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.mountedCombat != null) {
            this.mountedCombat.stopIfUnavailable();
        }
        if (!this.m_9236_().f_46443_ && !this.m_213877_() && this.m_6084_()) {
            SageCavalryService.tickRider(this);
            if (this.usesMountedCombat()) {
                final LivingEntity mount = (LivingEntity) this.m_20202_();
                this.m_146922_(mount.m_146908_());
                this.f_20883_ = mount.m_146908_();
                if (this.isValidCombatTarget(this.m_5448_())) {
                    this.m_21563_().m_24960_(this.m_5448_(), 12.0F, 10.0F);
                } else {
                    this.m_5616_(mount.m_146908_());
                }
            }
        }
    }

    /**
     * Sets the mount UUID, clears the dismount flag and stores the expiry and phase. The tier is
     * left unchanged.
     */
    public void setPair(final SageCavalryHorseEntity horse, final long expiry, final int phase) {
        this.f_19804_.m_135381_(MOUNT_ID, java.util.Optional.of(horse.m_20148_()));
        this.f_19804_.m_135381_(DISMOUNTED, false);
        this.expiresAt = expiry;
        this.birthPhase = phase;
    }

    /**
     * Server only; a null tier is ignored. It updates the field and the synced id, and upgrades to
     * phase two when the tier requires it. It never downgrades, then reapplies the attributes so
     * the values match.
     */
    public void setCavalryTier(final CavalryTier tier) {
        if (this.m_9236_().f_46443_ || tier == null) {
            return;
        }
        this.cavalryTier = tier;
        this.f_19804_.m_135381_(CAVALRY_TIER, tier.id());
        if (tier.phaseTwo() && !this.phaseTwo()) {
            this.upgradePhaseTwo(false);
        }
        this.setConfigurableAttributes();
    }

    @Override
    protected boolean enhancementMatches(final boolean enhanced) {
        // Adds a rule: the tier's phase-two state must also equal the requested enhancement.
        return super.enhancementMatches(enhanced) && this.cavalryTier().phaseTwo() == enhanced;
    }

    @Override
    protected void playerEnhancementFlag(final boolean enhanced) {
        super.playerEnhancementFlag(enhanced);
        // Maps the flag onto a tier: true gives PHASE_TWO and false gives PHASE_ONE. Both the
        // field and the synced id are updated.
        this.cavalryTier = enhanced ? CavalryTier.PHASE_TWO : CavalryTier.PHASE_ONE;
        this.f_19804_.m_135381_(CAVALRY_TIER, this.cavalryTier.id());
    }

    public CavalryTier cavalryTier() {
        // Reads the synced id, so the client sees the tier the server set.
        return CavalryTier.byId(this.f_19804_.m_135370_(CAVALRY_TIER));
    }

    /**
     * Enhanced applies if either the tier or the statue's own phase-two state says so. Each of the
     * five attributes then gets its first value (enhanced) or its second (plain). setBase skips
     * any attribute the entity lacks.
     */
    @Override
    public void setConfigurableAttributes() {
        super.setConfigurableAttributes();
        final boolean enhanced = this.cavalryTier.phaseTwo() || this.phaseTwo();
        this.setBase(Attributes.f_22276_, enhanced ? 40.0D : 32.0D);
        this.setBase(Attributes.f_22284_, enhanced ? 16.0D : 12.0D);
        this.setBase(Attributes.f_22285_, enhanced ? 8.0D : 6.0D);
        this.setBase(Attributes.f_22279_, enhanced ? 0.36D : 0.30D);
        this.setBase(Attributes.f_22281_, enhanced ? 14.0D : 10.0D);
    }

    @Override
    protected void normalizeRoleEquipment() {
        // Puts a fresh stack in the offhand every time role equipment is normalized; the main hand
        // is left as it is.
        this.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
    }

    @Override
    public boolean isShieldBearer() {
        return !this.m_21206_().m_41619_();
    }

    @Override
    public boolean keepsShieldDuringMainHandAction() {
        return true;
    }

    public boolean canRaiseCavalryShield() {
        // Needs a non-empty offhand item, and the current game time must have reached the cooldown
        // end.
        return this.isShieldBearer() && this.m_9236_().m_46467_() >= this.shieldDisabledUntil;
    }

    @Override
    public boolean m_21254_() {
        // Returns false unconditionally, so the damage cut comes only from protectWithShield.
        return false;
    }

    /**
     * While a living horse is paired, healing goes to the horse, scaled by max health: 4 healing
     * with horse max 60 and rider max 40 heals the horse 6. Syncing before and after keeps the
     * rider's fraction equal to the horse's.
     */
    @Override
    public void m_5634_(final float amount) {
        if (!this.m_9236_().f_46443_ && !this.isDismissing()) {
            final SageCavalryHorseEntity horse = this.pairedHorse();
            if (horse != null && horse.m_6084_()) {
                this.syncMountedHealth(horse);
                horse.m_5634_(amount * horse.m_21233_() / this.m_21233_());
                this.syncMountedHealth(horse);
                return;
            }
        }
        super.m_5634_(amount);
    }

    /**
     * Dismissal damage ends the pair and reports no hit, and damage is ignored while dismissing.
     * With a living paired horse on the server, the full amount is sent to the horse with no
     * shield cut. Otherwise the shield may reduce the amount before the base class applies it.
     */
    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            SageCavalryService.dismissPair(this);
            return false;
        }
        if (this.isDismissing()) {
            return false;
        }
        final SageCavalryHorseEntity horse = this.pairedHorse();
        if (!this.m_9236_().f_46443_ && horse != null && horse.m_6084_()) {
            this.syncMountedHealth(horse);
            return horse.m_6469_(source, amount);
        }
        return super.m_6469_(source, this.protectWithShield(source, amount));
    }

    float protectWithShield(final DamageSource source, final float amount) {
        // The full amount passes unless all hold: on the server, a positive amount, a raisable
        // shield, an item in use for at least 16 ticks, a BLOCKING or MELEE_ATTACK state, and a
        // source not tagged as bypassing shields.
        if (this.m_9236_().f_46443_ || amount <= 0.0F || !this.canRaiseCavalryShield() || !this.m_6117_() || this.m_21252_() < 16
                || this.state() != StatueEntityState.BLOCKING && this.state() != StatueEntityState.MELEE_ATTACK
                || source.m_269533_(DamageTypeTags.f_276146_)) {
            return amount;
        }
        final Vec3 origin = source.m_7270_();
        if (origin == null) {
            return amount;
        }
        // Only the horizontal direction counts. A source at the same spot, or straight above or
        // below, gives a zero vector and is not blocked.
        Vec3 incoming = origin.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (incoming.m_82556_() < 1.0E-6D) {
            return amount;
        }
        incoming = incoming.m_82541_();
        // Builds the facing from the body yaw; with yaw 0 the forward vector is (0,0,1). A dot
        // product of at least 0.5 means the hit comes within 60 degrees of straight ahead.
        final float yaw = (float) Math.toRadians(-this.f_20883_);
        final Vec3 forward = new Vec3(Math.sin(yaw), 0.0D, Math.cos(yaw));
        if (forward.m_82526_(incoming) < 0.5D) {
            return amount;
        }
        // If the attacker's main-hand item can disable this shield, the shield is locked for 100
        // ticks and the item use stops. This hit is still reduced.
        if (source.m_7640_() instanceof final LivingEntity attacker
                && attacker.m_21205_().canDisableShield(this.m_21211_(), this, attacker)) {
            this.shieldDisabledUntil = this.m_9236_().m_46467_() + 100L;
            this.m_5810_();
            this.m_9236_().m_7605_(this, (byte) 30);
        }
        // A blocked hit keeps 40%: 10 damage becomes 4.
        return amount * 0.4F;
    }

    /**
     * Server only, and only for a valid target when CavalryActions allows throwing in the current
     * dismount state. The lance starts 0.7 blocks ahead of the eyes, and its damage is the attack
     * attribute times the ranged buff. It is aimed at the target's eyes, lifted by 3.5% of the
     * horizontal distance (20 blocks adds 0.7), at speed 1.8 with no spread.
     */
    void throwLance(final LivingEntity target) {
        if (this.m_9236_().f_46443_ || !this.isValidCombatTarget(target) || !CavalryActions.canThrow(this.isDismounted())) {
            return;
        }
        final SageCavalryLanceEntity lance = new SageCavalryLanceEntity(
                ModEntities.SAGE_CAVALRY_LANCE.get(), this.m_9236_());
        lance.m_5602_(this);
        final Vec3 origin = this.m_146892_().m_82549_(this.m_20154_().m_82490_(0.7D));
        lance.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        lance.setDamage((float) (this.m_21133_(Attributes.f_22281_) * StatueCombatTuning.rangedBuffMultiplier(this)));
        final Vec3 direction = target.m_146892_().m_82546_(origin);
        lance.m_6686_(direction.f_82479_, direction.f_82480_ + direction.m_165924_() * 0.035D,
                direction.f_82481_, 1.8F, 0.0F);
        this.m_9236_().m_7967_(lance);
    }

    private void setBase(final Attribute attribute, final double value) {
        if (this.m_21051_(attribute) != null) {
            this.m_21051_(attribute).m_22100_(value);
        }
    }

    /**
     * Server only; a null origin is ignored. The start is clamped to at least 0, the window to
     * 0..200, and the origin is stored at float precision.
     */
    void setSummonProjection(final long start, final Vec3 origin, final float yaw, final int window) {
        if (this.m_9236_().f_46443_ || origin == null) {
            return;
        }
        this.f_19804_.m_135381_(SUMMON_START, Math.max(0L, start));
        this.f_19804_.m_135381_(SUMMON_ORIGIN, new Vector3f(
                (float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_));
        this.f_19804_.m_135381_(SUMMON_YAW, yaw);
        this.f_19804_.m_135381_(SUMMON_WINDOW, Math.max(0, Math.min(200, window)));
    }

    public long summonStartGameTime() {
        return this.f_19804_.m_135370_(SUMMON_START);
    }

    /**
     * Gives the zero vector when no projection was ever set.
     */
    public Vec3 summonOrigin() {
        final Vector3f value = this.f_19804_.m_135370_(SUMMON_ORIGIN);
        return new Vec3(value.x(), value.y(), value.z());
    }

    public float summonYaw() {
        return this.f_19804_.m_135370_(SUMMON_YAW);
    }

    public int summonWindowTicks() {
        return this.f_19804_.m_135370_(SUMMON_WINDOW);
    }

    /**
     * Only the UUID is cleared; the dismount flag is not changed.
     */
    public void clearPair() {
        this.f_19804_.m_135381_(MOUNT_ID, java.util.Optional.empty());
    }

    @Nullable
    public UUID mountId() {
        return this.f_19804_.m_135370_(MOUNT_ID).orElse(null);
    }

    public boolean isDismounted() {
        return this.f_19804_.m_135370_(DISMOUNTED);
    }

    /**
     * Runs once, because the flag guards it. The goal is stopped before the rider leaves the
     * vehicle and the pair is cleared. After the flag is set, the current action, navigation and
     * velocity are all cleared and the state returns to AWAKENING.
     */
    void markDismounted() {
        if (this.isDismounted()) {
            return;
        }
        if (this.mountedCombat != null) {
            this.mountedCombat.m_8041_();
        }
        this.m_8127_();
        this.clearPair();
        this.f_19804_.m_135381_(DISMOUNTED, true);
        this.interruptCombatAction();
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.setState(StatueEntityState.AWAKENING);
    }

    long expiresAt() {
        return this.expiresAt;
    }

    /**
     * Zeroes the stored expiry and hands the remaining ticks to setLimitedLife.
     */
    void useRemainingLifetime(final int ticks) {
        this.expiresAt = 0L;
        this.setLimitedLife(ticks);
    }

    int birthPhase() {
        return this.birthPhase;
    }

    /**
     * Dismissal damage ends the pair instead of killing, and death while dismissing is ignored.
     * Otherwise the goal is stopped and, unless CoreGuards has marked this entity, the service
     * reacts to the rider's death before the base death logic runs.
     */
    @Override
    public void m_6667_(final DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            SageCavalryService.dismissPair(this);
            return;
        }
        if (this.isDismissing()) {
            return;
        }
        if (!this.m_9236_().f_46443_ && this.mountedCombat != null) {
            this.mountedCombat.m_8041_();
        }
        if (!this.m_9236_().f_46443_ && !CoreGuards.marked(this)) {
            SageCavalryService.onRiderDeath(this);
        }
        super.m_6667_(source);
    }

    /**
     * Replaces the base lifespan damage with the service's expiry on the server. It does nothing
     * for marked or dismissing entities.
     */
    @Override
    public void lifeSpanDamage() {
        if (CoreGuards.marked(this) || this.isDismissing()) {
            return;
        }
        if (!this.m_9236_().f_46443_) {
            SageCavalryService.expireFromLifespan(this);
        }
    }

    @Override
    protected void finishDismissal() {
        SageCavalryService.finishDismissal(this);
    }

    /**
     * The mount UUID is written only when present. The shield cooldown is saved as remaining
     * ticks, clamped to 0..100; for example, 30 ticks left saves 30, and a past end saves 0.
     */
    @Override
    public void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        final UUID mount = this.mountId();
        if (mount != null) {
            tag.m_128362_(NBT_MOUNT, mount);
        }
        tag.m_128356_(NBT_EXPIRES, this.expiresAt);
        tag.m_128405_(NBT_PHASE, this.birthPhase);
        tag.m_128379_(NBT_DISMOUNTED, this.isDismounted());
        tag.m_128405_(NBT_TIER, this.cavalryTier.id());
        tag.m_128405_("CavalryCombatVersion", this.combatVersion);
        tag.m_128405_("CavalryShieldCooldown", (int) Math.max(0L, Math.min(100L, this.shieldDisabledUntil - this.m_9236_().m_46467_())));
        // Goal cooldowns are saved only on the server and only once the goal exists.
        if (!this.m_9236_().f_46443_ && this.mountedCombat != null) {
            tag.m_128365_("CavalryCooldowns", this.mountedCombat.saveCooldowns());
        }
        tag.m_128356_(NBT_SUMMON_START, this.summonStartGameTime());
        final Vec3 origin = this.summonOrigin();
        tag.m_128347_(NBT_SUMMON_ORIGIN_X, origin.f_82479_);
        tag.m_128347_(NBT_SUMMON_ORIGIN_Y, origin.f_82480_);
        tag.m_128347_(NBT_SUMMON_ORIGIN_Z, origin.f_82481_);
        tag.m_128350_(NBT_SUMMON_YAW, this.summonYaw());
        tag.m_128405_(NBT_SUMMON_WINDOW, this.summonWindowTicks());
    }

    /**
     * Saves without a version load as 1 so the legacy health fix runs. The phase is clamped to
     * 1..2, and the tier falls back to the phase.
     */
    @Override
    public void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        this.combatVersion = tag.m_128441_("CavalryCombatVersion") ? Math.max(1, tag.m_128451_("CavalryCombatVersion")) : 1;
        this.shieldDisabledUntil = this.m_9236_().m_46467_() + Math.max(0, Math.min(100, tag.m_128451_("CavalryShieldCooldown")));
        this.f_19804_.m_135381_(MOUNT_ID, tag.m_128403_(NBT_MOUNT)
                ? java.util.Optional.of(tag.m_128342_(NBT_MOUNT)) : java.util.Optional.empty());
        this.f_19804_.m_135381_(DISMOUNTED, tag.m_128471_(NBT_DISMOUNTED));
        this.expiresAt = tag.m_128454_(NBT_EXPIRES);
        this.birthPhase = tag.m_128425_(NBT_PHASE, 3)
                ? Math.max(1, Math.min(2, tag.m_128451_(NBT_PHASE))) : 2;
        final int tierId = tag.m_128425_(NBT_TIER, 3) ? tag.m_128451_(NBT_TIER) : this.birthPhase;
        this.cavalryTier = CavalryTier.byId(tierId);
        this.f_19804_.m_135381_(CAVALRY_TIER, this.cavalryTier.id());
        this.f_19804_.m_135381_(SUMMON_START, Math.max(0L, tag.m_128454_(NBT_SUMMON_START)));
        // The origin is restored only when all three coordinates are stored as doubles (NBT type
        // 6); otherwise the synced default is kept.
        if (tag.m_128425_(NBT_SUMMON_ORIGIN_X, 6)
                && tag.m_128425_(NBT_SUMMON_ORIGIN_Y, 6)
                && tag.m_128425_(NBT_SUMMON_ORIGIN_Z, 6)) {
            this.f_19804_.m_135381_(SUMMON_ORIGIN, new Vector3f(
                    (float) tag.m_128459_(NBT_SUMMON_ORIGIN_X),
                    (float) tag.m_128459_(NBT_SUMMON_ORIGIN_Y),
                    (float) tag.m_128459_(NBT_SUMMON_ORIGIN_Z)));
        }
        this.f_19804_.m_135381_(SUMMON_YAW, tag.m_128457_(NBT_SUMMON_YAW));
        this.f_19804_.m_135381_(SUMMON_WINDOW, Math.max(0, Math.min(200, tag.m_128451_(NBT_SUMMON_WINDOW))));
        // Runs after all fields are loaded so the attributes and phase-two upgrade match the
        // loaded tier. On a client it returns at once.
        this.setCavalryTier(this.cavalryTier);
        if (!this.m_9236_().f_46443_ && this.mountedCombat != null) {
            this.mountedCombat.loadCooldowns(tag.m_128469_("CavalryCooldowns"));
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(MOUNT_ID, java.util.Optional.empty());
        this.f_19804_.m_135372_(DISMOUNTED, false);
        // Matches the field default of PHASE_TWO, so the synced id and the field agree before any
        // tier is set.
        this.f_19804_.m_135372_(CAVALRY_TIER, CavalryTier.PHASE_TWO.id());
        this.f_19804_.m_135372_(SUMMON_START, 0L);
        this.f_19804_.m_135372_(SUMMON_ORIGIN, new Vector3f());
        this.f_19804_.m_135372_(SUMMON_YAW, 0.0F);
        this.f_19804_.m_135372_(SUMMON_WINDOW, 0);
    }

}
