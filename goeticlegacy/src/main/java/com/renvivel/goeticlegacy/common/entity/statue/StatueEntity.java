/*
 * Shared behaviour for the statue mobs: one abstract Summoned subclass holds the state machine,
 * ownership profile, player-servant controls, portal-exit travel, phase-two upgrade and dismissal
 * fade used by the statue roles. Combat decisions live in a StatueCombatGoal built in m_8099_.
 * This class gates that goal through combatAvailable and isValidCombatTarget, which the targeting
 * and attack methods here all consult. Values other readers need are published through the synced
 * DATA_ accessors, while private fields hold the working copies where f_46443_ is false. Saving
 * and loading go through m_7380_ and m_7378_, which rebuild profile, command and dismissal state
 * and always drop any transit in progress.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.api.magic.ISummonSpell;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.Polarice3.Goety.utils.ServantUtil;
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
import com.renvivel.goeticlegacy.config.PlayerServantAttributesConfig;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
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

public abstract class StatueEntity extends Summoned {
    /**
     * Length of the AWAKENING state. The tick moves the statue back to IDLE once actionAgeTicks
     * reaches 40, and combatAvailable stays false until then.
     */
    public static final int AWAKENING_TICKS = 40;

    /**
     * Synced id of the current StatueEntityState. It is read back through
     * StatueEntityState.fromId, so every reader decodes the same state that setState wrote.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Synced ownership profile code: PROFILE_UNBOUND or PROFILE_OWNER_BOUND. spawnProfile()
     * answers from it when f_46443_ is set and from the spawnProfile field otherwise.
     */
    private static final EntityDataAccessor<Byte> DATA_PROFILE =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> DATA_GLOW =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_SKIN =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_PHASE_TWO =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Game time at which the current state began. setState rewrites it only when the state
     * actually changes, so actionAgeTicks measures the time spent in one state.
     */
    private static final EntityDataAccessor<Long> DATA_ACTION_START =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Travel record for portal exits and owner-follow hops, with keys such as Exit, Start, End,
     * Gate, X, Y, Z and Yaw. An empty compound means no transit.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_TRANSIT =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Beam endpoints plus Start, End, Charge and PhaseTwo values for the golem laser. An empty
     * compound means no laser is published.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_GOLEM_LASER =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Mirror of the Mode and Commanded values, so playerMoveMode and playerCommanded can answer
     * when f_46443_ is set, where the command fields are not read.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PLAYER_CONTROL =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Core projection status string. An empty value means the statue carries no core projection,
     * as coreProjectionMarked tests.
     */
    private static final EntityDataAccessor<String> DATA_CORE =
            SynchedEntityData.m_135353_(StatueEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Profile codes shared by DATA_PROFILE, the saved StatueProfile byte and
     * attributeOwnerProfile. attributeOwnerProfile additionally uses -1 for an owner whose entity
     * type is not yet resolved.
     */
    private static final byte PROFILE_UNBOUND = 0;
    private static final byte PROFILE_OWNER_BOUND = 1;
    /**
     * Written under NBT_VERSION on save. readDataVersion clamps any loaded value into the range 0
     * to CURRENT_NBT_VERSION.
     */
    private static final int CURRENT_NBT_VERSION = 1;
    private static final String NBT_VERSION = "StatueDataVersion";
    private static final String NBT_PROFILE = "StatueProfile";
    private static final String NBT_STATE = "StatueState";
    private static final String NBT_GLOW = "StatueGlow";
    private static final String NBT_DISMISSAL = "StatueDismissal";
    /**
     * Number of m_6153_ calls the dismissal fade lasts before finishDismissal removes the entity.
     */
    public static final int DISMISSAL_TICKS = 20;

    /**
     * Set by beginDismissal and restored from NBT. While true, damage is refused, health is pinned
     * to 0, the tick skips the AI branch and m_6153_ counts toward removal.
     */
    private boolean dismissing;
    /**
     * Fixed at construction. It picks the equipment, the attribute tables and the golem-only
     * damage path.
     */
    private final StatueRole role;
    /**
     * Whether this entity type may carry an owner. setOwnerId drops any owner id when it is false,
     * and allowUnboundProfile returns it by default.
     */
    private final boolean ownerBoundEntityType;
    /**
     * Ownership profile used where f_46443_ is false. setOwnerId, configureSpawnProfile and
     * m_7378_ keep it in step with DATA_PROFILE.
     */
    private StatueSpawnProfile spawnProfile = StatueSpawnProfile.UNBOUND;
    /**
     * Created in m_8099_ whether or not hasCombatMechanics is true. Several methods still
     * null-check it, because they can also be reached while it is unset.
     */
    private StatueCombatGoal combatGoal;
    /**
     * True only while m_7378_ runs the superclass loader and the legacy migration. During that
     * time the command, bound-position and owner setters skip their live checks and side effects
     * for restored data.
     */
    private boolean readingServantData;
    /**
     * Selects the attribute table. PROFILE_OWNER_BOUND uses the player-servant config and
     * PROFILE_UNBOUND the statue tables. -1 means an owner id exists but its entity type is still
     * unknown, which also makes combatAvailable false.
     */
    private byte attributeOwnerProfile;
    private static final String NBT_PLAYER_ATTRIBUTES = "StatuePlayerAttributes";
    /**
     * Copy of an old StatueServantControl block, or of a previously archived one. It is written
     * back on save, so the data outlives the migration.
     */
    private CompoundTag legacyControlArchive = new CompoundTag();
    /**
     * Dimension id recorded when a command position is set. commandMode and m_7378_ drop the
     * command once the statue is in another dimension. An empty value means nothing was recorded.
     */
    private String servantCommandDimension = "";
    /**
     * Portal-exit path, used only where f_46443_ is false. A non-null exitTo makes the tick call
     * tickPortalExit instead of tickOwnerFollow.
     */
    private Vec3 exitFrom;
    private Vec3 exitTo;
    /**
     * Keeps combatAvailable false from beginPortalExit or beginSummonAwake until
     * releasePortalExitControl clears it. That can be later than the end of the movement.
     */
    private boolean portalExitHeld;
    private long exitStart;
    private long exitEnd;
    /**
     * Game time before which tickOwnerFollow will not try another hop. m_7378_ resets it to 0.
     */
    private long nextFollowAttempt;
    /**
     * While set during AWAKENING, applySummonYaw is applied before and after the superclass tick,
     * so the facing stays at summonYaw.
     */
    private boolean summonYawLocked;
    private float summonYaw;

    /**
     * Shorthand for entity types that do not carry an owner.
     */
    protected StatueEntity(EntityType<? extends Owned> type, Level level, StatueRole role) {
        this(type, level, role, false);
    }

    protected StatueEntity(EntityType<? extends Owned> type, Level level,
                           StatueRole role, boolean ownerBoundEntityType) {
        super(type, level);
        this.role = role;
        this.ownerBoundEntityType = ownerBoundEntityType;
        // The profile is fixed from the entity type before syncHostility runs. With no owner id
        // yet, isOwnerBound is false, so a new statue always starts hostile.
        this.spawnProfile = ownerBoundEntityType
                ? StatueSpawnProfile.OWNER_BOUND
                : StatueSpawnProfile.UNBOUND;
        this.f_19804_.m_135381_(DATA_PROFILE, ownerBoundEntityType
                ? PROFILE_OWNER_BOUND
                : PROFILE_UNBOUND);
        m_21530_();
        syncHostility();
        setState(StatueEntityState.IDLE);
        setGlowEnabled(true);
        normalizeEquipment();
    }

    /**
     * Base attribute builder per role. The live values are later overwritten by
     * setConfigurableAttributes.
     */
    public static AttributeSupplier.Builder createAttributes(StatueRole role) {
        return StatueAttributes.create(role);
    }

    /**
     * Supplies a StatueNavigation as this mob's path navigator.
     */
    protected PathNavigation m_6037_(Level level) {
        return new StatueNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        // The combat goal is built before the hasCombatMechanics check, so it exists even for
        // statues that get no goals at all.
        combatGoal = new StatueCombatGoal(this);
        if (!hasCombatMechanics()) return;
        super.m_8099_();
        // Lower numbers take precedence: floating and the core return run at 0, combat at 1, and
        // idle strolling and looking come later.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(0, new CoreReturnGoal(this));
        this.f_21345_.m_25352_(1, combatGoal);
        // Strolling needs both playerMayWander and combatAvailable. A player-controlled statue
        // therefore only strolls in wander mode with no command, and only while combat is
        // available.
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean m_8036_() {
                return playerMayWander() && combatAvailable() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return playerMayWander() && combatAvailable() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(0, new StatueTaskTargetGoal(this));
        this.f_21346_.m_25352_(4, new StatuePlayerTargetGoal(this));
        // The three nearest-target goals filter through isValidLocalTarget. That turns them off
        // while a player controls the statue, leaving target choice to the owner.
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, this::isValidLocalTarget));
        this.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(
                this, Villager.class, 10, true, false, this::isValidLocalTarget));
        this.f_21346_.m_25352_(6, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false, this::isValidLocalTarget));
    }

    public void targetRetaliateGoal() {
    }

    public void targetSelectGoal() {
    }

    public void followGoal() {
        // Follow goal for player-controlled statues in follow mode with no command. It also
        // requires combatAvailable and a false m_21525_. A teleport landing block is accepted only
        // where canCommandToBlock also accepts it, so following never picks a spot a command would
        // refuse.
        this.f_21345_.m_25352_(0, new FollowOwnerGoal<StatueEntity>(this, 1.0, 6.0F, 3.0F) {
            private boolean available() {
                return hasPlayerController() && combatAvailable()
                        && !StatueEntity.this.m_21525_() && isFollowing()
                        && !isCommanded();
            }

            @Override
            public boolean m_8036_() {
                return available() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return available() && super.m_8045_();
            }

            @Override
            protected boolean isTeleportFriendlyBlock(BlockPos pos) {
                return canCommandToBlock(m_9236_(), pos) && super.isTeleportFriendlyBlock(pos);
            }
        });
    }

    /**
     * Predicate for the automatic nearest-target goals. It is false whenever a player controls the
     * statue.
     */
    private boolean isValidLocalTarget(LivingEntity target) {
        return !hasPlayerController() && isValidCombatTarget(target);
    }

    /**
     * Single gate for goals, targeting and attacks. It fails while the attribute profile is -1,
     * and for core-marked statues when f_46443_ is set or CoreGuards forbids combat. It also fails
     * whenever f_46443_ is set, when m_6084_ fails or m_213877_ holds, during a held or running
     * portal exit, and in AWAKENING or INACTIVE. When allowUnboundProfile is false for an
     * owner-bound type, the owner must be a SageEntity or Player in the same level that passes
     * m_6084_ and not m_213877_.
     */
    public final boolean combatAvailable() {
        if (attributeOwnerProfile < 0) return false;
        if (CoreGuards.marked(this) && (m_9236_().f_46443_ || !CoreGuards.combatAllowed(this))) {
            return false;
        }
        if (!hasCombatMechanics() || m_9236_().f_46443_ || !m_6084_() || m_213877_()
                || portalExitHeld || portalExiting()
                || state() == StatueEntityState.AWAKENING || state() == StatueEntityState.INACTIVE) {
            return false;
        }
        if (ownerBoundEntityType && !allowUnboundProfile()) {
            LivingEntity owner = getTrueOwner();
            return (owner instanceof SageEntity || owner instanceof Player) && owner.m_9236_() == m_9236_()
                    && owner.m_6084_() && !owner.m_213877_();
        }
        return true;
    }

    /** Target predicate based on activation and profile, with no current HP term. */
    public final boolean isValidCombatTarget(@Nullable LivingEntity target) {
        // Also rejects any target the combat goal currently suppresses. That check is skipped
        // while combatGoal is still null.
        return combatAvailable() && isValidProjectileTarget(target)
                && (combatGoal == null || !combatGoal.suppresses(target));
    }

    /**
     * Target rules that apply even without combat availability. The target must be in the same
     * level, pass m_6084_ and m_142065_, and not be m_213877_ or a Player passing m_7500_ or
     * m_5833_. It must pass super.m_6779_, which is called directly because this class's m_6779_
     * leads back here through isValidCombatTarget and would recurse. An Apostle with positive
     * obsidianInvul is excluded only for owner-bound types without the unbound allowance. m_7307_
     * must hold in neither direction, and playerAllowsTarget must agree.
     */
    public final boolean isValidProjectileTarget(@Nullable LivingEntity target) {
        if (CoreGuards.marked(this) && (m_9236_().f_46443_
                || !CoreGuards.allowsTarget(this, target))) return false;
        return target != null && target != this && target.m_9236_() == m_9236_()
                && target.m_6084_() && !target.m_213877_() && target.m_142065_()
                && !(target instanceof Player player && (player.m_7500_() || player.m_5833_()))
                && super.m_6779_(target)
                && (!ownerBoundEntityType || allowUnboundProfile() || !(target instanceof Apostle apostle)
                        || apostle.obsidianInvul <= 0)
                && !m_7307_(target) && !target.m_7307_(this)
                && playerAllowsTarget(target);
    }

    /**
     * Core-marked statues never count as player controlled, even with a player owner, so every
     * player-servant feature gated on this switches off for them.
     */
    public final boolean hasPlayerController() {
        return !CoreGuards.marked(this) && getTrueOwner() instanceof net.minecraft.world.entity.player.Player;
    }

    public final boolean coreProjectionMarked() {
        return !f_19804_.m_135370_(DATA_CORE).isEmpty();
    }

    public final String coreStatus() { return f_19804_.m_135370_(DATA_CORE); }

    public final void setCoreProjection(String state) { f_19804_.m_135381_(DATA_CORE, state); }

    public final boolean playerCommanded() {
        // When f_46443_ is set, the answer comes from the mirrored Commanded flag. Otherwise it
        // comes from the live command fields through isCommanded.
        return hasPlayerController() && (m_9236_().f_46443_
                ? f_19804_.m_135370_(DATA_PLAYER_CONTROL).m_128471_("Commanded")
                : isCommanded());
    }

    public final boolean playerStaying() {
        return hasPlayerController() && isStaying() && !playerCommanded();
    }

    public final String playerMoveMode() {
        if (m_9236_().f_46443_) {
            // A mirror that has not been written yet yields an empty Mode, which reads as FOLLOW.
            String mode = f_19804_.m_135370_(DATA_PLAYER_CONTROL).m_128461_("Mode");
            return mode.isEmpty() ? "FOLLOW" : mode;
        }
        return nativeMoveMode();
    }

    /**
     * Unowned statues may stroll freely. Player-controlled ones stroll only in wander mode with no
     * command, and core-marked ones never do.
     */
    private boolean playerMayWander() {
        if (CoreGuards.marked(this)) return false;
        return !hasPlayerController() || (!playerCommanded() && isWandering());
    }

    /**
     * Without a player controller, or while commanded, any target passes. While
     * playerGuardReturning holds, nothing passes. Otherwise a guarding statue accepts only targets
     * within twice GUARDING_RANGE of the bound position, compared as squared distances. A statue
     * that is not guarding has no limit.
     */
    public final boolean playerAllowsTarget(LivingEntity target) {
        if (!hasPlayerController() || playerCommanded()) return true;
        if (playerGuardReturning()) return false;
        BlockPos bound = isGuardingArea() ? getBoundPos() : null;
        int range = IServant.GUARDING_RANGE * 2;
        return bound == null || target.m_20238_(Vec3.m_82539_(bound)) <= (double) range * range;
    }

    public final boolean playerGuardReturning() {
        // True once the movement body is more than twice GUARDING_RANGE from the bound position
        // while guarding and not commanded. playerAllowsTarget then refuses every target until the
        // body is back in range.
        int range = IServant.GUARDING_RANGE * 2;
        return hasPlayerController() && !isCommanded() && isGuardingArea()
                && playerMovementBody().m_20238_(vec3BoundPos()) > (double) range * range;
    }

    public final void cyclePlayerMode(net.minecraft.world.entity.player.Player player) {
        // Only the owning player may cycle the mode, and only while canUpdateMove holds.
        if (getTrueOwner() == player && canUpdateMove()) updateMoveMode(player);
    }

    public final void followPlayer() { if (hasPlayerController()) setFollowing(); }

    /**
     * An entity target takes precedence over the block position. Both paths go through the
     * validating overrides of setCommandPosEntity and setCommandPos.
     */
    public final void commandPlayer(BlockPos pos, @Nullable LivingEntity target) {
        if (target != null) setCommandPosEntity(target);
        else setCommandPos(pos);
    }

    /**
     * Mob whose box and navigation are used for player commands. Here it is the statue itself, but
     * canCommandToBlock also handles a different body with this statue seated on it.
     */
    public Mob playerMovementBody() { return this; }

    public void cancelPlayerMovement() { interruptCombatAction(); }

    /**
     * Needs a player controller, a passing m_6084_ and no dismissal. The servant hooks below reuse
     * this or hasPlayerController, so unowned statues reject every servant control.
     */
    public boolean canUpdateMove() {
        return hasPlayerController() && m_6084_() && !dismissing;
    }

    public boolean canBeCommanded() { return canUpdateMove(); }

    public boolean canFollow() { return hasPlayerController(); }

    public boolean canWander() { return hasPlayerController(); }

    public boolean canStay() { return hasPlayerController(); }

    public boolean canGuardArea() { return hasPlayerController(); }

    public boolean isAbleToRide(LivingEntity target) { return false; }

    @Override
    public boolean isGuardingArea() { return !CoreGuards.marked(this) && super.isGuardingArea(); }

    @Override
    public void setBoundPos(@Nullable BlockPos pos) {
        // New bound positions are blocked for core-marked statues outside loading. Clearing with
        // null and restored data still go through.
        if (pos != null && !readingServantData && CoreGuards.marked(this)) return;
        super.setBoundPos(pos);
    }

    @Override
    public void updateMoveMode(net.minecraft.world.entity.player.Player player) {
        // The command is cleared first, so a leftover command does not keep playerCommanded true
        // after the cycle. Movement is then stopped and the new mode mirrored.
        if (m_9236_().f_46443_ || getTrueOwner() != player || !canUpdateMove()) return;
        clearServantCommand();
        super.updateMoveMode(player);
        cancelPlayerMovement();
        syncPlayerControlProjection();
    }

    /**
     * Returns to follow mode by clearing the bound position, wander, stay and any command. The
     * movement cancel is skipped while combatGoal does not exist yet.
     */
    public void setFollowing() {
        setBoundPos(null);
        setWandering(false);
        setStaying(false);
        clearServantCommand();
        if (combatGoal != null) cancelPlayerMovement();
        syncPlayerControlProjection();
    }

    public boolean canCommandToBlock(Level world, BlockPos pos) {
        // Refused on another level, with a null pos, without command permission, or when the level
        // is not a ServerLevel.
        if (world != m_9236_() || pos == null || !canBeCommanded()
                || !(world instanceof ServerLevel server)) return false;
        Mob body = playerMovementBody();
        // The body's box is shifted by the offset from the body to the point derived from pos,
        // giving the space the body would occupy there.
        AABB box = body.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(body.m_20182_()));
        if (body != this) {
            // Widen the box to cover the rider seated on the mount.
            Vec3 riderPos = Vec3.m_82539_(pos).m_82520_(0, body.m_6048_() + m_6049_(), 0);
            box = box.m_82367_(m_20191_().m_82383_(riderPos.m_82546_(m_20182_())));
        }
        // The combined box must be loaded, inside the world border, free of the m_46855_
        // condition, reachable by the body's navigation and accepted by m_45756_.
        return AxisCombatGeometry.loaded(server, box)
                && server.m_6857_().m_61935_(box)
                && !server.m_46855_(box)
                && body.m_21573_().m_6342_(pos)
                && server.m_45756_(body, box);
    }

    @Override
    public void setCommandPos(@Nullable BlockPos pos, boolean removeEntity) {
        // Outside loading, a new position is refused when commands are not allowed. When
        // removeEntity is set, it is also refused if the body would not fit there.
        if (pos != null && !readingServantData
                && (!canBeCommanded() || removeEntity && !canCommandToBlock(m_9236_(), pos))) {
            return;
        }
        super.setCommandPos(pos, removeEntity);
        // Clearing the command also zeroes the command tick.
        if (pos == null) setCommandTick(0);
        // A live command records the current dimension, so commandMode can drop it after a
        // dimension change.
        if (pos != null && !readingServantData) {
            servantCommandDimension = m_9236_().m_46472_().m_135782_().toString();
        }
        // A new command drops the current target and movement so the command takes over. Restored
        // data and a missing combat goal skip this.
        if (pos != null && !readingServantData && combatGoal != null) {
            cancelPlayerMovement();
            m_6710_(null);
        }
        syncPlayerControlProjection();
    }

    @Override
    public void setCommandPosEntity(@Nullable LivingEntity target) {
        // Outside loading, an entity target is accepted only if it is not this statue, is in the
        // same level, passes m_6084_ and not m_213877_, and the owner is a Player. It must also be
        // within 64 blocks of that player: 4096 is 64 squared.
        if (target != null && !readingServantData
                && (!canBeCommanded() || target == this || target.m_9236_() != m_9236_()
                || !target.m_6084_() || target.m_213877_()
                || !(getTrueOwner() instanceof Player owner)
                || target.m_20280_(owner) > 4096.0)) return;
        super.setCommandPosEntity(target);
    }

    /**
     * Writes the command fields directly, bypassing the setCommandPos override. Navigation is
     * stopped only when a position command was actually active.
     */
    private void clearServantCommand() {
        boolean commanded = commandPos != null;
        commandPosEntity = null;
        commandPos = null;
        servantCommandDimension = "";
        setCommandTick(0);
        if (commanded) playerMovementBody().m_21573_().m_26573_();
    }

    @Override
    public void commandMode() {
        // The command is dropped when the player controller is lost, m_6084_ fails, dismissal has
        // begun, or the statue is now in a dimension other than the recorded one.
        if (!hasPlayerController() || !m_6084_() || dismissing || (
                !servantCommandDimension.isEmpty() && !m_9236_().m_46472_().m_135782_()
                .toString().equals(servantCommandDimension))) {
            clearServantCommand();
            return;
        }
        LivingEntity target = getCommandPosEntity();
        // An entity command also ends when its target leaves the level, fails m_6084_ or becomes
        // m_213877_.
        if (target != null && (target.m_9236_() != m_9236_() || !target.m_6084_()
                || target.m_213877_())) {
            clearServantCommand();
            return;
        }
        // A block command ends when the body no longer fits at the spot. An entity command ends
        // when the target's block position fails m_46805_.
        if (isCommanded() && (target == null
                ? !canCommandToBlock(m_9236_(), getCommandPos())
                : !m_9236_().m_46805_(target.m_20183_()))) {
            clearServantCommand();
            return;
        }
        super.commandMode();
    }

    @Override
    public void servantTick() {
        // The inherited servant logic runs only when f_46443_ is false, with a player controller,
        // a passing m_6084_, a false m_21525_, no dismissal and combat available. The mirror is
        // refreshed on every call either way.
        if (!m_9236_().f_46443_ && hasPlayerController() && m_6084_() && !m_21525_()
                && !dismissing && combatAvailable()) super.servantTick();
        syncPlayerControlProjection();
    }

    public void healServant() {
        LivingEntity owner = getTrueOwner();
        // Healing needs a Player owner, and either no lifespan or more than 20 lifespan left.
        if (!m_9236_().f_46443_ && owner instanceof Player && (!hasLifespan()
                || getLifespan() > 20)) ServantUtil.healServant(owner, this);
    }

    /**
     * Builds the Mode and Commanded compound and writes it only when it differs from the current
     * mirror, so frequent calls do not rewrite an equal value.
     */
    private void syncPlayerControlProjection() {
        if (m_9236_().f_46443_) return;
        CompoundTag projection = new CompoundTag();
        projection.m_128359_("Mode", nativeMoveMode());
        projection.m_128379_("Commanded", isCommanded());
        if (!projection.equals(f_19804_.m_135370_(DATA_PLAYER_CONTROL))) {
            f_19804_.m_135381_(DATA_PLAYER_CONTROL, projection);
        }
    }

    private String nativeMoveMode() {
        // Checked in order: GUARD, then STAY from bit 2 of SUMMONED_FLAGS read directly, then
        // WANDER, else FOLLOW. For example, a statue not guarding with bit 2 set reads STAY even
        // when wandering is also set.
        return isGuardingArea() ? "GUARD" : (f_19804_.m_135370_(SUMMONED_FLAGS) & 2) != 0 ? "STAY"
                : isWandering() ? "WANDER" : "FOLLOW";
    }

    @Override
    public boolean m_6779_(LivingEntity target) { return isValidCombatTarget(target); }

    @Override
    public void targetingTick() {
        super.targetingTick();
        // A player command clears the target on every pass. Otherwise the combat goal refreshes
        // its task, and a current target that no longer qualifies is dropped.
        if (playerCommanded()) {
            m_6710_(null);
            return;
        }
        if (combatGoal != null) combatGoal.refreshTask();
        if (m_5448_() != null && !isValidCombatTarget(m_5448_())) m_6710_(null);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        UUID owner = getOwnerId();
        if (entity instanceof StatueEntity other && (Objects.equals(owner, other.getOwnerId())
                && ownerBoundEntityType == other.isOwnerBoundEntityType())) return true;
        if (owner != null && (owner.equals(entity.m_20148_())
                || entity instanceof IOwned owned && owner.equals(owned.getOwnerId()))) return true;
        return super.m_7307_(entity);
    }

    @Override
    public void m_8119_() {
        // A core-marked statue that is not dismissing and has f_20890_ clear runs nothing further
        // this tick when CoreGuards.beforeTick returns false.
        if (!m_9236_().f_46443_ && CoreGuards.marked(this)
                && !dismissing && !f_20890_ && !CoreGuards.beforeTick(this)) return;
        // During dismissal only the superclass step runs, and the statue is held without target,
        // path or motion.
        if (dismissing) {
            super.m_8119_();
            m_6710_(null);
            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);
            return;
        }
        if (!m_9236_().f_46443_) {
            // Retries the attribute profile each tick while it is -1 and the owner can now be
            // resolved.
            if (attributeOwnerProfile < 0 && attributeProfileReady()) refreshAttributeProfile();
            syncPlayerEnhancement(getTrueOwner());
            SageStatueSummonService.syncLifespan(this);
            SageAccessoryRules.refreshSummonLifetime(this, getTrueOwner());
            if (state() == StatueEntityState.AWAKENING) {
                if (summonYawLocked) applySummonYaw();
                // AWAKENING ends after AWAKENING_TICKS, and the yaw lock is released with it.
                if (actionAgeTicks() >= AWAKENING_TICKS) {
                    setState(StatueEntityState.IDLE);
                    summonYawLocked = false;
                }
            }
            LivingEntity owner = getTrueOwner();
            // A Sage owner in PHASE_TWO_PLACEHOLDER upgrades its statues with presentation, but
            // not while a portal exit is held or running.
            if (owner instanceof SageEntity sage && sage.m_6084_() && !sage.m_213877_()
                    && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    && !portalExitHeld && !portalExiting()) {
                upgradePhaseTwo(true);
            }
            // A held exit is released once the owner is no longer a SageEntity whose statueSummons
            // controls this statue's exit.
            if (portalExitHeld && (!(owner instanceof SageEntity sage)
                    || !sage.statueSummons().controlsPortalExit(m_20148_()))) cancelPortalExit();
            // When allowUnboundProfile is false for an owner-bound type, an owner that is neither
            // Sage nor Player, or that fails m_6084_, makes the statue discard itself. Core-marked
            // statues are exempt.
            if (ownerBoundEntityType && !allowUnboundProfile() && owner != null
                    && !CoreGuards.marked(this) && ((!(owner instanceof SageEntity) && !(owner instanceof Player))
                    || !owner.m_6084_())) {
                m_146870_();
                return;
            }
            if (!combatAvailable()) {
                m_6710_(null);
                // A core-marked statue in CoreGuards.returning keeps its goal and navigation. Any
                // other statue stops both when combat is unavailable.
                if (!CoreGuards.marked(this) || !CoreGuards.returning(this)) {
                    combatGoal.m_8041_();
                    m_21573_().m_26573_();
                }
            }
        }
        super.m_8119_();
        // Applied again after the superclass step, so the locked yaw is what remains at the end of
        // the tick.
        if (!m_9236_().f_46443_ && state() == StatueEntityState.AWAKENING && summonYawLocked) {
            applySummonYaw();
        }
        SageStatueSummonService.syncLifespan(this);
        // A pending exitTo means portal travel. Otherwise the owner-follow hop is tried.
        if (!m_9236_().f_46443_ && m_6084_()) {
            if (exitTo != null) tickPortalExit();
            else tickOwnerFollow();
        }
        if (!m_9236_().f_46443_ && !combatAvailable()) {
            m_6710_(null);
            if (!CoreGuards.marked(this) || !CoreGuards.returning(this)) {
                m_21573_().m_26573_();
                m_20256_(Vec3.f_82478_);
            }
        }
    }

    public final CompoundTag transitProjection() { return f_19804_.m_135370_(DATA_TRANSIT).m_6426_(); }

    /**
     * When f_46443_ is false, a pending exitTo answers true. Otherwise the synced record counts
     * only with Exit set and game time in the range from Start up to, not including, End. For
     * example, Start 100 and End 124 read as exiting from 100 to 123.
     */
    public final boolean portalExiting() {
        if (!m_9236_().f_46443_ && exitTo != null) return true;
        CompoundTag data = f_19804_.m_135370_(DATA_TRANSIT);
        long now = m_9236_().m_46467_();
        return data.m_128471_("Exit") && now >= data.m_128454_("Start") && now < data.m_128454_("End");
    }

    public final void beginPortalExit(Vec3 destination, UUID gateId, Vec3 anchor, double yaw) {
        // Default travel time of 24 ticks.
        beginPortalExit(destination, gateId, anchor, yaw, 24);
    }

    public final void beginPortalExit(Vec3 destination, UUID gateId, Vec3 anchor, double yaw,
                                      int travelTicks) {
        // Stops combat and motion, sets portalExitHeld and records the path. travelTicks is
        // clamped to 1..200: 24 ends 24 ticks after the start, 0 becomes 1 and 500 becomes 200.
        // The anchor and yaw go only into the synced record; the movement itself uses the
        // destination.
        if (m_9236_().f_46443_) return;
        combatGoal.m_8041_();
        m_6710_(null);
        m_20256_(Vec3.f_82478_);
        setState(StatueEntityState.IDLE);
        portalExitHeld = true;
        exitFrom = m_20182_();
        exitTo = destination;
        exitStart = m_9236_().m_46467_();
        exitEnd = exitStart + Math.max(1, Math.min(200, travelTicks));
        CompoundTag data = new CompoundTag();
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

    /**
     * Ends the hold only. When the Sage owner has a combat target that passes isValidCombatTarget,
     * that target is taken over at once.
     */
    public final void releasePortalExitControl() {
        if (m_9236_().f_46443_) return;
        portalExitHeld = false;
        if (getTrueOwner() instanceof SageEntity owner && owner.combatTarget() != null
                && isValidCombatTarget(owner.combatTarget())) {
            m_6710_(owner.combatTarget());
        }
    }

    /**
     * Aborts travel, clears the record and then releases the hold.
     */
    public final void cancelPortalExit() {
        if (m_9236_().f_46443_) return;
        exitTo = null;
        exitFrom = null;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        releasePortalExitControl();
    }

    private void tickPortalExit() {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        long now = m_9236_().m_46467_();
        // If the owner is no longer a Sage passing m_6084_, the transit and hold are dropped
        // without moving the statue.
        if (!(getTrueOwner() instanceof SageEntity owner && owner.m_6084_())) {
            exitFrom = null;
            exitTo = null;
            portalExitHeld = false;
            f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
            return;
        }
        // Elapsed fraction clamped to 0..1. With Start 100, End 124 and time 112 it is 0.5, so the
        // desired position is the midpoint of exitFrom and exitTo.
        double fraction = Math.min(1.0,
                Math.max(0.0, (double) (now - exitStart) / (double) (exitEnd - exitStart)));
        Vec3 desired = exitFrom.m_165921_(exitTo, fraction);
        // The box swept from the current to the desired position must be loaded, inside the border
        // and accepted by m_45756_. It must fail m_46855_ and hold no other living entity that
        // passes m_6084_ and not m_5833_. Otherwise the statue is discarded with m_146870_.
        AABB swept = m_20191_().m_82367_(
                m_20191_().m_82383_(desired.m_82546_(m_20182_())));
        boolean occupied = server.m_45976_(LivingEntity.class, swept)
                .stream().anyMatch(entity -> entity != this && entity.m_6084_() && !entity.m_5833_());
        if (!AxisCombatGeometry.loaded(server, swept)
                || !server.m_6857_().m_61935_(swept)
                || !server.m_45756_(this, swept) || server.m_46855_(swept)
                || occupied) {
            m_146870_();
            return;
        }
        m_6478_(MoverType.SELF, desired.m_82546_(m_20182_()));
        m_20256_(Vec3.f_82478_);
        // The recorded Yaw is treated as radians, converted to degrees and negated, then copied
        // into f_20883_ and f_20885_.
        m_146922_((float) -Math.toDegrees(f_19804_.m_135370_(DATA_TRANSIT).m_128459_("Yaw")));
        f_20883_ = f_20885_ = m_146908_();
        // At the end the path and record are cleared, but portalExitHeld stays set. Only
        // releasePortalExitControl or cancelPortalExit ends the hold.
        if (now >= exitEnd) {
            exitFrom = null;
            exitTo = null;
            f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
            if (owner.combatTarget() != null && isValidCombatTarget(owner.combatTarget())) {
                m_6710_(owner.combatTarget());
            }
        }
    }

    /**
     * DATA_ACTION_START is written directly, so AWAKENING restarts from now even when the state is
     * already AWAKENING. setState alone would keep the old start for an unchanged state.
     */
    public final void replayAwake() {
        if (m_9236_().f_46443_) return;
        combatGoal.m_8041_();
        m_6710_(null);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        setState(StatueEntityState.AWAKENING);
        f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_());
    }

    /**
     * Stores the yaw and applies it at once. The tick keeps reapplying it while the statue is in
     * AWAKENING.
     */
    public final void lockSummonYaw(float yaw) {
        if (m_9236_().f_46443_) return;
        summonYaw = yaw;
        summonYawLocked = true;
        applySummonYaw();
    }

    private void applySummonYaw() {
        m_146922_(summonYaw);
        m_5616_(summonYaw);
        f_20883_ = summonYaw;
        f_20885_ = summonYaw;
    }

    /**
     * Summon entry. It clears any transit, sets the hold, locks the current yaw and starts
     * AWAKENING. The hold outlasts the awakening until releasePortalExitControl clears it.
     */
    public final void beginSummonAwake() {
        if (m_9236_().f_46443_) return;
        exitTo = null;
        exitFrom = null;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        portalExitHeld = true;
        lockSummonYaw(m_146908_());
        replayAwake();
    }

    private void tickOwnerFollow() {
        // Hops only owner-bound, non-mounted statues owned by a Sage that passes m_6084_ and is in
        // its combat phase. The hop is skipped while the hold is set, while awakening, or when
        // m_21525_ is true.
        if (usesMountedCombat() || !hasCombatMechanics() || !ownerBoundEntityType
                || m_21525_() || portalExitHeld
                || state() == StatueEntityState.AWAKENING || !(m_9236_() instanceof ServerLevel server)
                || !(getTrueOwner() instanceof SageEntity owner) || !owner.m_6084_()
                || !owner.isCombatPhase()) return;
        long now = server.m_46467_();
        // No hop within 64 blocks (4096 squared). Within 128 blocks (16384 squared), none either
        // while the combat goal protects its pursuit.
        if (now < nextFollowAttempt || m_20280_(owner) <= 4096.0) return;
        if (m_20280_(owner) <= 16_384.0 && combatGoal.protectsPursuit(now)) return;
        // The throttle is set before the landing search, so a failed search still waits 40 ticks.
        nextFollowAttempt = now + 40;
        Vec3 landing = SageFollowerPlacement.find(server, owner, this, 8.0);
        if (landing == null) return;
        // The record keeps the old position and body yaw for 30 ticks and has no Exit flag, so
        // portalExiting stays false during a hop.
        CompoundTag data = new CompoundTag();
        data.m_128356_("Start", now);
        data.m_128356_("End", now + 30);
        data.m_128347_("X", m_20185_());
        data.m_128347_("Y", m_20186_());
        data.m_128347_("Z", m_20189_());
        data.m_128350_("Yaw", f_20883_);
        replayAwake();
        m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        f_19789_ = 0;
        f_19804_.m_135381_(DATA_TRANSIT, data);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Only living targets that pass isValidCombatTarget, and only in MELEE_ATTACK,
        // SHIELD_BASH, CHARGE or a golem action state.
        if (!(target instanceof LivingEntity living) || !isValidCombatTarget(living) || (
                state() != StatueEntityState.MELEE_ATTACK && state() != StatueEntityState.SHIELD_BASH
                && state() != StatueEntityState.CHARGE && !state().isGolemAction())) return false;
        // Golems bypass the superclass hit. They deal the value of the attribute that
        // setConfigurableAttributes fills with damage, times the heavy or spin multiplier, or
        // times 1.0 in other states.
        if (role == StatueRole.GOLEM) {
            double multiplier = state() == StatueEntityState.GOLEM_HEAVY_ATTACK
                    ? StatueCombatTuning.configuredGolemHeavyDamageMultiplier(this)
                    : state() == StatueEntityState.GOLEM_SPIN
                            ? StatueCombatTuning.configuredGolemSpinDamageMultiplier(this) : 1.0;
            return doGolemDamage(living, m_21133_(Attributes.f_22281_) * multiplier);
        }
        // Every successful hit advances the combat goal's engagement.
        boolean hit = super.m_7327_(target);
        if (hit) combatGoal.engagementProgress();
        return hit;
    }

    final boolean doGolemDamage(LivingEntity target, double amount) {
        // Refuses non-golems, invalid targets, and amounts that are NaN, infinite, zero or
        // negative. Damage uses a source built from this statue through m_269333_.
        if (role != StatueRole.GOLEM || !isValidCombatTarget(target) || !Double.isFinite(amount)
                || amount <= 0) return false;
        boolean hit = target.m_6469_(m_9236_().m_269111_().m_269333_(this), (float) amount);
        if (hit && combatGoal != null) combatGoal.engagementProgress();
        return hit;
    }

    final Vec3 laserOrigin() {
        Vec3 forward = m_20154_();
        // If the m_20154_ vector has squared length under 1e-6, m_20252_ is used instead, so the
        // normalisation below never works on a near-zero vector.
        if (forward.m_82556_() < 1.0E-6) forward = m_20252_(1.0F);
        // The origin sits 0.85 ahead of the m_20299_ point along the facing and 0.2 lower.
        return m_20299_(1.0F).m_82549_(forward.m_82541_().m_82490_(0.85)).m_82520_(0, -0.2, 0);
    }

    final void setGolemLaserProjection(Vec3 start, Vec3 end, long activeStart, long activeEnd) {
        CompoundTag data = new CompoundTag();
        data.m_128347_("SX", start.f_82479_);
        data.m_128347_("SY", start.f_82480_);
        data.m_128347_("SZ", start.f_82481_);
        data.m_128347_("EX", end.f_82479_);
        data.m_128347_("EY", end.f_82480_);
        data.m_128347_("EZ", end.f_82481_);
        data.m_128356_("Start", activeStart);
        data.m_128356_("End", activeEnd);
        // Charge records the game time at which this laser was published. PhaseTwo captures the
        // current phase for readers of the projection.
        data.m_128356_("Charge", m_9236_().m_46467_());
        data.m_128379_("PhaseTwo", phaseTwo());
        f_19804_.m_135381_(DATA_GOLEM_LASER, data);
    }

    final void updateGolemLaserGeometry(Vec3 start, Vec3 end) {
        // Moves only the endpoints of an existing laser. It does nothing when none is published,
        // so it cannot start a beam.
        CompoundTag data = f_19804_.m_135370_(DATA_GOLEM_LASER).m_6426_();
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
        // Writes only when a laser is set, avoiding a redundant update of an already empty value.
        if (!f_19804_.m_135370_(DATA_GOLEM_LASER).m_128456_()) {
            f_19804_.m_135381_(DATA_GOLEM_LASER, new CompoundTag());
        }
    }

    public final CompoundTag golemLaserProjection() {
        return f_19804_.m_135370_(DATA_GOLEM_LASER).m_6426_();
    }

    final boolean fireArrow(LivingEntity target) {
        // Arrows fire only in RANGED_CHARGE.
        if (!isValidCombatTarget(target) || state() != StatueEntityState.RANGED_CHARGE) return false;
        StatueGeomancyArrow arrow = new StatueGeomancyArrow(this);
        arrow.m_36745_(this, BowItem.m_40661_(20));
        // Damage is the role's archer damage, derived from the arrow's own value, times the ranged
        // buff multiplier.
        arrow.m_36781_(StatueCombatTuning.archerDamage(this, arrow.m_36789_())
                * StatueCombatTuning.rangedBuffMultiplier(this));
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        double dy = target.m_20227_(1.0 / 3.0) - arrow.m_20186_();
        // The aim adds 0.2 of the horizontal distance to the height difference to lift the arc: a
        // target 10 blocks away adds 2. Spread is 14 minus 4 per step of the level's m_19028_
        // value, so a value of 2 gives 6.
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F,
                (float) (14 - m_9236_().m_46791_().m_19028_() * 4));
        boolean added = m_9236_().m_7967_(arrow);
        // Engagement progress and the sound follow only a successful add to the level.
        if (added) {
            combatGoal.engagementProgress();
            m_5496_(SoundEvents.f_12382_, 1.0F, 1.0F);
        }
        return added;
    }

    public void setConfigurableAttributes() {
        // Does nothing until the role and the f_22281_ attribute exist and the owner profile can
        // be resolved.
        if (role == null || m_21051_(Attributes.f_22281_) == null || !attributeProfileReady()) return;
        boolean enhanced = phaseTwo();
        PlayerServantAttributesConfig player = Config.ENTITIES.playerServants;
        // Player-owned statues read the player-servant config. Others read StatuePhaseTwo for
        // health, armor and toughness and StatueAttributes for damage. Phase two selects the
        // enhanced values.
        m_21051_(Attributes.f_22276_).m_22100_(usesPlayerAttributes()
                ? player.health(role, enhanced)
                : StatuePhaseTwo.health(role, enhanced));
        m_21051_(Attributes.f_22284_).m_22100_(usesPlayerAttributes()
                ? player.armor(role, enhanced)
                : StatuePhaseTwo.armor(role, enhanced));
        m_21051_(Attributes.f_22285_).m_22100_(usesPlayerAttributes()
                ? player.toughness(role, enhanced)
                : StatuePhaseTwo.toughness(role, enhanced));
        // f_22279_ is 0.22 for golems in either phase. Other roles get 0.25, or 0.3125 in phase
        // two (0.25 × 1.25).
        m_21051_(Attributes.f_22279_).m_22100_(role == StatueRole.GOLEM
                ? 0.22 : 0.25 * (enhanced ? 1.25 : 1.0));
        // Enhanced damage without player attributes has config entries only for spearman and
        // golem. Every other role keeps its base attack damage.
        double damage = usesPlayerAttributes() ? player.damage(role, enhanced) : enhanced ? switch (role) {
            case SPEARMAN -> Config.read(Config.ENTITIES.statuesEnhancedSpearmanDamage);
            case GOLEM -> Config.read(Config.ENTITIES.statuesEnhancedGolemDamage);
            default -> StatueAttributes.attackDamage(role);
        } : StatueAttributes.attackDamage(role);
        m_21051_(Attributes.f_22281_).m_22100_(damage);
    }

    public final boolean usesPlayerAttributes() { return attributeOwnerProfile == PROFILE_OWNER_BOUND; }

    protected final boolean attributeProfileKnown() { return attributeOwnerProfile >= 0; }

    /**
     * Resolves attributeOwnerProfile lazily. No owner id means unbound, and a known profile stays.
     * Otherwise the owner entity must be found, and its type decides. While it cannot be found,
     * the result is false and the value stays -1.
     */
    protected final boolean attributeProfileReady() {
        if (getOwnerId() == null) {
            attributeOwnerProfile = PROFILE_UNBOUND;
            return true;
        }
        if (attributeOwnerProfile >= 0) return true;
        LivingEntity owner = getTrueOwner();
        if (owner == null) return false;
        attributeOwnerProfile = (owner instanceof Player ? PROFILE_OWNER_BOUND
                : PROFILE_UNBOUND);
        return true;
    }

    /**
     * Keeps the current health but caps it at the new maximum. For example, 30 health under a new
     * maximum of 20 becomes 20.
     */
    private void refreshAttributeProfile() {
        float health = m_21223_();
        setConfigurableAttributes();
        m_21153_(Math.min(health, m_21233_()));
    }

    public final boolean phaseTwo() {
        return f_19804_.m_135370_(DATA_PHASE_TWO);
    }

    /**
     * Converts a normal duration into the phase-dependent one through StatuePhaseTwo.ticks.
     */
    public final int combatTicks(int normal) { return StatuePhaseTwo.ticks(normal, phaseTwo()); }

    /**
     * Hooks used by syncPlayerEnhancement; subclasses can override how the enhancement is compared
     * and stored.
     */
    protected boolean enhancementMatches(boolean enhanced) { return phaseTwo() == enhanced; }

    protected void playerEnhancementFlag(boolean enhanced) {
        f_19804_.m_135381_(DATA_PHASE_TWO, enhanced);
    }

    public final void syncPlayerEnhancement(LivingEntity owner) {
        // Only for live, non-dismissing statues with a Player owner, and only when f_46443_ is
        // false. The enhanced flag follows whether that player has the sage robe, and
        // StatueEnhancement.reconfigure receives both the plain refresh and the flag-changing
        // step.
        if (m_9236_().f_46443_ || !(owner instanceof Player) || !m_6084_()
                || m_213877_() || dismissing) return;
        boolean enhanced = StatueSummonRules.hasSageRobe(owner);
        if (enhancementMatches(enhanced)) return;
        StatueEnhancement.reconfigure(this, this::setConfigurableAttributes, () -> {
            playerEnhancementFlag(enhanced);
            setConfigurableAttributes();
        });
    }

    public final boolean upgradePhaseTwo(boolean presentation) {
        // One way for this path: it is refused when phase two is already set.
        if (m_9236_().f_46443_ || phaseTwo() || !m_6084_() || m_213877_()) return false;
        // Health keeps its fraction of the maximum. For example, 15 of 20 becomes 30 of 40 if the
        // maximum doubles.
        float fraction = m_21223_() / m_21233_();
        f_19804_.m_135381_(DATA_PHASE_TWO, true);
        setConfigurableAttributes();
        m_21153_(m_21233_() * fraction);
        // Presentation replays the awakening, which also makes combat unavailable for
        // AWAKENING_TICKS, and emits summon particles.
        if (presentation) {
            replayAwake();
            if (m_9236_() instanceof ServerLevel server) {
                ServerParticles.summonUndeadParticles(server, this,
                        ISummonSpell.GEO_SUMMON.red(), ISummonSpell.GEO_SUMMON.green(),
                        ISummonSpell.GEO_SUMMON.blue(), 0xffca00, 0xffff00);
            }
        }
        return true;
    }

    final boolean fireMeteor(LivingEntity target) {
        // Meteors need a ServerLevel, phase two, a valid target and the RANGED_CHARGE or
        // RANGED_RELEASE state.
        if (!(m_9236_() instanceof ServerLevel server) || !phaseTwo()
                || !isValidCombatTarget(target) || state() != StatueEntityState.RANGED_CHARGE
                        && state() != StatueEntityState.RANGED_RELEASE) return false;
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(server);
        if (meteor == null) return false;
        meteor.m_5602_(this);
        // Spawned at the statue's m_20188_ height. It is refused if that box is not loaded or
        // fails m_45756_.
        meteor.m_6034_(m_20185_(), m_20188_(), m_20189_());
        if (!AxisCombatGeometry.loaded(server, meteor.m_20191_())
                || !server.m_45756_(meteor, meteor.m_20191_())) return false;
        // Base meteor damage is scaled by the wand damage multiplier.
        meteor.configure((float) (MeteorConfig.damage(1) * WandUtil.damageMultiply()));
        meteor.configureCombat(1, 2.0, 0, 0, target);

        Vec3 direction = target.m_20191_().m_82399_().m_82546_(meteor.m_20182_()).m_82541_();
        // Launched toward the centre of the target's box at speed 1.8. The 0.1..8.0 clamp leaves
        // that value unchanged.
        meteor.m_20256_(direction.m_82490_(Math.max(0.1, Math.min(8.0, 1.8))));
        if (!server.m_7967_(meteor)) return false;
        combatGoal.engagementProgress();
        MeteorSounds.playLaunch(server, meteor.m_20182_());
        return true;
    }

    StatueCombatGoal combatGoal() { return combatGoal; }

    /**
     * A subclass returning false gets no goals and never passes combatAvailable.
     */
    protected boolean hasCombatMechanics() { return true; }

    public final StatueRole role() {
        return role;
    }

    public boolean isShieldBearer() {
        // A shield guard counts as a bearer only while its m_21206_ stack is not empty.
        return role == StatueRole.SHIELD_GUARD && !m_21206_().m_41619_();
    }

    public boolean keepsShieldDuringMainHandAction() { return false; }

    public boolean usesMountedCombat() { return false; }

    public boolean usesDedicatedCombat() { return usesMountedCombat(); }

    /**
     * Cancels the combat goal's action when it exists, and always stops pathing and motion.
     */
    public final void interruptCombatAction() {
        if (combatGoal != null) combatGoal.cancelAction();
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }

    public final StatueRoleDefinition roleDefinition() {
        return StatueRoleDefinitions.forRole(role);
    }

    public final StatueSpawnProfile spawnProfile() {
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(DATA_PROFILE) == PROFILE_OWNER_BOUND
                    ? StatueSpawnProfile.OWNER_BOUND
                    : StatueSpawnProfile.UNBOUND;
        }
        return spawnProfile;
    }

    public final boolean isOwnerBoundEntityType() {
        return ownerBoundEntityType;
    }

    /**
     * By default an owner-bound type also accepts the unbound profile and skips the strict owner
     * checks in combatAvailable, the tick and isValidProjectileTarget. A subclass returning false
     * makes those checks require a live Sage or Player owner.
     */
    protected boolean allowUnboundProfile() {
        return ownerBoundEntityType;
    }

    public static void removeOwnerBoundStatues(SageEntity sage) {
        // Does nothing for a null sage, when f_46443_ is set, or without a server.
        if (sage == null || sage.m_9236_().f_46443_
                || sage.m_20194_() == null) return;
        UUID ownerId = sage.m_20148_();
        // Scans the m_8583_ entities of every level on the sage's server and discards each
        // owner-bound statue whose owner id is the sage's UUID.
        for (ServerLevel level : sage.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof StatueEntity statue && statue.isOwnerBoundEntityType()
                        && ownerId.equals(statue.getOwnerId())) {
                    statue.m_146870_();
                }
            }
        }
    }

    public final boolean isOwnerBound() {
        // Needs both an owner-bound profile and an owner id. syncHostility uses the negation of
        // this.
        return spawnProfile().ownershipMode() == StatueOwnershipMode.OWNER_BOUND
                && getOwnerId() != null;
    }

    @Override
    public void setOwnerId(@Nullable UUID ownerId) {
        // changedOwner compares the requested id before unbound types null it. So giving a
        // non-null id to an unbound type still counts as a change: modes reset, the stored id
        // stays null, the profile becomes unbound and attributes refresh.
        boolean changedOwner = !Objects.equals(ownerId, getOwnerId());
        // On any owner change, the combat task and every servant mode are reset, so nothing
        // carries over to the new owner.
        if (combatGoal != null && !Objects.equals(ownerId, getOwnerId())) {
            combatGoal.resetTask();
        }
        if (combatGoal != null && !Objects.equals(ownerId, getOwnerId())) {
            clearServantCommand();
            setBoundPos(null);
            setWandering(false);
            setStaying(false);
        }
        if (ownerId != null && !ownerBoundEntityType) {
            ownerId = null;
        }
        super.setOwnerId(ownerId);
        // Outside loading, a new owner leaves the attribute profile at -1 until it can be
        // resolved, and a cleared owner makes it unbound at once.
        if (!readingServantData && changedOwner) {
            attributeOwnerProfile = ownerId == null ? PROFILE_UNBOUND : (byte) -1;
        }
        spawnProfile = ownerId == null
                ? StatueSpawnProfile.UNBOUND
                : StatueSpawnProfile.OWNER_BOUND;
        f_19804_.m_135381_(DATA_PROFILE, ownerId == null
                ? PROFILE_UNBOUND
                : PROFILE_OWNER_BOUND);
        syncHostility();
        // Clearing the owner refreshes attributes immediately. role is null when this runs before
        // the constructor has set it.
        if (!readingServantData && changedOwner && ownerId == null && role != null) {
            refreshAttributeProfile();
        }
    }

    @Override
    public void setTrueOwner(@Nullable LivingEntity owner) {
        // A null owner clears both the owner id and the client id.
        if (owner == null) {
            setOwnerId(null);
            setOwnerClientId(-1);
            return;
        }
        // Only SageEntity or Player owners are accepted; any other type throws.
        if (!(owner instanceof SageEntity) && !(owner instanceof Player)) {
            throw new IllegalArgumentException("statue owner must be a SageEntity or Player");
        }
        setOwnerId(owner.m_20148_());
        setOwnerClientId(owner.m_19879_());
        // The attribute profile is set from the owner type directly, without waiting for a lookup.
        // Outside loading the attributes are refreshed too.
        attributeOwnerProfile = owner instanceof Player ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND;
        if (!readingServantData) refreshAttributeProfile();
    }

    public final void configureSpawnProfile(StatueSpawnProfile profile,
                                            @Nullable LivingEntity owner) {
        Objects.requireNonNull(profile, "profile");
        // Owner-bound types may also take UNBOUND when allowUnboundProfile allows it; any other
        // mismatch between the type and the profile throws. An unbound type asking for OWNER_BOUND
        // always throws, because its allowUnboundProfile is false.
        if (ownerBoundEntityType != profile.requiresOwner()
                && (!allowUnboundProfile() || profile != StatueSpawnProfile.UNBOUND)) {
            throw new IllegalArgumentException(
                    "statue entity type and spawn profile ownership disagree");
        }
        if (profile.requiresOwner() && owner == null) {
            throw new IllegalArgumentException("owner-bound statue requires a living owner");
        }
        if (!profile.requiresOwner() && owner != null) {
            throw new IllegalArgumentException("unbound statue profile cannot carry an owner");
        }

        // No owner removes the true owner and publishes unbound. Otherwise the owner is applied
        // through setTrueOwner and the profile is published from its ownership mode.
        if (owner == null) {
            removeTrueOwner();
            spawnProfile = StatueSpawnProfile.UNBOUND;
            f_19804_.m_135381_(DATA_PROFILE, PROFILE_UNBOUND);
        } else {
            setTrueOwner(owner);
            spawnProfile = profile;
            f_19804_.m_135381_(DATA_PROFILE, profile.ownershipMode()
                    == StatueOwnershipMode.OWNER_BOUND ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND);
        }
        syncHostility();
        m_21530_();
    }

    public final StatueEntityState state() {
        return StatueEntityState.fromId(f_19804_.m_135370_(DATA_STATE));
    }

    public final void setState(StatueEntityState state) {
        // actionAgeTicks restarts only on an actual state change.
        if (state() != state) {
            f_19804_.m_135381_(DATA_ACTION_START, m_9236_().m_46467_());
        }
        f_19804_.m_135381_(DATA_STATE, (byte) state.id());
    }

    public final int actionAgeTicks() {
        // Clamped to 0 when the start lies in the future, and to Integer.MAX_VALUE for very old
        // starts.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE,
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
        // Skin interaction is tried first. When its result passes m_19077_ it is returned;
        // otherwise core-marked statues return PASS instead of the inherited handling.
        InteractionResult result = StatueSkinInteraction.use(this, player, hand);
        if (CoreGuards.marked(this)) return result.m_19077_() ? result : InteractionResult.PASS;
        return result.m_19077_() ? result : super.m_6071_(player, hand);
    }

    @Override
    public void dismiss() {
        // Core-marked statues ignore this call.
        if (!CoreGuards.marked(this)) super.dismiss();
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Core-marked statues refuse every passenger.
        return !CoreGuards.marked(this) && super.m_7310_(passenger);
    }

    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        // A core-marked statue may only use the vehicle that CoreGuards pairs with it.
        if (CoreGuards.marked(this) && !CoreGuards.pairedVehicle(this, vehicle)) return false;
        return super.m_7998_(vehicle, force);
    }

    public final void setGlowEnabled(boolean enabled) {
        f_19804_.m_135381_(DATA_GLOW, enabled);
    }

    /** Clears all equipment; only the shield guard keeps a shield in the offhand. */
    public final void normalizeEquipment() {
        m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.OFFHAND, role == StatueRole.SHIELD_GUARD
                ? new ItemStack(Items.f_42740_) : ItemStack.f_41583_);
        // m_21409_ is set to 0 for every slot, then subclasses add their role gear through
        // normalizeRoleEquipment.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            m_21409_(slot, 0.0F);
        }
        normalizeRoleEquipment();
    }

    protected void normalizeRoleEquipment() {
    }

    /**
     * Ignores the random source and difficulty and applies the fixed equipment.
     */
    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
        normalizeEquipment();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        // After the inherited setup, gear, hostility and glow are set again, configured attributes
        // applied, and health filled to the new maximum.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        normalizeEquipment();
        syncHostility();
        setGlowEnabled(true);
        setConfigurableAttributes();
        m_21153_(m_21233_());
        return result;
    }

    public boolean m_21532_() {
        return true;
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_STATE, (byte) StatueEntityState.IDLE.id());
        f_19804_.m_135372_(DATA_PROFILE, PROFILE_UNBOUND);
        f_19804_.m_135372_(DATA_GLOW, true);
        f_19804_.m_135372_(DATA_SKIN, StatueSkin.ORIGINAL.id());
        f_19804_.m_135372_(DATA_PHASE_TWO, false);
        // The action start begins at the current game time, so a fresh statue reads an age of 0.
        f_19804_.m_135372_(DATA_ACTION_START, m_9236_().m_46467_());
        f_19804_.m_135372_(DATA_TRANSIT, new CompoundTag());
        f_19804_.m_135372_(DATA_GOLEM_LASER, new CompoundTag());
        f_19804_.m_135372_(DATA_PLAYER_CONTROL, new CompoundTag());
        f_19804_.m_135372_(DATA_CORE, "");
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Dismissal and the attribute profile are read before the superclass loader, and its owner
        // setters leave them alone under readingServantData. A save without the attribute byte but
        // with an Owner id starts at -1 and waits for resolution.
        dismissing = tag.m_128471_(NBT_DISMISSAL);
        // Tag type 1 is a byte tag.
        attributeOwnerProfile = tag.m_128425_(NBT_PLAYER_ATTRIBUTES, 1)
                ? (tag.m_128471_(NBT_PLAYER_ATTRIBUTES) ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND)
                : (tag.m_128403_("Owner") ? -1 : PROFILE_UNBOUND);
        // Phase two is set before the load, so attribute work during loading already sees it, and
        // again after the load.
        f_19804_.m_135381_(DATA_PHASE_TWO, tag.m_128471_("StatuePhaseTwo"));
        readingServantData = true;
        try {
            super.m_7378_(tag);
            // A bound dimension that does not parse as a ResourceLocation is replaced by the
            // current level's, and the bound position is cleared.
            if (ResourceLocation.m_135820_(getBoundDim()) == null) {
                setBoundPos(null);
                setBoundDim(m_9236_().m_46472_());
            }
            migrateLegacyServantControl(tag);
            // commandTick is clamped to 0..200. A command from another dimension, or with no ticks
            // left, is dropped below.
            if (isCommanded() && tag.m_128441_("commandTick")) {
                setCommandTick(Math.max(0, Math.min(200, tag.m_128451_("commandTick"))));
            }
            // Saves without the key take the current dimension, so their commands survive the
            // check below.
            servantCommandDimension = tag.m_128441_("StatueCommandDimension")
                    ? tag.m_128461_("StatueCommandDimension")
                    : m_9236_().m_46472_().m_135782_().toString();
            if (isCommanded() && (!servantCommandDimension.equals(m_9236_().m_46472_().m_135782_()
                    .toString()) || getCommandTick() <= 0)) clearServantCommand();
        } finally {
            readingServantData = false;
        }
        setSkin(StatueSkin.load(tag));
        f_19804_.m_135381_(DATA_PHASE_TWO, tag.m_128471_("StatuePhaseTwo"));
        // Attributes refresh now only if the owner type can be resolved. Otherwise the tick
        // retries while the profile is -1.
        if (attributeProfileReady()) refreshAttributeProfile();
        // Transit never survives a reload: path, hold, follow throttle and synced record are all
        // reset.
        exitFrom = null;
        exitTo = null;
        nextFollowAttempt = 0;
        portalExitHeld = false;
        f_19804_.m_135381_(DATA_TRANSIT, new CompoundTag());
        int dataVersion = readDataVersion(tag);
        boolean hasOwner = ownerBoundEntityType && getOwnerId() != null;
        // A resolved owner of another type is removed. An owner that cannot be found yet keeps its
        // id.
        if (hasOwner && !m_9236_().f_46443_) {
            LivingEntity resolvedOwner = getTrueOwner();
            if (resolvedOwner != null && !(resolvedOwner instanceof SageEntity)
                    && !(resolvedOwner instanceof Player)) {
                removeTrueOwner();
                hasOwner = false;
            }
        }
        // Any remaining owner makes the profile owner bound, whatever the saved StatueProfile
        // says. No owner makes it unbound.
        StatueSpawnProfile loadedProfile = profileFromTag(tag);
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
        if (CoreGuards.marked(this)) clearServantCommand();
        syncPlayerControlProjection();
        // The saved state is used only when the NBT_STATE key exists; otherwise the statue starts
        // IDLE.
        setState(dataVersion < 0 || !tag.m_128441_(NBT_STATE)
                ? StatueEntityState.IDLE
                : StatueEntityState.fromId(tag.m_128445_(NBT_STATE)));
        // Glow defaults to on when the key is missing.
        setGlowEnabled(!tag.m_128441_(NBT_GLOW) || tag.m_128471_(NBT_GLOW));
        normalizeEquipment();
        if (!m_9236_().f_46443_) {
            // Combat goal data is loaded only when f_46443_ is false.
            combatGoal.load(tag.m_128469_("StatueCombat"));
        }
        SageStatueSummonService.syncLifespan(this);
        // A save taken mid-dismissal resumes the fade. Health is pinned to 0 and f_20919_ clamped
        // to 0..DISMISSAL_TICKS. The action start moves back by that many ticks, so f_20919_ 12
        // gives actionAgeTicks 12 in DEAD.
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
        // Core-marked statues publish the waiting status as soon as they are added.
        if (CoreGuards.marked(this)) setCoreProjection("waiting");
        SageStatueSummonService.syncLifespan(this);
    }

    @Override
    public void lifeSpanDamage() {
        // No lifespan damage while dismissing or core-marked. The inherited damage applies only
        // when SageStatueSummonService.syncLifespan returns false.
        if (dismissing) return;
        if (CoreGuards.marked(this)) return;
        if (!SageStatueSummonService.syncLifespan(this)) super.lifeSpanDamage();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        SageStatueSummonService.syncLifespan(this);
        super.m_7380_(tag);
        // staying is written from bit 2 of SUMMONED_FLAGS directly.
        tag.m_128379_("staying", (f_19804_.m_135370_(SUMMONED_FLAGS) & 2) != 0);
        if (!legacyControlArchive.m_128456_()) {
            tag.m_128365_("StatueLegacyControlArchive", legacyControlArchive.m_6426_());
        }
        // The command dimension is saved only while commanded.
        if (isCommanded()) {
            tag.m_128359_("StatueCommandDimension", servantCommandDimension);
        }
        tag.m_128405_(NBT_VERSION, CURRENT_NBT_VERSION);
        tag.m_128344_(NBT_PROFILE, isOwnerBound() ? PROFILE_OWNER_BOUND : PROFILE_UNBOUND);
        tag.m_128344_(NBT_STATE, (byte) state().id());
        tag.m_128379_(NBT_GLOW, glowEnabled());
        skin().save(tag);
        tag.m_128379_(NBT_DISMISSAL, dismissing);
        tag.m_128379_("StatuePhaseTwo", phaseTwo());
        // While the profile is still -1, the attribute byte is removed rather than written, so the
        // next load falls back to the Owner check.
        if (attributeOwnerProfile >= 0) {
            tag.m_128379_(NBT_PLAYER_ATTRIBUTES, usesPlayerAttributes());
        } else {
            tag.m_128473_(NBT_PLAYER_ATTRIBUTES);
        }
        // Combat goal data is saved only when f_46443_ is false.
        if (!m_9236_().f_46443_) tag.m_128365_("StatueCombat", combatGoal.save());
    }

    /** Applies the legacy servant-control block only when no native servant keys are present. */
    private void migrateLegacyServantControl(CompoundTag tag) {
        // The previous archive is reloaded first, then replaced by any StatueServantControl block,
        // so that block is kept for later saves.
        legacyControlArchive = tag.m_128469_("StatueLegacyControlArchive").m_6426_();
        CompoundTag legacy = tag.m_128469_("StatueServantControl");
        if (legacy.m_128456_()) return;
        legacyControlArchive = legacy.m_6426_();
        // Any native wandering, staying, boundPos or commandPos key wins. The block must also
        // carry Version exactly 1.
        if (tag.m_128441_("wandering") || tag.m_128441_("staying")
                || tag.m_128441_("boundPos") || tag.m_128441_("commandPos")
                || legacy.m_128451_("Version") != 1) return;
        // Mode 1 is wander and 2 is stay. 3 guards the Bound position when that compound exists.
        // Any other value leaves both flags off, which reads as FOLLOW.
        int mode = legacy.m_128451_("Mode");
        setWandering(mode == 1);
        setStaying(mode == 2);
        setBoundPos(null);
        // Tag type 10 is a compound tag.
        if (mode == 3 && legacy.m_128425_("Bound", 10)) {
            setBoundPos(NbtUtils.m_129239_(legacy.m_128469_("Bound")));
            String dimension = legacy.m_128461_("Dimension");
            // The bound dimension is taken only when it parses as a ResourceLocation.
            if (ResourceLocation.m_135820_(dimension) != null) setBoundDim(dimension);
        }
        // CommandTicks is clamped to 0..200. The command is restored only with ticks left, a
        // Command compound and a matching CommandDimension. The super setters skip this class's
        // validations.
        int remaining = Math.max(0, Math.min(200, legacy.m_128451_("CommandTicks")));
        if (remaining > 0 && legacy.m_128425_("Command", 10)
                && m_9236_().m_46472_().m_135782_().toString().equals(
                        legacy.m_128461_("CommandDimension"))) {
            super.setCommandPos(NbtUtils.m_129239_(legacy.m_128469_("Command")), true);
            // The entity target is restored only when m_8791_ finds a living entity by UUID that
            // passes m_6084_ and not m_213877_.
            if (legacy.m_128403_("CommandEntity") && m_9236_() instanceof ServerLevel server
                    && server.m_8791_(legacy.m_128342_("CommandEntity")) instanceof LivingEntity target
                    && target.m_6084_() && !target.m_213877_()) super.setCommandPosEntity(target);
            setCommandTick(remaining);
        }
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's NetworkHooks to build the spawn packet.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // A DISMISSED source starts the fade instead of the normal handling. Later calls during
        // dismissal do nothing.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            beginDismissal();
            return;
        }
        if (dismissing) return;
        super.m_6667_(source);
        // When f_46443_ is false and f_20890_ is set, core posts are finalized and combat, motion
        // and transit cleared before entering DEAD.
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
        // DISMISSED damage becomes a dismissal and reports false. A dismissing statue takes no
        // damage.
        if (!m_9236_().f_46443_ && source.m_276093_(ModDamageSource.DISMISSED)) {
            beginDismissal();
            return false;
        }
        if (dismissing) return false;
        return super.m_6469_(source, amount);
    }

    public final void beginDismissal() {
        // Runs at most once: it is refused when f_46443_ is set, m_213877_ holds, dismissal has
        // begun, m_6084_ fails or f_20890_ is already set.
        if (m_9236_().f_46443_ || m_213877_() || dismissing || !m_6084_() || f_20890_) return;
        // A core-marked statue must first restore its core post successfully.
        if (CoreGuards.marked(this) && !CorePostService.restore(this, true)) return;
        dismissing = true;
        // f_20890_ is set, health zeroed and f_20919_ reset, so m_6153_ counts up to
        // DISMISSAL_TICKS; combat and transit are then cleared.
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

    public final boolean isDismissing() { return dismissing; }

    @Override
    public void ownedTick() {
        // Core-marked statues use CoreGuards.ownedTick, and skip it while dismissing.
        if (CoreGuards.marked(this)) {
            if (!dismissing) CoreGuards.ownedTick(this);
        } else super.ownedTick();
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        // Core-marked statues ignore this positioning call entirely, including the hop in
        // tickOwnerFollow.
        if (!CoreGuards.marked(this)) {
            super.m_6021_(x, y, z);
        }
    }

    @Override
    public void m_21153_(float health) {
        // Health is forced to 0 while dismissing, so no caller can raise it during the fade.
        super.m_21153_(dismissing ? 0.0F : health);
    }

    @Override
    protected void m_6153_() {
        if (!dismissing) {
            super.m_6153_();
            return;
        }
        // f_20919_ rises by one per call. At DISMISSAL_TICKS (20), finishDismissal runs when
        // f_20890_... is irrelevant; only f_46443_ must be false.
        f_20919_ += 1;
        if (f_20919_ >= DISMISSAL_TICKS && !m_9236_().f_46443_) finishDismissal();
    }

    /**
     * Hook for the end of the fade; by default it discards the statue.
     */
    protected void finishDismissal() {
        m_146870_();
    }

    @Override
    public boolean m_21254_() {
        // Counts only while in the BLOCKING state.
        return state() == StatueEntityState.BLOCKING && super.m_21254_();
    }

    @Override
    protected void m_6728_(LivingEntity attacker) {
        super.m_6728_(attacker);
        // When the attacker's m_21205_ item can disable the shield, the combat goal is told and
        // byte 30 is sent through m_7605_.
        if (!m_9236_().f_46443_ && attacker.m_21205_().canDisableShield(
                m_21211_(), this, attacker)) {
            combatGoal.disableShield();
            m_9236_().m_7605_(this, (byte) 30);
        }
    }

    protected void m_7909_(float amount) {
        // Positive amounts advance the engagement, only when f_46443_ is false and the goal
        // exists.
        if (!m_9236_().f_46443_ && amount > 0 && combatGoal != null) {
            combatGoal.engagementProgress();
        }
    }

    private static StatueSpawnProfile profileFromTag(CompoundTag tag) {
        // Without StatueProfile, an Owner id implies owner bound. A byte other than 1 reads as
        // unbound.
        if (!tag.m_128441_(NBT_PROFILE)) {
            return tag.m_128403_("Owner")
                    ? StatueSpawnProfile.OWNER_BOUND : StatueSpawnProfile.UNBOUND;
        }
        return tag.m_128445_(NBT_PROFILE) == PROFILE_OWNER_BOUND
                ? StatueSpawnProfile.OWNER_BOUND
                : StatueSpawnProfile.UNBOUND;
    }

    private static int readDataVersion(CompoundTag tag) {
        // A missing key reads as 0, and any stored value is clamped to 0..CURRENT_NBT_VERSION.
        if (!tag.m_128441_(NBT_VERSION)) return 0;
        return Math.max(0, Math.min(CURRENT_NBT_VERSION, tag.m_128451_(NBT_VERSION)));
    }

    private void syncHostility() {
        // Statues without an owner-bound profile and an owner id are hostile; owner-bound statues
        // with an owner are not.
        setHostile(!isOwnerBound());
    }
}
