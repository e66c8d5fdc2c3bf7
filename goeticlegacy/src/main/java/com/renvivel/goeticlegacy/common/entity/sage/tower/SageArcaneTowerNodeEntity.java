/*
 * Runs one node of a Sage arcane tower as a stationary mob that is both the synced visual and the
 * damage target. Identity, role, expiry, mode, availability, beam timing and surface data live in
 * synced entity data: server-side setters write it and both sides read it back through the
 * getters. Every server tick the node asks SageArcaneTowerService to reconcile it and removes
 * itself when that fails. Damage to a non-core node is forwarded to the node that holds the shared
 * health, and the service is told about each accepted hit. Save and load round-trip the synced
 * fields under a version number, and a save the loader can't accept leaves the node already
 * expired.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabNode;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.config.EntitiesBalanceConfig;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * Server-owned Sage tower node. It is both the networked visual and the damageable instance object.
 */
public final class SageArcaneTowerNodeEntity extends Mob implements EncounterPrefabNode, IOwned, IForcedDamagePolicy {
    /**
     * Synced identity, timing and display fields. They are registered with their defaults in
     * m_8097_, written only by the server-side setters below, and read on both sides through the
     * matching getters.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TOWER =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_PHASE =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_CORE =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_ROLE =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_EXPIRES =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<String> DATA_MODE =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_AVAILABLE_UNTIL =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_SUPPORT_UNTIL =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_CHARGE_START =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_BEAM_START =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_BEAM_UNTIL =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_ORIGIN =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_END =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<CompoundTag> DATA_SURFACE =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Long> DATA_ACTIVATED_AT =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> DATA_SUMMON_GATE =
            SynchedEntityData.m_135353_(SageArcaneTowerNodeEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Client-usable decoded form of DATA_SURFACE, rebuilt in m_7350_ whenever that data changes.
     */
    private SageTowerSurfaceProjection surfaceProjection = SageTowerSurfaceProjection.EMPTY;
    private boolean limitedLifespan;
    /**
     * Bitmask of structural damage already taken off this node's health. Loading accepts only
     * values from 0 to 0b111111.
     */
    private int appliedStructuralDamage;
    /**
     * Set once this node's health matches the shared pool, either by configure or by
     * prepareSharedHealth, so that the copy runs at most once.
     */
    private boolean sharedHealthReady;
    private int limitedLifeTicks;

    @Override
    public @Nullable UUID getOwnerId() {
        return ownerId();
    }

    /**
     * Looks the owner id up in the server level and returns it only when it resolves to a living
     * entity. On the client, or with no owner id, the result is null.
     */
    @Override
    public @Nullable LivingEntity getTrueOwner() {
        return this.m_9236_() instanceof ServerLevel server && this.ownerId() != null
                ? server.m_8791_(this.ownerId()) instanceof LivingEntity owner ? owner : null
                : null;
    }

    public void setOwnerId(@Nullable UUID owner) {
    }

    @Override
    public void setHostile(boolean hostile) {
    }

    @Override
    public boolean isHostile() {
        // An owner that doesn't resolve, such as one that is offline or unloaded, also counts as
        // hostile, because null is not a Player.
        return this.ownerId() != null && !(this.getTrueOwner() instanceof Player);
    }

    @Override
    public void setHasLifespan(boolean value) {
        this.limitedLifespan = value;
    }

    @Override
    public boolean hasLifespan() {
        return this.limitedLifespan;
    }

    @Override
    public void setLifespan(int ticks) {
        this.limitedLifeTicks = Math.max(0, ticks);
    }

    @Override
    public int getLifespan() {
        return this.limitedLifeTicks;
    }

    public void ownedTick() {
        this.syncLifespan();
    }

