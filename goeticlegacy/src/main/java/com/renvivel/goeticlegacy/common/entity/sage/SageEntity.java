/*
 * Runs a two-phase boss mob whose phase, action, spell, cast timing, targets, clone afterimage,
 * beam path and finale state live in synced entity data. m_21153_, m_6469_, m_6475_ and m_6667_
 * intercept health changes, damage and death. A lethal phase-one blow becomes one timed
 * transition, a blow to 5% of phase-two health starts a lifted 1500-tick finale, and a presented
 * death lasts 220 ticks and spawns two relics. m_8119_ advances invulnerability windows,
 * transition, target sync, facing, boss bars, helper services and walk/idle state. Save and load
 * turn game times into clamped remaining ticks.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisMinistrousRecruit;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageGate;
import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.debug.EntityDuelDebugService;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritOwnerBridge;
import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaService;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerEncounter;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Besides being a mob, the class acts as its own forced-damage target and gate through the
 * goeticLegacy$ methods, and it exposes its action clock to pose readers through SagePoseSource.
 */
public final class SageEntity extends Monster implements EarthSpiritOwnerBridge.Provider, SagePoseSource, IForcedDamagePolicy, IForcedDamageGate {
    /**
     * Length of the PHASE_TRANSITION action. Load also rescales transitions saved on an older
     * 116-tick clock onto this length.
     */
    public static final int PHASE_TRANSITION_TICKS = 155;
    public static final float DEFAULT_MAX_HEALTH = 300.0F;
    /**
     * Upper bound on any action duration, applied in setActionInternal and beginCastInternal and
     * to the remaining action time read back from a save.
     */
    private static final long MAX_SAVED_ACTION_TICKS = 1600L;
    /**
     * Upper bound on the cooldown and cast-release time that is read back from a save.
     */
    private static final long MAX_SAVED_TIMER_TICKS = 1728000L;
    /**
     * Squared horizontal distance per tick. 0.0004 is 0.02 squared, so moving more than 0.02
     * blocks in one tick counts as walking.
     */
    private static final double WALK_START_DISTANCE_SQR = 0.0004;
    /**
     * Number of consecutive still ticks after which a WALK action falls back to IDLE. This keeps
     * short pauses from flickering the animation.
     */
    private static final int WALK_STOP_TICKS = 4;
    /**
     * Forced duel target set by requestDebugTarget. While set, the attack-retarget block in
     * m_6469_ is skipped. m_7380_ filters this id out of SageTarget and SageCastTarget before
     * saving.
     */
    @Nullable
    private UUID debugTargetUuid;
    /**
     * Target id read from a save. The next syncTargetData resolves it once through the ServerLevel
     * and then clears it, whether or not it resolved.
     */
    @Nullable
    private UUID restoredTargetUuid;
    /**
     * Told through engaged() whenever a live health write lowers health or accepted damage has a
     * positive amount. It is ticked each tick and saved and loaded with the tag.
     */
    private final SageRestRecovery restRecovery = new SageRestRecovery();
    /**
     * Consecutive ticks without horizontal movement while WALK is the current action. It is reset
     * whenever locomotion is not free.
     */
    private int stationaryTicks;
    /**
     * Phase-two invulnerability window. m_6469_ arms it after accepted damage that has a causing
     * entity, and while it runs, damage without the f_268738_ tag is refused. It drops by 1 per
     * tick and is zeroed when the finale starts.
     */
    private int arcaneInvulnerabilityTicks;
    /**
     * Phase-one invulnerability window. m_21153_ arms it when ordinary damage actually lowers
     * health. m_8119_ counts it down, and forces it to 0 outside phase one.
     */
    private int phaseOneInvulnerabilityTicks;
    /**
     * Tracks phase-two damage over time. m_21153_ feeds it and adaptiveDefenseBonus reads it.
     * m_8119_ resets it on any tick where phase two is not live, as does load.
     */
    private final SageAdaptiveDefense adaptiveDefense = new SageAdaptiveDefense();
    /**
     * Nesting depth of m_6475_ calls. While it is above 0, m_21153_ treats a health drop as
     * ordinary combat damage rather than some other health write.
     */
    private int ordinaryDamageDepth;
    /**
     * Source of the innermost m_6475_ call in progress. It is saved and restored around each call
     * so nested damage sees its own source.
     */
    @Nullable
    private DamageSource ordinaryDamageSource;
    public static final int DEATH_PRESENTATION_TICKS = 220;
    /**
     * Set while super.m_6667_ runs. It blocks re-entry into m_6667_ and lets m_21153_ skip its
     * lifecycle filtering during that call.
     */
    private boolean committingDeath;
    /**
     * Bitmask of relics confirmed in the world: bit 0 is the geomancy amethyst and bit 1 is the
     * sage core. A value of 3 means both are confirmed, and the entity can then be removed.
     */
    private int relicReceipts;

    /**
     * Nonzero only while phase two is live: f_46443_ is false, m_21525_ is not set, the finale is
     * not consumed and m_6084_ holds. Otherwise it reports 0.0, so callers see no bonus outside
     * that window.
     */
    public double adaptiveDefenseBonus() {
        if (!m_9236_().f_46443_ && !m_21525_() && currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && !finaleConsumed() && m_6084_()) {
            return this.adaptiveDefense.bonus(m_9236_().m_46467_());
        }
        return 0.0;
    }
    /**
     * DATA_DEATH_AGE is -1 while no death presentation runs, and 0 to 220 while one does.
     */
    public boolean deathPresentationActive() { return this.f_19804_.m_135370_(DATA_DEATH_AGE) >= 0; }
    public int deathPresentationTicks() { return this.f_19804_.m_135370_(DATA_DEATH_AGE); }
    /**
     * Turns the synced integer age into a smooth value for each partial tick. m_8119_ ticks it
     * only when f_46443_ is true.
     */
    private final SageDeathPresentationTime deathPresentationTime = new SageDeathPresentationTime();
    /**
     * Absolute game times bounding the finale. beginFinale sets finaleEnd to finaleStart plus
     * 1500, and load only keeps an active finale whose saved gap is exactly 1500.
     */
    private long finaleStart;
    private long finaleEnd;
    /**
     * Nonzero while administrative-kill damage (DamageTypes.f_286979_) runs inside super.m_6469_.
     * It makes m_21153_ pass health through without lifecycle filtering.
     */
    private int administrativeDamageDepth;
    /**
     * True only inside readLifecycleSaveData. While it is set, m_21153_ does not filter health
     * writes, and hasPresentationAnchor reports false so loading can move and rotate the entity.
     */
    private boolean loadingLifecycleState;
    /**
     * Finale lift bookkeeping: the Y the lift rises from, the m_20068_ flag before the lift, and
     * whether this entity switched m_20242_ on and therefore must restore it.
     */
    private double finaleLiftOriginY;
    private boolean finaleLiftOwned;
    private boolean finalePreviousGravity;
    /**
     * Position held while the presentation transform is locked. While it is non-null (outside
     * loading and when f_46443_ is false), the position, motion and rotation overrides below
     * ignore outside requests.
     */
    @Nullable
    private Vec3 presentationAnchor;
    private float presentationYaw;
    private float presentationPitch;
    /**
     * Record for the innermost m_6469_ call in progress. m_6475_ marks it prevented when the tower
     * encounter blocks the hit.
     */
    @Nullable
    private SageEntity.TowerDamageAttempt towerDamageAttempt;
    /**
     * Smooth death-presentation age for rendering, built from the synced tick count and the
     * partial tick.
     */
    public float deathPresentationAge(float partialTick) { return this.deathPresentationTime.sample(this.deathPresentationTicks(), partialTick); }
    /**
     * True once the finale has ended (DATA_FINALE is 2) while m_6084_ still holds. In this state
     * m_6475_ no longer lets the tower encounter block damage, so the final hit can land.
     */
    public boolean waitingForFinalHit() { return finaleConsumed() && !finaleActive() && m_6084_(); }
    /**
     * The pose is frozen during the transition, from the start of the finale onward, and during
     * the death presentation.
     */
    public boolean presentationTransformLocked() { return currentPhase() == SagePhase.TRANSITION || finaleConsumed() || deathPresentationActive(); }
    /**
     * Reports false when f_46443_ is true and while loading, so those paths never see a frozen
     * transform.
     */
    private boolean hasPresentationAnchor() { return !m_9236_().f_46443_ && !this.loadingLifecycleState && this.presentationAnchor != null; }
    /**
     * Takes the anchor only once. It records the current position, calls m_8127_, re-places the
     * entity at that spot through super.m_6034_, stores body yaw f_20883_ with pitch 0, zeroes
     * motion and applies the facing. Super setters are used so the anchor itself is the only new
     * restriction.
     */
    private void acquirePresentationAnchor() {
        if (this.presentationAnchor != null || m_9236_().f_46443_) {
            return;
        }
        Vec3 origin = this.m_20182_();
        this.m_8127_();
        super.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        this.presentationAnchor = origin;
        this.presentationYaw = this.f_20883_;
        this.presentationPitch = 0.0F;
        super.m_20256_(Vec3.f_82478_);
        this.restorePresentationFacing();
    }
    /**
     * Each call copies the stored yaw into the five yaw fields listed and the stored pitch into
     * f_19860_, so look and body controls cannot turn a locked pose between ticks.
     */
    private void restorePresentationFacing() {
        if (!this.hasPresentationAnchor()) {
            return;
        }
        super.m_146922_(this.presentationYaw);
        super.m_146926_(this.presentationPitch);
        this.f_19859_ = this.f_20886_ = this.f_20885_ = this.f_20884_ = this.f_20883_ = this.presentationYaw;
        this.f_19860_ = this.presentationPitch;
    }
    /**
     * Clears the anchor during the move so an overridden setter reached inside super.m_6478_ is
     * not blocked. The finally block re-anchors at the new Y with the old X and Z, even if the
     * move throws.
     */
    private void movePresentationVertically(double deltaY) {
        Vec3 anchor = this.presentationAnchor;
        this.presentationAnchor = null;
        try { super.m_6478_(MoverType.SELF, new Vec3(0.0, deltaY, 0.0)); }
        finally { this.presentationAnchor = anchor == null ? null : new Vec3(anchor.f_82479_, this.m_20186_(), anchor.f_82481_); }
    }

    /**
     * While anchored, the motion, position, move, yaw and pitch requests are dropped. This class's
     * own code reaches the real behaviour through super calls or movePresentationVertically.
     */
    @Override public void m_20256_(Vec3 velocity) { if (!this.hasPresentationAnchor()) super.m_20256_(velocity); }
    @Override public void m_6034_(double x, double y, double z) { if (!this.hasPresentationAnchor()) super.m_6034_(x, y, z); }
    @Override public void m_6478_(MoverType type, Vec3 motion) { if (!this.hasPresentationAnchor()) super.m_6478_(type, motion); }
    @Override public void m_146922_(float yaw) { if (!this.hasPresentationAnchor()) super.m_146922_(yaw); }
    @Override public void m_146926_(float pitch) { if (!this.hasPresentationAnchor()) super.m_146926_(pitch); }
    /**
     * m_7998_, m_6072_ and m_6094_ return false whenever the transform is locked, even before an
     * anchor exists, for example during load.
     */
    @Override public boolean m_7998_(Entity vehicle, boolean force) { return !this.presentationTransformLocked() && super.m_7998_(vehicle, force); }
    @Override public boolean m_6072_() { return !this.presentationTransformLocked() && super.m_6072_(); }
    @Override public boolean m_6094_() { return !this.presentationTransformLocked() && super.m_6094_(); }
    /**
     * While anchored, travel input is ignored and pathing and combat movement are cleared. During
     * the transition or an active finale the entity holds still. Otherwise it falls by min(0,
     * current y motion) minus 0.08: from rest that is -0.08, and from -0.5 it is -0.58. The fall
     * is 0 when m_20068_ is set, and the stored motion is scaled by 0.98 unless f_19863_ is set.
     */
    @Override public void m_7023_(Vec3 input) {
        if (!this.hasPresentationAnchor()) { super.m_7023_(input); return; }
        this.m_21573_().m_26573_(); this.clearCombatMovement();
        if (this.finaleActive() || this.currentPhase() == SagePhase.TRANSITION) super.m_20256_(Vec3.f_82478_);
        else {
            double speed = this.m_20068_() ? 0.0 : Math.min(0.0, this.m_20184_().f_82480_) - 0.08;
            this.movePresentationVertically(speed);
            super.m_20256_(new Vec3(0.0, this.f_19863_ ? 0.0 : speed * 0.98, 0.0));
        }
        this.f_19789_ = 0.0F;
    }
    /**
     * DATA_FINALE holds 0 when no finale has begun, 1 while it runs and 2 once it is over.
     * "Consumed" covers both 1 and 2.
     */
    public boolean finaleConsumed() { return this.f_19804_.m_135370_(DATA_FINALE) != 0; }
    public boolean finaleActive() { return this.f_19804_.m_135370_(DATA_FINALE) == 1; }
    public long finaleStart() { return this.finaleStart; }
    public long finaleEnd() { return this.finaleEnd; }

