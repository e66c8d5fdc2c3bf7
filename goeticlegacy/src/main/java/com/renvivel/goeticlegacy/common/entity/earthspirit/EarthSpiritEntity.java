/*
 * Implements a flying spirit mob with two modes: a lease-bound spirit tied to a SageEntity owner
 * (or an unbound one that has no lease), and a player crystal spirit marked by phase id -2 and
 * driven by a PlayerCrystalSpirit record. On the server, tick sends live spirits either through
 * serverTick or through ownedTick and the player record. serverTick checks expiry, lease, owner
 * bridge and statues, then wanders, follows or docks. Goals are unused; SpiritMoveControl and
 * travel do the flying. An EarthSpiritLifecycle object guards the moves out of the live state
 * (absorption, death, expiry, dismissal, removal), and syncTerminal mirrors them into synced data
 * that clients read back through accessors such as lifecycleState, behavior and
 * deathAnimationPosition.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueActivationService;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class EarthSpiritEntity extends PathfinderMob implements IOwned {
    public static final long UNBOUND_LIFETIME_TICKS = 12000L;
    /**
     * isDockedWith compares the squared box gap against this value squared, so docking needs the
     * two boxes within 2 blocks (gap squared at most 4.0).
     */
    public static final double CONTACT_GAP = 2.0;
    public static final float MODEL_SCALE = 0.6F;
    public static final float BODY_WIDTH = 0.39000002F;
    public static final float BODY_HEIGHT = 0.54f;
    /**
     * Passed to EarthSpiritFlight.movementBehavior to decide between following and wandering
     * relative to the owner's box.
     */
    public static final double ATTRACTION_RANGE = 6.0;
    /**
     * A consumed spirit is kept alive this many ticks after absorption so the animation can play;
     * the player path adds 10 more, giving 24 ticks.
     */
    public static final int ABSORBED_ANIMATION_TICKS = 14;
    /**
     * longDeathAnimation picks between this and SHORT_DEATH_ANIMATION_TICKS from the UUID, so a
     * spirit's death length is fixed for its whole life.
     */
    public static final int LONG_DEATH_ANIMATION_TICKS = 48;
    public static final int SHORT_DEATH_ANIMATION_TICKS = 20;
    /**
     * tryFallForDeath stops dropping the corpse once this many ticks have passed since death, even
     * if it is still airborne.
     */
    public static final int DEATH_FALL_MAX_TICKS = 60;
    /**
     * Owner UUID as seen by clients; empty for an unbound spirit or a player spirit whose record
     * failed to load.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * -1 means no lease (the defined default), -2 marks a player spirit, and any other value is
     * the lease's phase id.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Client copy of expiresAt; expiresAt() reads this on the client and the server field
     * otherwise.
     */
    private static final EntityDataAccessor<Long> DATA_EXPIRES =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.LONG);
    /**
     * State id mirrored from the lifecycle; only the server's lifecycle is authoritative, clients
     * decode this through lifecycleState.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFECYCLE =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Holds a Behavior ordinal; behavior() maps any out-of-range id back to WAIT_OWNER.
     */
    private static final EntityDataAccessor<Integer> DATA_BEHAVIOR =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * The four portal fields together describe where a portal-spawned spirit came from; the group
     * is empty when there is no portal.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PORTAL_GROUP =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<BlockPos> DATA_PORTAL_BLOCK =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Height of the portal anchor above the floor of DATA_PORTAL_BLOCK, kept in [0, 1) by
     * bindPortal and by the load checks.
     */
    private static final EntityDataAccessor<Float> DATA_PORTAL_HEIGHT =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> DATA_PORTAL_START =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.LONG);
    /**
     * Game tick at which the terminal (absorb or death) animation began, or -1 while none has
     * started.
     */
    private static final EntityDataAccessor<Long> DATA_TERMINAL_START =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.LONG);
    /**
     * Entity id of whatever absorbed the spirit, or -1 when the endpoint is a statue or nothing.
     */
    private static final EntityDataAccessor<Integer> DATA_ABSORB_TARGET =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_ABSORB_OFFSET =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * The death position is stored as a block plus a float offset inside it, and
     * EarthSpiritDeathPosition.decode rebuilds it.
     */
    private static final EntityDataAccessor<BlockPos> DATA_DEATH_BLOCK =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3f> DATA_DEATH_OFFSET =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Feedback tag for the client about a completed absorption; reset to an empty tag when the
     * spirit ends in any state other than CONSUMED.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_ABSORPTION_RESULT =
            SynchedEntityData.defineId(EarthSpiritEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Returns a copy so callers cannot change the tag held in synced data.
     */
    public CompoundTag sageAbsorptionResult() {
        return this.entityData.get(DATA_ABSORPTION_RESULT).copy();
    }

    @Override
    @Nullable
    public UUID getOwnerId() {
        return this.ownerId().orElse(null);
    }

    @Override
    public @Nullable LivingEntity getTrueOwner() {
        // The owner can only be looked up by UUID on a server level, so clients always get null
        // here.
        if (!(this.level() instanceof ServerLevel serverLevel) || this.getOwnerId() == null) {
            return null;
        }
        // An owner that is not loaded, or that is not a LivingEntity, also yields null.
        return serverLevel.getEntity(this.getOwnerId()) instanceof LivingEntity living ? living : null;
    }

    public void setOwnerId(@Nullable UUID ownerId) {
        // Ownership comes from the lease or the player spawn; outside changes are ignored.
    }

    @Override
    public void setHostile(boolean hostile) {
        // Hostility is derived from ownership; see isHostile().
    }

    @Override
    public boolean isHostile() {
        // Player spirits are never hostile; a lease spirit with a synced owner is, and an unbound
        // spirit with no owner is not.
        return !this.isPlayerSpirit() && this.ownerId().isPresent();
    }

    /**
     * Lifespan flag and counter required by IOwned; lease spirits recompute them from expiresAt,
     * player spirits count them down in ownedTick.
     */
    private boolean limitedLifespan;
    private int limitedLifeTicks;

    @Override public void setHasLifespan(boolean v) { this.limitedLifespan = v; }
    @Override public boolean hasLifespan() { return this.limitedLifespan; }
    /**
     * Clamping at 0 means a countdown that reaches 0 stays there instead of going negative.
     */
    @Override public void setLifespan(int ticks) { this.limitedLifeTicks = Math.max(0, ticks); }
    @Override public int getLifespan() { return this.limitedLifeTicks; }
    /**
     * Run once per server tick for live player spirits (from tick); others only resync from
     * expiresAt. For a player spirit, accessory rules may refresh the lifetime first, then the
     * counter drops by one, and reaching 0 (say from 1) expires the spirit through lifeSpanDamage
     * on that same tick.
     */
    public void ownedTick() {
        if (this.playerSpirit == null) {
            this.syncLifespan();
            return;
        }
        if (!this.level().isClientSide && this.lifecycle.isLive()) {
            SageAccessoryRules.refreshSummonLifetime(this, this.getTrueOwner());
            if (this.hasLifespan()) {
                this.setLifespan(this.getLifespan() - 1);
                if (this.getLifespan() == 0) this.lifeSpanDamage();
            }
        }
    }

    /**
     * For lease and unbound spirits the lifespan is the ticks left until expiresAt, clamped to
     * 0..Integer.MAX_VALUE; for example expiresAt 1000 at game time 400 gives 600, and any time at
     * or past 1000 gives 0. A non-live spirit gets 0 and the flag off. Player spirits keep their
     * own counter, and only lose the flag once no longer live.
     */
    private void syncLifespan() {
        if (this.level().isClientSide) return;
        if (this.playerSpirit != null) {
            if (!this.lifecycle.isLive()) this.setHasLifespan(false);
            return;
        }
        long remaining = this.expiresAt <= this.level().getGameTime()
                ? 0L : this.expiresAt - this.level().getGameTime();
        // The cast is safe from overflow because Math.min caps the long at Integer.MAX_VALUE
        // first.
        this.setLifespan(this.lifecycle.isLive() ? (int) Math.min(Integer.MAX_VALUE, remaining) : 0);
        this.setHasLifespan(this.lifecycle.isLive());
    }

    /**
     * Player spirits expire only when live with an exhausted counter; lease spirits expire only
     * once game time reaches expiresAt, and otherwise just have their lifespan recomputed.
     */
    public void lifeSpanDamage() {
        if (this.playerSpirit != null) {
            if (!this.level().isClientSide && this.lifecycle.isLive() && this.getLifespan() <= 0) {
                this.clear(EarthSpiritLifecycle.State.EXPIRED);
            }
            return;
        }
        if (!this.level().isClientSide
                && this.lifecycle.isLive() && this.level().getGameTime() >= this.expiresAt) {
            this.clear(EarthSpiritLifecycle.State.EXPIRED);
        } else {
            this.syncLifespan();
        }
    }

    /**
     * Null for unbound and player spirits; its presence makes serverTick take the owner-bound
     * path.
     */
    @Nullable
    private EarthSpiritLease lease;
    /**
     * Replaced wholesale on load with one built from the saved state.
     */
    private EarthSpiritLifecycle lifecycle = new EarthSpiritLifecycle();
    private long expiresAt;
    /**
     * Game tick before which no new flight or wander leg is started.
     */
    private long nextFlightAttempt;
    /**
     * Docked absorption attempts are spaced 20 ticks apart through this tick.
     */
    private long nextAbsorptionAttempt;
    /**
     * While CONSUMED and before this tick, tick() keeps the entity instead of discarding it.
     */
    private long absorbedAnimationUntil;
    /**
     * Tick the post-death fall began, or -1 when no fall is running.
     */
    private long deathFallStarted = -1L;
    /**
     * Downward speed of the death fall, growing by 0.08 per tick up to 0.8.
     */
    private double deathFallSpeed;
    /**
     * End tick of the current wander leg, 0 meaning no leg is under way.
     */
    private long wanderMoveUntil;
    /**
     * Flight backoff level, held in 0..3 and fed to EarthSpiritLifecycle.retryDelay.
     */
    private int flightFailures;
    /**
     * Starts at infinity so the first measured gap always counts as progress.
     */
    private double previousGap = Double.POSITIVE_INFINITY;
    /**
     * Set when a save restores a non-live state; the next server tick discards the entity.
     */
    private boolean restoredTerminal;
    @Nullable
    private BlockPos statueTarget;
    private final EarthSpiritStatueSearch statueSearch = new EarthSpiritStatueSearch();
    private long nextStatueAttempt;
    /**
     * True only while StatueActivationService.commit runs inside tryActivateStatue.
     */
    private boolean statueActivationPending;
    @Nullable
    private CompoundTag pendingSageAbsorptionResult;

    /**
     * Stages the owner's healing report without syncing it. Rejected silently on the client, for
     * another level or owner, for non-finite or negative healing, and unless 1 <= before <= after
     * <= 128. For example before 3, after 5, healing 4.0 is accepted and waits in
     * pendingSageAbsorptionResult until serverTick records the absorption.
     */
    public void recordSageAbsorptionResult(SageEntity owner, float actualHealing, int before, int after) {
        if (this.level().isClientSide || owner == null || owner.level() != this.level()
                || this.ownerId().filter(owner.getUUID()::equals).isEmpty()
                || !Float.isFinite(actualHealing) || actualHealing < 0f
                || before < 1 || after < before || after > 128) {
            return;
        }
        CompoundTag result = new CompoundTag();
        result.putUUID("Owner", owner.getUUID());
        result.putFloat("Healing", actualHealing);
        result.putInt("Before", before);
        result.putInt("After", after);
        this.pendingSageAbsorptionResult = result;
    }

    /**
     * expiresAt starts at the unbound deadline from the level's current time; bind or the player
     * spawn replaces it later.
     */
    public EarthSpiritEntity(EntityType<? extends EarthSpiritEntity> type, Level level) {
        super(type, level);
        this.expiresAt = EarthSpiritSaveData.unboundDeadline(level.getGameTime());
        this.entityData.set(DATA_EXPIRES, this.expiresAt);
        this.syncLifespan();
        // stopFlight casts the move control to SpiritMoveControl, so this assignment must stay.
        this.moveControl = new SpiritMoveControl();
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * The 6.0 max health is only a default: spawnForPlayer uses the configured crystal health and
     * spawnReserved the configured boss spirit health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void registerGoals() {
        // Movement is driven directly from serverTick rather than through goals.
    }

    @Override
    protected void defineSynchedData() {
        super.defineSynchedData();
        this.entityData.define(DATA_OWNER, Optional.empty());
        // Phase -1 and the -1 defaults for terminal start and absorb target are the "none" values
        // the accessors test for.
        this.entityData.define(DATA_PHASE, -1);
        this.entityData.define(DATA_EXPIRES, 0L);
        this.entityData.define(DATA_LIFECYCLE, EarthSpiritLifecycle.State.LIVE.id());
        this.entityData.define(DATA_BEHAVIOR, Behavior.WAIT_OWNER.ordinal());
        this.entityData.define(DATA_PORTAL_GROUP, Optional.empty());
        this.entityData.define(DATA_PORTAL_BLOCK, BlockPos.ZERO);
        this.entityData.define(DATA_PORTAL_HEIGHT, 0f);
        this.entityData.define(DATA_PORTAL_START, 0L);
        this.entityData.define(DATA_TERMINAL_START, -1L);
        this.entityData.define(DATA_ABSORB_TARGET, -1);
        this.entityData.define(DATA_ABSORB_OFFSET, new Vector3f());
        this.entityData.define(DATA_DEATH_BLOCK, BlockPos.ZERO);
        this.entityData.define(DATA_DEATH_OFFSET, new Vector3f());
        this.entityData.define(DATA_ABSORPTION_RESULT, new CompoundTag());
    }

    /**
     * Same as the portal overload with no portal origin.
     */
    public static SpawnResult spawnReserved(ServerLevel level, EarthSpiritLease lease, Vec3 position) {
        return spawnReserved(level, lease, position, null);
    }

    /**
     * Returns null rather than a result code on any failure. The owner must be alive and in this
     * level, and the position finite; a NaN or infinite coordinate makes lengthSqr non-finite.
     */
    public static @Nullable EarthSpiritEntity spawnForPlayer(ServerLevel level, Player owner, Vec3 position,
                                                             int buffLevel, boolean arcane) {
        if (owner.level() != level || !owner.isAlive() || !Double.isFinite(position.lengthSqr())) return null;
        EarthSpiritEntity spirit = ModEntities.EARTH_SPIRIT.get().create(level);
        if (spirit == null) return null;
        spirit.getAttribute(Attributes.MAX_HEALTH).setBaseValue(
                ((Number) Config.read(Config.FOCI.crystalSpiritHealth)).doubleValue());
        spirit.setHealth(spirit.getMaxHealth());
        // Setting playerSpirit and phase -2 together is what makes both the server branch and
        // isPlayerSpirit treat this as a player spirit.
        spirit.playerSpirit = new PlayerCrystalSpirit(owner.getUUID(), buffLevel, arcane);
        spirit.entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        spirit.entityData.set(DATA_PHASE, -2);
        // Player spirits never expire by game time; their limit is the IOwned lifespan applied on
        // the next line.
        spirit.expiresAt = Long.MAX_VALUE;
        spirit.entityData.set(DATA_EXPIRES, Long.MAX_VALUE);
        SageAccessoryRules.applySummonLifetime(spirit, owner, PlayerCrystalSpirit.initialLifetime());
        spirit.moveTo(position.x, position.y, position.z, owner.getYRot(), 0f);
        // The spirit is discarded if its box leaves the build height, world border or loaded
        // chunks, is obstructed, touches liquid, or the level refuses it.
        if (!spirit.flightBoundsLoaded(spirit.getBoundingBox()) || !level.isUnobstructed(spirit)
                || level.containsAnyLiquid(spirit.getBoundingBox()) || !level.addFreshEntity(spirit)) {
            spirit.discard();
            return null;
        }
        return spirit;
    }
    // Player spirits are marked with the reserved phase id -2.
    public boolean isPlayerSpirit() { return this.phaseId() == -2; }
    /**
     * Null for lease and unbound spirits; server logic branches on this, while isPlayerSpirit
     * reads the synced phase so clients can use it.
     */
    @Nullable private PlayerCrystalSpirit playerSpirit;

    /**
     * Checks run in a fixed order and return early: lease and portal validity give INVALID_LEASE,
     * a missing, dead or mismatched SageEntity owner gives OWNER_UNAVAILABLE, and a bridge that
     * refuses to reserve the new id gives NOT_CLAIMED. Once beginSpawn succeeds, the finally block
     * reports the outcome to completeSpawn on every exit, including BLOCKED returns and
     * exceptions, with spawned true only if addFreshEntity accepted the entity.
     */
    public static SpawnResult spawnReserved(ServerLevel level, EarthSpiritLease lease, Vec3 position,
                                            @Nullable PortalOrigin portal) {
        if (lease == null || !lease.isValid() || lease.isExpired(level.getGameTime())
                || !lease.dimension().equals(level.dimension().location().toString())
                || (portal != null && !portal.valid())) {
            return SpawnResult.INVALID_LEASE;
        }
        var owner = level.getEntity(lease.ownerId());
        if (!(owner instanceof SageEntity sage) || !sage.isAlive()
                || !lease.matchesOwner(sage.getUUID(), level.dimension().location().toString(),
                sage.currentPhase().id())) {
            return SpawnResult.OWNER_UNAVAILABLE;
        }
        EarthSpiritOwnerBridge bridge = EarthSpiritOwnerBridge.forOwner(sage);
        UUID spiritId = UUID.randomUUID();
        if (!bridge.beginSpawn(lease, spiritId)) return SpawnResult.NOT_CLAIMED;
        boolean spawned = false;
        try {
            EarthSpiritEntity spirit = ModEntities.EARTH_SPIRIT.get().create(level);
            // Even this early exit passes through the finally with spawned false, releasing the
            // reservation.
            if (spirit == null) return SpawnResult.BLOCKED;
            // Use the UUID the bridge reserved for this spawn.
            spirit.setUUID(spiritId);
            // Binding before placement gives the entity its owner, phase and lease expiry before
            // it joins the level.
            spirit.bind(lease);
            spirit.getAttribute(Attributes.MAX_HEALTH)
                    .setBaseValue(SageCombatTuning.configuredBossSpiritHealth());
            spirit.setHealth(spirit.getMaxHealth());
            if (portal != null) spirit.bindPortal(portal);
            // Checked inside the try so that a bad position still settles the bridge reservation.
            if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y)
                    || !Double.isFinite(position.z)) {
                return SpawnResult.BLOCKED;
            }
            spirit.moveTo(position.x, position.y, position.z, sage.getYRot(), 0.0f);
            AABB bounds = spirit.getBoundingBox();
            // Requires the chunks of the 3x3x3 block area around the spawn block to be loaded, in
            // addition to the flight bounds checks.
            if (!level.hasChunksAt(spirit.blockPosition().offset(-1, -1, -1),
                            spirit.blockPosition().offset(1, 1, 1))
                    || !spirit.flightBoundsLoaded(bounds) || !level.isUnobstructed(spirit)
                    || level.containsAnyLiquid(bounds)) {
                return SpawnResult.BLOCKED;
            }
            spawned = level.addFreshEntity(spirit);
            return spawned ? SpawnResult.SPAWNED : SpawnResult.BLOCKED;
        } finally {
            bridge.completeSpawn(lease, spiritId, spawned);
        }
    }

    /**
     * Copies the lease's expiry, owner and phase into the field and synced data, then recomputes
     * the lifespan from the new deadline.
     */
    private void bind(EarthSpiritLease lease) {
        this.lease = lease;
        this.expiresAt = lease.expiresAt();
        this.entityData.set(DATA_OWNER, Optional.of(lease.ownerId()));
        this.entityData.set(DATA_PHASE, lease.phaseId());
        this.entityData.set(DATA_EXPIRES, this.expiresAt);
        this.syncLifespan();
    }

    /**
     * PortalOrigin.valid requires x and z at a block center, so only the block and the height
     * above its floor are stored. For example an anchor of (10.5, 64.25, -3.5) becomes block (10,
     * 64, -4) and height 0.25, and portalAnchor rebuilds (10.5, 64.25, -3.5).
     */
    private void bindPortal(PortalOrigin portal) {
        BlockPos block = BlockPos.containing(portal.groundAnchor());
        this.entityData.set(DATA_PORTAL_GROUP, Optional.of(portal.groupId()));
        this.entityData.set(DATA_PORTAL_BLOCK, block);
        this.entityData.set(DATA_PORTAL_HEIGHT,
                (float) (portal.groundAnchor().y - block.getY()));
        this.entityData.set(DATA_PORTAL_START, portal.startTick());
    }

    public Optional<UUID> portalGroupId() {
        return this.entityData.get(DATA_PORTAL_GROUP);
    }

    /**
     * Null unless a portal group is set; x and z get +0.5 back because valid anchors sit on block
     * centers.
     */
    public @Nullable Vec3 portalAnchor() {
        if (this.portalGroupId().isEmpty()) return null;
        BlockPos block = this.entityData.get(DATA_PORTAL_BLOCK);
        return new Vec3(block.getX() + 0.5, block.getY() + this.entityData.get(DATA_PORTAL_HEIGHT),
                block.getZ() + 0.5);
    }

    public long portalStartTick() {
        return this.entityData.get(DATA_PORTAL_START);
    }

    public Optional<EarthSpiritLease> lease() { return Optional.ofNullable(this.lease); }
    /**
     * Read from synced data, so it works on clients as well.
     */
    public Optional<UUID> ownerId() { return this.entityData.get(DATA_OWNER); }

    /**
     * With an owner, player spirits count as allied with the owner, with other IOwned entities of
     * that owner, and with anything the owner is allied with. Any owned spirit is allied with its
     * owning SageEntity and with other earth spirits sharing its owner. All other cases defer to
     * the superclass.
     */
    @Override
    public boolean isAlliedTo(Entity entity) {
        Optional<UUID> owner = this.ownerId();
        if (owner.isPresent()) {
            if (this.isPlayerSpirit()) {
                if (owner.get().equals(entity.getUUID())) return true;
                if (entity instanceof IOwned owned && owner.get().equals(owned.getOwnerId())) {
                    return true;
                }
                LivingEntity trueOwner = this.getTrueOwner();
                if (trueOwner != null && trueOwner.isAlliedTo(entity)) return true;
            }
            if (entity instanceof SageEntity sage && owner.get().equals(sage.getUUID())) return true;
            if (entity instanceof EarthSpiritEntity spirit && owner.equals(spirit.ownerId())) {
                return true;
            }
        }
        return super.isAlliedTo(entity);
    }

    public long expiresAt() {
        return this.level().isClientSide ? this.entityData.get(DATA_EXPIRES) : this.expiresAt;
    }

    public int phaseId() { return this.entityData.get(DATA_PHASE); }
    /**
     * The server reads the lifecycle directly, so its checks see a change at once, before the
     * synced id reaches clients.
     */
    public EarthSpiritLifecycle.State lifecycleState() {
        return this.level().isClientSide
                ? EarthSpiritLifecycle.State.fromId(this.entityData.get(DATA_LIFECYCLE))
                : this.lifecycle.state();
    }

    public Behavior behavior() {
        int id = this.entityData.get(DATA_BEHAVIOR);
        return id >= 0 && id < Behavior.values().length
                ? Behavior.values()[id] : Behavior.WAIT_OWNER;
    }

    @Override
    public void tick() {
        // Runs every tick on both sides; the lifespan resync returns at once on clients.
        this.syncLifespan();
        this.setNoGravity(true);
        if (!this.level().isClientSide) {
            // A consumed spirit stays for its animation tail: consumed at tick 100 with
            // absorbedAnimationUntil 114, it is kept through tick 113 and discarded at 114.
            boolean absorbedTail = this.lifecycle.state() == EarthSpiritLifecycle.State.CONSUMED
                    && this.level().getGameTime() < this.absorbedAnimationUntil;
            // Non-live states are discarded here except DEAD, which tickDeath handles, and
            // CONSUMED during its tail.
            if (this.restoredTerminal || (!this.lifecycle.isLive()
                    && this.lifecycle.state() != EarthSpiritLifecycle.State.DEAD && !absorbedTail)) {
                this.discard();
                return;
            }
            if (this.lifecycle.isLive()) {
                if (this.playerSpirit != null) {
                    // ownedTick may expire the spirit, so liveness is rechecked before the player
                    // record ticks.
                    this.ownedTick();
                    if (this.lifecycle.isLive()) {
                        if (this.isAlive() && !this.isRemoved()) {
                            this.playerSpirit.tick(this, (ServerLevel) this.level());
                        }
                    }
                } else {
                    this.serverTick((ServerLevel) this.level());
                }
                // Skips super.tick for an entity discarded during this tick.
                if (this.isRemoved()) return;
            }
        }
        if (this.lifecycleState() != EarthSpiritLifecycle.State.LIVE) {
            this.setDeltaMovement(Vec3.ZERO);
        }
        // Live spirits fly through blocks; physics is only enabled again for the tick's remainder.
        this.noPhysics = this.lifecycleState() == EarthSpiritLifecycle.State.LIVE;
        // The finally resets noPhysics even if super.tick throws, so the flag never leaks into
        // other code paths.
        try {
            super.tick();
        } finally {
            this.noPhysics = false;
        }
    }

    /**
     * Non-live spirits are frozen but still update their limb animation. Only the side that
     * controls the entity moves it, using EarthSpiritFlight.safeMovement to limit the velocity to
     * loaded bounds. Velocity then decays by 0.91, so 0.2 becomes 0.182 unless SpiritMoveControl
     * sets it again.
     */
    @Override
    public void travel(Vec3 travelVector) {
        if (this.lifecycleState() != EarthSpiritLifecycle.State.LIVE) {
            this.setDeltaMovement(Vec3.ZERO);
            this.calculateEntityAnimation(true);
            return;
        }
        if (this.isControlledByLocalInstance()) {
            Vec3 current = this.getDeltaMovement();
            Vec3 movement = EarthSpiritFlight.safeMovement(current, this.getBoundingBox(),
                    this.lifecycleState(), this.behavior(), this::flightBoundsLoaded);
            this.move(MoverType.SELF, movement);
            this.setDeltaMovement(movement.scale(0.91));
        }
        this.calculateEntityAnimation(true);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /**
     * Attack, pick and visibility checks all require LIVE, so a dying or absorbed spirit cannot be
     * hit, selected or targeted.
     */
    @Override
    public boolean isAttackable() {
        return this.lifecycleState() == EarthSpiritLifecycle.State.LIVE && super.isAttackable();
    }

    @Override
    public boolean isPickable() {
        return this.lifecycleState() == EarthSpiritLifecycle.State.LIVE && super.isPickable();
    }

    @Override
    public boolean canBeSeenByAnyone() {
        return this.lifecycleState() == EarthSpiritLifecycle.State.LIVE && super.canBeSeenByAnyone();
    }

    /**
     * A consumed spirit gets a box inflated by 6 blocks rather than 1 for render culling, so it
     * stays drawn over a wider area while consumed.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        double overscan = this.lifecycleState() == EarthSpiritLifecycle.State.CONSUMED ? 6.0 : 1.0;
        return this.getBoundingBox().inflate(overscan);
    }

    /**
     * Chooses by the lowest bit of the UUID: an even value gives LONG_DEATH_ANIMATION_TICKS (48),
     * an odd one SHORT_DEATH_ANIMATION_TICKS (20). The UUID is the same on server and client, so
     * both pick the same length.
     */
    public boolean longDeathAnimation() {
        return (this.getUUID().getLeastSignificantBits() & 1L) == 0L;
    }

    /**
     * Until a start tick is synced the age falls back to deathTime; after that it is ticks since
     * the start, clamped at 0 for a client clock behind the server's.
     */
    public long terminalAnimationAge() {
        long start = this.entityData.get(DATA_TERMINAL_START);
        return start < 0 ? this.deathTime : Math.max(0L, this.level().getGameTime() - start);
    }

    /**
     * True only once tickDeath has recorded the start tick, which happens after the death fall
     * ends.
     */
    public boolean deathAnimationStarted() {
        return this.lifecycleState() == EarthSpiritLifecycle.State.DEAD
                && this.entityData.get(DATA_TERMINAL_START) >= 0L;
    }

    public @Nullable Vec3 deathAnimationPosition() {
        if (!this.deathAnimationStarted()) return null;
        BlockPos block = this.entityData.get(DATA_DEATH_BLOCK);
        Vector3f offset = this.entityData.get(DATA_DEATH_OFFSET);
        return EarthSpiritDeathPosition.decode(block, offset);
    }

    /**
     * Lets the client snap to the death position as soon as the synced death data arrives.
     */
    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
        super.onSyncedDataUpdated(values);
        if (this.level().isClientSide) this.settleDeathPosition();
    }

    /**
     * Once the death position has been synced, it overrides incoming position interpolation.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int interpolationSteps,
                       boolean interpolate) {
        // Server position updates are ignored after the death animation starts, so the corpse
        // stays where the animation began.
        if (this.level().isClientSide && this.deathAnimationStarted()) {
            this.settleDeathPosition();
            return;
        }
        super.lerpTo(x, y, z, yaw, pitch, interpolationSteps, interpolate);
    }

    /**
     * Cancels pending interpolation and sets the current and previous positions to the same point,
     * so rendering does not blend from the old spot. Does nothing until the death position is
     * synced.
     */
    private void settleDeathPosition() {
        Vec3 position = this.deathAnimationPosition();
        if (position == null) return;
        this.lerpSteps = 0;
        this.setPos(position);
        this.xOld = this.xo = position.x;
        this.yOld = this.yo = position.y;
        this.zOld = this.zo = position.z;
        this.setDeltaMovement(Vec3.ZERO);
    }

    public int absorptionTargetId() {
        return this.entityData.get(DATA_ABSORB_TARGET);
    }

    public Vec3 absorptionOffset() {
        Vector3f offset = this.entityData.get(DATA_ABSORB_OFFSET);
        return new Vec3(offset.x(), offset.y(), offset.z());
    }

    /**
     * Replaces the base death countdown and runs only in the DEAD state. Past expiresAt the server
     * removes the spirit at once. Otherwise the server first lets the corpse fall, then records
     * the landing block, offset and start tick. The spirit is removed when the animation length
     * runs out: a long animation started at tick 500 ends at tick 548.
     */
    @Override
    protected void tickDeath() {
        if (this.lifecycleState() != EarthSpiritLifecycle.State.DEAD) return;
        if (!this.level().isClientSide && this.level().getGameTime() >= this.expiresAt) {
            this.remove(RemovalReason.KILLED);
            return;
        }
        if (!this.deathAnimationStarted()) {
            // Clients wait for the synced start; the server defers the start while tryFallForDeath
            // keeps moving the corpse.
            if (this.level().isClientSide || this.tryFallForDeath()) return;
            BlockPos block = this.blockPosition();
            this.entityData.set(DATA_DEATH_BLOCK, block);
            this.entityData.set(DATA_DEATH_OFFSET, new Vector3f((float) (this.getX() - block.getX()),
                    (float) (this.getY() - block.getY()), (float) (this.getZ() - block.getZ())));
            this.entityData.set(DATA_TERMINAL_START, this.level().getGameTime());
            this.deathTime = 0;
        }
        // deathTime is recomputed from the synced start rather than incremented, so server and
        // client agree on the frame.
        this.deathTime = (int) Math.min(Integer.MAX_VALUE, this.terminalAnimationAge());
        int duration = this.longDeathAnimation()
                ? LONG_DEATH_ANIMATION_TICKS : SHORT_DEATH_ANIMATION_TICKS;
        if ((this.deathTime >= duration || this.level().getGameTime() >= this.expiresAt)
                && !this.level().isClientSide && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    /**
     * Returns true only while the corpse is still falling this tick. It returns false when no fall
     * is running, after DEATH_FALL_MAX_TICKS, in unloaded areas or liquid, or when a block lies in
     * the thin strip just under the box. It also returns false when the move landed, barely moved,
     * or ended in liquid. The speed grows 0.08, 0.16, up to 0.8 per tick from the tenth tick on.
     */
    private boolean tryFallForDeath() {
        if (this.deathFallStarted < 0
                || this.level().getGameTime() - this.deathFallStarted >= DEATH_FALL_MAX_TICKS) {
            return false;
        }
        AABB bounds = this.getBoundingBox();
        if (!this.flightBoundsLoaded(bounds.inflate(1.0)) || this.level().containsAnyLiquid(bounds)) {
            return false;
        }
        AABB support = new AABB(bounds.minX, bounds.minY - 0.02, bounds.minZ,
                bounds.maxX, bounds.minY + 0.001, bounds.maxZ);
        if (this.level().getBlockCollisions(this, support).iterator().hasNext()) return false;
        this.deathFallSpeed = Math.min(0.8, this.deathFallSpeed + 0.08);
        Vec3 movement = new Vec3(0.0, -this.deathFallSpeed, 0.0);
        if (!this.flightBoundsLoaded(bounds.move(movement).inflate(1.0))) return false;
        double previousY = this.getY();
        // Physics is turned on for this move so the corpse collides with blocks instead of passing
        // through them as a live spirit does.
        this.noPhysics = false;
        this.move(MoverType.SELF, movement);
        this.setDeltaMovement(Vec3.ZERO);
        return !this.onGround() && previousY - this.getY() > 1.0E-5
                && !this.level().containsAnyLiquid(this.getBoundingBox());
    }

    /**
     * Handles live lease and unbound spirits each tick. Expiry is checked first. An unbound spirit
     * then either follows a statue or wanders without owner bias. A lease spirit is invalidated on
     * a bad lease, wrong dimension or mismatched owner, waits while its owner is unloaded, and
     * otherwise acts on the bridge's verdict before following, docking or wandering.
     */
    private void serverTick(ServerLevel level) {
        long now = level.getGameTime();
        // Re-mirrored each tick so clients see the current deadline.
        this.entityData.set(DATA_EXPIRES, this.expiresAt);
        if (now >= this.expiresAt) {
            this.clear(EarthSpiritLifecycle.State.EXPIRED);
            return;
        }
        if (this.lease == null) {
            boolean statueMovement = this.followStatue(level, now);
            if (!statueMovement && !this.isRemoved() && this.isAlive() && this.lifecycle.isLive()) {
                this.wander(now, null);
            }
            return;
        }
        if (!this.lease.isValid() || !this.lease.dimension()
                .equals(level.dimension().location().toString())) {
            this.clear(EarthSpiritLifecycle.State.INVALID);
            return;
        }

        var ownerEntity = level.getEntity(this.lease.ownerId());
        if (ownerEntity == null) {
            // With no owner box the flight helper picks the behavior; flight is stopped either
            // way.
            this.waitForOwner(EarthSpiritFlight.movementBehavior(
                    this.getBoundingBox(), null, ATTRACTION_RANGE));
            return;
        }
        if (!(ownerEntity instanceof SageEntity owner) || !owner.isAlive()
                || !this.lease.matchesRetainedOwner(owner.getUUID(),
                level.dimension().location().toString(), owner.currentPhase())) {
            this.clear(EarthSpiritLifecycle.State.INVALID);
            return;
        }
        EarthSpiritOwnerBridge bridge = EarthSpiritOwnerBridge.forOwner(owner);
        EarthSpiritOwnerBridge.LeaseStatus linkStatus = bridge.validate(this);
        // A CONSUMED verdict ends the spirit without reportRelease, unlike clear.
        if (linkStatus == EarthSpiritOwnerBridge.LeaseStatus.CONSUMED) {
            this.lifecycle.finish(EarthSpiritLifecycle.State.CONSUMED);
            this.syncTerminal();
            this.discard();
            return;
        } else if (linkStatus == EarthSpiritOwnerBridge.LeaseStatus.INVALID) {
            this.clear(EarthSpiritLifecycle.State.INVALID);
            return;
        } else if (linkStatus == EarthSpiritOwnerBridge.LeaseStatus.WAIT) {
            this.waitForOwner(Behavior.WAIT_OWNER);
            return;
        }
        // An unwired link skips statue seeking and docked absorption but still moves and docks.
        boolean unwired = linkStatus == EarthSpiritOwnerBridge.LeaseStatus.UNWIRED;
        // Also stops if statue handling removed the spirit or ended its live state, such as a
        // successful activation.
        boolean statueTransition = !unwired && (this.followStatue(level, now) || this.isRemoved()
                || !this.isAlive() || !this.lifecycle.isLive());
        if (statueTransition) return;

        Behavior movementBehavior = EarthSpiritFlight.movementBehavior(
                this.getBoundingBox(), owner.getBoundingBox(), ATTRACTION_RANGE);
        if (movementBehavior == Behavior.WANDER) {
            // The owner-relative offset lets wander bias its random targets toward the owner.
            this.wander(now, owner.getBoundingBox().getCenter()
                    .subtract(this.getBoundingBox().getCenter()));
            return;
        }
        if (this.isDockedWith(owner)) {
            // Docked spirits try absorption at most once per 20 ticks, and only when the bridge
            // allows it and the lifecycle accepts a begin. Whatever the result, the finally block
            // asks the lifecycle to cancel a still-pending absorption, and when it reports that it
            // did, the state is synced and the owner told of the release.
            this.waitForOwner(unwired ? Behavior.UNWIRED : Behavior.DOCKED);
            if (!unwired && now >= nextAbsorptionAttempt && bridge.absorptionEnabled(this)
                    && this.lifecycle.beginAbsorption()) {
                nextAbsorptionAttempt = now + 20L;
                boolean transitioned;
                try {
                    transitioned = this.lifecycle.completeAbsorption(
                            bridge.tryAbsorb(this));
                } finally {
                    if (this.lifecycle.cancelAbsorption()) {
                        this.syncTerminal();
                        this.reportRelease();
                    }
                }
                if (transitioned) {
                    this.syncTerminal();
                    // An absorption that resolved to INVALID is released and discarded at once,
                    // with no absorption animation.
                    if (this.lifecycle.state() == EarthSpiritLifecycle.State.INVALID) {
                        bridge.release(this, this.lifecycle.state());
                        this.discard();
                        return;
                    }
                    // The offset from the spirit to the owner's center is what the client animates
                    // toward; the staged healing report is published alongside it.
                    Vec3 offset = owner.getBoundingBox().getCenter()
                            .subtract(this.position());
                    this.entityData.set(DATA_ABSORB_TARGET, owner.getId());
                    this.entityData.set(DATA_ABSORB_OFFSET, new Vector3f(
                            (float) offset.x, (float) offset.y, (float) offset.z));
                    this.entityData.set(DATA_TERMINAL_START, now);
                    if (this.pendingSageAbsorptionResult != null) {
                        this.entityData.set(DATA_ABSORPTION_RESULT, this.pendingSageAbsorptionResult);
                        this.pendingSageAbsorptionResult = null;
                    }
                    // The tail is capped at expiresAt, so a spirit close to expiry gets a shorter
                    // animation.
                    this.absorbedAnimationUntil = Math.min(this.expiresAt,
                            now + ABSORBED_ANIMATION_TICKS);
                }
            }
            return;
        }

        // Entering FOLLOW from another behavior resets the backoff so the first flight is tried at
        // once.
        if (this.behavior() != Behavior.FOLLOW) {
            this.stopFlight();
            this.nextFlightAttempt = now;
            this.flightFailures = 0;
            this.previousGap = Double.POSITIVE_INFINITY;
        }
        this.entityData.set(DATA_BEHAVIOR, Behavior.FOLLOW.ordinal());
        this.getLookControl().setLookAt(owner, 30.0f, 30.0f);
        // Flight is retried on a backoff that grows while the gap stops shrinking.
        if (now >= this.nextFlightAttempt) {
            double gap = this.gapSquared(owner);
            if (gap < this.previousGap - 0.01) this.flightFailures = 0;
            else this.flightFailures = Math.min(3, this.flightFailures + 1);
            this.previousGap = gap;

            // The wanted position is the spirit's feet, so lowering the target by half the
            // spirit's height puts its box center on the owner's center.
            Vec3 target = owner.getBoundingBox().getCenter().subtract(0, this.getBbHeight() * 0.5, 0);
            if (!this.flyTo(target, 0.8)) this.flightFailures = Math.min(3, this.flightFailures + 1);
            this.nextFlightAttempt = now + EarthSpiritLifecycle.retryDelay(this.flightFailures);
        }
    }

    /**
     * All conditions must hold: a live lease spirit with no death pending, both alive in the same
     * level, the owner in a combat phase and still matching the lease, the lease unexpired, boxes
     * within CONTACT_GAP, and line of sight.
     */
    public boolean isDockedWith(SageEntity owner) {
        return this.lease != null && this.lifecycle.isLive() && !this.lifecycle.deathPending()
                && this.isAlive() && owner.isAlive() && owner.level() == this.level()
                && owner.isCombatPhase() && this.lease.matchesRetainedOwner(owner.getUUID(),
                this.level().dimension().location().toString(), owner.currentPhase())
                && !this.lease.isExpired(this.level().getGameTime())
                && this.gapSquared(owner) <= CONTACT_GAP * CONTACT_GAP && this.hasLineOfSight(owner);
    }

    /**
     * Runs only on the server thread for a live, unexpired spirit with no transition pending. The
     * statue base must resolve and be in contact. The source passed to commit is the player owner
     * for player spirits (who must still have lifespan), the loaded SageEntity for lease spirits,
     * and null for unbound ones.
     */
    public boolean tryActivateStatue(BlockPos position) {
        if (!(this.level() instanceof ServerLevel level)) return false;
        if (!level.getServer().isSameThread() || position == null || !this.lifecycle.isLive()
                || this.lifecycle.transitionPending() || !this.isAlive() || this.isRemoved()
                || level.getGameTime() >= this.expiresAt) return false;

        BlockPos base = StatueActivationService.basePosition(level, position);
        if (base == null || !StatueActivationService.inContact(level, this, base)) return false;
        LivingEntity source = this.isPlayerSpirit() ? this.getTrueOwner() : null;
        if (this.isPlayerSpirit() && (!(source instanceof Player) || this.getLifespan() <= 0)) {
            return false;
        }
        if (this.lease != null) {
            if (!(level.getEntity(this.lease.ownerId()) instanceof SageEntity sage)) return false;
            source = sage;
        }
        // beginAbsorption reserves the transition, so the spirit cannot be damaged or start a
        // second absorption while commit runs.
        if (!this.lifecycle.beginAbsorption()) return false;
        this.statueActivationPending = true;

        Vec3 endpoint = StatueActivationService.center(base);
        try {
            // On success the spirit is consumed and animates toward the statue center, with absorb
            // target -1 since no entity receives it.
            if (!StatueActivationService.commit(level, this, base, source)) return false;
            this.lifecycle.completeAbsorption(EarthSpiritLifecycle.Absorption.ACCEPTED);
            this.syncTerminal();
            Vec3 offset = endpoint.subtract(this.position());
            this.entityData.set(DATA_ABSORB_TARGET, -1);
            this.entityData.set(DATA_ABSORB_OFFSET,
                    new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
            this.entityData.set(DATA_TERMINAL_START, level.getGameTime());
            this.absorbedAnimationUntil = Math.min(this.expiresAt,
                    level.getGameTime() + ABSORBED_ANIMATION_TICKS);
            this.statueTarget = null;
            return true;
        } finally {
            // On every exit the pending flag is cleared, and a still-pending absorption is handed
            // to cancelAbsorption; if it reports a cancel, the state is synced and released.
            this.statueActivationPending = false;
            if (this.lifecycle.cancelAbsorption()) {
                this.syncTerminal();
                this.reportRelease();
            }
        }
    }

    public boolean statueActivationPending() {
        return this.statueActivationPending && this.lifecycle.absorptionPending();
    }

    /**
     * Returns true when it drove the spirit this tick and false when the caller should fall back
     * to normal movement. A target is dropped if it can no longer be activated or its center is
     * more than 8 blocks away (64 squared). New searches are throttled by statueSearch and skip
     * excluded statues. In contact, activation is tried every 20 ticks; otherwise the spirit flies
     * to the statue unless progress has stalled.
     */
    boolean followStatue(ServerLevel level, long now) {
        if (this.statueTarget != null && (!StatueActivationService.canActivate(level, this, this.statueTarget)
                || StatueActivationService.center(this.statueTarget).distanceToSqr(
                this.getBoundingBox().getCenter()) > 64.0)) {
            return this.abandonStatue(now);
        }
        if (this.statueTarget == null && this.statueSearch.ready(now, this.getUUID(), this.position())) {
            this.statueTarget = StatueActivationService.findNearby(
                    level, this, this.statueSearch.excluded(now));
            if (this.statueTarget == null) {
                this.statueSearch.missed(now, this.getUUID());
            } else {
                this.statueSearch.found(now, StatueActivationService.center(this.statueTarget)
                        .distanceTo(this.getBoundingBox().getCenter()));
            }
        }
        if (this.statueTarget == null) return false;

        Vec3 center = StatueActivationService.center(this.statueTarget);
        if (StatueActivationService.inContact(level, this, this.statueTarget)) {
            this.waitForOwner(Behavior.DOCKED);
            if (now >= this.nextStatueAttempt) {
                this.nextStatueAttempt = now + 20L;
                if (!this.tryActivateStatue(this.statueTarget)) return this.abandonStatue(now);
            }
            return true;
        }
        if (this.statueSearch.stalled(now, center.distanceTo(this.getBoundingBox().getCenter()))) {
            return this.abandonStatue(now);
        }
        if (this.behavior() != Behavior.FOLLOW) this.stopFlight();
        this.entityData.set(DATA_BEHAVIOR, Behavior.FOLLOW.ordinal());
        this.getLookControl().setLookAt(center.x, center.y, center.z, 30.0f, 30.0f);
        // A destination outside loaded bounds abandons the statue instead of waiting.
        if (!this.flyTo(center.subtract(0, this.getBbHeight() * 0.5, 0), 0.8)) {
            return this.abandonStatue(now);
        }
        return true;
    }

    /**
     * Marks the target as rejected so the search skips it, and clears all statue state. Behavior
     * is reset only for a live, present spirit so a terminal behavior is not overwritten. Always
     * returns false, letting followStatue's caller continue with normal movement.
     */
    private boolean abandonStatue(long now) {
        if (this.statueTarget != null) {
            this.statueSearch.reject(now, this.getUUID(), this.statueTarget);
        }
        this.statueTarget = null;
        this.nextStatueAttempt = 0L;
        this.stopFlight();
        this.nextFlightAttempt = now;
        if (this.lifecycle.isLive() && !this.isRemoved()) {
            this.entityData.set(DATA_BEHAVIOR, Behavior.WAIT_OWNER.ordinal());
        }
        return false;
    }

    /**
     * Squared distance between the two bounding boxes rather than their centers.
     */
    private double gapSquared(Entity owner) {
        AABB a = this.getBoundingBox();
        AABB b = owner.getBoundingBox();
        return EarthSpiritLifecycle.aabbGapSquared(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ,
                b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    void playerWander() {
        this.wander(this.level().getGameTime(), null);
    }

    boolean playerInContact(LivingEntity owner) {
        // 0.0225 is 0.15 squared, so a player spirit counts as in contact only when its box is
        // within 0.15 blocks of the owner's and can see it.
        return this.gapSquared(owner) <= 0.0225 && this.hasLineOfSight(owner);
    }

    void playerFollow(LivingEntity owner) {
        this.entityData.set(DATA_BEHAVIOR, Behavior.FOLLOW.ordinal());
        Vec3 target = owner.getBoundingBox().getCenter().subtract(0, this.getBbHeight() * 0.5, 0);
        // Falls back to wandering when the follow target lies outside loaded bounds.
        if (!this.flyTo(target, 0.8)) this.playerWander();
    }

    /**
     * Used by the player record to spend the spirit. The charge supplier runs while the absorption
     * is pending; true maps to ACCEPTED and false to WAIT. The method returns true only if that
     * ends in CONSUMED, after publishing the target, offset, start tick and a feedback tag with
     * the item id, target UUID and point. A still-pending absorption left by an early return or
     * exception is cancelled, and if that reports a change the spirit is synced and discarded.
     */
    boolean consumeForPlayer(LivingEntity target, String itemId, Vec3 point, BooleanSupplier charge) {
        if (!(this.level() instanceof ServerLevel level) || this.playerSpirit == null
                || !level.getServer().isSameThread() || !this.isAlive() || this.isRemoved()
                || this.getLifespan() <= 0 || !this.lifecycle.beginAbsorption()) {
            return false;
        }
        try {
            boolean accepted = charge.getAsBoolean();
            boolean terminal = this.lifecycle.completeAbsorption(accepted
                    ? EarthSpiritLifecycle.Absorption.ACCEPTED
                    : EarthSpiritLifecycle.Absorption.WAIT);
            if (!terminal || this.lifecycle.state() != EarthSpiritLifecycle.State.CONSUMED) return false;
            this.syncTerminal();

            Vec3 offset = target.getBoundingBox().getCenter().subtract(this.position());
            this.entityData.set(DATA_ABSORB_TARGET, target.getId());
            this.entityData.set(DATA_ABSORB_OFFSET, offset.toVector3f());
            this.entityData.set(DATA_TERMINAL_START, level.getGameTime());
            var feedback = new CompoundTag();
            feedback.putString("Kind", itemId);
            feedback.putUUID("Target", target.getUUID());
            feedback.putDouble("X", point.x);
            feedback.putDouble("Y", point.y);
            feedback.putDouble("Z", point.z);
            this.entityData.set(DATA_ABSORPTION_RESULT, feedback);
            // No expiresAt cap here since player spirits expire at Long.MAX_VALUE; the tail is 14
            // + 10 = 24 ticks.
            this.absorbedAnimationUntil = level.getGameTime()
                    + ABSORBED_ANIMATION_TICKS + 10L;
            return true;
        } finally {
            if (this.lifecycle.cancelAbsorption()) {
                this.syncTerminal();
                this.discard();
            }
        }
    }

    private void waitForOwner(Behavior behavior) {
        this.stopFlight();
        this.entityData.set(DATA_BEHAVIOR, behavior.ordinal());
    }

    /**
     * Entering WANDER stops flight and waits 0 to 20 ticks. A running leg ends once the move
     * control has no wanted position or its time is up, followed by a 30 to 80 tick pause. Between
     * legs up to three random offsets, each pulled toward the owner by 0.45, are tried; the first
     * with loaded bounds starts a 60 to 120 tick leg at speed 0.45, and if all three fail the next
     * try is in 40 ticks.
     */
    private void wander(long now, @Nullable Vec3 ownerLinkOffset) {
        if (this.behavior() != Behavior.WANDER) {
            this.stopFlight();
            this.wanderMoveUntil = 0L;
            this.nextFlightAttempt = now + this.random.nextInt(21);
        }
        this.entityData.set(DATA_BEHAVIOR, Behavior.WANDER.ordinal());
        if (this.wanderMoveUntil != 0L) {
            if (!this.getMoveControl().hasWanted() || now >= this.wanderMoveUntil) {
                this.stopFlight();
                this.wanderMoveUntil = 0L;
                this.nextFlightAttempt = now + 30L + this.random.nextInt(51);
            }
            return;
        }
        if (now < this.nextFlightAttempt) return;
        for (int i = 0; i < 3; i++) {
            Vec3 offset = EarthSpiritFlight.wanderOffset(
                    this.random.nextDouble(), this.random.nextDouble(),
                    this.random.nextDouble());
            offset = EarthSpiritFlight.wanderToward(offset, ownerLinkOffset, 0.45);
            Vec3 target = this.position().add(offset);
            if (this.flyTo(target, 0.45)) {
                this.wanderMoveUntil = now + 60L + this.random.nextInt(61);
                return;
            }
        }
        this.nextFlightAttempt = now + 40L;
    }

    /**
     * Only the destination box (the current box shifted by the displacement) is checked for
     * height, border and loaded chunks, not the path. On failure flight is stopped and false
     * returned.
     */
    private boolean flyTo(Vec3 target, double speed) {
        AABB destination = this.getBoundingBox().move(target.subtract(this.position()));
        if (!this.flightBoundsLoaded(destination)) {
            this.stopFlight();
            return false;
        }
        this.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
        return true;
    }

    /**
     * The box must lie within the build height, inside the world border, and in loaded chunks from
     * its min corner to its max corner.
     */
    private boolean flightBoundsLoaded(AABB bounds) {
        return EarthSpiritFlight.withinHeight(bounds, this.level().getMinBuildHeight(),
                this.level().getMaxBuildHeight()) && this.level().getWorldBorder().isWithinBounds(bounds)
                && this.level().hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ));
    }

    /**
     * Stops both the navigation and the direct flight control.
     */
    private void stopFlight() {
        // The cast below relies on the constructor having installed SpiritMoveControl.
        this.getNavigation().stop();
        ((SpiritMoveControl) this.getMoveControl()).stop();
    }

    /**
     * Mirrors a lifecycle change to clients. It recomputes the lifespan, drops statue work, stops
     * flight and sets behavior to TERMINAL. Absorption feedback survives only in the CONSUMED
     * state; otherwise both the staged and the synced result are cleared.
     */
    private void syncTerminal() {
        this.syncLifespan();
        this.statueTarget = null;
        this.statueSearch.reset();
        this.stopFlight();
        if (this.lifecycle.state() != EarthSpiritLifecycle.State.CONSUMED) {
            this.pendingSageAbsorptionResult = null;
            this.entityData.set(DATA_ABSORPTION_RESULT, new CompoundTag());
        }
        this.entityData.set(DATA_LIFECYCLE, this.lifecycle.state().id());
        this.entityData.set(DATA_BEHAVIOR, Behavior.TERMINAL.ordinal());
    }

    /**
     * Only a lease spirit whose SageEntity owner is loaded reports its final state to the bridge.
     */
    private void reportRelease() {
        if (this.lease != null && this.level() instanceof ServerLevel level
                && level.getEntity(this.lease.ownerId()) instanceof SageEntity sage) {
            EarthSpiritOwnerBridge.forOwner(sage).release(this, this.lifecycle.state());
        }
    }

    /**
     * finish returning false, as when the spirit already left the live state, makes this call do
     * nothing, so repeated clears are ignored.
     */
    private void clear(EarthSpiritLifecycle.State state) {
        if (!this.lifecycle.finish(state)) return;
        this.syncTerminal();
        this.reportRelease();
        this.discard();
    }

    @Override
    public void dismiss() {
        if (!this.level().isClientSide) this.clear(EarthSpiritLifecycle.State.DISMISSED);
    }

    /**
     * Dismissal damage dismisses the spirit and reports no damage taken. Damage applies only to a
     * live spirit with no transition pending, and a player spirit whose owner is protected by the
     * set has the amount scaled by the configured multiplier first.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!this.level().isClientSide && source.is(ModDamageSource.DISMISSED)) {
            this.dismiss();
            return false;
        }
        if (this.lifecycle.isLive() && !this.lifecycle.transitionPending()) {
            if (this.isPlayerSpirit() && PlayerCrystalSpirit.protectedBySet(this.getTrueOwner())) {
                amount *= PlayerCrystalSpirit.protectedDamageMultiplier();
            }
            return super.hurt(source, amount);
        }
        return false;
    }

    /**
     * Clients run the base death unchanged. On the server, beginDeath admits a single death, and
     * completeDeath receives whether super.die actually marked the entity dead. A resulting DEAD
     * state starts the fall clock and clears the terminal start so tickDeath records the landing
     * spot later.
     */
    @Override
    public void die(DamageSource source) {
        if (this.level().isClientSide) {
            super.die(source);
            return;
        }
        if (source.is(ModDamageSource.DISMISSED)) {
            this.dismiss();
            return;
        }
        if (!this.lifecycle.beginDeath()) return;
        try {
            super.die(source);
        } finally {
            if (this.lifecycle.completeDeath(this.dead)) {
                if (this.lifecycle.state() == EarthSpiritLifecycle.State.DEAD) {
                    this.deathFallStarted = this.level().getGameTime();
                    this.deathFallSpeed = 0.0;
                    this.deathTime = 0;
                    this.entityData.set(DATA_TERMINAL_START, -1L);
                }
                this.syncTerminal();
                this.reportRelease();
            }
        }
    }

    /**
     * Chunk and player unloads leave the lease in place. Any other removal is recorded once as
     * permanent and, when recorded, synced and reported to the owner before the entity is removed.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (!this.level().isClientSide
                && reason != RemovalReason.UNLOADED_TO_CHUNK
                && reason != RemovalReason.UNLOADED_WITH_PLAYER
                && this.lifecycle.recordPermanentRemoval()) {
            this.syncTerminal();
            this.reportRelease();
        }
        super.remove(reason);
    }

    /**
     * The lifespan is resynced first so LifeTicks is current. GoeticConfiguredHealth marks the
     * saved health as configured, so loading skips the default-health migration. Player spirits
     * save their record and drop the EarthSpirit compound; other spirits save lease, state and
     * expiry through EarthSpiritSaveData, with the portal origin nested under
     * EarthSpirit.PortalGroup.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        this.syncLifespan();
        super.addAdditionalSaveData(tag);
        tag.putBoolean("GoeticConfiguredHealth", true);
        if (this.playerSpirit != null) {
            tag.putInt("LifeTicks", this.getLifespan());
            tag.put("PlayerCrystalSpirit",
                    this.playerSpirit.save(this.getLifespan(), this.lifecycle.state()));
            tag.remove("EarthSpirit");
            return;
        } else if (this.hasLifespan()) {
            tag.putInt("LifeTicks", this.getLifespan());
        } else {
            tag.remove("LifeTicks");
        }
        new EarthSpiritSaveData(this.lease, this.lifecycle.state(), this.expiresAt).save(tag);
        if (this.portalGroupId().isPresent()) {
            var portal = new CompoundTag();
            portal.putUUID("Group", this.portalGroupId().get());
            BlockPos block = this.entityData.get(DATA_PORTAL_BLOCK);
            portal.putInt("X", block.getX());
            portal.putInt("Y", block.getY());
            portal.putInt("Z", block.getZ());
            portal.putFloat("Height", this.entityData.get(DATA_PORTAL_HEIGHT));
            portal.putLong("Start", this.portalStartTick());
            tag.getCompound("EarthSpirit").put("PortalGroup", portal);
        }
    }

    /**
     * Rescales only when the saved base max health equals the old default exactly, keeping the
     * health fraction. For example 3 of 6 migrated from 6.0 to 12.0 becomes 6 of 12.
     */
    private void migrateDefaultHealth(double oldMax, double replacementMax) {
        AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null && health.getBaseValue() == oldMax) {
            float fraction = this.getHealth() / this.getMaxHealth();
            health.setBaseValue(replacementMax);
            this.setHealth(this.getMaxHealth() * fraction);
        }
    }

    /**
     * Absorption feedback is never restored from a save. A player record that fails to load or has
     * no lifespan left becomes INVALID, and any non-live state sets restoredTerminal so the first
     * tick discards it. The lease branch loads against the current game time, migrates health
     * (lease spirits 6 to 12, unbound ones 12 to 6), and resets every timer and synced field to
     * its default. It then restores the portal only if every key has the right type, the height is
     * finite and in [0, 1), and the start tick is non-negative.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.pendingSageAbsorptionResult = null;
        this.entityData.set(DATA_ABSORPTION_RESULT, new CompoundTag());
        if (tag.contains("PlayerCrystalSpirit")) {
            if (!tag.getBoolean("GoeticConfiguredHealth")) migrateDefaultHealth(12.0, 6.0);
            var saved = tag.getCompound("PlayerCrystalSpirit");
            this.playerSpirit = PlayerCrystalSpirit.load(saved);
            this.lease = null;
            this.expiresAt = Long.MAX_VALUE;
            this.setLifespan(this.playerSpirit == null ? 0 : saved.getInt("LifeTicks"));
            this.setHasLifespan(true);
            this.lifecycle = new EarthSpiritLifecycle(
                    this.playerSpirit != null && this.getLifespan() > 0
                            ? EarthSpiritLifecycle.State.fromId(saved.getInt("Lifecycle"))
                            : EarthSpiritLifecycle.State.INVALID);
            this.restoredTerminal = !this.lifecycle.isLive();
            this.entityData.set(DATA_OWNER, this.playerSpirit == null
                    ? Optional.empty() : Optional.of(this.playerSpirit.owner));
            this.entityData.set(DATA_PHASE, -2);
            this.entityData.set(DATA_EXPIRES, Long.MAX_VALUE);
            this.entityData.set(DATA_LIFECYCLE, this.lifecycle.state().id());
            this.entityData.set(DATA_BEHAVIOR, Behavior.WAIT_OWNER.ordinal());
            this.absorbedAnimationUntil = 0L;
            this.wanderMoveUntil = 0L;
            this.nextFlightAttempt = 0L;
            this.setNoGravity(true);
            this.stopFlight();
            return;
        }
        this.playerSpirit = null;
        EarthSpiritSaveData saved = EarthSpiritSaveData.load(tag, this.level().getGameTime());
        this.lease = saved.lease();
        // Rescale health saved under an older default maximum.
        if (!tag.getBoolean("GoeticConfiguredHealth")) {
            // Lease and unbound spirits had different old defaults, so the migration direction
            // depends on whether a lease was loaded.
            if (this.lease != null) this.migrateDefaultHealth(6.0, 12.0);
            else this.migrateDefaultHealth(12.0, 6.0);
        }
        this.expiresAt = saved.expiresAt();
        this.lifecycle = new EarthSpiritLifecycle(saved.state());
        this.syncLifespan();
        this.restoredTerminal = !this.lifecycle.isLive();
        // Timers are zeroed so nothing stays scheduled against the saved game times.
        this.statueTarget = null;
        this.statueActivationPending = false;
        this.statueSearch.reset();
        this.nextStatueAttempt = 0L;
        this.nextFlightAttempt = 0L;
        this.nextAbsorptionAttempt = 0L;
        this.absorbedAnimationUntil = 0L;
        this.deathFallStarted = -1L;
        this.deathFallSpeed = 0.0;
        this.wanderMoveUntil = 0L;
        this.flightFailures = 0;
        this.previousGap = Double.POSITIVE_INFINITY;
        this.setNoGravity(true);
        this.stopFlight();
        this.entityData.set(DATA_TERMINAL_START, -1L);
        this.entityData.set(DATA_ABSORB_TARGET, -1);
        this.entityData.set(DATA_ABSORB_OFFSET, new Vector3f());
        this.entityData.set(DATA_DEATH_BLOCK, BlockPos.ZERO);
        this.entityData.set(DATA_DEATH_OFFSET, new Vector3f());
        this.entityData.set(DATA_OWNER, saved.lease() == null
                ? Optional.empty() : Optional.of(saved.lease().ownerId()));
        this.entityData.set(DATA_PHASE, saved.lease() == null ? -1 : saved.lease().phaseId());
        this.entityData.set(DATA_EXPIRES, this.expiresAt);
        this.entityData.set(DATA_LIFECYCLE, this.lifecycle.state().id());
        this.entityData.set(DATA_BEHAVIOR, Behavior.WAIT_OWNER.ordinal());
        this.entityData.set(DATA_PORTAL_GROUP, Optional.empty());
        this.entityData.set(DATA_PORTAL_BLOCK, BlockPos.ZERO);
        this.entityData.set(DATA_PORTAL_HEIGHT, 0f);
        this.entityData.set(DATA_PORTAL_START, 0L);
        var earthSpirit = tag.getCompound("EarthSpirit");
        // Any missing or out-of-range portal value leaves the spirit without a portal, as reset
        // above.
        if (!earthSpirit.contains("PortalGroup", Tag.TAG_COMPOUND)) return;
        var portal = earthSpirit.getCompound("PortalGroup");
        if (!portal.hasUUID("Group") || !portal.contains("X", Tag.TAG_INT)
                || !portal.contains("Y", Tag.TAG_INT) || !portal.contains("Z", Tag.TAG_INT)
                || !portal.contains("Height", Tag.TAG_FLOAT)
                || !portal.contains("Start", Tag.TAG_LONG)
                || !Float.isFinite(portal.getFloat("Height"))
                || portal.getFloat("Height") < 0f || portal.getFloat("Height") >= 1f
                || portal.getLong("Start") < 0L) return;
        this.entityData.set(DATA_PORTAL_GROUP, Optional.of(portal.getUUID("Group")));
        this.entityData.set(DATA_PORTAL_BLOCK, new BlockPos(
                portal.getInt("X"), portal.getInt("Y"), portal.getInt("Z")));
        this.entityData.set(DATA_PORTAL_HEIGHT, portal.getFloat("Height"));
        this.entityData.set(DATA_PORTAL_START, portal.getLong("Start"));
    }

    /**
     * Flies straight toward the wanted position with no pathfinding. Each tick it steers the
     * current velocity toward the gap using the movement speed attribute times the speed modifier.
     * It stops if the next box would leave loaded bounds, and switches to WAIT within 0.1 blocks
     * (gap squared under 0.01).
     */
    private final class SpiritMoveControl extends MoveControl {
        private SpiritMoveControl() {
            super(EarthSpiritEntity.this);
        }

        /**
         * Stopping also zeroes velocity, so travel has nothing left to apply.
         */
        private void stop() {
            this.operation = MoveControl.Operation.WAIT;
            EarthSpiritEntity.this.setDeltaMovement(Vec3.ZERO);
        }

        @Override
        public void tick() {
            if (!EarthSpiritEntity.this.lifecycle.isLive()
                    || this.operation != MoveControl.Operation.MOVE_TO) return;
            Vec3 gap = new Vec3(this.wantedX - EarthSpiritEntity.this.getX(),
                    this.wantedY - EarthSpiritEntity.this.getY(),
                    this.wantedZ - EarthSpiritEntity.this.getZ());
            Vec3 velocity = EarthSpiritFlight.steer(EarthSpiritEntity.this.getDeltaMovement(), gap,
                    EarthSpiritEntity.this.getAttributeValue(Attributes.MOVEMENT_SPEED) * this.speedModifier);
            if (!EarthSpiritEntity.this.flightBoundsLoaded(
                    EarthSpiritEntity.this.getBoundingBox().move(velocity))) {
                this.stop();
                return;
            }
            EarthSpiritEntity.this.setDeltaMovement(velocity);
            if (gap.lengthSqr() < 0.01) this.operation = MoveControl.Operation.WAIT;
            // Yaw is set only for noticeable horizontal motion; a velocity of (0, 0, 1) gives yaw
            // 0 and (1, 0, 0) gives -90 degrees.
            if (velocity.horizontalDistanceSqr() > 1.0E-5) {
                EarthSpiritEntity.this.setYRot((float) (-Mth.atan2(velocity.x, velocity.z) * Mth.RAD_TO_DEG));
                EarthSpiritEntity.this.yBodyRot = EarthSpiritEntity.this.getYRot();
            }
        }
    }

    /**
     * Stored in DATA_BEHAVIOR by ordinal, so reordering the constants changes what a synced id
     * means.
     */
    public enum Behavior {
        WAIT_OWNER,
        FOLLOW,
        DOCKED,
        UNWIRED,
        TERMINAL,
        WANDER,
        LEAP
    }

    /**
     * Returned by spawnReserved: NOT_CLAIMED when the owner bridge refuses the reservation, and
     * BLOCKED when creation, position or placement fails after it.
     */
    public enum SpawnResult {
        SPAWNED,
        INVALID_LEASE,
        OWNER_UNAVAILABLE,
        NOT_CLAIMED,
        BLOCKED
    }

    /**
     * valid requires non-null fields, a non-negative start tick, a finite anchor, and x and z
     * within 1.0E-5 of a block center, which lets bindPortal store only a block and a height.
     */
    public record PortalOrigin(UUID groupId, Vec3 groundAnchor, long startTick) {
        public boolean valid() {
            return groupId != null && groundAnchor != null && startTick >= 0L
                    && Double.isFinite(groundAnchor.x) && Double.isFinite(groundAnchor.y)
                    && Double.isFinite(groundAnchor.z)
                    && Math.abs(groundAnchor.x - Math.floor(groundAnchor.x) - 0.5) < 1.0E-5
                    && Math.abs(groundAnchor.z - Math.floor(groundAnchor.z) - 0.5) < 1.0E-5;
        }
    }
}