    /**
     * Converts the absolute expiry game time into a remaining tick count for the owned-entity
     * lifespan fields. For example, an expiry of 1200 at game time 1000 gives 200 ticks. An expiry
     * of Long.MAX_VALUE means no lifespan, and an expiry of 0 gives 0 ticks with the lifespan flag
     * off.
     */
    private void syncLifespan() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (this.expiresAt() == Long.MAX_VALUE) {
            this.setLifespan(0);
            this.setHasLifespan(false);
            return;
        }
        long remaining = this.expiresAt() <= this.m_9236_().m_46467_()
                ? 0L
                : this.expiresAt() - this.m_9236_().m_46467_();
        // Clamped so that a very distant expiry can't overflow the int tick count.
        this.setLimitedLife((int) Math.min(Integer.MAX_VALUE, remaining));
        this.setHasLifespan(this.expiresAt() > 0L && this.expiresAt() != Long.MAX_VALUE);
    }

    /**
     * Once the expiry time has been reached, the server stops the whole tower instance through the
     * service before removing this node. Otherwise only the remaining ticks are refreshed.
     */
    public void lifeSpanDamage() {
        if (!this.m_9236_().f_46443_ && this.expiresAt() <= this.m_9236_().m_46467_()) {
            this.stopInstance("Tower lifespan expired");
            this.m_146870_();
        } else {
            this.syncLifespan();
        }
    }

    @Override
    public void dismiss() {
        // Dismissal is queued on the tower service rather than done here, so the service decides
        // how the instance is torn down.
        if (!this.m_9236_().f_46443_ && PrefabJobRuntime.active() != null) {
            PrefabJobRuntime.active().arcaneTowers().queueDismiss(this);
        }
    }

    /**
     * Publishes at most one summon gate, marked with a Tower flag, under a Gates list. A null gate
     * publishes an empty tag, which clears what clients see.
     */
    public void publishSummonGate(@Nullable SageStatueSummonService.Gate gate) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        CompoundTag projection = new CompoundTag();
        if (gate != null) {
            CompoundTag encoded = SageStatueSummonService.writeGate(gate);
            encoded.m_128379_("Tower", true);
            ListTag list = new ListTag();
            list.add(encoded);
            projection.m_128365_("Gates", list);
        }
        this.f_19804_.m_135381_(DATA_SUMMON_GATE, projection);
    }

    public List<SageStatueSummonService.Gate> summonGates() {
        return SageStatueSummonService.readGates(this.f_19804_.m_135370_(DATA_SUMMON_GATE));
    }

    public enum Role {CORE, ORB, WEAK_POINT}

    private Role dimensionsRole = Role.CORE;
    public static final byte PROTECTION_BLOCK_EVENT = 71;
    public static final byte ACCEPTED_NODE_HIT_EVENT = 72;
    private int visualHitSerial;
    private long visualHitGameTime = Long.MIN_VALUE;
    private int protectionFlashTicks;

    /**
     * Client-side counter that increases by one for each accepted-hit event. Together with
     * visualHitGameTime, it lets renderers detect a new hit.
     */
    public int visualHitSerial() {
        return this.visualHitSerial;
    }

    public long visualHitGameTime() {
        return this.visualHitGameTime;
    }

    /**
     * Fades linearly over the ten ticks set by the protection event. For example, with 10 ticks
     * left and a partial tick of 0.5 it gives 0.95, and it never goes below zero.
     */
    public float protectionFlash(float partialTick) {
        return Math.max(0.0F, (this.protectionFlashTicks - partialTick) / 10.0F);
    }

    /**
     * Per-node attack state machines, one for Sage owners and one for player owners, driven by the
     * tower service through tickAttack and tickPlayerAttack.
     */
    private final SageTowerAttackChannel attackChannel = new SageTowerAttackChannel();
    private final PlayerTowerAttackChannel playerAttackChannel = new PlayerTowerAttackChannel();
    /**
     * False until applyCoreDefense has found a matching request. The tick retries while it stays
     * false.
     */
    private boolean defenseProfileReady;

    public SageArcaneTowerNodeEntity(EntityType<? extends SageArcaneTowerNodeEntity> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21530_();
        // No experience reward.
        this.f_21364_ = 0;
    }

    /**
     * Starts every attribute at a placeholder value. configure overwrites the attribute it sizes
     * from the core health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    @Override
    protected void m_8099_() {
        // No AI goals.
    }

    /**
     * Defaults that stand for "unset": an expiry of 0 counts as already expired, and an activation
     * of -1 means never activated, which publishAvailability tests for.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_TOWER, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_PHASE, Optional.empty());
        this.f_19804_.m_135372_(DATA_CORE, Optional.empty());
        this.f_19804_.m_135372_(DATA_ROLE, Role.CORE.ordinal());
        this.f_19804_.m_135372_(DATA_EXPIRES, 0L);
        this.f_19804_.m_135372_(DATA_MODE, "NONE");
        this.f_19804_.m_135372_(DATA_AVAILABLE_UNTIL, 0L);
        this.f_19804_.m_135372_(DATA_SUPPORT_UNTIL, 0L);
        this.f_19804_.m_135372_(DATA_CHARGE_START, 0L);
        this.f_19804_.m_135372_(DATA_BEAM_START, 0L);
        this.f_19804_.m_135372_(DATA_BEAM_UNTIL, 0L);
        this.f_19804_.m_135372_(DATA_BEAM_ORIGIN, new Vector3f());
        this.f_19804_.m_135372_(DATA_BEAM_END, new Vector3f());
        this.f_19804_.m_135372_(DATA_SURFACE, new CompoundTag());
        this.f_19804_.m_135372_(DATA_ACTIVATED_AT, -1L);
        this.f_19804_.m_135372_(DATA_SUMMON_GATE, new CompoundTag());
    }

    /**
     * Server only. It rejects non-finite or non-positive health and any expiry that isn't later
     * than the current game time. The expiry is written before syncLifespan reads it, and the
     * attribute is resized before defense is applied and health is filled to the new maximum.
     * Ending with sharedHealthReady set makes later prepareSharedHealth calls no-ops.
     */
    public void configure(UUID towerId, UUID ownerId, UUID phaseId, Role role, long expiresAt,
                          @Nullable UUID coreEntityId, float coreHealth) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!Float.isFinite(coreHealth) || coreHealth <= 0.0F || expiresAt <= this.m_9236_().m_46467_()) {
            throw new IllegalArgumentException("Invalid finite tower node policy");
        }
        this.f_19804_.m_135381_(DATA_TOWER, Optional.of(towerId));
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(ownerId));
        this.f_19804_.m_135381_(DATA_PHASE, Optional.of(phaseId));
        this.f_19804_.m_135381_(DATA_CORE, Optional.ofNullable(coreEntityId));
        this.f_19804_.m_135381_(DATA_ROLE, role.ordinal());
        this.f_19804_.m_135381_(DATA_EXPIRES, expiresAt);
        this.syncLifespan();
        this.m_21051_(Attributes.f_22276_).m_22100_(coreHealth);
        // Reset first, so that if the service has no matching request yet, the tick keeps retrying
        // applyCoreDefense.
        defenseProfileReady = false;
        applyCoreDefense();
        this.m_21153_(this.m_21233_());
        sharedHealthReady = true;
    }

    /**
     * Applies armor and toughness from the tower's request, but only when the request matches this
     * node's owner, phase, expiry and dimension.
     */
    private void applyCoreDefense() {
        SageArcaneTowerService service = this.service();
        // Without an active service or a tower id there is nothing to match, so defense stays
        // unapplied and defenseProfileReady remains false.
        EncounterPrefabRequest request = service == null || this.towerId() == null
                ? null : service.nodeRequest(this.towerId());
        if (request == null) {
            return;
        }
        if (!request.ownerId().equals(this.ownerId())
                || !request.phaseId().equals(this.phaseId())
                || request.expiresAtGameTime() != this.expiresAt()
                || !request.dimension().equals(this.m_9236_().m_46472_().m_135782_())) {
            return;
        }
        // Player-built towers and Sage towers read separate armor and toughness settings.
        boolean player = PlayerArcaneTowers.isPlayerTower(request);
        EntitiesBalanceConfig config = Config.ENTITIES;
        this.m_21051_(Attributes.f_22284_).m_22100_(Config.read(player
                ? config.playerTowerArmor : config.sageTowerArmor));
        this.m_21051_(Attributes.f_22285_).m_22100_(Config.read(player
                ? config.playerTowerToughness : config.sageTowerToughness));
        defenseProfileReady = true;
    }

    public @Nullable UUID towerId() {
        return this.f_19804_.m_135370_(DATA_TOWER).orElse(null);
    }

    public @Nullable UUID ownerId() {
        return this.f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    public @Nullable UUID phaseId() {
        return this.f_19804_.m_135370_(DATA_PHASE).orElse(null);
    }

    public @Nullable UUID coreEntityId() {
        return this.f_19804_.m_135370_(DATA_CORE).orElse(null);
    }

    /**
     * Falls back to CORE for any ordinal outside the enum range, so a bad synced or saved value
     * never throws.
     */
    public Role role() {
        int id = this.f_19804_.m_135370_(DATA_ROLE);
        return id >= 0 && id < Role.values().length ? Role.values()[id] : Role.CORE;
    }

    public long expiresAt() {
        return this.f_19804_.m_135370_(DATA_EXPIRES);
    }

    /**
     * With a service and a tower id, the service chooses the node that holds shared health, and
     * that lookup may return null. Without them, only a CORE node answers for itself.
     */
    @Nullable
    public SageArcaneTowerNodeEntity damageCore() {
        SageArcaneTowerService service = this.service();
        if (service != null && this.towerId() != null) {
            return service.healthCore(this.towerId());
        }
        return this.role() == Role.CORE ? this : null;
    }

    @Override
    public @Nullable LivingEntity goeticLegacy$forcedDamageTarget() {
        return this.damageCore();
    }

    /**
     * Copies maximum health, current health (capped at the new maximum), fresh copies of active
     * effects and the structural-damage mask from the source node. It then applies defense, and
     * does this only once per node.
     */
    void prepareSharedHealth(SageArcaneTowerNodeEntity source) {
        if (sharedHealthReady) {
            return;
        }
        this.m_21051_(Attributes.f_22276_).m_22100_(source.m_21051_(Attributes.f_22276_).m_22115_());
        this.m_21153_(Math.min(source.m_21223_(), this.m_21233_()));
        for (MobEffectInstance effect : source.m_21220_()) {
            this.m_7292_(new MobEffectInstance(effect));
        }
        appliedStructuralDamage = source.appliedStructuralDamage;
        applyCoreDefense();
        sharedHealthReady = true;
    }

    /**
     * True when every structural bit already applied is inside mask. For example, applied 0b011
     * checked against mask 0b001 leaves 0b010, so the result is false.
     */
    boolean structuralDamageConsistent(int mask) {
        return (appliedStructuralDamage & ~mask) == 0;
    }

    /**
     * Removes health only for bits not yet applied, so repeating a mask costs nothing. For
     * example, with 0b001 applied and mask 0b011, only bit 0b010 costs maxHealth ×
     * SageTowerStructure.fraction(0b010). Health is floored at zero, and the mask becomes 0b011.
     */
    void applyStructuralDamage(int mask) {
        int missing = mask & ~appliedStructuralDamage;
        if (missing != 0) {
            this.m_21153_(Math.max(0.0F, this.m_21223_()
                    - this.m_21233_() * SageTowerStructure.fraction(missing)));
        }
        appliedStructuralDamage |= mask;
    }

    /**
     * Can only lower health, never raise it, so a stale mirror value can't heal this node. The
     * structural bits are merged the same way.
     */
    void mirrorSharedHealth(float health, int mask) {
        this.m_21153_(Math.min(this.m_21223_(), health));
        appliedStructuralDamage |= mask;
    }

    public String mode() {
        return this.f_19804_.m_135370_(DATA_MODE);
    }

    public long availableUntil() {
        return this.f_19804_.m_135370_(DATA_AVAILABLE_UNTIL);
    }

    public long supportUntil() {
        return this.f_19804_.m_135370_(DATA_SUPPORT_UNTIL);
    }

    public long activatedAt() {
        return this.f_19804_.m_135370_(DATA_ACTIVATED_AT);
    }

    public SageTowerSurfaceProjection surfaceProjection() {
        return surfaceProjection;
    }

    /**
     * Returns the ground position packed into the surface tag, or null when the tag has no Ground
     * entry of the expected type.
     */
    public @Nullable BlockPos projectedGround() {
        CompoundTag tag = this.f_19804_.m_135370_(DATA_SURFACE);
        return tag.m_128425_("Ground", 4) ? BlockPos.m_122022_(tag.m_128454_("Ground")) : null;
    }

    /**
     * Server only. It stores the surface encoding plus the packed ground position in one tag,
     * which clients decode in m_7350_.
     */
    void publishSurface(SageTowerSurfaceProjection surface, BlockPos ground) {
        if (!this.m_9236_().f_46443_) {
            CompoundTag tag = surface.encode();
            tag.m_128356_("Ground", ground.m_121878_());
            this.f_19804_.m_135381_(DATA_SURFACE, tag);
        }
    }

    /**
     * Negative start times are ignored, so the "never activated" value of -1 can't be written
     * through here.
     */
    void publishActivation(long start) {
        if (!this.m_9236_().f_46443_ && start >= 0) {
            this.f_19804_.m_135381_(DATA_ACTIVATED_AT, start);
        }
    }

    void publishSupport(long until) {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_SUPPORT_UNTIL, until);
        }
    }

    /**
     * The first time availability reaches past the current game time while no activation is
     * recorded, the current time becomes the activation. For example, with activatedAt -1, a game
     * time of 400 and until 500, activatedAt becomes 400. Later calls never move it.
     */
    void publishAvailability(long until) {
        if (!this.m_9236_().f_46443_) {
            if (until > this.m_9236_().m_46467_() && this.activatedAt() < 0) {
                this.f_19804_.m_135381_(DATA_ACTIVATED_AT, this.m_9236_().m_46467_());
            }
            this.f_19804_.m_135381_(DATA_AVAILABLE_UNTIL, until);
        }
    }

    public long chargeStart() {
        return this.f_19804_.m_135370_(DATA_CHARGE_START);
    }

    public long beamStart() {
        return this.f_19804_.m_135370_(DATA_BEAM_START);
    }

    public long beamUntil() {
        return this.f_19804_.m_135370_(DATA_BEAM_UNTIL);
    }

    /**
     * Beam ends are stored as float offsets from the node and re-added to its current position, so
     * they follow the node if it is ever moved.
     */
    public Vec3 beamOrigin() {
        Vector3f offset = this.f_19804_.m_135370_(DATA_BEAM_ORIGIN);
        return m_20182_().m_82520_(offset.x, offset.y, offset.z);
    }

    public Vec3 beamEnd() {
        Vector3f offset = this.f_19804_.m_135370_(DATA_BEAM_END);
        return m_20182_().m_82520_(offset.x, offset.y, offset.z);
    }

    void configureMode(String mode) {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_MODE, mode);
        }
    }

    /**
     * Only ORB nodes publish beams, and only when SageTowerAttackGeometry accepts the segment from
     * this position. Otherwise the previous beam data stays as it was.
     */
    void publishAttack(long charge, long release, long until, Vec3 start, Vec3 end) {
        if (!this.m_9236_().f_46443_ && this.role() == Role.ORB
                && SageTowerAttackGeometry.allowsProjection(this.m_20182_(), start, end)) {
            Vec3 startOffset = start.m_82546_(this.m_20182_());
            Vec3 endOffset = end.m_82546_(this.m_20182_());
            this.f_19804_.m_135381_(DATA_BEAM_ORIGIN, new Vector3f(
                    (float) startOffset.f_82479_, (float) startOffset.f_82480_, (float) startOffset.f_82481_));
            this.f_19804_.m_135381_(DATA_BEAM_END, new Vector3f(
                    (float) endOffset.f_82479_, (float) endOffset.f_82480_, (float) endOffset.f_82481_));
            this.f_19804_.m_135381_(DATA_CHARGE_START, charge);
            this.f_19804_.m_135381_(DATA_BEAM_START, release);
            this.f_19804_.m_135381_(DATA_BEAM_UNTIL, until);
        }
    }

    /**
     * Zeroes only the timing fields. The old origin and end offsets stay synced but unused until
     * the next publishAttack.
     */
    void clearAttack() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.f_19804_.m_135381_(DATA_CHARGE_START, 0L);
        this.f_19804_.m_135381_(DATA_BEAM_START, 0L);
        this.f_19804_.m_135381_(DATA_BEAM_UNTIL, 0L);
    }

    void tickAttack(ServerLevel level, SageEntity owner) {
        attackChannel.tick(level, this, owner);
    }

    void stopAttack() {
        attackChannel.stop(this);
    }

    void tickPlayerAttack(ServerLevel level, ServerPlayer owner,
                          EncounterPrefabService.Snapshot tower, float strength) {
        playerAttackChannel.tick(level, this, owner, tower, strength);
    }

    void stopPlayerAttack() {
        playerAttackChannel.stop(this);
    }

    public Vec3 displayCenter() {
        return SageArcaneTowerGeometry.displayCenter(this.m_20182_(), this.role());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Called from the Entity constructor before field initializers run, so the role may still be null.
        return SageArcaneTowerGeometry.dimensions(this.dimensionsRole == null ? Role.CORE : this.dimensionsRole);
    }

    /**
     * Keeps the client-side caches in step with synced data. A role change updates dimensionsRole
     * before m_6210_ runs, so m_6972_ sees the new role. A surface change re-decodes the
     * projection.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (DATA_ROLE.equals(accessor)) {
            this.dimensionsRole = this.role();
            this.m_6210_();
        }
        if (DATA_SURFACE.equals(accessor)) {
            this.surfaceProjection = SageTowerSurfaceProjection.decode(this.f_19804_.m_135370_(DATA_SURFACE));
        }
    }

    @Override
    public AABB m_6921_() {
        // Merges the collision box with the role's visual bounds, so the whole drawn tower is
        // covered, not just the hit box.
        return this.m_20191_().m_82367_(SageArcaneTowerGeometry.visualBounds(this.m_20182_(), this.role()));
    }

    /**
     * On the server, a missing service or a failed reconcile removes the node before the parent
     * tick runs. Velocity is zeroed after the parent tick, so the node never drifts.
     */
    @Override
    public void m_8119_() {
        this.syncLifespan();
        if (this.m_9236_() instanceof ServerLevel) {
            SageArcaneTowerService service = this.service();
            if (service == null || !service.reconcileNode(this)) {
                this.m_146870_();
                return;
            }
            if (!defenseProfileReady) {
                applyCoreDefense();
            }
        }
        super.m_8119_();
        // Only the client counts the protection flash down, because the event that starts it is
        // handled there.
        if (this.m_9236_().f_46443_ && protectionFlashTicks > 0) {
            protectionFlashTicks--;
        }
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return this.hurtFrom(source, amount, this);
    }

    /**
     * origin is the node that was actually struck and is passed unchanged along the forwarding
     * chain, so the service credits the hit to that node even though the core takes the damage.
     * Non-finite or non-positive amounts, client calls and dead nodes are rejected first.
     */
    private boolean hurtFrom(DamageSource source, float amount, SageArcaneTowerNodeEntity origin) {
        if (!(this.m_9236_() instanceof ServerLevel) || !Float.isFinite(amount) || amount <= 0.0F
                || !this.m_6084_()) {
            return false;
        }
        // A dismissal damage source asks for dismissal and never counts as damage.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            this.dismiss();
            return false;
        }
        SageArcaneTowerService service = this.service();
        // A node the service doesn't currently report as available takes no damage.
        if (service == null || !service.nodeAvailable(this)) {
            return false;
        }
        // Allies of the tower's owner cannot damage it.
        if (source.m_7639_() != null && this.m_7307_(source.m_7639_())) {
            return false;
        }
        SageArcaneTowerNodeEntity core = this.damageCore();
        if (core != this) {
            // Non-core nodes forward the damage to the node holding the shared health.
            return core != null && core.hurtFrom(source, amount, origin);
        }
        boolean accepted = super.m_6469_(source, amount);
        // A hit that kills the core is not reported, because m_6667_ stops the instance instead.
        if (accepted && this.m_6084_()) {
            service.reportAcceptedHit(this, origin);
        }
        return accepted;
    }

    /**
     * Destroying any node stops the whole tower instance through the service before this node is
     * removed.
     */
    @Override
    public void m_6667_(DamageSource source) {
        this.stopInstance("Tower node destroyed");
        this.m_146870_();
    }

    @Override
    public void m_7023_(Vec3 movement) {
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean matchesEncounter(EncounterPrefabRequest request,
                                    UUID coreId,
                                    boolean core,
                                    BlockPos anchor) {
        // core picks which role is expected: CORE when true, ORB otherwise. Weak points are
        // matched only by matchesWeakPoint.
        return (core ? Role.CORE : Role.ORB) == this.role() && this.matchesIdentity(request, coreId, anchor);
    }

    @Override
    public boolean matchesWeakPoint(EncounterPrefabRequest request, UUID coreId, BlockPos anchor) {
        return this.role() == Role.WEAK_POINT && this.matchesIdentity(request, coreId, anchor);
    }

    /**
     * Every stored identifier, the expiry and the dimension must equal the request's. The position
     * must lie within 0.01 blocks of the geometry's node position for this role, which is a
     * squared distance below 0.0001.
     */
    private boolean matchesIdentity(EncounterPrefabRequest request,
                                    UUID coreId,
                                    BlockPos anchor) {
        return request.towerId().equals(this.towerId()) && request.ownerId().equals(this.ownerId())
                && request.phaseId().equals(this.phaseId())
                && coreId.equals(this.coreEntityId())
                && request.expiresAtGameTime() == this.expiresAt()
                && this.m_9236_().m_46472_().m_135782_().equals(request.dimension())
                && this.m_20182_().m_82557_(SageArcaneTowerGeometry.nodePosition(
                        anchor, this.role())) < 0.0001;
    }

    /**
     * Null on the client or when no prefab job runtime is active. Every caller treats null as "no
     * tower service".
     */
    private @Nullable SageArcaneTowerService service() {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        return runtime != null && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel
                ? runtime.arcaneTowers() : null;
    }

    private void stopInstance(String reason) {
        SageArcaneTowerService service = this.service();
        if (service != null) {
            service.stopForNode(this, reason);
        }
    }

    private boolean sameIdentity(SageArcaneTowerNodeEntity other) {
        return this.towerId() != null && this.towerId().equals(other.towerId())
                && this.ownerId() != null && this.ownerId().equals(other.ownerId())
                && this.phaseId() != null && this.phaseId().equals(other.phaseId())
                && this.m_9236_().m_46472_().equals(other.m_9236_().m_46472_());
    }

    @Override
    public boolean m_6087_() {
        return this.m_6084_();
    }

    @Override
    public boolean m_6097_() {
        return this.m_6084_();
    }

    /**
     * Weak points are excluded here while CORE and ORB nodes are included, as long as the node is
     * alive.
     */
    @Override
    public boolean m_5829_() {
        return this.m_6084_() && this.role() != Role.WEAK_POINT;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6668_(DamageSource source) {
        // No loot.
    }

    /**
     * Checks run in order. First the owner itself or any node with the same owner. Then, for a
     * player owner, allies by MobUtil. Then, for a Sage owner, alliance in either direction. Only
     * after these does the parent check run.
     */
    @Override
    public boolean m_7307_(Entity other) {
        UUID owner = this.ownerId();
        if (owner != null && (owner.equals(other.m_20148_())
                || other instanceof SageArcaneTowerNodeEntity node && owner.equals(node.ownerId()))) {
            return true;
        }
        if (owner != null && this.m_9236_() instanceof ServerLevel server
                && server.m_8791_(owner) instanceof Player player
                && MobUtil.areAllies(player, other)) {
            return true;
        }
        if (owner != null && this.m_9236_() instanceof ServerLevel server
                && server.m_8791_(owner) instanceof SageEntity sage
                && (sage.m_7307_(other) || other.m_7307_(sage))) {
            return true;
        }
        return super.m_7307_(other);
    }

    /**
     * Event 71 starts the ten-tick protection flash. Event 72 bumps the client hit serial and
     * records the game time for renderers. Unknown ids go to the parent handler.
     */
    @Override
    public void m_7822_(byte eventId) {
        if (eventId == 70) {
            // Show the hurt overlay without running the vanilla event handler.
            this.f_20917_ = 10;
            this.f_20916_ = 10;
        } else if (eventId == PROTECTION_BLOCK_EVENT) {
            protectionFlashTicks = 10;
        } else if (eventId == ACCEPTED_NODE_HIT_EVENT) {
            if (this.m_9236_().f_46443_) {
                ++visualHitSerial;
                visualHitGameTime = this.m_9236_().m_46467_();
            }
        } else {
            super.m_7822_(eventId);
        }
    }

    /**
     * Refreshes the lifespan first, so the saved LifeTicks matches the current game time.
     * Identifier keys are written only when set, so load sees them as absent rather than as empty
     * values.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        this.syncLifespan();
        super.m_7380_(tag);
        if (this.hasLifespan()) {
            tag.m_128405_("LifeTicks", this.getLifespan());
        }
        tag.m_128405_("TowerNodeVersion", 4);
        tag.m_128405_("AppliedStructuralDamage", appliedStructuralDamage);
        tag.m_128379_("SharedHealthReady", sharedHealthReady);
        tag.m_128359_("Mode", mode());
        tag.m_128356_("ActivatedAt", activatedAt());
        if (this.towerId() != null) {
            tag.m_128362_("Tower", this.towerId());
        }
        if (this.ownerId() != null) {
            tag.m_128362_("Owner", this.ownerId());
        }
        if (this.phaseId() != null) {
            tag.m_128362_("Phase", this.phaseId());
        }
        if (this.coreEntityId() != null) {
            tag.m_128362_("Core", this.coreEntityId());
        }
        tag.m_128405_("Role", this.role().ordinal());
        tag.m_128356_("Expires", this.expiresAt());
    }

    /**
     * Reading mirrors m_7380_. Missing identifiers become empty, an out-of-range role becomes
     * CORE, and a mode outside the five known names becomes NONE. Version 3 added Mode and version
     * 4 added SharedHealthReady. Older saves treat only the core as already holding shared health.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        defenseProfileReady = false;
        // Unknown save versions leave the node already expired.
        if (tag.m_128451_("TowerNodeVersion") < 1 || tag.m_128451_("TowerNodeVersion") > 4) {
            // An expiry of 0 is at or before any current game time, so lifeSpanDamage will stop
            // and remove the node.
            this.f_19804_.m_135381_(DATA_EXPIRES, 0L);
            this.syncLifespan();
            return;
        }
        this.f_19804_.m_135381_(DATA_TOWER, optional(tag, "Tower"));
        this.f_19804_.m_135381_(DATA_OWNER, optional(tag, "Owner"));
        this.f_19804_.m_135381_(DATA_PHASE, optional(tag, "Phase"));
        this.f_19804_.m_135381_(DATA_CORE, optional(tag, "Core"));
        int role = tag.m_128451_("Role");
        this.f_19804_.m_135381_(DATA_ROLE,
                role >= 0 && role < Role.values().length ? role : Role.CORE.ordinal());
        this.f_19804_.m_135381_(DATA_EXPIRES, tag.m_128454_("Expires"));
        this.syncLifespan();
        String mode = tag.m_128451_("TowerNodeVersion") >= 3 ? tag.m_128461_("Mode") : "NONE";
        this.f_19804_.m_135381_(DATA_MODE, Set.of("NONE", "HEAL", "LOCK", "ATTACK", "SUMMON").contains(mode) ? mode : "NONE");
        appliedStructuralDamage = tag.m_128451_("AppliedStructuralDamage");
        // A mask outside the six-bit range makes the node expire and resets the mask to zero
        // instead of trusting the value.
        if (appliedStructuralDamage < 0 || appliedStructuralDamage > 0b111111) {
            this.f_19804_.m_135381_(DATA_EXPIRES, 0L);
            appliedStructuralDamage = 0;
        }
        sharedHealthReady = tag.m_128451_("TowerNodeVersion") >= 4
                ? tag.m_128471_("SharedHealthReady")
                : this.role() == Role.CORE;
        applyCoreDefense();
        // A saved activation time is kept only if it lies between 0 and the current game time.
        // Anything else becomes -1, meaning never activated.
        this.f_19804_.m_135381_(DATA_ACTIVATED_AT,
                tag.m_128425_("ActivatedAt", 4)
                        && tag.m_128454_("ActivatedAt") >= 0
                        && tag.m_128454_("ActivatedAt") <= this.m_9236_().m_46467_()
                        ? tag.m_128454_("ActivatedAt") : -1L);
        // Attack channel state isn't saved, so any channel state is stopped after a load.
        this.stopAttack();
    }

    /**
     * Returns empty unless the key holds a UUID, so a missing or malformed entry never throws.
     */
    private static Optional<UUID> optional(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? Optional.of(tag.m_128342_(key)) : Optional.empty();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
