/*
 * Keeps a clone of a SageEntity at a fixed offset from its owner and replays the owner's queued
 * actions from that spot. Synced data carries the owner, the copied action, spell and facing, and
 * beam endpoints for clients; pose getters use the live owner when it resolves and fall back to
 * the synced copies otherwise. On the server, bind must run first. queueReplay then stores a spec,
 * and each tick runs followOwner, fires that spec once its release tick arrives, and advances any
 * beam set by startBeam. Hits only count down a small budget, and nothing is written to saved
 * data.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class SageProjectionEntity extends Mob implements SagePoseSource, IForcedDamagePolicy {
    /**
     * Owner UUID: a sage found by numeric id counts as the owner only when its UUID equals this
     * value.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_TARGET =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_ACTION =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_SPELL =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_PROJECTILE_ROLE =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_ACTION_START =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_RELEASE_AT =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_EXPIRE_AT =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_HIT_BUDGET =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE_SCALE =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_SESSION =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_REPLAYED =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Owner's numeric entity id, looked up first in owner() so clients can resolve the owner; zero
     * until bind.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Added to the owner's position on every server tick to place the clone.
     */
    private static final EntityDataAccessor<Vector3f> DATA_OFFSET =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_268676_);

    // Server-owned local combat state is published only as compact beam endpoints.
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_START =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_END =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_268676_);
    /**
     * Game tick at which the beam stops; zero means no beam.
     */
    private static final EntityDataAccessor<Long> DATA_BEAM_UNTIL =
        SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);

    /**
     * Server-only spec waiting for its release tick; it is not synced.
     */
    @Nullable private SageCloneActionSpec pendingReplay;
    /**
     * Set together with beamSpec by startBeam and cleared together, so tickBeam acts only when
     * both are present.
     */
    @Nullable private SageBeamService.Snapshot beam;
    @Nullable private SageCloneActionSpec beamSpec;
    /**
     * Starts at the minimum so the first spec passes; later specs need a strictly larger
     * actionStart.
     */
    private long lastQueuedAction = Long.MIN_VALUE;
    /**
     * Minimum value marks a fresh beam, which forces a pulse on its first traced tick.
     */
    private long lastBeamPulse = Long.MIN_VALUE;

    public SageProjectionEntity(final EntityType<? extends SageProjectionEntity> type, final Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21553_(false);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 4.0D)
            .m_22268_(Attributes.f_22279_, 0.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Empty, so the clone's position comes only from followOwner.
     */
    @Override
    protected void m_8099_() {
    }

    /**
     * Phase defaults to PHASE_TWO_PLACEHOLDER until bind copies the owner's phase.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_TARGET, Optional.empty());
        this.f_19804_.m_135372_(DATA_PHASE, (byte) SagePhase.PHASE_TWO_PLACEHOLDER.id());
        this.f_19804_.m_135372_(DATA_ACTION, (byte) SageAction.IDLE.id());
        this.f_19804_.m_135372_(DATA_SPELL, (byte) SageSpellId.NONE.id());
        this.f_19804_.m_135372_(DATA_PROJECTILE_ROLE, (byte) 0);
        this.f_19804_.m_135372_(DATA_ACTION_START, 0L);
        this.f_19804_.m_135372_(DATA_RELEASE_AT, 0L);
        this.f_19804_.m_135372_(DATA_EXPIRE_AT, 0L);
        this.f_19804_.m_135372_(DATA_HIT_BUDGET, 0);
        this.f_19804_.m_135372_(DATA_DAMAGE_SCALE, 0.5F);
        this.f_19804_.m_135372_(DATA_SESSION, 0);
        this.f_19804_.m_135372_(DATA_REPLAYED, false);
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY, 0);
        this.f_19804_.m_135372_(DATA_OFFSET, new Vector3f());
        this.f_19804_.m_135372_(DATA_BEAM_START, new Vector3f());
        this.f_19804_.m_135372_(DATA_BEAM_END, new Vector3f());
        this.f_19804_.m_135372_(DATA_BEAM_UNTIL, 0L);
    }

    /**
     * Must run before the first server tick: expireAt stays 0 otherwise, which followOwner treats
     * as already expired. It also resets the hit budget to 3.
     */
    void bind(final SageEntity owner, final Vec3 offset, final long expireAt, final int session) {
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_PHASE, (byte) owner.currentPhase().id());
        this.f_19804_.m_135381_(DATA_OFFSET, offset.m_252839_());
        this.f_19804_.m_135381_(DATA_EXPIRE_AT, expireAt);
        this.f_19804_.m_135381_(DATA_HIT_BUDGET, 3);
        this.f_19804_.m_135381_(DATA_SESSION, session);
    }

    /**
     * Rejects specs on the client, from another owner, from another session, not newer than the
     * last accepted one, or releasing at or after expiry. With expireAt 500, a spec releasing at
     * 500 is refused. Acceptance clears any running beam so it cannot keep pulsing into the new
     * action.
     */
    boolean queueReplay(final SageCloneActionSpec spec) {
        if (this.m_9236_().f_46443_ || this.ownerId().filter(spec.ownerId()::equals).isEmpty()
            || spec.sessionEpoch() != this.sessionEpoch() || spec.actionStart() <= this.lastQueuedAction
            || spec.releaseAt() >= this.expireAt()) {
            return false;
        }
        this.lastQueuedAction = spec.actionStart();
        this.pendingReplay = spec;
        this.clearBeam();
        this.f_19804_.m_135381_(DATA_TARGET, Optional.of(spec.targetId()));
        this.f_19804_.m_135381_(DATA_RELEASE_AT, spec.releaseAt());
        this.f_19804_.m_135381_(DATA_PROJECTILE_ROLE, (byte) spec.projectileRole().id());
        this.f_19804_.m_135381_(DATA_REPLAYED, false);
        return true;
    }

    public Optional<UUID> ownerId() { return this.f_19804_.m_135370_(DATA_OWNER); }
    public SagePhase phaseSnapshot() { return SagePhase.byId(this.f_19804_.m_135370_(DATA_PHASE).byteValue()); }
    public Vec3 formationOffset() { return new Vec3(this.f_19804_.m_135370_(DATA_OFFSET)); }
    public long expireAt() { return this.f_19804_.m_135370_(DATA_EXPIRE_AT); }
    public int hitBudget() { return this.f_19804_.m_135370_(DATA_HIT_BUDGET); }
    public float damageScale() { return this.f_19804_.m_135370_(DATA_DAMAGE_SCALE); }
    public int sessionEpoch() { return this.f_19804_.m_135370_(DATA_SESSION); }
    public boolean replayed() { return this.f_19804_.m_135370_(DATA_REPLAYED); }
    /**
     * Adds the stored offset to the current position, so the endpoints move with the clone between
     * beam updates.
     */
    public Vec3 beamOrigin() { return this.m_20182_().m_82549_(new Vec3(this.f_19804_.m_135370_(DATA_BEAM_START))); }
    public Vec3 beamEnd() { return this.m_20182_().m_82549_(new Vec3(this.f_19804_.m_135370_(DATA_BEAM_END))); }
    public long beamUntil() { return this.f_19804_.m_135370_(DATA_BEAM_UNTIL); }

    /**
     * Tries the numeric id first, accepting it only on a UUID match. On the server it falls back
     * to a UUID lookup; on the client it returns null if the id lookup fails.
     */
    @Nullable public SageEntity owner() {
        final var related = this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_OWNER_ENTITY));
        if (related instanceof SageEntity sage && this.ownerId().filter(sage.m_20148_()::equals).isPresent()) return sage;
        if (this.m_9236_() instanceof ServerLevel server) {
            final UUID ownerId = this.ownerId().orElse(null);
            return ownerId != null && server.m_8791_(ownerId) instanceof SageEntity sage ? sage : null;
        }
        return null;
    }

    /**
     * Prefers the live owner's values; the synced copies written by followOwner cover clients
     * where the owner does not resolve.
     */
    @Override public SageAction currentAction() {
        final var owner = this.owner();
        return owner == null ? SageAction.byId(this.f_19804_.m_135370_(DATA_ACTION).byteValue()) : owner.currentAction();
    }
    @Override public long actionStartGameTime() {
        final var owner = this.owner();
        return owner == null ? this.f_19804_.m_135370_(DATA_ACTION_START) : owner.actionStartGameTime();
    }
    @Override public int actionAgeTicks() {
        // Clamped to 0 through Integer.MAX_VALUE: with the level at tick 1000 and an action start
        // of 1200 the age is 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, this.m_9236_().m_46467_() - this.actionStartGameTime()));
    }

    /**
     * Server only. If the owner is gone, changed level, changed phase since bind, or the expiry
     * tick has passed, it calls m_146870_ and returns false. Otherwise it moves the clone to the
     * owner's feet plus the offset: an owner at (10, 64, 10) with offset (2, 0, -1) gives (12, 64,
     * 9).
     */
    boolean followOwner(final SageEntity owner) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return false;
        if (!owner.m_6084_() || owner.m_213877_() || owner.m_21525_() || owner.m_9236_() != this.m_9236_()
            || owner.currentPhase() != this.phaseSnapshot() || this.expireAt() <= server.m_46467_()) {
            this.m_146870_();
            return false;
        }
        final Vec3 feet = owner.m_20182_().m_82549_(this.formationOffset());
        // The target spot must pass SageCloneReplayService.safe, or the clone ends instead of
        // moving there.
        if (!SageCloneReplayService.safe(server, this, feet)) { this.m_146870_(); return false; }
        this.m_6034_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        // Velocity is zeroed so nothing drifts the clone between placements.
        this.m_20256_(Vec3.f_82478_);
        this.copyFacing(owner);
        this.f_19804_.m_135381_(DATA_ACTION, (byte) owner.currentAction().id());
        this.f_19804_.m_135381_(DATA_ACTION_START, owner.actionStartGameTime());
        this.f_19804_.m_135381_(DATA_SPELL, (byte) owner.currentSpell().id());
        return true;
    }

    /**
     * Copies rotation and the paired per-tick rotation fields, so the clone's facing and
     * interpolation match the owner exactly.
     */
    private void copyFacing(final SageEntity owner) {
        this.m_146922_(owner.m_146908_());
        this.m_146926_(owner.m_146909_());
        this.f_20883_ = owner.f_20883_;
        this.f_20884_ = owner.f_20884_;
        this.f_20885_ = owner.f_20885_;
        this.f_20886_ = owner.f_20886_;
        this.f_19859_ = owner.f_19859_;
        this.f_19860_ = owner.f_19860_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        final var owner = this.owner();
        // Clients only mirror facing; all state changes happen on the server.
        if (this.m_9236_().f_46443_) {
            if (owner != null) this.copyFacing(owner);
            return;
        }
        // Also covers the null-owner case, which followOwner cannot handle itself.
        if (owner == null || !this.followOwner(owner)) { this.m_146870_(); return; }
        final long now = this.m_9236_().m_46467_();
        if (this.pendingReplay != null && now >= this.pendingReplay.releaseAt()) {
            final var spec = this.pendingReplay;
            // Cleared before the replay runs, so the spec fires once and anything queued during
            // the replay is not wiped.
            this.pendingReplay = null;
            this.f_19804_.m_135381_(DATA_REPLAYED, true);
            SageCloneReplayService.replay(this, owner, spec);
        }
        // Runs after the replay step, so a beam started this tick is traced and can pulse in the
        // same tick.
        this.tickBeam(owner, now);
    }

    /**
     * Anchors a snapshot at the owner's current position. The beam window is capped by expiry: an
     * actionStart of 1000, a pulseEnd of 40 and an expiry of 1030 give 1030. Resetting
     * lastBeamPulse makes the first traced tick pulse.
     */
    boolean startBeam(final SageEntity owner, final SageCloneActionSpec spec, final Vec3 start, final Vec3 direction) {
        this.beamSpec = spec;
        this.beam = new SageBeamService.Snapshot(owner.m_20148_(), spec.actionStart(), owner.m_20182_(),
            start, direction, spec.context(), spec.targetId(), this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(DATA_BEAM_UNTIL,
            Math.min(this.expireAt(), spec.actionStart() + SageCombatTuning.timing(spec.spell()).pulseEnd()));
        this.lastBeamPulse = Long.MIN_VALUE;
        return true;
    }

    /**
     * Ends the beam when its window passes, the owner changes spell or action start, the target no
     * longer resolves or is invalid, or the owner moves more than 4 blocks (squared 16) from the
     * anchor set in startBeam.
     */
    private void tickBeam(final SageEntity owner, final long now) {
        if (this.beam == null || this.beamSpec == null) return;
        if (!(this.m_9236_() instanceof ServerLevel server) || now >= this.beamUntil()
            || owner.currentSpell() != this.beamSpec.spell()
            || owner.actionStartGameTime() != this.beamSpec.actionStart()
            || !(server.m_8791_(this.beamSpec.targetId()) instanceof LivingEntity target)
            || !owner.isValidCombatTarget(target)
            || owner.m_20182_().m_82557_(this.beam.casterAnchor()) > 16.0) {
            this.clearBeam();
            return;
        }
        // Re-aims each tick from the staff origin at the clone's current pose toward the centre of
        // the target's box.
        this.beam = this.beam.follow(SageStaffOrigin.atAction(
            this.m_20182_(),
            this.f_20883_,
            this.currentAction(),
            this.actionAgeTicks()
        ), target.m_20191_().m_82399_(), now);
        final var path = SageBeamService.traceReplay(server, owner, this.beam);
        // Endpoints are stored relative to the clone, matching how beamOrigin and beamEnd rebuild
        // them.
        this.f_19804_.m_135381_(DATA_BEAM_START, path.start().m_82546_(this.m_20182_()).m_252839_());
        this.f_19804_.m_135381_(DATA_BEAM_END, path.end().m_82546_(this.m_20182_()).m_252839_());

        final var pulses = SageCombatTuning.timing(this.beamSpec.spell());
        // The first traced tick always pulses; after that only ticks that pulseAt accepts,
        // measured from actionStart, can pulse.
        if (this.lastBeamPulse == Long.MIN_VALUE || pulses.pulseAt(now - this.beamSpec.actionStart()))
        {
            // Prevents a second pulse in the same tick; a tick with no victim still uses up the
            // pulse.
            if (this.lastBeamPulse != now)
            {
                this.lastBeamPulse = now;
                if (path.victim() != null)
                {
                    GeomancyDamage.hurt(
                        path.victim(),
                        owner.m_269291_().m_269104_(this, owner),
                        9.0F * this.beamSpec.damageScale(),
                        this.beamSpec.context(),
                        new CompoundTag()
                    );
                }
            }
        }
    }

    /**
     * Resets both server-side beam state and the synced fields that clients draw.
     */
    private void clearBeam() {
        this.beam = null; this.beamSpec = null;
        this.f_19804_.m_135381_(DATA_BEAM_UNTIL, 0L);
        this.f_19804_.m_135381_(DATA_BEAM_START, new Vector3f());
        this.f_19804_.m_135381_(DATA_BEAM_END, new Vector3f());
    }

    /**
     * A DISMISSED source ends the clone and reports no hit. Non-finite or non-positive amounts, a
     * dead clone, and allied attackers are refused. Otherwise the amount is ignored and one unit
     * of the hit budget is spent, so a freshly bound clone survives two hits and ends on the
     * third.
     */
    @Override public boolean m_6469_(final DamageSource source, final float damage) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!this.m_9236_().f_46443_) {
                this.m_146870_();
            }
            return false;
        }
        if (this.m_6673_(source) || !Float.isFinite(damage) || damage <= 0.0F
            || !this.m_6084_() || source.m_7639_() != null && this.m_7307_(source.m_7639_())) {
            return false;
        }
        if (!this.m_9236_().f_46443_) {
            // Floors at zero, so an unbound clone with budget 0 ends on its first accepted hit.
            this.f_19804_.m_135381_(DATA_HIT_BUDGET, Math.max(0, this.hitBudget() - 1));
            if (this.hitBudget() == 0) this.m_146870_();
        }
        return true;
    }

    /**
     * Counts as allied: the owner by UUID, any projection with the same owner UUID, anything the
     * owner treats as allied, or whatever the base rule allows.
     */
    @Override public boolean m_7307_(final Entity other) {
        final UUID ownerId = this.ownerId().orElse(null);
        return ownerId != null && (ownerId.equals(other.m_20148_())
            || other instanceof SageProjectionEntity projection && projection.ownerId().filter(ownerId::equals).isPresent())
            || this.owner() != null && this.owner().m_7307_(other) || super.m_7307_(other);
    }

    @Override public boolean m_6094_() { return false; }
    @Override public void m_5997_(final double x, final double y, final double z) {}
    @Override protected void m_6668_(final DamageSource source) {}
    @Override public boolean m_21532_() { return false; }
    @Override public LivingEntity goeticLegacy$forcedDamageTarget() { return null; }
    @Override public boolean m_6785_(final double distance) { return true; }
    /**
     * Squared distance over 64 means a jump of more than 8 blocks. Setting both the current and
     * previous coordinates removes any interpolation from the old spot.
     */
    @Override public void m_6453_(final double x, final double y, final double z, final float yaw, final float pitch,
                                 final int steps, final boolean teleport) {
        // Large jumps snap into place instead of interpolating.
        if (this.m_20275_(x, y, z) > 64.0) { super.m_6453_(x, y, z, yaw, pitch, 0, true); this.m_6034_(x, y, z); this.f_19790_=x; this.f_19854_=x; this.f_19791_=y; this.f_19855_=y; this.f_19792_=z; this.f_19856_=z; return; }
        super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Nothing is saved. Loading clears the owner UUID, so owner() returns null on the next server
     * tick and the clone ends.
     */
    @Override public void m_7380_(final CompoundTag tag) {}
    @Override public void m_7378_(final CompoundTag tag) {
        this.pendingReplay = null; this.clearBeam(); this.f_19804_.m_135381_(DATA_OWNER, Optional.empty());
    }
}
