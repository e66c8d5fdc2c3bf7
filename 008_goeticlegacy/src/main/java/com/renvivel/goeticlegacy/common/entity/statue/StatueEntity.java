/*
 * Provides the abstract base for statue mobs that may be owned by a Sage or a player. It keeps
 * synced data for clients: a state byte, an ownership profile, glow, skin, the phase-two flag, the
 * action start time, three tag payloads (transit, golem laser, player control) and a core-status
 * string. Combat legality is centralised in combatAvailable, isValidProjectileTarget and
 * isValidCombatTarget, which goals, melee, arrows, meteors and golem damage all call. The m_8119_
 * override runs server upkeep before the superclass update, then either a portal exit step or an
 * owner-follow hop, then combat shutdown and player-control maintenance. Save and load round-trip
 * the profile, state, glow, skin, phase two, dismissal and goal data, and dismissal replaces
 * normal death with a fixed fade before removal.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.api.magic.ISummonSpell;
import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageFollowerPlacement;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePostService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreReturnGoal;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/// Shared lifecycle, client state, save data, combat AI, and hit handling for
/// every statue role.
public abstract class StatueEntity extends Owned {
    /// Duration of the awakening state in ticks.
    public static final int AWAKENING_TICKS = 40;
    /**
     * Synced id of the current StatueEntityState, read through state() and written by setState;
     * stored as a byte, so state ids must fit in one.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Client copy of the ownership profile as PROFILE_UNBOUND or PROFILE_OWNER_BOUND;
     * spawnProfile() reads it only on the client, while the server answers from the spawnProfile
     * field.
     */
    private static final EntityDataAccessor<Byte> DATA_PROFILE =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> DATA_GLOW =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_SKIN =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Enhanced flag shared by Sage phase-two upgrades and player robe enhancement;
     * setConfigurableAttributes reads it to choose health, armor, speed and damage.
     */
    private static final EntityDataAccessor<Boolean> DATA_PHASE_TWO =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Level time at which the current state began; setState refreshes it only on a real state
     * change, so actionAgeTicks measures time spent in one state.
     */
    private static final EntityDataAccessor<Long> DATA_ACTION_START =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Transit payload for clients: an Exit flag with Start, End, Gate, anchor X/Y/Z and Yaw during
     * portal exits, or Start, End, origin and Yaw for follow hops; an empty tag means no transit.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_TRANSIT =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Golem laser geometry and timing for clients; an empty tag means no beam is active.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_GOLEM_LASER =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Player-control payload, read and written through playerControlData and setPlayerControlData.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PLAYER_CONTROL =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Core status text; coreProjectionMarked treats any non-empty value, such as the "waiting" set
     * in onAddedToWorld, as marked.
     */
    private static final EntityDataAccessor<String> DATA_CORE =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Byte codes shared by DATA_PROFILE and the saved StatueProfile entry; profileFromTag treats
     * any byte other than 1 as unbound.
     */
    private static final byte PROFILE_UNBOUND = 0;
    private static final byte PROFILE_OWNER_BOUND = 1;
    /**
     * Save format version written on every save; readDataVersion clamps loaded values into
     * 0..CURRENT_NBT_VERSION.
     */
    private static final int CURRENT_NBT_VERSION = 1;
    private static final String NBT_VERSION = "StatueDataVersion";
    private static final String NBT_PROFILE = "StatueProfile";
    private static final String NBT_STATE = "StatueState";
    private static final String NBT_GLOW = "StatueGlow";
    /**
     * Saved so that a reload during the fade resumes the dismissal instead of reviving the statue.
     */
    private static final String NBT_DISMISSAL = "StatueDismissal";
    /// Duration of the visible disappearance animation.
    public static final int DISMISSAL_TICKS = 20;
    /**
     * Set by beginDismissal or by load; while true, damage is refused, health is pinned to 0 and
     * m_8119_ skips all server upkeep.
     */
    private boolean dismissing;
    private final StatueRole role;
    /**
     * Fixed per entity type: whether this kind of statue may carry an owner at all; setOwnerId
     * discards any id when it is false.
     */
    private final boolean ownerBoundEntityType;
    /**
     * Server-side authority for the ownership profile, kept in step with DATA_PROFILE by every
     * writer in this class.
     */
    private StatueSpawnProfile spawnProfile = StatueSpawnProfile.UNBOUND;
    private StatueCombatGoal combatGoal;
    private StatuePlayerControlGoal playerControl;
    /**
     * Endpoints of a portal exit; a non-null exitTo is what makes the server treat the statue as
     * exiting and skip owner following.
     */
    private Vec3 exitFrom;
    private Vec3 exitTo;
    /**
     * Blocks combat through combatAvailable while a portal exit or summon awakening is in control;
     * only releasePortalExitControl, cancelPortalExit, load, death or dismissal clear it.
     */
    private boolean portalExitHeld;
    /**
     * Level times bounding the exit interpolation; beginPortalExit keeps exitEnd at least one tick
     * after exitStart.
     */
    private long exitStart;
    private long exitEnd;
    /**
     * Earliest level time for another owner-follow hop; reset to 0 on load so the first check
     * after a reload is not delayed.
     */
    private long nextFollowAttempt;
    /**
     * While set during AWAKENING, the facing is forced to summonYaw both before and after the
     * superclass update.
     */
    private boolean summonYawLocked;
    private float summonYaw;

    protected StatueEntity(EntityType<? extends Owned> type,
                           Level level,
                           StatueRole role) {
        this(type, level, role, false);
    }

    protected StatueEntity(EntityType<? extends Owned> type,
                           Level level,
                           StatueRole role,
                           boolean ownerBoundEntityType) {
        super(type, level);
        // Created here only when still null, so a control goal that already exists is kept.
        if (playerControl == null) playerControl = new StatuePlayerControlGoal(this);
        this.role = role;
        this.ownerBoundEntityType = ownerBoundEntityType;
        // The profile must be in place before syncHostility reads isOwnerBound; unless an owner id
        // is already present, isOwnerBound is false and the statue starts hostile.
        spawnProfile = ownerBoundEntityType
                ? StatueSpawnProfile.OWNER_BOUND : StatueSpawnProfile.UNBOUND;
        f_19804_.m_135381_(DATA_PROFILE,
                ownerBoundEntityType ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND);
        m_21530_();
        syncHostility();
        // Every new statue starts IDLE with glow on and the role's fixed loadout.
        setState(StatueEntityState.IDLE);
        setGlowEnabled(true);
        normalizeEquipment();
    }

    public static AttributeSupplier.Builder createAttributes(StatueRole role) {
        // Each role gets its own base attribute set from StatueAttributes.
        return StatueAttributes.create(role);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Statues path with StatueNavigation rather than the inherited navigator.
        return new StatueNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        // Both goals are built before the early return, so roles without combat mechanics still
        // have non-null combatGoal and playerControl objects for m_8119_, save and load, but
        // register no goals at all.
        combatGoal = new StatueCombatGoal(this);
        playerControl = new StatuePlayerControlGoal(this);
        if (!hasCombatMechanics()) return;
        super.m_8099_();
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(0, new CoreReturnGoal(this));
        f_21345_.m_25352_(0, playerControl);
        f_21345_.m_25352_(1, combatGoal);
        // Strolling at speed 0.7 starts and continues only while the player mode allows wandering
        // and combat is available, so a staying, commanded or core-held statue does not drift.
        f_21345_.m_25352_(5,
                new WaterAvoidingRandomStrollGoal(this, 0.7) {
                    @Override
                    public boolean m_8036_() {
                        return playerMayWander() && combatAvailable() && super.m_8036_();
                    }

                    @Override
                    public boolean m_8045_() {
                        return playerMayWander() && combatAvailable() && super.m_8045_();
                    }
                });
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(3, new HurtByTargetGoal(this));
        f_21346_.m_25352_(0, new StatueTaskTargetGoal(this));
        f_21346_.m_25352_(4, new StatuePlayerTargetGoal(this));
        // Automatic hostility to players, villagers and iron golems goes through
        // isValidLocalTarget, so a statue with a player controller never picks these targets on
        // its own.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, this::isValidLocalTarget));
        f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(
                this, Villager.class, 10, true, false, this::isValidLocalTarget));
        f_21346_.m_25352_(6, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false, this::isValidLocalTarget));
    }

    private boolean isValidLocalTarget(LivingEntity target) {
        // Used only by the three nearest-target goals above; it adds the controller veto on top of
        // the full combat check.
        return !hasPlayerController() && isValidCombatTarget(target);
    }

    /// Whether this statue may fight right now; shared by goals, melee, laser,
    /// and projectile paths.
    public final boolean combatAvailable() {
        // Checks run in order: a core-marked statue defers to CoreGuards.combatAllowed and never
        // fights client-side; then missing mechanics, client side, m_6084_/m_213877_, transit,
        // AWAKENING and INACTIVE veto. With the base allowUnboundProfile, which returns
        // ownerBoundEntityType, the final owner test applies only in subclasses that override it,
        // and there requires a live Sage or player owner in the same level.
        if (CoreGuards.marked(this)
                && (m_9236_().f_46443_ || !CoreGuards.combatAllowed(this))) return false;
        if (!hasCombatMechanics() || m_9236_().f_46443_
                || !m_6084_() || m_213877_() || portalExitHeld || portalExiting()
                || state() == StatueEntityState.AWAKENING
                || state() == StatueEntityState.INACTIVE) return false;
        if (ownerBoundEntityType && !allowUnboundProfile()) {
            final LivingEntity owner = getTrueOwner();
            return (owner instanceof SageEntity || owner instanceof Player)
                    && owner.m_9236_() == m_9236_() && owner.m_6084_() && !owner.m_213877_();
        }
        return true;
    }

    /// Target check that also requires combat availability and no suppression
    /// by the combat goal.
    public final boolean isValidCombatTarget(@Nullable LivingEntity target) {
        // Suppression by the combat goal is skipped while combatGoal has not been built yet.
        return combatAvailable() && isValidProjectileTarget(target)
                && (combatGoal == null || !combatGoal.suppresses(target));
    }

    /// Target legality shared by targeting and projectile paths.
    public final boolean isValidProjectileTarget(@Nullable LivingEntity target) {
        // A core-marked statue only accepts what CoreGuards.allowsTarget allows. Then null,
        // itself, targets in another level, dead or removed targets, players for whom m_7500_ or
        // m_5833_ holds, and, for owner-bound types without unbound allowance, an Apostle with
        // positive obsidianInvul are refused. super.m_6779_ is called directly because this
        // class's m_6779_ routes back here through isValidCombatTarget.
        if (CoreGuards.marked(this)
                && (m_9236_().f_46443_ || !CoreGuards.allowsTarget(this, target))) return false;
        if (target == null || target == this || target.m_9236_() != m_9236_()
                || !target.m_6084_() || target.m_213877_() || !target.m_142065_()
                || target instanceof Player player && (player.m_7500_() || player.m_5833_())
                || !super.m_6779_(target)
                || ownerBoundEntityType && !allowUnboundProfile()
                && target instanceof Apostle apostle
                && apostle.obsidianInvul > 0) return false;
        // Alliance is tested in both directions, and the player controller's guard radius has the
        // last word.
        return !m_7307_(target) && !target.m_7307_(this)
                && playerAllowsTarget(target);
    }

    /// True when a player owns this statue and it is not held by a core.
    public final boolean hasPlayerController() {
        // Core marking takes precedence: a core-held statue owned by a player is treated as having
        // no controller.
        return !CoreGuards.marked(this) && getTrueOwner() instanceof Player;
    }

    public final boolean coreProjectionMarked() {
        return !f_19804_.m_135370_(DATA_CORE).isEmpty();
    }

    public final String coreStatus() {
        return f_19804_.m_135370_(DATA_CORE);
    }

    public final void setCoreProjection(String state) {
        f_19804_.m_135381_(DATA_CORE, state);
    }

    public final boolean playerCommanded() {
        // True only for a player controller whose control goal reports an active command.
        return hasPlayerController() && playerControl.commanded();
    }

    public final boolean playerStaying() {
        // STAY counts only while no command runs, so a commanded statue in STAY mode does not
        // report staying.
        return hasPlayerController()
                && playerControl.mode() == StatuePlayerControlGoal.Mode.STAY
                && !playerCommanded();
    }

    public final String playerMoveMode() {
        return playerControl.mode().name();
    }

    private boolean playerMayWander() {
        // Core-held statues never wander; statues without a controller always may;
        // player-controlled ones only in WANDER mode with no pending command.
        if (CoreGuards.marked(this)) return false;
        return !hasPlayerController() || (!playerCommanded()
                && playerControl.mode() == StatuePlayerControlGoal.Mode.WANDER);
    }

    public final boolean playerAllowsTarget(LivingEntity target) {
        // With no controller, or during a command, every target passes. Otherwise a returning
        // guard accepts none, and with a bound position the target must lie within twice
        // GUARDING_RANGE, compared against range squared; for a doubled range of 20 the squared
        // limit is 400.
        if (!hasPlayerController() || playerCommanded()) return true;
        if (playerGuardReturning()) return false;
        final BlockPos bound = playerControl.bound();
        final int range = IServant.GUARDING_RANGE * 2;
        return bound == null
                || target.m_20238_(Vec3.m_82539_(bound)) <= (double) range * range;
    }

    public final boolean playerGuardReturning() {
        return hasPlayerController() && playerControl.guardReturning();
    }

    public final void cyclePlayerMode(Player player) {
        if (!StatueWandControl.mayControl(player, this) || !m_6084_()) return;
        // The switch below covers exactly four modes, so with ordinal 3 the next index is (3 + 1)
        // % 4 = 0 and the cycle wraps to the first mode.
        final StatuePlayerControlGoal.Mode[] modes = StatuePlayerControlGoal.Mode.values();
        final StatuePlayerControlGoal.Mode next =
                modes[(playerControl.mode().ordinal() + 1) % modes.length];
        playerControl.setMode(next);
        // Each mode maps to an info.goety.servant message key shown to the player with this
        // statue's m_5446_ name.
        final String key = switch (next) {
            case FOLLOW -> "follow";
            case WANDER -> "wander";
            case STAY -> "staying";
            case GUARD -> "guard";
        };
        player.m_5661_(Component.m_237110_(
                "info.goety.servant." + key, m_5446_()), true);
        m_5496_(SoundEvents.f_11686_, 1.0F, 1.0F);
    }

    public final void followPlayer() {
        // Ignored for statues without a player controller.
        if (hasPlayerController()) playerControl.setMode(StatuePlayerControlGoal.Mode.FOLLOW);
    }

    public final void commandPlayer(BlockPos pos, @Nullable LivingEntity target) {
        // Orders are dropped while dismissing or when m_6084_() is false.
        if (hasPlayerController() && m_6084_() && !isDismissing()) {
            playerControl.command(pos, target);
        }
    }

    /// The body that player movement commands steer.
    public Mob playerMovementBody() {
        // Overridable so a subclass can have commands steer a different mob than the statue
        // itself.
        return this;
    }

    /// Stops the current combat action and movement before a player command
    /// takes over.
    public void cancelPlayerMovement() {
        // Cancels the combat goal's action, stops navigation and zeroes velocity through
        // interruptCombatAction.
        interruptCombatAction();
    }

    final CompoundTag playerControlData() {
        // Package-private accessors over DATA_PLAYER_CONTROL for the statue classes that manage
        // player control.
        return f_19804_.m_135370_(DATA_PLAYER_CONTROL).m_6426_();
    }

    final void setPlayerControlData(CompoundTag data) {
        f_19804_.m_135381_(DATA_PLAYER_CONTROL, data.m_6426_());
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Callers of m_6779_ get the full statue rules, including combat availability and
        // suppression.
        return isValidCombatTarget(target);
    }

    @Override
    public void targetingTick() {
        // While a command runs, the target is dropped on every call; otherwise the combat goal
        // refreshes its task first, and then any target that fails isValidCombatTarget is cleared.
        super.targetingTick();
        if (playerCommanded()) {
            m_6710_(null);
            return;
        }
        if (combatGoal != null) combatGoal.refreshTask();
        if (m_5448_() != null && !isValidCombatTarget(m_5448_())) m_6710_(null);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Statues are allies when their owner ids match, both null included, and they are the same
        // owner-bound kind, so two unowned statues of one kind never fight each other. The owner
        // itself and anything owned by the same id are allies as well.
        final UUID owner = getOwnerId();
        if (entity instanceof StatueEntity other
                && (Objects.equals(owner, other.getOwnerId())
                && ownerBoundEntityType == other.isOwnerBoundEntityType())) return true;
        if (owner != null && (owner.equals(entity.m_20148_())
                || entity instanceof IOwned owned && owner.equals(owned.getOwnerId()))) return true;
        return super.m_7307_(entity);
    }

    @Override
    public void m_8119_() {
        // On the server, CoreGuards.beforeTick can veto the whole update of a core-held statue,
        // except while dismissing or once f_20890_ is set.
        if (!m_9236_().f_46443_ && CoreGuards.marked(this) && !dismissing
                && !f_20890_ && !CoreGuards.beforeTick(this)) return;
        // A dismissing statue still runs the superclass update but is held still, with no target,
        // path or velocity.
        if (dismissing) {
            super.m_8119_();
            m_6710_(null);
            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);
            return;
        }
        // Upkeep runs before the superclass update so its AI sees the refreshed enhancement,
        // lifespan and state.
        if (!m_9236_().f_46443_) {
            syncPlayerEnhancement(getTrueOwner());
            SageStatueSummonService.syncLifespan(this);
            SageAccessoryRules.refreshSummonLifetime(this, getTrueOwner());
            // Awakening holds the summon yaw and ends after AWAKENING_TICKS (40) of action age,
            // switching to IDLE and unlocking the yaw.
            if (state() == StatueEntityState.AWAKENING) {
                if (summonYawLocked) applySummonYaw();
                if (actionAgeTicks() >= AWAKENING_TICKS) {
                    setState(StatueEntityState.IDLE);
                    summonYawLocked = false;
                }
            }
            final LivingEntity owner = getTrueOwner();
            // When the owning Sage reaches PHASE_TWO_PLACEHOLDER, statues not in a portal exit
            // upgrade with presentation; upgradePhaseTwo returns false once phaseTwo() is set, so
            // this fires only once.
            if (owner instanceof SageEntity sage && sage.m_6084_() && !sage.m_213877_()
                    && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    && !portalExitHeld && !portalExiting()) {
                upgradePhaseTwo(true);
            }
            // A held portal exit is released unless the owning Sage's summon service still claims
            // this statue's UUID.
            if (portalExitHeld
                    && !(owner instanceof SageEntity sage
                    && sage.statueSummons().controlsPortalExit(m_20148_()))) {
                cancelPortalExit();
            }
            // Under the same owner-bound condition as combatAvailable, a resolved owner that is
            // not a live Sage or player gets the statue removed; a null owner and core-held
            // statues are left alone.
            if (ownerBoundEntityType && !allowUnboundProfile()
                    && owner != null && !CoreGuards.marked(this) && !((owner instanceof SageEntity || owner instanceof Player)
                    && owner.m_6084_())) { m_146870_(); return; }
            // Combat shutdown; core-held statues that are returning keep their combat goal and
            // navigation so the return trip is not cut off.
            if (!combatAvailable()) {
                m_6710_(null);
                if (!CoreGuards.marked(this) || !CoreGuards.returning(this)) {
                    combatGoal.m_8041_();
                    m_21573_().m_26573_();
                }
            }
        }
        super.m_8119_();
        // Reapplied after the superclass update so the locked facing is what remains at the end of
        // the tick.
        if (!m_9236_().f_46443_ && state() == StatueEntityState.AWAKENING && summonYawLocked) {
            applySummonYaw();
        }
        // Lifespan sync also runs on the client side.
        SageStatueSummonService.syncLifespan(this);
        if (!m_9236_().f_46443_ && m_6084_()) {
            // Portal exit and owner following are exclusive: an active exit replaces following for
            // that tick.
            if (exitTo != null) tickPortalExit();
            else tickOwnerFollow();
        }
        // Second shutdown after movement also zeroes velocity, undoing motion gained during this
        // tick.
        if (!m_9236_().f_46443_ && !combatAvailable()) {
            m_6710_(null);
            if (!CoreGuards.marked(this) || !CoreGuards.returning(this)) {
                m_21573_().m_26573_();
                m_20256_(Vec3.f_82478_);
            }
        }
        // Control maintenance runs last, on the server only.
        if (!m_9236_().f_46443_) playerControl.maintenance();
    }

    public final CompoundTag transitProjection() {
        // Clients read this to render transit effects.
        return f_19804_.m_135370_(DATA_TRANSIT).m_6426_();
    }

    public final boolean portalExiting() {
        // The server trusts its exitTo field; clients, or a server without exitTo, use the synced
        // Exit flag and the window Start <= now < End. Follow-hop data carries no Exit flag, so it
        // never counts; with Start 100 and End 124, time 123 is exiting and 124 is not.
        if (!m_9236_().f_46443_ && exitTo != null) return true;
        final CompoundTag data = f_19804_.m_135370_(DATA_TRANSIT);
        final long now = m_9236_().m_46467_();
        return data.m_128471_("Exit") && now >= data.m_128454_("Start") && now < data.m_128454_("End");
    }

    public final void beginPortalExit(Vec3 destination,
                                      UUID gateId,
                                      Vec3 anchor,
                                      double yaw) {
        // Default travel time of 24 ticks.
        beginPortalExit(destination, gateId, anchor, yaw, 24);
    }

    public final void beginPortalExit(Vec3 destination,
                                      UUID gateId,
                                      Vec3 anchor,
                                      double yaw,
                                      int travelTicks) {
        if (m_9236_().f_46443_) return;
        // Combat, target and motion stop and the hold is set before the path is recorded from the
        // current position.
        combatGoal.m_8041_();
        m_6710_(null);
        m_20256_(Vec3.f_82478_);
        setState(StatueEntityState.IDLE);
        portalExitHeld = true;
        exitFrom = m_20182_();
        exitTo = destination;
        exitStart = m_9236_().m_46467_();
        // Travel time is clamped to 1..200 ticks, so the interpolation divisor exitEnd - exitStart
        // is never zero; 0 becomes 1 and 500 becomes 200.
        exitEnd = exitStart + Math.max(1, Math.min(200, travelTicks));
        // Clients receive the schedule, gate id, anchor and yaw through DATA_TRANSIT.
        final CompoundTag data = new CompoundTag();
        data.m_128379_("Exit", true);
        data.m_128356_("Start", exitStart);
        data.m_128356_("End", exitEnd);
        data.m_128362_("Gate", gateId);
        data.m_128347_("X", anchor.f_82479_);
        data.m_128347_("Y", anchor.f_82480_);
        data.m_128347_("Z", anchor.f_82481_);
        data.m_128347_("Yaw", yaw);
        f_19804_.m_135381_(DATA_TRANSIT, data);
    }

    public final void releasePortalExitControl() {
        // Lifts the hold and, if the owning Sage has a combat target this statue may fight, takes
        // it at once; the exit path itself is left untouched.
        if (m_9236_().f_46443_) return;
        portalExitHeld = false;
        if (getTrueOwner() instanceof SageEntity owner
                && owner.combatTarget() != null
                && isValidCombatTarget(owner.combatTarget())) {
            m_6710_(owner.combatTarget());
        }
    }

    public final void cancelPortalExit() {
        // Clears the path and the client payload, then releases the hold.
        if (m_9236_().f_46443_) return;
        exitTo = null;
        exitFrom = null;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        releasePortalExitControl();
    }

    private void tickPortalExit() {
        // Position is interpolated from exitFrom to exitTo by elapsed fraction clamped to 0..1;
        // with start 100, end 124 and now 112 the fraction is 0.5, the midpoint.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        final long now = m_9236_().m_46467_();
        // Losing the Sage owner abandons the exit where the statue stands.
        if (!(getTrueOwner() instanceof SageEntity owner) || !owner.m_6084_()) {
            exitFrom = null;
            exitTo = null;
            portalExitHeld = false;
            f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
            return;
        }
        final double fraction = Math.min(1.0, Math.max(
                0.0, (now - exitStart) / (double) (exitEnd - exitStart)));
        final Vec3 desired = exitFrom.m_165921_(exitTo, fraction);
        // The box swept from the current to the desired position must pass
        // AxisCombatGeometry.loaded and the level's three space checks and hold no other live
        // living entity for which m_5833_ is false; any failure removes the statue instead of
        // forcing it through.
        final AABB swept = m_20191_().m_82367_(m_20191_().m_82383_(desired.m_82546_(m_20182_())));
        final boolean occupied = server.m_45976_(LivingEntity.class, swept).stream()
                .anyMatch(living -> living != this && living.m_6084_() && !living.m_5833_());
        if (!AxisCombatGeometry.loaded(server, swept)
                || !server.m_6857_().m_61935_(swept)
                || !server.m_45756_(this, swept)
                || server.m_46855_(swept) || occupied) {
            m_146870_();
            return;
        }
        m_6478_(MoverType.SELF, desired.m_82546_(m_20182_()));
        m_20256_(Vec3.f_82478_);
        // Yaw comes from the synced transit tag in radians, negated and converted to degrees, and
        // both body-yaw fields are set to match.
        m_146922_((float) -Math.toDegrees(
                f_19804_.m_135370_(DATA_TRANSIT).m_128459_("Yaw")));
        f_20883_ = f_20885_ = m_146908_();
        // At exitEnd the path and the client payload clear; portalExitHeld is not touched here, so
        // the hold lasts until it is released.
        if (now >= exitEnd) {
            exitFrom = null;
            exitTo = null;
            f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
            if (owner.combatTarget() != null
                    && isValidCombatTarget(owner.combatTarget())) {
                m_6710_(owner.combatTarget());
            }
        }
    }

    public final void replayAwake() {
        // Restarts the awakening look after stopping combat, path and motion; the action start is
        // written explicitly because setState only refreshes it on a real change, such as when the
        // statue is already AWAKENING.
        if (m_9236_().f_46443_) return;
        combatGoal.m_8041_();
        m_6710_(null);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        setState(StatueEntityState.AWAKENING);
        f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_());
    }

    public final void lockSummonYaw(float yaw) {
        // Server only; the yaw is applied immediately and again on each awakening tick.
        if (m_9236_().f_46443_) return;
        summonYaw = yaw;
        summonYawLocked = true;
        applySummonYaw();
    }

    private void applySummonYaw() {
        // Writes the same yaw to each rotation setter and field used by this class so no part lags
        // behind.
        m_146922_(summonYaw);
        m_5616_(summonYaw);
        f_20883_ = summonYaw;
        f_20885_ = summonYaw;
    }

    public final void beginSummonAwake() {
        // Drops any transit, holds combat via portalExitHeld, freezes the current yaw and replays
        // the awakening; the hold lasts until releasePortalExitControl.
        if (m_9236_().f_46443_) return;
        exitTo = null;
        exitFrom = null;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        portalExitHeld = true;
        lockSummonYaw(m_146908_());
        replayAwake();
    }

    private void tickOwnerFollow() {
        // Mounted statues and roles without combat mechanics never follow; beyond that only
        // owner-bound statues of a live Sage in a combat phase follow, and not while held,
        // awakening or m_21525_.
        if (usesMountedCombat() || !hasCombatMechanics()) return;
        if (!ownerBoundEntityType || m_21525_() || portalExitHeld
                || state() == StatueEntityState.AWAKENING
                || !(m_9236_() instanceof ServerLevel server)
                || !(getTrueOwner() instanceof SageEntity owner)
                || !owner.m_6084_() || !owner.isCombatPhase()) return;
        final long now = server.m_46467_();
        // Nothing happens within 64 blocks (squared 4096); between 64 and 128 blocks the combat
        // goal can keep its pursuit instead; beyond that, a hop is tried at most once every 40
        // ticks.
        if (now < nextFollowAttempt || m_20280_(owner) <= 64.0 * 64.0) return;
        if (m_20280_(owner) <= 128.0 * 128.0
                && combatGoal.protectsPursuit(now)) return;
        nextFollowAttempt = now + 40L;
        // Landing is searched within 8 of the Sage; if none is found, the 40-tick wait already set
        // still applies.
        final Vec3 landing = SageFollowerPlacement.find(server, owner, this, 8.0);
        if (landing == null) return;
        // Records the origin and body yaw for a 30-tick client effect; without an Exit flag it
        // does not count as portalExiting.
        final CompoundTag data = new CompoundTag();
        data.m_128356_("Start", now);
        data.m_128356_("End", now + 30L);
        data.m_128347_("X", m_20185_());
        data.m_128347_("Y", m_20186_());
        data.m_128347_("Z", m_20189_());
        data.m_128350_("Yaw", f_20883_);
        // The awakening restarts before the move, so the action start matches the hop, and
        // f_19789_ is reset after the teleport.
        replayAwake();
        m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        f_19789_ = 0.0F;
        f_19804_.m_135381_(DATA_TRANSIT, data);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Melee lands only during MELEE_ATTACK, SHIELD_BASH, CHARGE or a golem action, and only on
        // a valid living target.
        if (!(target instanceof LivingEntity living)
                || !isValidCombatTarget(living)
                || (state() != StatueEntityState.MELEE_ATTACK
                && state() != StatueEntityState.SHIELD_BASH
                && state() != StatueEntityState.CHARGE
                && !state().isGolemAction())) return false;
        if (role == StatueRole.GOLEM) {
            // Golems bypass the superclass attack and deal the attack attribute times a state
            // multiplier; with attack 10 and a heavy multiplier of 1.5 the hit deals 15.
            final double multiplier = switch (state()) {
                case GOLEM_HEAVY_ATTACK -> StatueCombatTuning.configuredGolemHeavyDamageMultiplier();
                case GOLEM_SPIN -> StatueCombatTuning.configuredGolemSpinDamageMultiplier();
                default -> 1.0;
            };
            return doGolemDamage(living, m_21133_(Attributes.f_22281_) * multiplier);
        }
        // Other roles use the superclass attack and count engagement only when it lands.
        final boolean hit = super.m_7327_(target);
        if (hit) combatGoal.engagementProgress();
        return hit;
    }

    final boolean doGolemDamage(LivingEntity target, double amount) {
        // Non-golems, invalid targets and non-finite or non-positive amounts are rejected before
        // the cast to float; the damage source is built from this statue.
        if (role != StatueRole.GOLEM || !isValidCombatTarget(target)
                || !Double.isFinite(amount) || amount <= 0.0) return false;
        boolean hit = target.m_6469_(m_9236_().m_269111_().m_269333_(this), (float) amount);
        if (hit && combatGoal != null) combatGoal.engagementProgress();
        return hit;
    }

    final Vec3 laserOrigin() {
        Vec3 forward = m_20154_();
        // If the m_20154_ vector is near zero length (squared below 1e-6), m_20252_(1.0F) is used
        // instead so normalising is well defined.
        if (forward.m_82556_() < 1.0E-6) forward = m_20252_(1.0F);
        // The beam starts 0.85 along the facing from the m_20299_(1.0F) point and 0.20 lower.
        return m_20299_(1.0F).m_82549_(forward.m_82541_().m_82490_(0.85))
                .m_82520_(0.0, -0.20, 0.0);
    }

    final void setGolemLaserProjection(Vec3 start,
                                       Vec3 end,
                                       long activeStart,
                                       long activeEnd) {
        final CompoundTag data = new CompoundTag();
        data.m_128347_("SX", start.f_82479_);
        data.m_128347_("SY", start.f_82480_);
        data.m_128347_("SZ", start.f_82481_);
        data.m_128347_("EX", end.f_82479_);
        data.m_128347_("EY", end.f_82480_);
        data.m_128347_("EZ", end.f_82481_);
        data.m_128356_("Start", activeStart);
        data.m_128356_("End", activeEnd);
        // Charge records the creation time separately from the active window, and PhaseTwo the
        // current enhancement for client rendering.
        data.m_128356_("Charge", m_9236_().m_46467_());
        data.m_128379_("PhaseTwo", phaseTwo());
        f_19804_.m_135381_(DATA_GOLEM_LASER, data);
    }

    final void updateGolemLaserGeometry(Vec3 start, Vec3 end) {
        final CompoundTag data = f_19804_.m_135370_(DATA_GOLEM_LASER).m_6426_();
        // An empty tag means no beam; geometry updates are then ignored so a cleared beam is not
        // revived without timing.
        if (data.m_128456_()) return;
        data.m_128347_("SX", start.f_82479_);
        data.m_128347_("SY", start.f_82480_);
        data.m_128347_("SZ", start.f_82481_);
        data.m_128347_("EX", end.f_82479_);
        data.m_128347_("EY", end.f_82480_);
        data.m_128347_("EZ", end.f_82481_);
        f_19804_.m_135381_(DATA_GOLEM_LASER, data);
    }

    final void clearGolemLaserProjection() {
        // Writes only when a beam exists, so clearing twice sets nothing.
        if (!f_19804_.m_135370_(DATA_GOLEM_LASER).m_128456_()) {
            f_19804_.m_135381_(DATA_GOLEM_LASER, new CompoundTag());
        }
    }

    public final CompoundTag golemLaserProjection() {
        return f_19804_.m_135370_(DATA_GOLEM_LASER).m_6426_();
    }

    final boolean fireArrow(LivingEntity target) {
        // Arrows fly only during RANGED_CHARGE, with power from BowItem.m_40661_(20) and damage
        // from archerDamage times rangedBuffMultiplier.
        if (!isValidCombatTarget(target) || state() != StatueEntityState.RANGED_CHARGE) return false;
        StatueGeomancyArrow arrow = new StatueGeomancyArrow(this);
        arrow.m_36745_(this, BowItem.m_40661_(20));
        arrow.m_36781_(StatueCombatTuning.archerDamage(
                arrow.m_36789_()) * StatueCombatTuning.rangedBuffMultiplier(this));
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        double dy = target.m_20227_(0.3333333333333333) - arrow.m_20186_();
        // Aim rises by 20% of the horizontal distance to arc the shot: at 10 blocks the vertical
        // offset grows by 2.
        double range = Math.sqrt(dx * dx + dz * dz) * 0.2;
        // Spread is 14 minus 4 per step of the difficulty id from m_19028_.
        arrow.m_6686_(dx, dy + range, dz, 1.6F, 14.0F - m_9236_().m_46791_().m_19028_() * 4.0F);
        boolean added = m_9236_().m_7967_(arrow);
        // Engagement and sound follow only when the level accepts the arrow.
        if (added) {
            combatGoal.engagementProgress();
            m_5496_(SoundEvents.f_12382_, 1.0F, 1.0F);
        }
        return added;
    }

    public void setConfigurableAttributes() {
        // Returns early when role is null or the attack attribute is absent.
        if (role == null || m_21051_(Attributes.f_22281_) == null) return;
        final boolean enhanced = phaseTwo();
        m_21051_(Attributes.f_22276_).m_22100_(StatuePhaseTwo.health(role, enhanced));
        m_21051_(Attributes.f_22284_).m_22100_(StatuePhaseTwo.armor(role, enhanced));
        m_21051_(Attributes.f_22285_).m_22100_(StatuePhaseTwo.toughness(role, enhanced));
        // Golems get 0.22 whether enhanced or not; other roles get 0.25, or 0.3125 when enhanced.
        m_21051_(Attributes.f_22279_).m_22100_(
                role == StatueRole.GOLEM ? 0.22 : 0.25 * (enhanced ? 1.25 : 1.0));
        // Enhanced spearmen and golems read configured damage; every other role, and every role
        // when not enhanced, uses StatueAttributes.attackDamage.
        double damage = enhanced ? switch (role) {
            case SPEARMAN -> (double) Config.read(Config.ENTITIES.statuesEnhancedSpearmanDamage);
            case GOLEM -> (double) Config.read(Config.ENTITIES.statuesEnhancedGolemDamage);
            default -> StatueAttributes.attackDamage(role);
        } : StatueAttributes.attackDamage(role);
        m_21051_(Attributes.f_22281_).m_22100_(damage);
    }

    public final boolean phaseTwo() {
        return f_19804_.m_135370_(DATA_PHASE_TWO);
    }

    public final int combatTicks(int normal) {
        // StatuePhaseTwo derives the tick count from the normal value and the current enhancement.
        return StatuePhaseTwo.ticks(normal, phaseTwo());
    }

    protected boolean enhancementMatches(boolean enhanced) {
        // Overridable comparison that lets syncPlayerEnhancement skip work when the flag already
        // matches.
        return phaseTwo() == enhanced;
    }

    protected void playerEnhancementFlag(boolean enhanced) {
        f_19804_.m_135381_(DATA_PHASE_TWO, enhanced);
    }

    public final void syncPlayerEnhancement(LivingEntity owner) {
        // Only player owners count; wearing the Sage robe decides the enhanced flag, and nothing
        // runs while dismissing.
        if (m_9236_().f_46443_ || !(owner instanceof Player) || !m_6084_()
                || m_213877_() || dismissing) return;
        final boolean enhanced = StatueSummonRules.hasSageRobe(owner);
        if (enhancementMatches(enhanced)) return;
        // StatueEnhancement.reconfigure receives a reapply callback and an apply callback that
        // flips the flag and then reapplies attributes.
        StatueEnhancement.reconfigure(this, this::setConfigurableAttributes,
                () -> {
                    playerEnhancementFlag(enhanced);
                    setConfigurableAttributes();
                });
    }

    public final boolean upgradePhaseTwo(boolean presentation) {
        // One-way: returns false once enhanced, on the client, or when m_6084_() is false or
        // m_213877_() is true.
        if (m_9236_().f_46443_ || phaseTwo() || !m_6084_() || m_213877_()) return false;
        // The health fraction survives the new maximum: 30 of 60 is 0.5, so with a new maximum of
        // 100 health becomes 50.
        float fraction = m_21223_() / m_21233_();
        f_19804_.m_135381_(DATA_PHASE_TWO, true);
        setConfigurableAttributes();
        m_21153_(m_21233_() * fraction);
        if (presentation) {
            replayAwake();
            if (m_9236_() instanceof ServerLevel server) {
                ServerParticles.summonUndeadParticles(server, this,
                        ISummonSpell.GEO_SUMMON.red(),
                        ISummonSpell.GEO_SUMMON.green(),
                        ISummonSpell.GEO_SUMMON.blue(), 16763392, 16776960);
            }
        }
        return true;
    }

    final boolean fireMeteor(LivingEntity target) {
        // Meteors need phase two, a valid target and RANGED_CHARGE or RANGED_RELEASE, on the
        // server.
        if (!(m_9236_() instanceof ServerLevel server)
                || !phaseTwo() || !isValidCombatTarget(target)
                || state() != StatueEntityState.RANGED_CHARGE
                && state() != StatueEntityState.RANGED_RELEASE) return false;
        final MeteorEntity meteor = (MeteorEntity) ModEntities.METEOR.get().m_20615_(server);
        if (meteor == null) return false;
        meteor.m_5602_(this);
        meteor.m_6034_(m_20185_(), m_20188_(), m_20189_());
        // Spawned at this statue's position at m_20188_ height and refused if its box is unloaded
        // or blocked.
        if (!AxisCombatGeometry.loaded(server, meteor.m_20191_())
                || !server.m_45756_(meteor, meteor.m_20191_())) return false;
        meteor.configure((float) (MeteorConfig.damage(1) * WandUtil.damageMultiply()));
        meteor.configureCombat(1, 2.0, 0, 0, target);
        final Vec3 direction = target.m_20191_().m_82399_()
                .m_82546_(meteor.m_20182_()).m_82541_();
        // Damage is MeteorConfig.damage(1) times WandUtil.damageMultiply, and the launch speed
        // toward the target's box centre is 1.8.
        meteor.m_20256_(direction.m_82490_(
                Math.max(0.1, Math.min(8.0, 1.8))));
        // Engagement and the launch sound follow only when the level accepts the meteor.
        if (!server.m_7967_(meteor)) return false;
        combatGoal.engagementProgress();
        MeteorSounds.playLaunch(server, meteor.m_20182_());
        return true;
    }

    StatueCombatGoal combatGoal() {
        // Package-private access for the statue goal classes.
        return combatGoal;
    }

    protected boolean hasCombatMechanics() {
        // Subclasses returning false get no goals, never pass combatAvailable and never follow
        // their owner.
        return true;
    }

    public final StatueRole role() {
        return role;
    }

    /// True for a shield guard with something in its off hand.
    public boolean isShieldBearer() {
        return role == StatueRole.SHIELD_GUARD && !m_21206_().m_41619_();
    }

    public boolean keepsShieldDuringMainHandAction() {
        return false;
    }

    public boolean usesMountedCombat() {
        // Mounted statues skip owner following.
        return false;
    }

    public boolean usesDedicatedCombat() {
        // Defaults to the mounted flag; subclasses may widen it.
        return usesMountedCombat();
    }

    public final void interruptCombatAction() {
        // The goal cancel is skipped while combatGoal is null; path and velocity stop regardless.
        if (combatGoal != null) combatGoal.cancelAction();
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }

    public final StatueRoleDefinition roleDefinition() {
        return StatueRoleDefinitions.forRole(role);
    }

    public final StatueSpawnProfile spawnProfile() {
        // Clients rebuild the profile from the synced byte; the server returns its own field.
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(DATA_PROFILE) == PROFILE_OWNER_BOUND
                    ? StatueSpawnProfile.OWNER_BOUND : StatueSpawnProfile.UNBOUND;
        }
        return spawnProfile;
    }

    public final boolean isOwnerBoundEntityType() {
        return ownerBoundEntityType;
    }

    protected boolean allowUnboundProfile() {
        return ownerBoundEntityType;
    }

    public static void removeOwnerBoundStatues(SageEntity sage) {
        // Scans each level from m_129785_ and each entity from m_8583_, removing owner-bound
        // statues whose owner id equals the Sage's UUID; statues of unbound types are kept, and
        // the cost grows with the number of loaded entities.
        if (sage == null || sage.m_9236_().f_46443_ || sage.m_20194_() == null) return;
        final UUID ownerId = sage.m_20148_();
        for (ServerLevel level : sage.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof StatueEntity statue
                        && statue.isOwnerBoundEntityType()
                        && ownerId.equals(statue.getOwnerId())) statue.m_146870_();
            }
        }
    }

    public final boolean isOwnerBound() {
        // Needs both an OWNER_BOUND profile and an owner id.
        return spawnProfile().ownershipMode() == StatueOwnershipMode.OWNER_BOUND
                && getOwnerId() != null;
    }

    @Override
    public void setOwnerId(@Nullable UUID ownerId) {
        // On a real owner change the combat task resets and player control loads an empty tag,
        // clearing old orders.
        if (combatGoal != null && !Objects.equals(ownerId, getOwnerId())) {
            combatGoal.resetTask();
        }
        if (playerControl != null && !Objects.equals(ownerId, getOwnerId())) {
            playerControl.load(new CompoundTag());
        }
        // Types that are not owner-bound discard any id, so they always end unbound and hostile.
        if (ownerId != null && !ownerBoundEntityType) ownerId = null;
        super.setOwnerId(ownerId);
        spawnProfile = ownerId == null ? StatueSpawnProfile.UNBOUND : StatueSpawnProfile.OWNER_BOUND;
        f_19804_.m_135381_(DATA_PROFILE,
                ownerId == null ? PROFILE_UNBOUND : PROFILE_OWNER_BOUND);
        syncHostility();
    }

    @Override
    public void setTrueOwner(@Nullable LivingEntity owner) {
        // Null clears the id and sets the client id to -1; any owner other than a Sage or player
        // throws.
        if (owner == null) {
            setOwnerId(null);
            setOwnerClientId(-1);
            return;
        }
        if (!(owner instanceof SageEntity) && !(owner instanceof Player)) {
            throw new IllegalArgumentException("statue owner must be a SageEntity or Player");
        }
        setOwnerId(owner.m_20148_());
        setOwnerClientId(owner.m_19879_());
    }

    public final void configureSpawnProfile(StatueSpawnProfile profile, @Nullable LivingEntity owner) {
        // Type and profile must agree, except that types allowing unbound may take UNBOUND; an
        // owner-bound profile needs an owner and an unbound one must have none. An owner-bound
        // type given UNBOUND with allowUnboundProfile true passes, clears its owner and turns
        // hostile.
        Objects.requireNonNull(profile, "profile");
        if (ownerBoundEntityType != profile.requiresOwner()
                && !(allowUnboundProfile() && profile == StatueSpawnProfile.UNBOUND)) {
            throw new IllegalArgumentException("statue entity type and spawn profile ownership disagree");
        }
        if (profile.requiresOwner() && owner == null) {
            throw new IllegalArgumentException("owner-bound statue requires a living owner");
        }
        if (!profile.requiresOwner() && owner != null) {
            throw new IllegalArgumentException("unbound statue profile cannot carry an owner");
        }
        if (owner == null) {
            removeTrueOwner();
            spawnProfile = StatueSpawnProfile.UNBOUND;
            f_19804_.m_135381_(DATA_PROFILE, PROFILE_UNBOUND);
        } else {
            setTrueOwner(owner);
            spawnProfile = profile;
            f_19804_.m_135381_(DATA_PROFILE,
                    profile.ownershipMode() == StatueOwnershipMode.OWNER_BOUND
                            ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND);
        }
        syncHostility();
        m_21530_();
    }

    public final StatueEntityState state() {
        // Unknown ids are resolved by StatueEntityState.fromId.
        return StatueEntityState.fromId(f_19804_.m_135370_(DATA_STATE));
    }

    public final void setState(StatueEntityState state) {
        // Repeating the same state keeps the old start time, so action age keeps counting.
        if (state() != state) {
            f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_());
        }
        f_19804_.m_135381_(DATA_STATE, (byte) state.id());
    }

    public final int actionAgeTicks() {
        // Clamped to 0..Integer.MAX_VALUE, so a start later than the current level time reads as
        // 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                m_9236_().m_46467_() - f_19804_.m_135370_(DATA_ACTION_START)));
    }

    public final boolean glowEnabled() {
        return f_19804_.m_135370_(DATA_GLOW);
    }

    public final StatueSkin skin() {
        return StatueSkin.byId(f_19804_.m_135370_(DATA_SKIN));
    }

    public final void setSkin(StatueSkin skin) {
        f_19804_.m_135381_(DATA_SKIN, skin.id());
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Skin interaction goes first and wins whenever it consumes the use; otherwise core-held
        // statues pass and skip the superclass interaction.
        final InteractionResult result = StatueSkinInteraction.use(this, player, hand);
        if (CoreGuards.marked(this)) {
            return result.m_19077_() ? result : InteractionResult.PASS;
        }
        return result.m_19077_() ? result : super.m_6071_(player, hand);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Core-held statues accept no passengers.
        return !CoreGuards.marked(this) && super.m_7310_(passenger);
    }

    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        // Core-held statues ride only the vehicle CoreGuards pairs with them.
        if (CoreGuards.marked(this) && !CoreGuards.pairedVehicle(this, vehicle)) return false;
        return super.m_7998_(vehicle, force);
    }

    public final void setGlowEnabled(boolean enabled) {
        f_19804_.m_135381_(DATA_GLOW, enabled);
    }

    public final void normalizeEquipment() {
        // Clears the main hand and armor, gives shield guards a new Items.f_42740_ stack in the
        // off hand and others nothing, sets 0.0F through m_21409_ for each slot, then runs the
        // role hook.
        m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.OFFHAND, role == StatueRole.SHIELD_GUARD
                ? new ItemStack(Items.f_42740_) : ItemStack.f_41583_);
        for (EquipmentSlot slot : EquipmentSlot.values()) m_21409_(slot, 0.0F);
        normalizeRoleEquipment();
    }

    protected void normalizeRoleEquipment() {
    }

    @Override
    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
        // Replaces any random equipment with the fixed loadout.
        normalizeEquipment();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level,
                                  DifficultyInstance difficulty,
                                  MobSpawnType reason,
                                  @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        // After the superclass call, equipment, hostility and glow are reasserted.
        final SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        normalizeEquipment();
        syncHostility();
        setGlowEnabled(true);
        return result;
    }

    @Override
    public boolean m_21532_() {
        return true;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // False for any distance.
        return false;
    }

    @Override
    protected void m_8097_() {
        // Defaults match the constructor: IDLE, unbound, glow on, original skin, not enhanced and
        // empty payloads.
        super.m_8097_();
        f_19804_.m_135372_(DATA_STATE, (byte) StatueEntityState.IDLE.id());
        f_19804_.m_135372_(DATA_PROFILE, PROFILE_UNBOUND);
        f_19804_.m_135372_(DATA_GLOW, true);
        f_19804_.m_135372_(DATA_SKIN, StatueSkin.ORIGINAL.id());
        f_19804_.m_135372_(DATA_PHASE_TWO, false);
        // The action start defaults to the current level time, so a new statue's age begins at 0.
        f_19804_.m_135372_(DATA_ACTION_START, m_9236_().m_46467_());
        f_19804_.m_135372_(DATA_TRANSIT, new CompoundTag());
        f_19804_.m_135372_(DATA_GOLEM_LASER, new CompoundTag());
        f_19804_.m_135372_(DATA_PLAYER_CONTROL, new CompoundTag());
        f_19804_.m_135372_(DATA_CORE, "");
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Read before the superclass load so the m_21153_ override already pins health to 0 for a
        // dismissing statue.
        dismissing = tag.m_128471_(NBT_DISMISSAL);
        super.m_7378_(tag);
        setSkin(StatueSkin.load(tag));
        playerControl.load(tag.m_128469_("StatueServantControl"));
        // Phase two is restored before setConfigurableAttributes so the maximum health matches,
        // then health is capped to that maximum.
        f_19804_.m_135381_(DATA_PHASE_TWO, tag.m_128471_("StatuePhaseTwo"));
        setConfigurableAttributes();
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
        // Transit, follow timing and the hold are not saved, so a reload cancels any exit.
        exitTo = null;
        exitFrom = null;
        nextFollowAttempt = 0L;
        portalExitHeld = false;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        final int dataVersion = readDataVersion(tag);
        // An owner survives only on owner-bound types with an id; on the server a resolved owner
        // of the wrong kind is dropped.
        boolean hasOwner = ownerBoundEntityType && getOwnerId() != null;
        if (hasOwner && !m_9236_().f_46443_) {
            final LivingEntity resolvedOwner = getTrueOwner();
            if (resolvedOwner != null && !(resolvedOwner instanceof SageEntity) && !(resolvedOwner instanceof Player)) {
                removeTrueOwner();
                hasOwner = false;
            }
        }
        final StatueSpawnProfile loadedProfile = profileFromTag(tag);
        // Both owner branches end owner-bound, so whenever an owner remains the saved profile byte
        // does not change the outcome.
        if (hasOwner && loadedProfile.ownershipMode() == StatueOwnershipMode.OWNER_BOUND) {
            spawnProfile = StatueSpawnProfile.OWNER_BOUND;
            f_19804_.m_135381_(DATA_PROFILE, PROFILE_OWNER_BOUND);
        } else if (hasOwner) {
            spawnProfile = StatueSpawnProfile.OWNER_BOUND;
            f_19804_.m_135381_(DATA_PROFILE, PROFILE_OWNER_BOUND);
        } else {
            removeTrueOwner();
            spawnProfile = StatueSpawnProfile.UNBOUND;
            f_19804_.m_135381_(DATA_PROFILE, PROFILE_UNBOUND);
        }
        syncHostility();
        // readDataVersion never returns a negative value, so the saved state is used whenever
        // present, otherwise IDLE; a missing glow entry defaults to on.
        setState(dataVersion >= 0 && tag.m_128441_(NBT_STATE)
                ? StatueEntityState.fromId(tag.m_128445_(NBT_STATE)) : StatueEntityState.IDLE);
        setGlowEnabled(!tag.m_128441_(NBT_GLOW) || tag.m_128471_(NBT_GLOW));
        normalizeEquipment();
        // Combat goal data is loaded only on the server.
        if (!m_9236_().f_46443_) combatGoal.load(tag.m_128469_("StatueCombat"));
        SageStatueSummonService.syncLifespan(this);
        // Resumes a dismissal: dead, health 0, fade counter clamped to 0..20, and the action start
        // backdated by that counter so the animation continues where it stopped; a counter of 12
        // puts the start 12 ticks ago.
        if (dismissing) {
            f_20890_ = true;
            m_21153_(0.0F);
            m_21557_(true);
            f_20919_ = Math.max(0, Math.min(DISMISSAL_TICKS, f_20919_));
            setState(StatueEntityState.DEAD);
            f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_() - f_20919_);
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // A core-held statue reports "waiting" once it joins the world.
        if (CoreGuards.marked(this)) setCoreProjection("waiting");
        SageStatueSummonService.syncLifespan(this);
    }

    @Override
    public void lifeSpanDamage() {
        if (dismissing) return;
        if (CoreGuards.marked(this)) return;
        if (SageStatueSummonService.syncLifespan(this)) return;
        super.lifeSpanDamage();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Lifespan is synced before the superclass writes its data.
        SageStatueSummonService.syncLifespan(this);
        super.m_7380_(tag);
        final CompoundTag control = playerControl.save();
        // Empty control data is omitted.
        if (!control.m_128456_()) tag.m_128365_("StatueServantControl", control);
        tag.m_128405_(NBT_VERSION, CURRENT_NBT_VERSION);
        // The profile is saved through isOwnerBound, so an owner-bound profile without an owner id
        // saves as unbound.
        tag.m_128344_(NBT_PROFILE, isOwnerBound() ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND);
        tag.m_128344_(NBT_STATE, (byte) state().id());
        tag.m_128379_(NBT_GLOW, glowEnabled());
        skin().save(tag);
        tag.m_128379_(NBT_DISMISSAL, dismissing);
        tag.m_128379_("StatuePhaseTwo", phaseTwo());
        if (!m_9236_().f_46443_) tag.m_128365_("StatueCombat", combatGoal.save());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawn packet from NetworkHooks.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // A DISMISSED source turns death into dismissal; otherwise, once the superclass sets
        // f_20890_ on the server, the core post ends, combat and movement stop, transit clears and
        // the state becomes DEAD.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            beginDismissal();
            return;
        }
        if (dismissing) return;
        super.m_6667_(source);
        if (!m_9236_().f_46443_ && f_20890_) {
            if (CoreGuards.marked(this)) CorePostService.terminal(this);
            combatGoal.m_8041_();
            m_6710_(null);
            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);
            exitTo = null;
            exitFrom = null;
            portalExitHeld = false;
            f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
            setState(StatueEntityState.DEAD);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // DISMISSED damage on the server starts dismissal and reports no damage; dismissing
        // statues take none at all.
        if (!m_9236_().f_46443_ && source.m_276093_(ModDamageSource.DISMISSED)) {
            beginDismissal();
            return false;
        }
        if (dismissing) return false;
        return super.m_6469_(source, amount);
    }

    public final void beginDismissal() {
        // Runs once, on the server, for a statue that is alive and not removed.
        if (m_9236_().f_46443_ || m_213877_() || dismissing || !m_6084_() || f_20890_) return;
        // A core-held statue must first be restored by CorePostService.restore, otherwise it is
        // left as is.
        if (CoreGuards.marked(this) && !CorePostService.restore(this, true)) return;
        dismissing = true;
        // f_20890_, zero health, a zeroed fade counter and m_21557_(true) start the fade that
        // m_6153_ counts up to DISMISSAL_TICKS.
        f_20890_ = true;
        m_21153_(0.0F);
        f_20919_ = 0;
        m_21557_(true);
        combatGoal.m_8041_();
        m_5810_();
        m_6710_(null);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        exitTo = null;
        exitFrom = null;
        portalExitHeld = false;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        setState(StatueEntityState.DEAD);
    }

    public final boolean isDismissing() {
        return dismissing;
    }

    @Override
    public void ownedTick() {
        // Core-held statues get CoreGuards upkeep instead of the superclass one, and none while
        // dismissing.
        if (CoreGuards.marked(this)) { if (!dismissing) CoreGuards.ownedTick(this); }
        else super.ownedTick();
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        // Core-held statues ignore this move, owner-follow hops included.
        if (!CoreGuards.marked(this)) super.m_6021_(x, y, z);
    }

    @Override
    public void m_21153_(float health) { super.m_21153_(dismissing ? 0.0F : health); }

    @Override
    protected void m_6153_() {
        // While dismissing, the superclass death handling is skipped; f_20919_ rises each call,
        // and on reaching 20 the server calls finishDismissal.
        if (!dismissing) {
            super.m_6153_();
            return;
        }
        if (++f_20919_ >= DISMISSAL_TICKS && !m_9236_().f_46443_) finishDismissal();
    }

    protected void finishDismissal() {
        // Overridable final step of the fade; the base version removes the statue.
        m_146870_();
    }

    @Override
    public boolean m_21254_() {
        // Reports blocking only in the BLOCKING state and only when the superclass agrees.
        return state() == StatueEntityState.BLOCKING && super.m_21254_();
    }

    @Override
    protected void m_6728_(LivingEntity attacker) {
        super.m_6728_(attacker);
        // When the attacker's main-hand item can disable this shield, the combat goal disables it
        // and event byte 30 is sent through m_7605_.
        if (!m_9236_().f_46443_
                && attacker.m_21205_().canDisableShield(m_21211_(), this, attacker)) {
            combatGoal.disableShield();
            m_9236_().m_7605_(this, (byte) 30);
        }
    }

    // Blocked hits count as engagement instead of wearing down the shield.
    protected void m_7909_(float amount) {
        // Only positive amounts on the server count, and nothing happens before combatGoal exists.
        if (!m_9236_().f_46443_ && amount > 0.0F && combatGoal != null) {
            combatGoal.engagementProgress();
        }
    }

    private static StatueSpawnProfile profileFromTag(CompoundTag tag) {
        // Saves without StatueProfile infer owner-bound from an Owner entry checked with
        // m_128403_; otherwise the byte decides, and any value other than 1 means unbound.
        if (!tag.m_128441_(NBT_PROFILE)) return tag.m_128403_("Owner")
                ? StatueSpawnProfile.OWNER_BOUND : StatueSpawnProfile.UNBOUND;
        return tag.m_128445_(NBT_PROFILE) == PROFILE_OWNER_BOUND
                ? StatueSpawnProfile.OWNER_BOUND : StatueSpawnProfile.UNBOUND;
    }

    private static int readDataVersion(CompoundTag tag) {
        // A missing version reads as 0; others are clamped to 0..1, so 5 reads as 1 and -3 as 0.
        if (!tag.m_128441_(NBT_VERSION)) return 0;
        return Math.max(0, Math.min(CURRENT_NBT_VERSION, tag.m_128451_(NBT_VERSION)));
    }

    private void syncHostility() {
        // Every statue that is not owner-bound with an owner id is hostile.
        setHostile(!isOwnerBound());
    }

}