    /**
     * Filters health writes while live. NaN is ignored. Once the finale is consumed, increases are
     * refused. Decreases are refused while health is locked. A lethal phase-one write becomes the
     * transition. In phase two, a write to 5% of phase-two max or below starts the finale, floored
     * at min(1, current). With a max of 300 the threshold is 15, so a write of -5 from 40 leaves
     * 1.
     */
    @Override public void m_21153_(float health) {
        // towerEncounter is a field initialised after the superclass constructor, so this null
        // check keeps any health write made before that out of the filtering below.
        boolean liveCommit = !m_9236_().f_46443_ && towerEncounter != null && !loadingLifecycleState;
        boolean startFinale = false;
        if (liveCommit && !committingDeath && administrativeDamageDepth == 0) {
            if (Float.isNaN(health)) return;
            if (this.finaleConsumed() && health > m_21223_()) return;
            if (health < m_21223_()) {
                if (this.lifecycleHealthLocked()) return;
                if (health <= 0.0F && this.currentPhase() == SagePhase.PHASE_ONE && !this.isPhaseTransitionConsumed()) { this.requestPhaseTransitionOnce(); return; }
                if (this.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && !this.m_21525_() && !this.finaleConsumed() && health <= this.phaseTwoMaxHealth() * 0.05F) {
                    startFinale = true;
                    health = Math.max(Math.min(1.0F, m_21223_()), health);
                }
            }
        }
        // The health before the write is kept so the follow-up steps react only to an actual drop,
        // not to the requested value.
        float before = m_21223_();
        super.m_21153_(health);
        // restRecovery can also be null during superclass construction, hence the second null
        // check.
        if (liveCommit && restRecovery != null && m_21223_() < before) restRecovery.engaged();
        // The phase-one window is armed only for a drop made inside m_6475_. It is not armed for
        // administrative damage, sources with the f_268738_ tag, or while TrueDamageUtils reports
        // true damage being applied.
        if (!m_9236_().f_46443_ && ordinaryDamageDepth > 0 && administrativeDamageDepth == 0 && currentPhase() == SagePhase.PHASE_ONE && m_21223_() < before
                && ordinaryDamageSource != null && !ordinaryDamageSource.m_269533_(DamageTypeTags.f_268738_) && !TrueDamageUtils.isApplyingTrueDamage(this)) {
            phaseOneInvulnerabilityTicks = SageDamagePolicy.phaseOneInvulnerabilityTicks();
        }
        // The amount fed to the adaptive defense is the actual loss, clamped at 0, measured
        // against phase-two max health. A write that raises health therefore reports 0.
        if (!m_9236_().f_46443_ && ordinaryDamageDepth > 0 && administrativeDamageDepth == 0
                && currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && !m_21525_() && !finaleConsumed() && !TrueDamageUtils.isApplyingTrueDamage(this)) {
            adaptiveDefense.observe(m_9236_().m_46467_(), Math.max(0.0F, before - m_21223_()), phaseTwoMaxHealth());
        }
        // The finale starts only after super.m_21153_ has stored the clamped health, so
        // beginFinale sees the final value.
        if (startFinale) beginFinale();
    }
    /**
     * Shared by m_21153_, forced-damage permission and m_6667_. Health may not drop during the
     * transition, during an active finale, or while the tower encounter holds a lock.
     */
    private boolean lifecycleHealthLocked() { return currentPhase() == SagePhase.TRANSITION || finaleActive() || towerEncounter.hasHealthLock(); }
    /**
     * Healing through m_5634_ is suppressed once the finale has begun. This includes absorption
     * rewards.
     */
    @Override public void m_5634_(float amount) { if (!finaleConsumed()) super.m_5634_(amount); }
    /**
     * Works only when the JVM system property named in the check is true, f_46443_ is false and no
     * finale has been consumed. It forces phase two directly, then reports whether beginFinale
     * actually started.
     */
    public boolean glNativeReviewForceFinale() {
        if (!Boolean.getBoolean("goeticlegacy.nativeReviewFinale") || m_9236_().f_46443_ || finaleConsumed() || !m_6084_()) return false;
        this.f_19804_.m_135381_(DATA_PHASE, (byte) SagePhase.PHASE_TWO_PLACEHOLDER.id()); this.beginFinale(); return this.finaleConsumed();
    }
    /**
     * Guards: not consumed, ServerLevel, alive, phase two and m_21525_ not set. It stores the
     * start time, the lift origin and the prior m_20068_, lifts with m_20242_(true) and sets the
     * end 1500 ticks later. It marks the finale active before taking the anchor so the lock
     * applies at once. It then cancels summons and the action, publishes CAST_LONG_3 over the
     * finale window, starts starfall and clears enhancement buffs.
     */
    private void beginFinale() {
        if (finaleConsumed() || !(m_9236_() instanceof ServerLevel level) || !m_6084_() || currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || m_21525_()) return;
        this.finaleStart = level.m_46467_(); this.finaleLiftOriginY = this.m_20186_(); this.finalePreviousGravity = this.m_20068_(); this.finaleLiftOwned = true; this.m_20242_(true); this.finaleEnd = addTicks(this.finaleStart, 1500L);
        this.f_19804_.m_135381_(DATA_FINALE, (byte) 1); this.acquirePresentationAnchor();
        retainSummonsForFinale(); this.arcaneInvulnerabilityTicks = 0; endAction(); this.f_19804_.m_135381_(DATA_ACTION, (byte) SageAction.CAST_LONG_3.id());
        this.f_19804_.m_135381_(DATA_ACTION_START, finaleStart); this.f_19804_.m_135381_(DATA_ACTION_END, finaleEnd);
        SageStarfallEntity.beginFinale(level, this); this.enhancementEstablished = false; this.enhancementLevel = 0; GeomancyStatusService.clearBuffs(this);
    }
    /**
     * Used both when the finale starts and when a loaded finale is restored. It cancels transient
     * combat state, recruit schedules and unspawned spirit reservations, and keeps the statue
     * summons.
     */
    private void retainSummonsForFinale() {
        SageCombatDirector.cancelTransientState(this, false); AxisMinistrousRecruit.cancelBossSchedule(m_20148_());
        this.spiritLedger.cancelUnspawnedReservations(); this.statueSummons.retainForPhaseTransition();
    }
    /**
     * Runs each tick while f_46443_ is false, before the superclass tick.
     */
    private void tickFinale() {
        // A consumed finale whose owner is no longer m_6084_, or is no longer in phase two, is
        // closed as state 2, and the lift is released.
        if (finaleConsumed() && (!m_6084_() || currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER)) { this.f_19804_.m_135381_(DATA_FINALE, (byte) 2); this.releaseFinaleLift(); return; }
        // Starts the finale from the tick when health is above 0 but within 5% of phase-two max,
        // even if no filtered write triggered it. It returns early unless a finale is now
        // underway.
        if (!finaleConsumed()) { if (currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && m_21223_() > 0.0F && m_21223_() <= phaseTwoMaxHealth() * 0.05F) beginFinale(); if (!finaleConsumed()) return; }
        // Navigation and combat movement are cleared. During the active finale all motion is
        // zeroed; afterwards only the vertical part is kept.
        m_21573_().m_26573_(); clearCombatMovement(); m_20256_(finaleActive() ? Vec3.f_82478_ : new Vec3(0.0, m_20184_().f_82480_, 0.0));
        // An active finale ends when m_21525_ is set, when game time is before finaleStart, or
        // when game time reaches finaleEnd.
        if (finaleActive() && (m_21525_() || m_9236_().m_46467_() < finaleStart || m_9236_().m_46467_() >= finaleEnd)) { this.f_19804_.m_135381_(DATA_FINALE, (byte) 2); endAction(); }
        if (finaleActive()) {
            // If the lift is not yet owned, for example after a load without lift fields, it is
            // claimed here from the current Y and gravity flag.
            if (!this.finaleLiftOwned) { this.finaleLiftOriginY = this.m_20186_(); this.finalePreviousGravity = this.m_20068_(); this.finaleLiftOwned = true; }
            // The target height comes from SageFinaleMotion.height of the elapsed ticks, added to
            // the origin. Moving by the difference each tick follows that curve without drift
            // building up.
            this.m_20242_(true); double desiredY = this.finaleLiftOriginY + SageFinaleMotion.height(m_9236_().m_46467_() - finaleStart); this.movePresentationVertically(desiredY - this.m_20186_()); this.f_19789_ = 0.0F;
            // The action fields are rewritten every tick so no other code can replace the finale
            // action while it runs.
            this.f_19804_.m_135381_(DATA_ACTION, (byte) SageAction.CAST_LONG_3.id());
            this.f_19804_.m_135381_(DATA_ACTION_START, finaleStart); this.f_19804_.m_135381_(DATA_ACTION_END, finaleEnd);
        } else { this.releaseFinaleLift(); super.m_6710_(null); this.f_19804_.m_135381_(DATA_TARGET, Optional.empty()); this.f_19804_.m_135381_(DATA_ACTION, (byte) SageAction.DEATH_FINAL.id()); this.f_19804_.m_135381_(DATA_ACTION_END, 0L); this.f_19789_ = 0.0F; }
    }
    /**
     * Restores the saved m_20068_ flag only if this entity owns the lift, so a gravity setting it
     * never changed is left alone.
     */
    private void releaseFinaleLift() { if (!this.finaleLiftOwned) return; this.m_20242_(this.finalePreviousGravity); this.finaleLiftOwned = false; this.f_19789_ = 0.0F; }
    /**
     * Per-call record for m_6469_. The restore fields start with the f_19802_ and f_20898_ values
     * from before the call. descendantAccepted is set when a nested call inside it accepted
     * damage.
     */
    private static final class TowerDamageAttempt { private boolean descendantAccepted; private boolean prevented; private int restoreInvulnerability; private float restoreHurt; private TowerDamageAttempt(int invulnerability, float hurt) { this.restoreInvulnerability = invulnerability; this.restoreHurt = hurt; } }
    /**
     * Keeps the yaw step to once per f_19797_ value, even when tickCombatFacing is called several
     * times in a tick.
     */
    private int lastCombatFacingTick = Integer.MIN_VALUE;
    private final SageCombatDirector.Runtime combatRuntime = new SageCombatDirector.Runtime();
    private final SageStatueTaskTargets statueTaskTargets = new SageStatueTaskTargets(this);
    private final SageStatueSummonService statueSummons = new SageStatueSummonService(this);
    private final SageTowerEncounter towerEncounter = new SageTowerEncounter(this);
    /**
     * Counter handed out by nextCloneSession. It wraps to 1 instead of overflowing and is reset to
     * 0 on load.
     */
    private int cloneSessionEpoch;
    /**
     * Ids of clone projections, sized for 3. The list is cleared on load and on removal, and this
     * accessor hands out the live list.
     */
    private final List<UUID> cloneProjections = new ArrayList<>(3);
    List<UUID> cloneProjections() { return cloneProjections; }
    /**
     * Spirit absorption is enabled only while alive, before the finale, with enhancement
     * established and in a combat phase. Granting delegates to absorbSpirit.
     */
    private final SageSpiritLedger spiritLedger = new SageSpiritLedger(this, new SageSpiritLedger.AbsorptionPolicy() {
        @Override public boolean enabled() { return SageEntity.this.m_6084_() && !SageEntity.this.finaleConsumed() && SageEntity.this.enhancementEstablished
                && (SageEntity.this.currentPhase() == SagePhase.PHASE_ONE || SageEntity.this.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER); }
        @Override public boolean grant(EarthSpiritEntity spirit) { return SageEntity.this.absorbSpirit(spirit); }
    });
    /**
     * A non-null deployment id is the marker that half health has been reached. It is created once
     * by markHalfHealthReached and persisted.
     */
    @Nullable private UUID halfHealthTurretDeploymentId; private final SageHalfHealthTurretSlots halfHealthTurretSlots = new SageHalfHealthTurretSlots();
    @Nullable private UUID openingTurretDeploymentId; private final SageHalfHealthTurretSlots openingTurretSlots = new SageHalfHealthTurretSlots("SageOpeningTurretSlots");
    /**
     * volcanoBatchCommit is set between begin and end of a volcano batch. While set, both turret
     * readiness checks report false.
     */
    private boolean volcanoBatchCommit; private boolean enhancementEstablished; private int enhancementLevel;
    /**
     * Returns false if a batch is already open, so only one caller holds it. That caller must call
     * endVolcanoBatchCommit.
     */
    public boolean beginVolcanoBatchCommit() { if (m_9236_().f_46443_ || volcanoBatchCommit) return false; volcanoBatchCommit = true; return true; }
    public void endVolcanoBatchCommit() { volcanoBatchCommit = false; }
    /**
     * Creates the opening deployment id once, only in phase one with m_21525_ unset and while
     * opening slots remain unfinished.
     */
    void armOpeningTurrets() { if (!m_9236_().f_46443_ && currentPhase() == SagePhase.PHASE_ONE && !m_21525_() && !openingTurretSlots.finished() && openingTurretDeploymentId == null) openingTurretDeploymentId = UUID.randomUUID(); }
    @Nullable UUID openingTurretDeploymentId() { return openingTurretDeploymentId; }
    int pendingOpeningTurretSlots() { return openingTurretSlots.pendingMask(); }
    boolean openingTurretsReady(long now) { return !volcanoBatchCommit && openingTurretSlots.ready(now); }
    void markOpeningTurretAttempt(long now) { openingTurretSlots.attemptedAt(now); }
    /**
     * now is not passed on. Only the pending and successful masks reach the slot tracker.
     */
    void recordOpeningTurretAttempt(long now, int pending, int successful) { openingTurretSlots.recordAttempt(pending, successful); }
    boolean halfHealthTurretsReady(long now) { return !volcanoBatchCommit && halfHealthTurretSlots.ready(now); }
    void markHalfHealthTurretAttempt(long now) { halfHealthTurretSlots.attemptedAt(now); }
    /**
     * In phase one, every pending turret slot takes one volcano from the cap. For example, two
     * pending opening slots and one pending half-health slot give VOLCANO_MAX_ACTIVE minus 3,
     * floored at 0. Other phases get the full cap.
     */
    public int naturalVolcanoLimit() { return currentPhase() != SagePhase.PHASE_ONE ? SageCombatTuning.VOLCANO_MAX_ACTIVE : Math.max(0, SageCombatTuning.VOLCANO_MAX_ACTIVE - Integer.bitCount(openingTurretSlots.pendingMask()) - Integer.bitCount(halfHealthTurretSlots.pendingMask())); }
    SageCombatDirector.Runtime combatRuntime() { return combatRuntime; } public SageStatueSummonService statueSummons() { return statueSummons; }
    public SageTowerEncounter towerEncounter() { return towerEncounter; }
    public List<SageStatueSummonService.Gate> statueGates() { return SageStatueSummonService.readGates(this.f_19804_.m_135370_(DATA_STATUE_GATES)); }
    /**
     * Reads the DefenseLinks list of compound tags (type 10) from the synced statue projection.
     * Only its first two entries are checked for a matching Id.
     */
    public boolean hasGolemDefenseLink(UUID golem) {
        ListTag links = this.f_19804_.m_135370_(DATA_STATUE_GATES).m_128437_("DefenseLinks", 10);
        for (int i = 0; i < Math.min(2, links.size()); ++i) if (links.m_128728_(i).m_128403_("Id") && links.m_128728_(i).m_128342_("Id").equals(golem)) return true;
        return false;
    }
    void publishStatueGates(CompoundTag projection) { this.f_19804_.m_135381_(DATA_STATUE_GATES, projection); }
    @Override public EarthSpiritOwnerBridge earthSpiritOwnerBridge() { return spiritLedger; } SageSpiritLedger spiritLedger() { return spiritLedger; }
    @Nullable public UUID halfHealthTurretDeploymentId() { return halfHealthTurretDeploymentId; } public boolean halfHealthReached() { return halfHealthTurretDeploymentId != null; }
    public boolean halfHealthTurretsComplete() { return halfHealthReached() && halfHealthTurretSlots.finished(); } int pendingHalfHealthTurretSlots() { return halfHealthReached() ? halfHealthTurretSlots.pendingMask() : 0; }
    /**
     * Half-health attempts are recorded only when f_46443_ is false and after half health has been
     * reached.
     */
    void recordHalfHealthTurretAttempt(int requestedMask, int successfulMask) { if (!m_9236_().f_46443_ && halfHealthReached()) halfHealthTurretSlots.recordAttempt(requestedMask, successfulMask); }
    /**
     * Fires once, in phase one, at or below half max health. With max 300 that is 150 or less. The
     * random id then marks the event.
     */
    public void markHalfHealthReached() { if (!m_9236_().f_46443_ && currentPhase() == SagePhase.PHASE_ONE && m_21223_() <= m_21233_() * 0.5F && halfHealthTurretDeploymentId == null) halfHealthTurretDeploymentId = UUID.randomUUID(); }
    public boolean enhancementEstablished() { return enhancementEstablished; } public int enhancementLevel() { return enhancementLevel; }
    /**
     * Only allowed in phase one after half health. It is idempotent and returns true if already
     * established. The level is set to 1 only when the level-1 buff projection succeeds, and the
     * start game time is synced for visuals.
     */
    public boolean establishCrystallization() {
        if (m_9236_().f_46443_ || currentPhase() != SagePhase.PHASE_ONE || !halfHealthReached()) return false;
        if (enhancementEstablished) return true;
        if (!GeomancyStatusService.projectSageBuff(this, 1, 1, true)) return false;
        enhancementLevel = 1; enhancementEstablished = true; this.f_19804_.m_135381_(DATA_CRYSTALLIZATION_START, m_9236_().m_46467_()); return true;
    }
    /**
     * Refuses if any of these fail: same level, alive, finale not begun, enhancement established.
     * The buff tier is 1 in phase one and 2 in phase two, and any other phase refuses.
     */
    private boolean absorbSpirit(EarthSpiritEntity spirit) {
        if (m_9236_().f_46443_ || spirit == null || spirit.m_9236_() != m_9236_() || !m_6084_() || finaleConsumed() || !enhancementEstablished) return false;
        int tier = currentPhase() == SagePhase.PHASE_ONE ? 1 : currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER ? 2 : -1; if (tier < 0) return false;
        float healthBefore = m_21223_(); int levelBefore = enhancementLevel;
        SageCombatTuning.SpiritAbsorptionReward reward = SageCombatTuning.spiritAbsorptionReward(enhancementLevel, m_21233_(), m_217043_().m_188500_());
        // The new level is kept only if projecting the buff at that level succeeds; otherwise the
        // old level stays.
        if (reward.enhancementLevel() != enhancementLevel && GeomancyStatusService.projectSageBuff(this, tier, reward.enhancementLevel(), true)) enhancementLevel = reward.enhancementLevel();
        m_5634_(reward.healing());
        // Harmful effects are first collected into a list and then removed, so removal does not
        // happen while the stream walks the active effect collection.
        if (m_217043_().m_188500_() < SageCombatTuning.configuredSpiritAbsorptionCleanseChance()) {
            List<MobEffect> harmfulEffects = m_21220_().stream().map(MobEffectInstance::m_19544_)
                    .filter(effect -> effect.m_19483_() == MobEffectCategory.HARMFUL).toList();
            harmfulEffects.forEach(this::m_21195_);
        }
        // Reports the actual healing gained, clamped at 0, plus the levels before and after, and
        // returns true even if nothing changed.
        spirit.recordSageAbsorptionResult(this, Math.max(0.0F, m_21223_() - healthBefore), levelBefore, enhancementLevel); return true;
    }
    /**
     * Synced fields. Times are absolute game times. DATA_SPELL with NONE means no cast is in
     * progress.
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_SPELL = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_ACTION_START = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_ACTION_END = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_COOLDOWN_END = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Game time at which the cast releases. A value of 0 means no release is scheduled, which is
     * why a scheduled release is stored as at least 1. The boolean below must also be true.
     */
    private static final EntityDataAccessor<Long> DATA_CAST_RELEASE = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Boolean> DATA_CAST_RELEASE_PENDING = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_CAST_TARGET = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_TRANSITION_CONSUMED = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_PHASE_TWO_HEALTH = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PHASE_TWO_MAX_HEALTH = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135029_);
    /**
     * DATA_LAST_EVENT stores the event ordinal plus 1, so the default 0 means no event.
     * DATA_EVENT_SEQUENCE rises on each emit, so repeats of the same event are still visible.
     */
    private static final EntityDataAccessor<Byte> DATA_LAST_EVENT = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_EVENT_SEQUENCE = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CLONE_SEQUENCE = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_CLONE_ACTION = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_CLONE_START = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_CLONE_END = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> DATA_CLONE_YAW = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> DATA_CLONE_COUNT = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    /**
     * The beam endpoints are stored as offsets from the entity position, and beamOrigin and
     * beamEnd add the current position back.
     */
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_ORIGIN = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_END = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<CompoundTag> DATA_STATUE_GATES = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Game time when crystallization began, or -1 when none. Load resets it to -1.
     */
    private static final EntityDataAccessor<Long> DATA_CRYSTALLIZATION_START = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> DATA_RAY_ARRAY = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Finale state 0, 1 or 2. DATA_DEATH_AGE is -1 or a death age from 0 to 220.
     */
    private static final EntityDataAccessor<Byte> DATA_FINALE = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_DEATH_AGE = SynchedEntityData.m_135353_(SageEntity.class, EntityDataSerializers.f_135028_);
    public long crystallizationStartGameTime() { return this.f_19804_.m_135370_(DATA_CRYSTALLIZATION_START); }
    /**
     * Two bars with the same title and different colours. updateBossBars shows only the one for
     * the current phase, and players are added to and removed from both.
     */
    private final ServerBossEvent phaseOneBossBar = new ServerBossEvent(Component.m_237115_("entity.goeticlegacy.sage_boss_bar"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private final ServerBossEvent phaseTwoBossBar = new ServerBossEvent(Component.m_237115_("entity.goeticlegacy.sage_boss_bar"),
            BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * When f_46443_ is false, the base attributes are replaced with configured values, and health
     * is then set to the configured max so a new Sage starts full.
     */
    public SageEntity(EntityType<? extends SageEntity> type, Level level) { super(type, level); this.f_21342_ = new SageMoveControl(this); this.m_21530_(); this.f_21364_ = 60; this.phaseOneBossBar.m_7003_(false); this.phaseTwoBossBar.m_7003_(false);
        this.phaseOneBossBar.m_8321_(true); this.phaseTwoBossBar.m_8321_(false);
        if (!level.f_46443_) {
            this.m_21051_(Attributes.f_22276_).m_22100_(Config.read(Config.ENTITIES.sageMaxHealth));
            this.m_21051_(Attributes.f_22284_).m_22100_(Config.read(Config.ENTITIES.sageArmor));
            this.m_21051_(Attributes.f_22285_).m_22100_(Config.read(Config.ENTITIES.sageToughness));
            this.m_21051_(Attributes.f_22281_).m_22100_(Config.read(Config.ENTITIES.sageAttackDamage));
            this.m_21153_(this.m_21233_());
        }
    }
    /**
     * Defaults used for registration. The constructor overrides max health, armor, toughness and
     * attack damage from Config.
     */
    public static AttributeSupplier.Builder createAttributes() { return Mob.m_21552_().m_22268_(Attributes.f_22276_, DEFAULT_MAX_HEALTH).m_22268_(Attributes.f_22279_, 0.23D).m_22268_(Attributes.f_22284_, 12.0D).m_22268_(Attributes.f_22285_, 8.0D).m_22268_(Attributes.f_22278_, 1.0D).m_22268_(Attributes.f_22281_, 8.0D).m_22268_(Attributes.f_22277_, 64.0D); }
    @Override protected void m_8099_() { super.m_8099_();
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new SagePositioningGoal(this));
        this.f_21345_.m_25352_(5, new SageWanderGoal(this));
        // The look goals run only while locomotion is free and there is no valid combat target, so
        // they never turn the entity away during combat.
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F) { @Override public boolean m_8036_() { return SageEntity.this.isLocomotionFree() && SageEntity.this.combatTarget() == null && super.m_8036_(); } @Override public boolean m_8045_() { return SageEntity.this.isLocomotionFree() && SageEntity.this.combatTarget() == null && super.m_8045_(); } });
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this) { @Override public boolean m_8036_() { return SageEntity.this.isLocomotionFree() && SageEntity.this.combatTarget() == null && super.m_8036_(); } @Override public boolean m_8045_() { return SageEntity.this.isLocomotionFree() && SageEntity.this.combatTarget() == null && super.m_8045_(); } });
        // The highest-priority target goal keeps a resolved debug opponent as the target each
        // tick. When it stops, it clears the target only if that target is still the debug entity.
        this.f_21346_.m_25352_(0, new Goal() { { m_7021_(EnumSet.of(Goal.Flag.TARGET)); } @Override public boolean m_8036_() { return SageEntity.this.isCombatPhase() && !SageEntity.this.m_21525_() && SageEntity.this.resolveDebugTarget() != null; } @Override public boolean m_8045_() { return m_8036_(); } @Override public boolean m_183429_() { return true; } @Override public void m_8056_() { m_8037_(); } @Override public void m_8037_() { LivingEntity forced = SageEntity.this.resolveDebugTarget(); if (SageEntity.this.m_5448_() != forced) SageEntity.this.m_6710_(forced); } @Override public void m_8041_() { LivingEntity target = SageEntity.this.m_5448_(); if (target != null && target.m_20148_().equals(SageEntity.this.debugTargetUuid)) SageEntity.this.m_6710_(null); } });
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this)); this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
    @Override protected BodyRotationControl m_7560_() { return new SageBodyRotationControl(this); } @Override public int m_8085_() { return 45; } @Override public int m_8132_() { return 25; } @Override public MobType m_6336_() { return MobType.f_21643_; }
    public boolean isCombatPhase() { return currentPhase() == SagePhase.PHASE_ONE || currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER; }
    /**
     * No forced-damage target is offered when f_46443_ is true, after defeat, or during the death
     * presentation.
     */
    @Override @Nullable public LivingEntity goeticLegacy$forcedDamageTarget() { return m_9236_().f_46443_ || currentPhase() == SagePhase.DEFEATED || deathPresentationActive() ? null : this; }
    /**
     * Forced damage is refused for dismissal and administrative kills, after defeat, during the
     * death presentation, and while health is locked.
     */
    @Override public boolean goeticLegacy$allowForcedDamage(DamageSource source) { return !m_9236_().f_46443_ && !source.m_276093_(ModDamageSource.DISMISSED)
            && !source.m_276093_(DamageTypes.f_286979_) && currentPhase() != SagePhase.DEFEATED && !deathPresentationActive() && !lifecycleHealthLocked(); }
    /**
     * Also requires f_46443_ false, m_6084_, m_21525_ unset and no finale. SageAiRules then
     * decides from the phase, action and spell.
     */
    public boolean isLocomotionFree() { return !m_9236_().f_46443_ && m_6084_()
            && !m_21525_() && !finaleConsumed() && SageAiRules.locomotionFree(currentPhase(), currentAction(), currentSpell()); }
    /**
     * Defaults: DATA_DEATH_AGE -1 means no presentation, crystallization -1 means none started,
     * and phase-two max starts at DEFAULT_MAX_HEALTH until phase two captures the real max.
     */
    @Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(DATA_FINALE, (byte) 0); this.f_19804_.m_135372_(DATA_DEATH_AGE, -1);
        this.f_19804_.m_135372_(DATA_PHASE, (byte) SagePhase.PHASE_ONE.id()); this.f_19804_.m_135372_(DATA_ACTION, (byte) SageAction.IDLE.id());
        this.f_19804_.m_135372_(DATA_SPELL, (byte) SageSpellId.NONE.id()); this.f_19804_.m_135372_(DATA_ACTION_START, 0L); this.f_19804_.m_135372_(DATA_ACTION_END, 0L);
        this.f_19804_.m_135372_(DATA_COOLDOWN_END, 0L); this.f_19804_.m_135372_(DATA_CAST_RELEASE, 0L); this.f_19804_.m_135372_(DATA_CAST_RELEASE_PENDING, false);
        this.f_19804_.m_135372_(DATA_TARGET, Optional.empty()); this.f_19804_.m_135372_(DATA_CAST_TARGET, Optional.empty()); this.f_19804_.m_135372_(DATA_TRANSITION_CONSUMED, false);
        this.f_19804_.m_135372_(DATA_PHASE_TWO_HEALTH, 0.0F); this.f_19804_.m_135372_(DATA_PHASE_TWO_MAX_HEALTH, DEFAULT_MAX_HEALTH);
        this.f_19804_.m_135372_(DATA_LAST_EVENT, (byte) 0); this.f_19804_.m_135372_(DATA_EVENT_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_CLONE_SEQUENCE, 0); this.f_19804_.m_135372_(DATA_CLONE_ACTION, (byte) SageAction.IDLE.id());
        this.f_19804_.m_135372_(DATA_CLONE_START, 0L); this.f_19804_.m_135372_(DATA_CLONE_END, 0L); this.f_19804_.m_135372_(DATA_CLONE_YAW, 0.0F); this.f_19804_.m_135372_(DATA_CLONE_COUNT, (byte) 0);
        this.f_19804_.m_135372_(DATA_BEAM_ORIGIN, new Vector3f()); this.f_19804_.m_135372_(DATA_BEAM_END, new Vector3f()); this.f_19804_.m_135372_(DATA_RAY_ARRAY, new CompoundTag());
        this.f_19804_.m_135372_(DATA_STATUE_GATES, new CompoundTag());
        this.f_19804_.m_135372_(DATA_CRYSTALLIZATION_START, -1L); }
    /**
     * Tick order matters. The finale and the anchor are handled before the superclass tick, and
     * the facing is applied again at the end so nothing in between leaves a locked pose turned.
     */
    @Override public void m_8119_() { if (m_9236_().f_46443_) this.deathPresentationTime.tick(this.deathPresentationTicks());
        // Catches a phase-one entity whose health reached 0 without passing through the filter.
        if (!m_9236_().f_46443_ && currentPhase() == SagePhase.PHASE_ONE && m_21223_() <= 0.0F && !isPhaseTransitionConsumed()) requestPhaseTransitionOnce();
        if (!m_9236_().f_46443_) { this.tickFinale(); if (this.presentationTransformLocked()) this.acquirePresentationAnchor(); this.restorePresentationFacing(); }
        super.m_8119_(); if (m_9236_().f_46443_) return;
        if (arcaneInvulnerabilityTicks > 0) arcaneInvulnerabilityTicks--;
        // The phase-one window does not carry into other phases.
        if (this.currentPhase() != SagePhase.PHASE_ONE) this.phaseOneInvulnerabilityTicks = 0;
        else if (this.phaseOneInvulnerabilityTicks > 0) this.phaseOneInvulnerabilityTicks--;
        // The adaptive defense resets on any tick where phase two is not live, so its history
        // never spans a finale or a pause.
        if (this.m_21525_() || this.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || this.finaleConsumed() || !m_6084_()) this.adaptiveDefense.reset();
        // The transition ends when game time reaches the action end, which is 155 ticks after it
        // began.
        if (currentPhase() == SagePhase.TRANSITION && m_9236_().m_46467_() >= actionEndGameTime()) enterPhaseTwoPlaceholder();
        // No target is held during the transition. super.m_6710_ is used so the validation in the
        // override does not run.
        if (currentPhase() == SagePhase.TRANSITION) {
            super.m_6710_(null);
            f_19804_.m_135381_(DATA_TARGET, Optional.empty());
        } else syncTargetData();
        maintainCastFacing();
        updateBossBars();
        // Statue summons stop ticking after the finale begins, while the tower encounter keeps
        // ticking.
        if (m_9236_() instanceof ServerLevel serverLevel) { if (!finaleConsumed()) statueSummons.tick(serverLevel); towerEncounter.tick(serverLevel); }
        SageCombatDirector.tick(this); restRecovery.tick(this);
        // Every 20 ticks the buff for the current phase tier is projected again at the current
        // level, so it does not lapse.
        if (f_19797_ % 20 == 0 && !finaleConsumed() && enhancementEstablished && m_6084_()) {
            int tier = currentPhase() == SagePhase.PHASE_ONE ? 1 : currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER ? 2 : -1;
            if (tier >= 0) GeomancyStatusService.projectSageBuff(this, tier, enhancementLevel, true);
        }
        updateLocomotionAction();
        SageCloneReplayService.followOwner(this);
        restorePresentationFacing();
    }
    /**
     * Compares the current X and Z with f_19854_ and f_19856_. For example, a move of 0.03 in X
     * gives 0.0009, which is above 0.0004, so WALK starts. WALK becomes IDLE after 4 still ticks.
     */
    private void updateLocomotionAction() {
        if (!isLocomotionFree()) { stationaryTicks = 0; return; }
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        boolean moving = dx * dx + dz * dz > WALK_START_DISTANCE_SQR;
        if (moving) {
            stationaryTicks = 0;
            if (currentAction() != SageAction.WALK) setActionInternal(SageAction.WALK, 0);
        } else if (currentAction() == SageAction.WALK && ++stationaryTicks >= WALK_STOP_TICKS) setActionInternal(SageAction.IDLE, 0);
    }
    private void maintainCastFacing() { tickCombatFacing(); }
    /**
     * Returns true when it has handled the facing. A locked pose keeps its stored yaw. Portal and
     * blink actions only copy yaw to f_20885_. Otherwise, once per tick, yaw and body yaw step
     * toward the desired direction with a step of 8.0F.
     */
    boolean tickCombatFacing() {
        if (presentationTransformLocked()) { restorePresentationFacing(); return true; }
        if (!m_9236_().f_46443_ && m_6084_() && !m_21525_() && isCombatPhase() && (currentAction() == SageAction.PORTAL_ENTRY_BEHIND
                || currentAction() == SageAction.PORTAL_EXIT || currentAction() == SageAction.BLINK)) { f_20885_ = m_146908_(); return true; }
        LivingEntity target = facingTarget(); if (target == null) return false;
        if (lastCombatFacingTick != f_19797_) {
            lastCombatFacingTick = f_19797_;
            float desired = SageFacing.targetYaw(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_(), m_146908_());
            // During a beam spell, the beam's own direction overrides the target direction. A ray
            // array overrides both, using its yaw at the current game time.
            if (SageCombatTuning.isBeam(currentSpell()) && combatRuntime.beam != null) {
                Vec3 direction = combatRuntime.beam.direction(); desired = SageFacing.targetYaw(direction.f_82479_, direction.f_82481_, m_146908_());
            }
            if (combatRuntime.rayArray != null) desired = combatRuntime.rayArray.facingYaw(m_9236_().m_46467_());
            m_146922_(SageFacing.approach(m_146908_(), desired, 8.0F)); f_20883_ = SageFacing.approach(f_20883_, desired, 8.0F);
        }
        f_20885_ = m_146908_(); return true;
    }
    /**
     * While a spell has a locked target, only that target counts. If it is missing or no longer
     * valid, the result is null and there is no fallback to the combat director.
     */
    @Nullable private LivingEntity facingTarget() {
        if (m_9236_().f_46443_ || !m_6084_() || m_21525_() || !isCombatPhase()) return null;
        Optional<UUID> locked = castTargetUuid();
        if (currentSpell() != SageSpellId.NONE && locked.isPresent()) {
            if (m_9236_() instanceof ServerLevel server && server.m_8791_(locked.get()) instanceof LivingEntity target && isValidCastTarget(target)) return target;
            return null;
        }
        return m_9236_() instanceof ServerLevel server ? SageCombatDirector.attackTarget(this, server) : combatTarget();
    }
    public boolean isFacingTarget(@Nullable LivingEntity target) { if (!isValidCastTarget(target)) return false; float desired = SageFacing.targetYaw(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_(), m_146908_()); return SageFacing.aligned(m_146908_(), f_20883_, desired); }
    /**
     * With no facing target, the entity is ready only when no cast target is locked.
     */
    public boolean isCastFacingReady() { LivingEntity target = facingTarget(); return target != null ? isFacingTarget(target) : castTargetUuid().isEmpty(); }
    private void clearCombatMovement() { if (f_21342_ instanceof SageMoveControl control) control.clearCombatMovement(); }
    /**
     * Switching m_21525_ on resets the adaptive defense, cancels recruit schedules, dismisses
     * clones, and clears the afterimage, beam, combat movement and pathing. Switching it off only
     * applies the flag.
     */
    @Override public void m_21557_(boolean noAi) { super.m_21557_(noAi); if (!noAi) return; adaptiveDefense.reset(); if (!m_9236_().f_46443_) AxisMinistrousRecruit.cancelBossSchedule(m_20148_()); if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel server) SageCloneReplayService.dismissOwned(server, m_20148_()); clearCloneAfterimage(); clearBeamProjection(); clearCombatMovement(); m_21573_().m_26573_(); }
    /**
     * Clears any spell, release and cast target first so the new action is not mistaken for a
     * cast. The phase-transition and death actions cannot be started this way.
     */
    public boolean beginAction(SageAction action, int durationTicks) {
        if (m_9236_().f_46443_ || finaleConsumed() || action == null || !isExternallyStartableAction(action)
                || currentPhase() == SagePhase.TRANSITION || currentPhase() == SagePhase.DEFEATED) return false;
        f_19804_.m_135381_(DATA_SPELL, (byte) SageSpellId.NONE.id()); f_19804_.m_135381_(DATA_CAST_RELEASE, 0L); f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false);
        f_19804_.m_135381_(DATA_CAST_TARGET, Optional.empty()); m_21573_().m_26573_(); clearCombatMovement();
        setActionInternal(action, durationTicks); return true;
    }
    /**
     * Uses the current valid combat target as the locked target, and that may be null.
     */
    public boolean beginCast(SageSpellId spell, SageAction action, int durationTicks, int releaseTick, int cooldownTicks) {
        return beginCast(spell, action, durationTicks, releaseTick, cooldownTicks, combatTarget());
    }
    public boolean beginCast(SageSpellId spell, SageAction action, int durationTicks, int releaseTick, int cooldownTicks, @Nullable LivingEntity lockedTarget) {
        return beginCastInternal(spell, action, durationTicks, releaseTick, cooldownTicks, lockedTarget, false);
    }
    /**
     * Only teleport spells, and only while the evasion tracker reports danger at the current
     * position. The internal call skips the cooldown and facing checks.
     */
    boolean beginEvasionCast(SageSpellId spell, SageAction action, int durationTicks, int releaseTick, int cooldownTicks) {
        return SageCombatTuning.isTeleport(spell) && combatRuntime.evasion.danger(m_9236_().m_46467_(), m_20182_()) != null &&
                beginCastInternal(spell, action, durationTicks, releaseTick, cooldownTicks, null, true);
    }
    /**
     * Refuses if the finale has begun, a spell is already active, locomotion is not free, the
     * cooldown is not over (unless evading), or the locked target is invalid. Unless evading, a
     * spell that is not self-directed must already face its target.
     */
    private boolean beginCastInternal(SageSpellId spell, SageAction action, int durationTicks, int releaseTick, int cooldownTicks, @Nullable LivingEntity lockedTarget, boolean evasion) {
        if (m_9236_().f_46443_ || finaleConsumed() || spell == null || spell == SageSpellId.NONE || action == null
                || !isExternallyStartableAction(action)
                || currentPhase() == SagePhase.TRANSITION || currentPhase() == SagePhase.DEFEATED
                || currentSpell() != SageSpellId.NONE || !isLocomotionFree() || (!evasion && !cooldownReady())
                || (lockedTarget != null && !isValidCastTarget(lockedTarget))) return false;
        LivingEntity facing = lockedTarget == null ? combatTarget() : lockedTarget;
        if (!evasion && !SageCombatTuning.isSelfDirected(spell) && facing != null && !isFacingTarget(facing)) return false;
        // Duration is clamped to 0 to 1600 and release to 0 to duration. For example, duration
        // 2000 with release 50 becomes 1600 and 50, while duration 30 with release 50 becomes 30
        // and 30.
        int boundedDuration = Math.max(0, Math.min((int) MAX_SAVED_ACTION_TICKS, durationTicks)), boundedRelease = Math.max(0, Math.min(boundedDuration, releaseTick));
        long now = m_9236_().m_46467_();
        m_21573_().m_26573_(); clearCombatMovement(); setActionInternal(action, boundedDuration);
        f_19804_.m_135381_(DATA_SPELL, (byte) spell.id());
        long releaseGameTime = addTicks(now, boundedRelease);
        // 0 means no release, so a release at game time 0 is stored as 1.
        f_19804_.m_135381_(DATA_CAST_RELEASE, Math.max(1L, releaseGameTime));
        f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, true);
        long cooldownEnd = addTicks(now, Math.max(0, cooldownTicks));
        // An evasion cast never shortens an existing cooldown. It keeps the later of the old end
        // and the new end.
        f_19804_.m_135381_(DATA_COOLDOWN_END, evasion ? Math.max(cooldownEndGameTime(), cooldownEnd) : cooldownEnd);
        f_19804_.m_135381_(DATA_CAST_TARGET, lockedTarget == null ? Optional.empty() : Optional.of(lockedTarget.m_20148_()));
        // A protection-source monolith is locked for the cast but is not made the m_6710_ target.
        if (lockedTarget != null && !isProtectionSourceTarget(lockedTarget)) m_6710_(lockedTarget);
        emitEvent(SageEvent.CAST_START); return true;
    }
    private static boolean isExternallyStartableAction(SageAction action) {
        return action != SageAction.PHASE_TRANSITION && action != SageAction.DEATH_FINAL;
    }
    /**
     * Does nothing once defeated, so it cannot overwrite the death action. Otherwise it clears the
     * beam, spell, release and cast target, and returns to IDLE.
     */
    public void endAction() { if (m_9236_().f_46443_ || currentPhase() == SagePhase.DEFEATED) return; clearBeamProjection(); f_19804_.m_135381_(DATA_SPELL, (byte) SageSpellId.NONE.id()); f_19804_.m_135381_(DATA_CAST_RELEASE, 0L); f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false); f_19804_.m_135381_(DATA_CAST_TARGET, Optional.empty()); clearCombatMovement(); setActionInternal(SageAction.IDLE, 0); }
    public void endCast() { if (m_9236_().f_46443_ || currentSpell() == SageSpellId.NONE) return; emitEvent(SageEvent.CAST_END); endAction(); }
    /**
     * Ends the cast and pulls the cooldown in to at most 10 ticks from now. An end at now+60
     * becomes now+10, while now+4 stays.
     */
    void interruptCastForEvasion() { if (m_9236_().f_46443_ || currentSpell() == SageSpellId.NONE) return; endCast(); f_19804_.m_135381_(DATA_COOLDOWN_END, Math.min(cooldownEndGameTime(), addTicks(m_9236_().m_46467_(), 10L))); }
    public Vec3 beamOrigin() { Vector3f offset = f_19804_.m_135370_(DATA_BEAM_ORIGIN); return m_20182_().m_82520_(offset.x, offset.y, offset.z); }
    /**
     * Decodes the ray array only while SIXFOLD_RAY_ARRAY is the current spell; otherwise it
     * returns null.
     */
    public SageRayArrayProjection rayArrayProjection() { return currentSpell() == SageSpellId.SIXFOLD_RAY_ARRAY ? SageRayArrayProjection.decode(f_19804_.m_135370_(DATA_RAY_ARRAY), m_20182_()) : null; }
    /**
     * Publishes the encoded array and reports whether the encoding is non-empty.
     */
    boolean publishRayArray(SageRayArrayProjection projection) { if (m_9236_().f_46443_ || currentSpell() != SageSpellId.SIXFOLD_RAY_ARRAY) return false; CompoundTag data = projection.encode(m_20182_()); f_19804_.m_135381_(DATA_RAY_ARRAY, data); return !data.m_128456_(); }
    public Vec3 beamEnd() { Vector3f offset = f_19804_.m_135370_(DATA_BEAM_END); return m_20182_().m_82520_(offset.x, offset.y, offset.z); }
    /**
     * Offsets are taken relative to the entity. The origin must lie within 4 blocks (16 squared)
     * and the end within 44 (1936 squared), and both must be finite. Otherwise the projection is
     * cleared and false returned.
     */
    public boolean publishBeamPath(Vec3 origin, Vec3 end) { if (m_9236_().f_46443_ || !SageCombatTuning.isBeam(currentSpell())) return false; Vec3 startOffset = origin.m_82546_(m_20182_()), endOffset = end.m_82546_(m_20182_());
        if (!Double.isFinite(startOffset.m_82556_()) || !Double.isFinite(endOffset.m_82556_()) || startOffset.m_82556_() > 16.0 || endOffset.m_82556_() > 1936.0) { clearBeamProjection(); return false; }
        f_19804_.m_135381_(DATA_BEAM_ORIGIN, new Vector3f((float) startOffset.f_82479_, (float) startOffset.f_82480_, (float) startOffset.f_82481_));
        f_19804_.m_135381_(DATA_BEAM_END, new Vector3f((float) endOffset.f_82479_, (float) endOffset.f_82480_, (float) endOffset.f_82481_)); return true; }
    /**
     * Also resets pitch to 0, since beams may tilt the entity.
     */
    void clearBeamProjection() { if (m_9236_().f_46443_) return; f_19804_.m_135381_(DATA_BEAM_ORIGIN, new Vector3f()); f_19804_.m_135381_(DATA_BEAM_END, new Vector3f()); f_19804_.m_135381_(DATA_RAY_ARRAY, new CompoundTag()); m_146926_(0.0F); }
    /**
     * Runs at most once, because DATA_TRANSITION_CONSUMED is set before anything can call it
     * again. It ends any cast, cancels transient state and schedules, keeps the summons,
     * invalidates the tower and clears buffs. It then sets phase TRANSITION, anchors, clears cast
     * data, heals to max and starts the 155-tick transition action.
     */
    public boolean requestPhaseTransitionOnce() {
        if (m_9236_().f_46443_ || currentPhase() != SagePhase.PHASE_ONE || isPhaseTransitionConsumed()) return false;
        boolean interruptedCast = currentSpell() != SageSpellId.NONE; if (interruptedCast) endCast();
        SageCombatDirector.cancelTransientState(this, false);
        AxisMinistrousRecruit.cancelBossSchedule(m_20148_()); this.spiritLedger.cancelUnspawnedReservations();
        this.statueSummons.retainForPhaseTransition();
        this.towerEncounter.invalidate();
        this.enhancementEstablished = false; this.enhancementLevel = 0; GeomancyStatusService.clearBuffs(this);
        f_19804_.m_135381_(DATA_TRANSITION_CONSUMED, true); f_19804_.m_135381_(DATA_PHASE, (byte) SagePhase.TRANSITION.id()); this.acquirePresentationAnchor(); f_19804_.m_135381_(DATA_SPELL, (byte) SageSpellId.NONE.id()); f_19804_.m_135381_(DATA_CAST_RELEASE, 0L);
        f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false); f_19804_.m_135381_(DATA_COOLDOWN_END, 0L); f_19804_.m_135381_(DATA_CAST_TARGET, Optional.empty());
        m_21573_().m_26573_(); clearCombatMovement(); m_6710_(null); m_21153_(m_21233_());
        setActionInternal(SageAction.PHASE_TRANSITION, PHASE_TRANSITION_TICKS);
        // DATA_LAST_EVENT holds one value, so emitting CAST_END and PHASE_TRANSITION_START in one
        // tick would leave only the later one readable. The start is therefore deferred one tick.
        if (interruptedCast) SageCombatDirector.deferEvent(this, SageEvent.PHASE_TRANSITION_START, m_9236_().m_46467_() + 1L);
        else emitEvent(SageEvent.PHASE_TRANSITION_START);
        phaseOneBossBar.m_142711_(0.0F); phaseTwoBossBar.m_142711_(0.0F); phaseTwoBossBar.m_8321_(false); return true; }
    /**
     * Heals to max while still in TRANSITION, then switches phase, drops the anchor and records
     * cavalry eligibility 400 ticks ahead in persistent data. It then establishes a level-1 tier-2
     * buff and upgrades cavalry. The current max is captured as the phase-two max, and cast state
     * is reset.
     */
    private void enterPhaseTwoPlaceholder() {
        if (currentPhase() != SagePhase.TRANSITION) return;
        m_21153_(m_21233_()); f_19804_.m_135381_(DATA_PHASE, (byte) SagePhase.PHASE_TWO_PLACEHOLDER.id()); this.presentationAnchor = null; getPersistentData().m_128356_("SageCavalryPhaseTwoEligibleAt", m_9236_().m_46467_() + 400L);
        this.enhancementEstablished = true; this.enhancementLevel = 1; GeomancyStatusService.projectSageBuff(this, 2, enhancementLevel, true);
        if (m_9236_() instanceof ServerLevel server) SageCavalryService.upgradeOwnedForPhaseTwo(server, this);
        f_19804_.m_135381_(DATA_PHASE_TWO_MAX_HEALTH, m_21233_()); f_19804_.m_135381_(DATA_PHASE_TWO_HEALTH, m_21233_());
        f_19804_.m_135381_(DATA_SPELL, (byte) SageSpellId.NONE.id()); f_19804_.m_135381_(DATA_CAST_RELEASE, 0L);
        f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false); f_19804_.m_135381_(DATA_COOLDOWN_END, 0L); f_19804_.m_135381_(DATA_CAST_TARGET, Optional.empty());
        m_21573_().m_26573_(); clearCombatMovement(); setActionInternal(SageAction.IDLE, 0);
        phaseOneBossBar.m_142711_(0.0F); phaseOneBossBar.m_8321_(false); phaseTwoBossBar.m_142711_(1.0F); phaseTwoBossBar.m_8321_(true);
        emitEvent(SageEvent.PHASE_TRANSITION_END);
    }
    /**
     * Example: at game time 1000 with duration 40, the action runs from 1000 to 1040. Negative
     * durations count as 0 and long ones are capped at 1600.
     */
    private void setActionInternal(SageAction action, int durationTicks) { long now = m_9236_().m_46467_(), duration = Math.max(0L, Math.min(MAX_SAVED_ACTION_TICKS, durationTicks)); f_19804_.m_135381_(DATA_ACTION, (byte) action.id()); f_19804_.m_135381_(DATA_ACTION_START, now); f_19804_.m_135381_(DATA_ACTION_END, addTicks(now, duration)); }
    public void emitEvent(SageEvent event) { if (m_9236_().f_46443_ || event == null) return; f_19804_.m_135381_(DATA_LAST_EVENT, (byte) (event.ordinal() + 1)); f_19804_.m_135381_(DATA_EVENT_SEQUENCE, f_19804_.m_135370_(DATA_EVENT_SEQUENCE) + 1); }
    public boolean cooldownReady() { return m_9236_().m_46467_() >= cooldownEndGameTime(); } public void setCooldownEndGameTime(long gameTime) { if (m_9236_().f_46443_) return; f_19804_.m_135381_(DATA_COOLDOWN_END, Math.max(0L, gameTime)); }
    public SagePhase currentPhase() { return SagePhase.byId(f_19804_.m_135370_(DATA_PHASE)); } @Override public SageAction currentAction() { return SageAction.byId(f_19804_.m_135370_(DATA_ACTION)); }
    /**
     * Setting NONE also clears release and cast target, so a stale release cannot fire.
     */
    public SageSpellId currentSpell() { return SageSpellId.byId(f_19804_.m_135370_(DATA_SPELL)); } void setCurrentSpell(SageSpellId spell) { if (m_9236_().f_46443_ || spell == null) return; f_19804_.m_135381_(DATA_SPELL, (byte) spell.id()); if (spell == SageSpellId.NONE) { f_19804_.m_135381_(DATA_CAST_RELEASE, 0L); f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false); f_19804_.m_135381_(DATA_CAST_TARGET, Optional.empty()); } }
    @Override public long actionStartGameTime() { return f_19804_.m_135370_(DATA_ACTION_START); } public long actionEndGameTime() { return f_19804_.m_135370_(DATA_ACTION_END); }
    /**
     * Clamped to between 0 and Integer.MAX_VALUE, so an action start in the future reads as age 0.
     */
    @Override public int actionAgeTicks() { long age = m_9236_().m_46467_() - actionStartGameTime(); return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, age)); }
    public long cooldownEndGameTime() { return f_19804_.m_135370_(DATA_COOLDOWN_END); }
    public long castReleaseGameTime() { return f_19804_.m_135370_(DATA_CAST_RELEASE); }
    /**
     * Needs all four: the pending flag, a non-zero release time, an active spell, and game time at
     * or past the release.
     */
    public boolean castReleaseReached() { long release = castReleaseGameTime(); return f_19804_.m_135370_(DATA_CAST_RELEASE_PENDING) && release > 0L && currentSpell() != SageSpellId.NONE && m_9236_().m_46467_() >= release; }
    /**
     * Clears the release so it fires only once, then emits CAST_RELEASE.
     */
    public boolean consumeCastRelease() { if (m_9236_().f_46443_ || !castReleaseReached()) return false; f_19804_.m_135381_(DATA_CAST_RELEASE, 0L); f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false); emitEvent(SageEvent.CAST_RELEASE); return true; }
    /**
     * Shifts the release, action end and cooldown end forward by one tick together, so their
     * spacing is kept.
     */
    void postponeCastRelease() {
        if (m_9236_().f_46443_ || !castReleaseReached()) return;
        f_19804_.m_135381_(DATA_CAST_RELEASE, addTicks(castReleaseGameTime(), 1L));
        f_19804_.m_135381_(DATA_ACTION_END, addTicks(actionEndGameTime(), 1L));
        f_19804_.m_135381_(DATA_COOLDOWN_END, addTicks(cooldownEndGameTime(), 1L));
    }
    /**
     * Only for the two ray spells, after their release has been consumed, while a beam is recorded
     * and before the action ends. Only the cast target id changes.
     */
    boolean retargetReleasedBeam(LivingEntity target) { if (m_9236_().f_46443_ || !m_6084_() || m_21525_() || !isCombatPhase() || (currentSpell() != SageSpellId.BURROWING_RAY && currentSpell() != SageSpellId.CORRUPTION_RAY)
            || f_19804_.m_135370_(DATA_CAST_RELEASE_PENDING) || castReleaseGameTime() != 0L || combatRuntime.beam == null || combatRuntime.releasedAt == Long.MIN_VALUE
            || m_9236_().m_46467_() >= actionEndGameTime() || !isValidCastTarget(target)) return false; f_19804_.m_135381_(DATA_CAST_TARGET, Optional.of(target.m_20148_())); return true; }
    @Nullable public LivingEntity combatTarget() { LivingEntity target = m_5448_(); return isValidCombatTarget(target) ? target : null; }
    @Nullable public LivingEntity statueCombatObjective() { return statueTaskTargets.target(); }
    /**
     * Besides the liveness and ally checks, the target must be within follow range squared. A
     * range of 64 allows up to 4096 squared distance.
     */
    public boolean isValidCombatTarget(@Nullable LivingEntity target) { return target != null && target != this && target.m_6084_() && !target.m_213877_() && target.m_9236_() == m_9236_() && !target.m_5833_() && !(target instanceof Player player && player.m_7500_()) && !m_7307_(target) && m_6779_(target) && m_20280_(target) <= Math.pow(m_21133_(Attributes.f_22277_), 2.0); }
    /**
     * A monolith counts only while the current target is an Apostle that truly owns it and the
     * monolith is active, emerged, unempowered and within follow range.
     */
    public boolean isProtectionSourceTarget(@Nullable LivingEntity target) { return target instanceof AbstractObsidianMonolith monolith && m_5448_() instanceof Apostle apostle && isProtectionSourceTarget(monolith, apostle, m_21133_(Attributes.f_22277_)); }
    boolean isProtectionSourceTarget(AbstractObsidianMonolith monolith, Apostle apostle, double range) { return apostle.m_6084_() && !apostle.m_213877_() && apostle.m_9236_() == m_9236_() && monolith.getTrueOwner() == apostle && monolith.m_9236_() == m_9236_() && monolith.m_6084_() && !monolith.m_213877_() && !monolith.isEmerging() && monolith.isActivate() && monolith.empowered <= 0 && !(m_20280_(monolith) > range * range); }
    public boolean isValidCastTarget(@Nullable LivingEntity target) { return isValidCombatTarget(target) || isProtectionSourceTarget(target); }
    void faceCastTarget(LivingEntity target) { if (target == null) return; float desired = SageFacing.targetYaw(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_(), m_146908_()); m_146922_(desired); f_20883_ = desired; f_20885_ = desired; }
    /**
     * Projections, spirits, statues and tower nodes that name this entity as owner are allies, and
     * all other cases defer to super.
     */
    @Override public boolean m_7307_(Entity entity) { return entity instanceof SageProjectionEntity projection && projection.ownerId().filter(m_20148_()::equals).isPresent()
            || entity instanceof EarthSpiritEntity spirit && spirit.ownerId().filter(m_20148_()::equals).isPresent()
            || entity instanceof StatueEntity statue && m_20148_().equals(statue.getOwnerId())
            || entity instanceof SageArcaneTowerNodeEntity node && m_20148_().equals(node.ownerId()) || super.m_7307_(entity); }
    /**
     * A protection-source request does not replace a valid current target, and an invalid request
     * becomes null. The accepted target is then mirrored into DATA_TARGET, and clearing it also
     * clears combat movement.
     */
    @Override public void m_6710_(@Nullable LivingEntity target) {
        if (!m_9236_().f_46443_ && isProtectionSourceTarget(target) && isValidCombatTarget(m_5448_())) target = m_5448_();
        if (!m_9236_().f_46443_ && !isValidCombatTarget(target)) target = null; super.m_6710_(target);
        if (!m_9236_().f_46443_) { if (target == null) clearCombatMovement();
        LivingEntity accepted = m_5448_(); f_19804_.m_135381_(DATA_TARGET, accepted == null ? Optional.empty() : Optional.of(accepted.m_20148_())); }
    }
    /**
     * Accepts only a mob that is valid and has m_21525_ unset. If m_6710_ did not take it, the
     * debug id is rolled back and false returned.
     */
    public boolean requestDebugTarget(LivingEntity target) {
        if (m_9236_().f_46443_ || !m_6084_() || m_21525_() || !isCombatPhase() || !(target instanceof Mob mob) || mob.m_21525_() || !isValidCombatTarget(target)) return false;
        debugTargetUuid = target.m_20148_(); restoredTargetUuid = null; m_6710_(target); if (m_5448_() == target) return true;
        debugTargetUuid = null; return false; }
    public Optional<UUID> debugTargetUuid() { return Optional.ofNullable(debugTargetUuid); }
    /**
     * Ends a cast locked on the old debug target and drops it as target and as last attacker.
     * Other targets are kept.
     */
    public void clearDebugTarget() { if (m_9236_().f_46443_) return; UUID previous = debugTargetUuid; debugTargetUuid = null; restoredTargetUuid = null; if (previous == null) return;
        if (castTargetUuid().filter(previous::equals).isPresent()) endCast();
        LivingEntity target = m_5448_(); if (target != null && previous.equals(target.m_20148_())) { m_6710_(null); m_21573_().m_26573_(); }
        LivingEntity lastAttacker = m_21188_(); if (lastAttacker != null && previous.equals(lastAttacker.m_20148_())) m_6703_(null); }
    /**
     * The mob must also name this entity as its duel opponent in EntityDuelDebugService.
     */
    @Nullable private LivingEntity resolveDebugTarget() { if (debugTargetUuid == null || !(m_9236_() instanceof ServerLevel server)) return null;
        var entity = server.m_8791_(debugTargetUuid);
        return entity instanceof Mob other && !other.m_21525_() && isValidCombatTarget(other) && EntityDuelDebugService.opponent(other).filter(m_20148_()::equals).isPresent() ? other : null; }
    public Optional<UUID> syncedTargetUuid() { return f_19804_.m_135370_(DATA_TARGET); } public Optional<UUID> castTargetUuid() { return f_19804_.m_135370_(DATA_CAST_TARGET); }
    public boolean isPhaseTransitionConsumed() { return f_19804_.m_135370_(DATA_TRANSITION_CONSUMED); } public byte lastEventId() { return f_19804_.m_135370_(DATA_LAST_EVENT); } public int eventSequence() { return f_19804_.m_135370_(DATA_EVENT_SEQUENCE); }
    /**
     * Count is clamped to 1 to 6 and lifetime to 1 to 400 ticks. A new afterimage is ignored while
     * one is still live. The sequence wraps from Integer.MAX_VALUE to 1, skipping 0.
     */
    public void emitCloneAfterimage(SageAction action, int count, int lifetimeTicks) { if (m_9236_().f_46443_ || action == null) return; int boundedCount = Math.max(1, Math.min(6, count)), boundedLifetime = Math.max(1, Math.min(400, lifetimeTicks));
        long now = m_9236_().m_46467_(); if (cloneCount() > 0 && cloneEndGameTime() > now) return; int sequence = f_19804_.m_135370_(DATA_CLONE_SEQUENCE); f_19804_.m_135381_(DATA_CLONE_SEQUENCE, sequence == Integer.MAX_VALUE ? 1 : sequence + 1);
        f_19804_.m_135381_(DATA_CLONE_ACTION, (byte) action.id()); f_19804_.m_135381_(DATA_CLONE_START, now);
        f_19804_.m_135381_(DATA_CLONE_END, now + boundedLifetime); f_19804_.m_135381_(DATA_CLONE_YAW, f_20883_); f_19804_.m_135381_(DATA_CLONE_COUNT, (byte) boundedCount); }
    public int cloneSequence() { return f_19804_.m_135370_(DATA_CLONE_SEQUENCE); } public SageAction cloneAction() { return SageAction.byId(f_19804_.m_135370_(DATA_CLONE_ACTION)); }
    public long cloneStartGameTime() { return f_19804_.m_135370_(DATA_CLONE_START); } public long cloneEndGameTime() { return f_19804_.m_135370_(DATA_CLONE_END); }
    public float cloneYaw() { return f_19804_.m_135370_(DATA_CLONE_YAW); } public int cloneCount() { return Byte.toUnsignedInt(f_19804_.m_135370_(DATA_CLONE_COUNT)); }
    void clearCloneAfterimage() { f_19804_.m_135381_(DATA_CLONE_END, 0L); f_19804_.m_135381_(DATA_CLONE_COUNT, (byte) 0); }
    int nextCloneSession() { cloneSessionEpoch = cloneSessionEpoch == Integer.MAX_VALUE ? 1 : cloneSessionEpoch + 1; return cloneSessionEpoch; }
    /**
     * Current health divided by max, clamped to 0 to 1. Outside phase one it is 0.
     */
    public float phaseOneProgress() { return currentPhase() == SagePhase.PHASE_ONE ? Mth.m_14036_(m_21223_() / m_21233_(), 0.0F, 1.0F) : 0.0F; }
    public float phaseTwoHealth() { return f_19804_.m_135370_(DATA_PHASE_TWO_HEALTH); } public float phaseTwoMaxHealth() { return f_19804_.m_135370_(DATA_PHASE_TWO_MAX_HEALTH); }
    public ServerBossEvent phaseOneBossBar() { return phaseOneBossBar; } public ServerBossEvent phaseTwoBossBar() { return phaseTwoBossBar; }
    /**
     * Keeps a live debug target or clears it, resolves a restored save target once if no target is
     * held, drops an invalid target, and otherwise mirrors the target into DATA_TARGET.
     */
    private void syncTargetData() {
        if (debugTargetUuid != null) { LivingEntity forced = resolveDebugTarget(); if (forced == null || m_21525_()) clearDebugTarget(); else if (m_5448_() != forced) m_6710_(forced); }
        if (restoredTargetUuid != null && m_9236_() instanceof ServerLevel server) { UUID stored = restoredTargetUuid; restoredTargetUuid = null;
        if (m_5448_() == null && server.m_8791_(stored) instanceof LivingEntity living && isValidCombatTarget(living)) m_6710_(living); }
        LivingEntity target = m_5448_(); if (target != null && !isValidCombatTarget(target)) m_6710_(null);
        else f_19804_.m_135381_(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.m_20148_())); }
    /**
     * The phase-two max is floored at 0.01 so the ratio never divides by 0. The bar and
     * DATA_PHASE_TWO_HEALTH both use health clamped to that max.
     */
    private void updateBossBars() { SagePhase phase = currentPhase();
        if (phase == SagePhase.PHASE_ONE) { phaseOneBossBar.m_8321_(true); phaseTwoBossBar.m_8321_(false); phaseOneBossBar.m_142711_(phaseOneProgress()); }
        else if (phase == SagePhase.TRANSITION) { phaseOneBossBar.m_8321_(true); phaseTwoBossBar.m_8321_(false); phaseOneBossBar.m_142711_(0.0F); }
        else if (phase == SagePhase.PHASE_TWO_PLACEHOLDER) {
            phaseOneBossBar.m_8321_(false); phaseTwoBossBar.m_8321_(true);
            float max = Math.max(0.01F, phaseTwoMaxHealth()); float health = Mth.m_14036_(m_21223_(), 0.0F, max);
            f_19804_.m_135381_(DATA_PHASE_TWO_HEALTH, health); phaseTwoBossBar.m_142711_(Mth.m_14036_(health / max, 0.0F, 1.0F));
        } else { phaseOneBossBar.m_8321_(false); phaseTwoBossBar.m_8321_(false); } }
    /**
     * Early gates: dismissal removes the entity. An administrative kill during the death
     * presentation removes it. The active finale, the transition, defeat, and the two
     * invulnerability windows refuse damage, with the exceptions given.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) return false;
        if (source.m_276093_(ModDamageSource.DISMISSED)) { m_146870_(); return true; }
        boolean administrativeKill = source.m_276093_(DamageTypes.f_286979_);
        SagePhase phase = currentPhase();
        if (administrativeKill && this.deathPresentationActive()) { m_146870_(); return true; }
        if (this.finaleActive() && !administrativeKill) return false;
        if ((phase == SagePhase.TRANSITION && !administrativeKill) || phase == SagePhase.DEFEATED) return false;
        if (phase == SagePhase.PHASE_ONE && this.phaseOneInvulnerabilityTicks > 0 && !administrativeKill
                && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (phase == SagePhase.PHASE_TWO_PLACEHOLDER && arcaneInvulnerabilityTicks > 0 && !finaleConsumed()
                && !administrativeKill && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        float healthBefore = m_21223_();
        // The attempts form a stack, so a nested m_6469_ from inside super gets its own record and
        // the outer one is restored afterwards.
        SageEntity.TowerDamageAttempt parentAttempt = this.towerDamageAttempt;
        SageEntity.TowerDamageAttempt attempt = new SageEntity.TowerDamageAttempt(this.f_19802_, this.f_20898_);
        boolean accepted = false;
        this.towerDamageAttempt = attempt;
        try {
            if (administrativeKill) this.administrativeDamageDepth++;
            try { accepted = super.m_6469_(source, amount); }
            finally { if (administrativeKill) this.administrativeDamageDepth--; }
            // When the tower blocked the hit inside m_6475_, the f_19802_ and f_20898_ values from
            // before the call are restored and the hit reports false, so a blocked hit leaves them
            // unchanged.
            if (attempt.prevented) { this.f_19802_ = attempt.restoreInvulnerability; this.f_20898_ = attempt.restoreHurt; accepted = false; }
        } finally {
            this.towerDamageAttempt = parentAttempt;
            // If this call or a nested one accepted damage, the parent records it and takes the
            // resulting values as the ones to restore, so blocking the outer hit does not undo an
            // inner one.
            if (parentAttempt != null && (accepted || attempt.descendantAccepted)) {
                parentAttempt.descendantAccepted = true;
                parentAttempt.restoreInvulnerability = accepted ? this.f_19802_ : attempt.restoreInvulnerability;
                parentAttempt.restoreHurt = accepted ? this.f_20898_ : attempt.restoreHurt;
            }
        }
        // The after-effects below run only for accepted damage: rest engagement, the half-health
        // check, the phase-two window (only when there is a causing entity and no f_268738_ tag)
        // and evasion tracking of the actual health loss.
        if (accepted && amount > 0.0F) restRecovery.engaged();
        if (accepted && !administrativeKill) this.markHalfHealthReached();
        if (accepted && !finaleConsumed() && phase == SagePhase.PHASE_TWO_PLACEHOLDER && !administrativeKill
                && source.m_7639_() != null && !source.m_269533_(DamageTypeTags.f_268738_))
            arcaneInvulnerabilityTicks = SageDamagePolicy.phaseTwoInvulnerabilityTicks();
        if (accepted && !finaleConsumed() && !administrativeKill && m_6084_() && !m_21525_() && isCombatPhase())
            combatRuntime.evasion.observe(m_9236_().m_46467_(), m_20182_(), Math.max(0.0F, healthBefore - m_21223_()));
        // An accepted living attacker is reported to the statue targets and, if valid, becomes
        // last attacker and target. This is skipped while a debug target is set.
        if (accepted && !administrativeKill && amount > 0.0F && m_6084_() && isCombatPhase() && debugTargetUuid == null
                && source.m_7639_() instanceof LivingEntity attacker) {
            statueTaskTargets.acceptedAttack(attacker);
            if (isValidCombatTarget(attacker)) { m_6703_(attacker); m_6710_(attacker); }
        }
        return accepted; }
    /**
     * Administrative kills bypass all shaping. The tower may block other hits until the final-hit
     * state. Only phase one applies SageDamagePolicy mitigation.
     */
    @Override protected void m_6475_(DamageSource source, float amount) {
        if (source.m_276093_(DamageTypes.f_286979_)) { super.m_6475_(source, amount); return; }
        if (!waitingForFinalHit() && towerEncounter.blocksCombatDamage(source)) {
            if (towerDamageAttempt != null) towerDamageAttempt.prevented = true;
            return;
        }
        SagePhase phase = currentPhase();
        if (phase == SagePhase.PHASE_ONE) amount = SageDamagePolicy.mitigate(phase, enhancementEstablished, enhancementLevel, amount);
        // The source and depth are saved and restored in finally, so nested calls see their own
        // source and m_21153_ knows the drop came from here.
        DamageSource parentSource = ordinaryDamageSource;
        ordinaryDamageSource = source;
        ordinaryDamageDepth++;
        try {
            super.m_6475_(source, amount);
        } finally {
            ordinaryDamageDepth--;
            ordinaryDamageSource = parentSource;
        }
    }
    /**
     * When f_46443_ is true, during portal or blink actions with a jump over 4 blocks (16
     * squared), the entity snaps with 0 steps and the previous coordinates are set too. This stops
     * it sliding visibly across the gap.
     */
    @Override public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        SageAction action = currentAction();
        boolean mobility = action == SageAction.PORTAL_ENTRY_BEHIND || action == SageAction.PORTAL_EXIT || action == SageAction.BLINK;
        if (m_9236_().f_46443_ && mobility && m_20275_(x, y, z) > 16.0) { super.m_6453_(x, y, z, yaw, pitch, 0, true); m_6034_(x, y, z); m_146922_(yaw); m_146926_(pitch); f_19790_ = x; f_19854_ = x; f_19791_ = y; f_19855_ = y; f_19792_ = z; f_19856_ = z; }
        else super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }
    /**
     * Ignored if already committing, if f_20890_ is set, or while dying. Health locks block any
     * cause except an administrative kill. A first phase-one death becomes the transition.
     */
    @Override public void m_6667_(DamageSource source) {
        if (!m_9236_().f_46443_ && source.m_276093_(ModDamageSource.DISMISSED)) { m_146870_(); return; }
        if (committingDeath || f_20890_ || this.deathPresentationActive()) return;
        if (!m_9236_().f_46443_ && !source.m_276093_(DamageTypes.f_286979_) && this.lifecycleHealthLocked()) return;
        if (!m_9236_().f_46443_ && currentPhase() == SagePhase.PHASE_ONE && !isPhaseTransitionConsumed()
                && !source.m_276093_(DamageTypes.f_286979_)) { requestPhaseTransitionOnce(); return; }
        // A phase-two death before the finale becomes a write of at most 1 health. Through
        // m_21153_ that starts the finale, and if it did, death is cancelled.
        if (!m_9236_().f_46443_ && !source.m_276093_(DamageTypes.f_286979_) && currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER && !m_21525_() && !finaleConsumed()) {
            m_21153_(Math.min(1.0F, m_21223_()));
            if (this.finaleActive()) return;
        }
        // Computed before super runs and before the phase becomes DEFEATED. Only a
        // non-administrative phase-two death gets the presentation.
        boolean presented = !source.m_276093_(DamageTypes.f_286979_) && currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER;
        committingDeath = true; try { super.m_6667_(source); } finally { committingDeath = false; }
        // If super.m_6667_ did not set f_20890_, nothing below runs, and health at or below 0 is
        // raised to 1 through super.m_21153_.
        if (!f_20890_) { if (m_21223_() <= 0.0F) super.m_21153_(1.0F); return; }
        // Players on either bar plus a player target each receive the advancement once, since the
        // LinkedHashSet drops duplicates.
        if (!m_9236_().f_46443_ && SageArenaService.linked(this)) {
            LinkedHashSet<ServerPlayer> participants = new LinkedHashSet<>();
            participants.addAll(phaseOneBossBar.m_8324_()); participants.addAll(phaseTwoBossBar.m_8324_());
            if (m_5448_() instanceof ServerPlayer target) participants.add(target);
            for (ServerPlayer participant : participants) AdvancementUtil.award(participant, "sage_defeated", "defeated");
        }
        // Health is forced to 0 through super.m_21153_, which skips the filtering.
        if (m_21223_() > 0.0F) super.m_21153_(0.0F);
        if (m_9236_().f_46443_) return;
        if (m_9236_() instanceof ServerLevel server) StarfallPoolEntity.retireOwned(server, m_20148_());
        // Starts the death presentation at age 0, anchors the pose, and resets the relic receipts
        // so both relics spawn.
        if (presented) { this.f_19804_.m_135381_(DATA_DEATH_AGE, 0); this.acquirePresentationAnchor(); this.f_19804_.m_135381_(DATA_ACTION, (byte) SageAction.DEATH_FINAL.id()); this.f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_()); this.relicReceipts = 0; }
        this.releaseFinaleLift(); clearDebugTarget(); if (m_9236_() instanceof ServerLevel server) SageCloneReplayService.dismissOwned(server, m_20148_());
        if (m_9236_() instanceof ServerLevel server) SageCavalryService.dismissOwned(server, m_20148_());
        if (currentSpell() != SageSpellId.NONE) endCast();
        SageCombatDirector.cancelTransientState(this); spiritLedger.invalidate(); statueSummons.invalidate();
        towerEncounter.invalidate();
        m_21573_().m_26573_(); clearCombatMovement(); f_19804_.m_135381_(DATA_PHASE, (byte) SagePhase.DEFEATED.id()); if (this.finaleConsumed()) this.f_19804_.m_135381_(DATA_FINALE, (byte) 2); f_19804_.m_135381_(DATA_SPELL, (byte) SageSpellId.NONE.id());
        f_19804_.m_135381_(DATA_CAST_RELEASE, 0L); f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, false); f_19804_.m_135381_(DATA_COOLDOWN_END, 0L);
        f_19804_.m_135381_(DATA_CAST_TARGET, Optional.empty()); phaseOneBossBar.m_8321_(false); phaseTwoBossBar.m_8321_(false);
        StatueEntity.removeOwnerBoundStatues(this);
        // endCast above runs before the phase becomes DEFEATED, so its endAction sets IDLE. The
        // death action is therefore written again here.
        if (presented) { this.f_19804_.m_135381_(DATA_ACTION, (byte) SageAction.DEATH_FINAL.id()); this.f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_()); }
    }
    /**
     * Without a presentation the normal death tick runs. With one, only f_46443_ false advances
     * the age by 1, capped at 220, and mirrors it into f_20919_. Sounds play at age 1 and age 180.
     */
    @Override protected void m_6153_() { if (!this.deathPresentationActive()) { super.m_6153_(); return; } if (m_9236_().f_46443_) return;
        int age = Math.min(DEATH_PRESENTATION_TICKS, this.deathPresentationTicks() + 1); this.f_19804_.m_135381_(DATA_DEATH_AGE, age); this.f_20919_ = age;
        m_20256_(new Vec3(0.0, m_20184_().f_82480_, 0.0)); this.f_19789_ = 0.0F;
        if (age == 1) m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 1.4F, 0.65F);
        if (age == 180) m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_144242_, SoundSource.HOSTILE, 3.0F, 0.55F);
        if (age >= DEATH_PRESENTATION_TICKS && m_9236_() instanceof ServerLevel server) {
            CompoundTag persistent = this.getPersistentData();
            // A GoeticTrial tag whose Drops flag is false removes the entity without relics. The
            // receipts are marked complete first.
            if (persistent.m_128441_("GoeticTrialV1") && !persistent.m_128469_("GoeticTrialV1").m_128471_("Drops")) { this.relicReceipts = 3; this.m_142687_(RemovalReason.KILLED); return; }
            // Each relic id is a name-based UUID built from this entity's id and the slot, so
            // retries find a relic already spawned instead of making a duplicate. A slot counts
            // once its relic exists or spawns. Removal waits until both bits are set, so a failed
            // spawn retries next tick.
            for (int slot = 0; slot < 2; ++slot) {
                if ((relicReceipts & (1 << slot)) != 0) continue;
                UUID rewardId = UUID.nameUUIDFromBytes((m_20148_() + ":sage-relic:" + slot).getBytes(StandardCharsets.UTF_8));
                Entity existing = server.m_8791_(rewardId);
                if (existing instanceof SageRelicEntity) { relicReceipts |= 1 << slot; continue; }
                SageRelicEntity relic = ModEntities.SAGE_RELIC.get().m_20615_(server);
                if (relic == null) continue;
                relic.m_20084_(rewardId);
                relic.m_6034_(m_20185_(), m_20186_() + 0.32, m_20189_());
                relic.initialize(new ItemStack(slot == 0 ? ModItems.GEOMANCY_AMETHYST.get() : ModItems.SAGE_CORE.get()), slot == 0 ? -0.78F : 0.78F);
                if (server.m_7967_(relic)) relicReceipts |= 1 << slot;
            }
            if (relicReceipts == 3) this.m_142687_(RemovalReason.KILLED);
        }
    }
    /**
     * The bars are refreshed before a player is added, so the player first sees the current
     * progress. m_6452_ removes the player from both bars.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); updateBossBars(); phaseOneBossBar.m_6543_(player); phaseTwoBossBar.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); phaseOneBossBar.m_6539_(player); phaseTwoBossBar.m_6539_(player); }
    /**
     * Cleanup that runs when f_46443_ is false. When reason.m_146965_() is true, cavalry, the
     * spirit ledger, statues and the tower are invalidated and owner-bound statues removed.
     * Otherwise transient summons are only suspended. Both bars are emptied and hidden.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) {
        if (!m_9236_().f_46443_) { SageArenaService.removed(this, reason); statueTaskTargets.clear(); clearDebugTarget(); if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel server) { SageCloneReplayService.dismissOwned(server, m_20148_());
        if (reason.m_146965_()) SageCavalryService.dismissOwned(server, m_20148_()); cloneProjections.clear(); }
        if (currentSpell() != SageSpellId.NONE) endCast();
        SageCombatDirector.cancelTransientState(this, reason.m_146965_());
        if (reason.m_146965_()) spiritLedger.invalidate(); if (reason.m_146965_()) statueSummons.invalidate();
        else statueSummons.suspendTransientSummons(); if (reason.m_146965_()) towerEncounter.invalidate();
        m_21573_().m_26573_(); clearCombatMovement(); phaseOneBossBar.m_7706_(); phaseTwoBossBar.m_7706_();
        phaseOneBossBar.m_8321_(false); phaseTwoBossBar.m_8321_(false); if (reason.m_146965_()) StatueEntity.removeOwnerBoundStatues(this); }
        super.m_142687_(reason); }
    /**
     * The anchor is dropped and loading marked so the superclass load can position the entity. A
     * locked pose then re-anchors at the loaded position.
     */
    @Override public void m_7378_(CompoundTag tag) {
        this.presentationAnchor = null;
        this.loadingLifecycleState = true;
        try {
            readLifecycleSaveData(tag);
        } finally {
            this.loadingLifecycleState = false;
        }
        if (this.presentationTransformLocked()) {
            this.acquirePresentationAnchor();
        }
    }

    /**
     * Runtime-only state is reset before reading, so nothing from before the load mixes with saved
     * values.
     */
    private void readLifecycleSaveData(CompoundTag tag) {
        this.phaseOneInvulnerabilityTicks = 0;
        this.adaptiveDefense.reset();
        statueTaskTargets.clear(); debugTargetUuid = null; restoredTargetUuid = null; cloneSessionEpoch = 0; cloneProjections.clear(); clearCloneAfterimage(); stationaryTicks = 0; lastCombatFacingTick = Integer.MIN_VALUE;
        combatRuntime.reset(this); clearBeamProjection(); clearCombatMovement(); super.m_7378_(tag); restRecovery.load(tag);
        AttributeInstance healthAttribute = m_21051_(Attributes.f_22276_);
        // A save without GoeticConfiguredHealth and with base max health 400 keeps its health
        // fraction at max 300. For example, 200/400 becomes 150/300.
        boolean legacyHealth = !tag.m_128471_("GoeticConfiguredHealth") && healthAttribute != null && healthAttribute.m_22115_() == 400.0;
        if (legacyHealth) { float remainingFraction = m_21223_() / m_21233_(); healthAttribute.m_22100_(DEFAULT_MAX_HEALTH); m_21153_(m_21233_() * remainingFraction); }
        this.f_19804_.m_135381_(DATA_CRYSTALLIZATION_START, -1L);
        SagePhase savedPhase = SagePhase.byId(tag.m_128441_("SagePhase") ? tag.m_128445_("SagePhase") : SagePhase.PHASE_ONE.id());
        boolean transitionConsumed = tag.m_128471_("SageTransitionConsumed");
        // Consumption follows the phase: false in phase one, true in transition or phase two, and
        // the saved flag only when defeated.
        if (savedPhase == SagePhase.PHASE_ONE) transitionConsumed = false; else if (savedPhase != SagePhase.DEFEATED) transitionConsumed = true;
        var savedAction = SageAction.byId(tag.m_128441_("SageAction") ? tag.m_128445_("SageAction") : SageAction.IDLE.id());
        // The transition and defeat force their own actions. Phase two cannot resume either of
        // those actions.
        if (savedPhase == SagePhase.TRANSITION) savedAction = SageAction.PHASE_TRANSITION; else if (savedPhase == SagePhase.DEFEATED) savedAction = SageAction.DEATH_FINAL;
        if (savedPhase == SagePhase.PHASE_TWO_PLACEHOLDER && (savedAction == SageAction.PHASE_TRANSITION || savedAction == SageAction.DEATH_FINAL)) savedAction = SageAction.IDLE;
        var savedSpell = SageSpellId.byId(tag.m_128441_("SageSpell") ? tag.m_128445_("SageSpell") : SageSpellId.NONE.id());
        if (savedPhase == SagePhase.TRANSITION || savedPhase == SagePhase.DEFEATED) savedSpell = SageSpellId.NONE;
        this.f_19804_.m_135381_(DATA_PHASE, (byte) savedPhase.id());
        this.halfHealthTurretDeploymentId = tag.m_128403_("SageHalfHealthTurretDeployment") ? tag.m_128342_("SageHalfHealthTurretDeployment") : null;
        this.halfHealthTurretSlots.load(tag, halfHealthTurretDeploymentId != null && tag.m_128471_("SageHalfHealthTurretsComplete"));
        this.openingTurretDeploymentId = tag.m_128403_("SageOpeningTurretDeployment") ? tag.m_128342_("SageOpeningTurretDeployment") : null;
        this.openingTurretSlots.load(tag, !tag.m_128425_("SageOpeningTurretSlots", 10));
        // The level is clamped to 0 to 128 and counts as established only when above 0. Phase two
        // is re-established at level 1 if missing, while transition and defeat clear it.
        this.enhancementLevel = Math.max(0, Math.min(128, tag.m_128451_("SageEnhancementLevel")));
        this.enhancementEstablished = tag.m_128471_("SageEnhancementEstablished") && enhancementLevel > 0;
        if (savedPhase == SagePhase.PHASE_TWO_PLACEHOLDER && !this.enhancementEstablished) { this.enhancementEstablished = true; this.enhancementLevel = 1; }
        else if (savedPhase == SagePhase.TRANSITION || savedPhase == SagePhase.DEFEATED) { this.enhancementEstablished = false; this.enhancementLevel = 0; }
        this.spiritLedger.load(tag);
        this.f_19804_.m_135381_(DATA_ACTION, (byte) savedAction.id()); this.f_19804_.m_135381_(DATA_SPELL, (byte) savedSpell.id());
        long now = m_9236_().m_46467_();
        // The saved remaining time is capped at 800. A missing key reads as 0, so the swarm is
        // ready at once.
        combatRuntime.nextSpiritSwarm = addTicks(now, readRemainingTicks(tag, "SageSpiritSwarmCooldownRemaining", 800L));
        long actionRemaining = readRemainingTicks(tag, "SageActionRemaining", MAX_SAVED_ACTION_TICKS), transitionAge = 0L;
        if (savedPhase == SagePhase.TRANSITION) {
            boolean hasAge = tag.m_128441_("SageTransitionAge");
            // For transitions without a saved age, or whose age and remaining time add up to 116,
            // progress is rescaled onto the 155-tick clock. Example: remaining 58 gives age 58,
            // then round(58 × 155 / 116) = 78, leaving 77 ticks.
            long legacyDuration = 116L, savedAge = hasAge ? Math.max(0, tag.m_128451_("SageTransitionAge")) : legacyDuration - Math.min(legacyDuration, actionRemaining);
            boolean oldClock = !hasAge || savedAge + actionRemaining == legacyDuration;
            transitionAge = oldClock ? Math.round(Math.min(legacyDuration, savedAge) * PHASE_TRANSITION_TICKS / (double) legacyDuration) : Math.min((long) PHASE_TRANSITION_TICKS, savedAge);
            actionRemaining = PHASE_TRANSITION_TICKS - transitionAge;
        }
        long cooldownRemaining = readRemainingTicks(tag, "SageCooldownRemaining", MAX_SAVED_TIMER_TICKS), releaseRemaining = readRemainingTicks(tag, "SageCastReleaseRemaining", MAX_SAVED_TIMER_TICKS);
        // A missing pending flag is derived from whether any release time remains. No spell means
        // no release.
        boolean releasePending = tag.m_128441_("SageCastReleasePending") ? tag.m_128471_("SageCastReleasePending") : releaseRemaining > 0L;
        if (savedSpell == SageSpellId.NONE) { releaseRemaining = 0L; releasePending = false; }
        // The action start is moved back by the transition age, so actionAgeTicks resumes where it
        // was saved.
        this.f_19804_.m_135381_(DATA_ACTION_START, now - transitionAge);
        this.f_19804_.m_135381_(DATA_ACTION_END, addTicks(now, actionRemaining)); this.f_19804_.m_135381_(DATA_COOLDOWN_END, addTicks(now, cooldownRemaining));
        // A pending release with no time left is scheduled for now, floored at 1 because 0 means
        // none, so it fires on the next check.
        this.f_19804_.m_135381_(DATA_CAST_RELEASE, releasePending ? (releaseRemaining > 0L ? addTicks(now, releaseRemaining) : Math.max(1L, now)) : 0L);
        this.f_19804_.m_135381_(DATA_CAST_RELEASE_PENDING, releasePending);
        this.f_19804_.m_135381_(DATA_TRANSITION_CONSUMED, transitionConsumed);
        float phaseTwoMax = tag.m_128441_("SagePhaseTwoMaxHealth") ? tag.m_128457_("SagePhaseTwoMaxHealth") : DEFAULT_MAX_HEALTH;
        if (legacyHealth) phaseTwoMax = m_21233_();
        // A missing, non-finite or non-positive phase-two max falls back to the current max. In
        // phase two, health is taken from the entity and clamped to that max.
        if (!Float.isFinite(phaseTwoMax) || phaseTwoMax <= 0.0F) phaseTwoMax = m_21233_();
        float phaseTwoHealth = tag.m_128441_("SagePhaseTwoHealth") ? tag.m_128457_("SagePhaseTwoHealth") : 0.0F;
        if (!Float.isFinite(phaseTwoHealth)) phaseTwoHealth = 0.0F;
        if (savedPhase == SagePhase.PHASE_TWO_PLACEHOLDER) phaseTwoHealth = Mth.m_14036_(m_21223_(), 0.0F, phaseTwoMax);
        this.f_19804_.m_135381_(DATA_PHASE_TWO_HEALTH, phaseTwoHealth); this.f_19804_.m_135381_(DATA_PHASE_TWO_MAX_HEALTH, phaseTwoMax);
        this.f_19804_.m_135381_(DATA_TARGET, tag.m_128403_("SageTarget") ? Optional.of(tag.m_128342_("SageTarget")) : Optional.empty());
        // The saved target is resolved later, by syncTargetData. The cast target is restored only
        // alongside an active spell.
        restoredTargetUuid = tag.m_128403_("SageTarget") ? tag.m_128342_("SageTarget") : null; this.f_19804_.m_135381_(DATA_CAST_TARGET, savedSpell == SageSpellId.NONE || !tag.m_128403_("SageCastTarget") ? Optional.empty() : Optional.of(tag.m_128342_("SageCastTarget")));
        this.statueSummons.load(tag);
        this.towerEncounter.load(tag);
        CompoundTag finale = tag.m_128469_("SageFinale");
        // Only version 1 finale data is read, and its state is clamped to 0 to 2.
        byte state = finale.m_128451_("Version") == 1 ? (byte) Math.max(0, Math.min(2, finale.m_128445_("State"))) : 0;
        this.finaleStart = finale.m_128454_("Start"); this.finaleEnd = finale.m_128454_("End");
        this.finaleLiftOriginY = finale.m_128459_("LiftOriginY"); this.finalePreviousGravity = finale.m_128471_("LiftPreviousGravity");
        this.finaleLiftOwned = finale.m_128471_("LiftOwned");
        // A saved lift origin counts only if finite and within 8 blocks of the loaded Y.
        boolean liftValid = Double.isFinite(finaleLiftOriginY) && Math.abs(finaleLiftOriginY - m_20186_()) <= 8.0;
        // An active finale survives loading only if every check passes: phase two, ordered times
        // exactly 1500 apart, game time inside the window, m_21525_ unset and a valid owned lift.
        // Anything else makes it state 2.
        if (state == 1 && (savedPhase != SagePhase.PHASE_TWO_PLACEHOLDER || finaleStart < 0L || finaleEnd < finaleStart || finaleEnd - finaleStart != 1500L
                || now < finaleStart || now >= finaleEnd || m_21525_() || (finaleLiftOwned && !liftValid))) state = 2;
        this.f_19804_.m_135381_(DATA_FINALE, state);
        if (state != 1) releaseFinaleLift();
        // Any begun finale cancels summons again, clears enhancement and the phase-two window,
        // ends the action, and runs tickFinale once to publish the finale's action fields.
        if (state != 0) {
            retainSummonsForFinale(); enhancementEstablished = false; enhancementLevel = 0; GeomancyStatusService.clearBuffs(this);
            arcaneInvulnerabilityTicks = 0; endAction(); tickFinale();
        }
        CompoundTag death = tag.m_128469_("SageDeath");
        // The death presentation resumes only from version 1 data, when defeated with health at or
        // below 0. Age is clamped to 0 to 220 and receipts to 2 bits, and the action start is
        // moved back by that age.
        boolean resume = death.m_128451_("Version") == 1 && savedPhase == SagePhase.DEFEATED && m_21223_() <= 0.0F;
        this.f_19804_.m_135381_(DATA_DEATH_AGE, resume ? Mth.m_14045_(death.m_128451_("Age"), 0, DEATH_PRESENTATION_TICKS) : -1);
        this.relicReceipts = resume ? death.m_128451_("RelicReceipts") & 3 : 0;
        if (resume) { f_20890_ = true; f_20919_ = this.deathPresentationTicks(); this.f_19804_.m_135381_(DATA_ACTION, (byte) SageAction.DEATH_FINAL.id()); this.f_19804_.m_135381_(DATA_ACTION_START, now - f_20919_); }
    }
    /**
     * GoeticConfiguredHealth marks the save as written with configured health, so load skips the
     * 400-to-300 rescale.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("GoeticConfiguredHealth", true); restRecovery.save(tag);
        // Death data is written only while the presentation runs, so a normal entity loads with no
        // presentation.
        if (deathPresentationActive()) { CompoundTag death = new CompoundTag(); death.m_128405_("Version", 1); death.m_128405_("Age", this.deathPresentationTicks()); death.m_128405_("RelicReceipts", relicReceipts); tag.m_128365_("SageDeath", death); }
        CompoundTag finale = new CompoundTag(); finale.m_128405_("Version", 1); finale.m_128344_("State", this.f_19804_.m_135370_(DATA_FINALE));
        finale.m_128356_("Start", finaleStart); finale.m_128356_("End", finaleEnd); tag.m_128365_("SageFinale", finale);
        // Lift fields are written only while owned. When they are missing, load reads LiftOwned as
        // false.
        if (finaleLiftOwned) { finale.m_128347_("LiftOriginY", finaleLiftOriginY); finale.m_128379_("LiftPreviousGravity", finalePreviousGravity); finale.m_128379_("LiftOwned", true); }
        tag.m_128344_("SagePhase", (byte) currentPhase().id()); tag.m_128344_("SageAction", (byte) currentAction().id()); tag.m_128344_("SageSpell", (byte) currentSpell().id());
        // Times are stored as remaining ticks from the current game time, floored at 0, and load
        // adds them back to its own clock.
        long now = m_9236_().m_46467_(); tag.m_128356_("SageActionRemaining", Math.max(0L, actionEndGameTime() - now));
        if (currentPhase() == SagePhase.TRANSITION) tag.m_128405_("SageTransitionAge", actionAgeTicks());
        tag.m_128356_("SageCooldownRemaining", Math.max(0L, cooldownEndGameTime() - now));
        tag.m_128356_("SageSpiritSwarmCooldownRemaining", Math.max(0L, Math.min(800L, combatRuntime.nextSpiritSwarm - now)));
        tag.m_128356_("SageCastReleaseRemaining", Math.max(0L, castReleaseGameTime() - now)); tag.m_128379_("SageCastReleasePending", f_19804_.m_135370_(DATA_CAST_RELEASE_PENDING));
        tag.m_128379_("SageTransitionConsumed", isPhaseTransitionConsumed());
        if (halfHealthTurretDeploymentId != null) tag.m_128362_("SageHalfHealthTurretDeployment", halfHealthTurretDeploymentId);
        tag.m_128379_("SageHalfHealthTurretsComplete", halfHealthTurretsComplete());
        if (halfHealthTurretDeploymentId != null) halfHealthTurretSlots.save(tag);
        openingTurretSlots.save(tag);
        if (openingTurretDeploymentId != null) tag.m_128362_("SageOpeningTurretDeployment", openingTurretDeploymentId);
        tag.m_128379_("SageEnhancementEstablished", this.enhancementEstablished); tag.m_128405_("SageEnhancementLevel", this.enhancementLevel);
        this.spiritLedger.save(tag);
        this.statueSummons.save(tag);
        this.towerEncounter.save(tag);
        tag.m_128350_("SagePhaseTwoHealth", phaseTwoHealth()); tag.m_128350_("SagePhaseTwoMaxHealth", phaseTwoMaxHealth());
        // The debug target is never persisted as either target, so a reload does not restore a
        // forced duel.
        syncedTargetUuid().filter(uuid -> !uuid.equals(debugTargetUuid)).ifPresent(uuid -> tag.m_128362_("SageTarget", uuid));
        castTargetUuid().filter(uuid -> !uuid.equals(debugTargetUuid)).ifPresent(uuid -> tag.m_128362_("SageCastTarget", uuid));
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * A missing key gives 0. Values are clamped to 0 to the maximum, so -5 gives 0 and 2,000,000
     * with a maximum of 1,728,000 gives 1,728,000.
     */
    private static long readRemainingTicks(CompoundTag tag, String key, long maximum) { if (!tag.m_128441_(key)) return 0L; return Math.max(0L, Math.min(maximum, tag.m_128454_(key))); }
    /**
     * Saturates instead of overflowing. Non-positive amounts return now unchanged, and a sum past
     * Long.MAX_VALUE returns Long.MAX_VALUE.
     */
    private static long addTicks(long now, long remaining) { return remaining <= 0L ? now : now <= Long.MAX_VALUE - remaining ? now + remaining : Long.MAX_VALUE; }
}
