package com.renvivel.goeticlegacy.common.entity.wind;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateGeometry;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The server-side "judgement cut" entity for Gale's Wake Step 5.
 *
 * <p>Carries a snapshot of the cast's geometry (origin position,
 * normalized look vector, spawn game time) and the frozen per-cut
 * damage. The look vector and spawn time are synced to clients;
 * {@link #cut()} rebuilds the cut geometry from them. The entity
 * removes itself once it is {@link #LIFETIME_TICKS} ticks old.</p>
 */
public final class GalesWakeRiftEntity extends Entity {

    /** Total lifetime in ticks. */
    public static final int LIFETIME_TICKS = 16;

    /** Spawn-tick suction switch; off, kept together with {@link #PULL_RANGE}. */
    private static final boolean LEGACY_SUCTION_ENABLED = false;

    /** Re-sweep cadence in ticks. */
    private static final int HIT_INTERVAL = 4;

    private static final int DAMAGE_START = 16;

    /** Range for the spawn-tick suction. */
    private static final double PULL_RANGE = 4.0;

    private static final double HIT_WIDTH = 0.75;

    private static final EntityDataAccessor<Float> LOOK_X = SynchedEntityData.m_135353_(
            GalesWakeRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOOK_Y = SynchedEntityData.m_135353_(
            GalesWakeRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOOK_Z = SynchedEntityData.m_135353_(
            GalesWakeRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.m_135353_(
            GalesWakeRiftEntity.class, EntityDataSerializers.f_244073_);

    /** Owner ID — kept server-side only, not synced to client. */
    private UUID ownerId;
    /** Frozen per-cut damage, captured in {@link #configure} from the given attack damage. */
    private float hitDamage;

    public GalesWakeRiftEntity(EntityType<? extends GalesWakeRiftEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Server-only bootstrap: places the rift and snapshots the cast.
     */
    public void configure(ServerPlayer owner, Vec3 originPos, Vec3 lookVec, float playerAttackDamage) {
        this.m_146884_(originPos);
        // The look vector is normalized here and again in look(), because storing each component
        // as a float can shift the length slightly.
        Vec3 unitLook = lookVec.m_82541_();
        this.f_19804_.m_135381_(LOOK_X, (float) unitLook.f_82479_);
        this.f_19804_.m_135381_(LOOK_Y, (float) unitLook.f_82480_);
        this.f_19804_.m_135381_(LOOK_Z, (float) unitLook.f_82481_);
        // BORN records level game time, so the age can be computed from synced data rather than
        // from a per-entity counter.
        this.f_19804_.m_135381_(BORN, this.m_9236_().m_46467_());
        this.ownerId = owner.m_20148_();
        // Sub-cut damage: 12% of the attack damage, clamped to
        // [0.5, 1024]; non-finite input falls back to 0.5.
        this.hitDamage = Float.isFinite(playerAttackDamage)
                ? Math.max(0.5F, Math.min(playerAttackDamage * 0.12F, 1024.0F))
                : 0.5F;
    }

    public Vec3 look() {
        return new Vec3(
                this.f_19804_.m_135370_(LOOK_X),
                this.f_19804_.m_135370_(LOOK_Y),
                this.f_19804_.m_135370_(LOOK_Z)).m_82541_();
    }

    public long born() {
        return this.f_19804_.m_135370_(BORN);
    }

    /**
     * Rebuilds the cut geometry from the entity's position and
     * look direction.
     */
    public GalesWakeUltimateGeometry cut() {
        return GalesWakeUltimateGeometry.from(this.m_20182_(), look());
    }

    @Override
    protected void m_8097_() {
        // The defaults are a +Z look and BORN 0. A rift never passed to configure therefore has an
        // age equal to the whole game time, and is removed the first time the server checks it.
        this.f_19804_.m_135372_(LOOK_X, 0.0f);
        this.f_19804_.m_135372_(LOOK_Y, 0.0f);
        this.f_19804_.m_135372_(LOOK_Z, 1.0f);
        this.f_19804_.m_135372_(BORN, 0L);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        long age = server.m_46467_() - born();
        // Ages 0 through 15 survive, which gives 16 ticks. A negative age, meaning BORN is ahead
        // of the level's game time, also removes the rift.
        if (age < 0L || age >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    /** NBT restore + sync mirror — keep field names identical. */
    @Override
    protected void m_7378_(CompoundTag tag) {
        // The owner is optional when loading. Without a saved UUID, ownerId stays null and nothing
        // is written for it on save.
        if (tag.m_128403_("Owner")) {
            this.ownerId = tag.m_128342_("Owner");
        }
        this.f_19804_.m_135381_(LOOK_X, tag.m_128457_("LookX"));
        this.f_19804_.m_135381_(LOOK_Y, tag.m_128457_("LookY"));
        this.f_19804_.m_135381_(LOOK_Z, tag.m_128457_("LookZ"));
        this.f_19804_.m_135381_(BORN, tag.m_128454_("Born"));
        // HitDamage is read back as stored, without the clamp that configure applies.
        this.hitDamage = tag.m_128457_("HitDamage");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
        tag.m_128350_("LookX", this.f_19804_.m_135370_(LOOK_X));
        tag.m_128350_("LookY", this.f_19804_.m_135370_(LOOK_Y));
        tag.m_128350_("LookZ", this.f_19804_.m_135370_(LOOK_Z));
        tag.m_128356_("Born", born());
        tag.m_128350_("HitDamage", this.hitDamage);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static boolean isTargetable(LivingEntity target) {
        return target.m_6084_() && target.m_6097_() && !target.m_5833_();
    }
}
