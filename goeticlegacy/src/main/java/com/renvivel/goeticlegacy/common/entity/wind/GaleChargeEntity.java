package com.renvivel.goeticlegacy.common.entity.wind;

import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;
import com.renvivel.goeticlegacy.common.particle.WindShockwaveParticleOption;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The projectile variant of the gale charge.
 * <p>
 * On impact it executes one of two effects based on {@link #getMode()}; after
 * {@value #MAX_LIFETIME} ticks without a hit it is simply discarded:
 * <ul>
 *   <li>{@link #MODE_PULL} — spawns a {@link GaleVortexEntity} at the impact point.</li>
 *   <li>{@link #MODE_BLAST} — blasts all nearby entities outward and launches the owner upward.</li>
 * </ul>
 * Mode is stored in synced entity data.
 */
public class GaleChargeEntity extends ThrowableProjectile {

    /**
     * Speed constant for this charge; the constructors shown do not apply it.
     */
    public static final double SPEED = 1.5;
    /** Ticks before the projectile self-destructs if it hasn't hit anything. */
    public static final int MAX_LIFETIME = 40;

    /**
     * Synced byte mode. Only MODE_PULL selects the vortex; every other value, including unknown
     * ones, runs the blast.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.m_135353_(GaleChargeEntity.class, EntityDataSerializers.f_135027_);

    /** Mode byte: spawn a GaleVortexEntity at the impact point. */
    public static final byte MODE_PULL   = 0;
    /** Mode byte: blast nearby entities and launch the owner upward. */
    public static final byte MODE_BLAST  = 1;

    private static final String TAG_MODE  = "GaleMode";
    private static final String TAG_OWNER = "GaleOwner";

    /** UUID of the entity that fired this charge; null if none was recorded. */
    @Nullable
    private UUID ownerUuid;

    /** Constructor used by the entity type factory. */
    public GaleChargeEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    /**
     * Creates a charge fired by {@code shooter}.
     *
     * @param level   The level.
     * @param shooter The entity that fired the projectile.
     * @param mode    {@link #MODE_PULL} or {@link #MODE_BLAST}.
     */
    public GaleChargeEntity(Level level, LivingEntity shooter, byte mode) {
        super(ModEntities.GALE_CHARGE.get(), shooter, level);
        // The owner is kept only as a UUID and looked up again each time through getOwner, which
        // finds it only on a ServerLevel.
        this.ownerUuid = shooter.m_20148_();
        this.f_19804_.m_135381_(DATA_MODE, mode);
    }

    @Override
    protected void m_8097_() {
        // A charge made by the factory constructor and never given a mode defaults to MODE_BLAST.
        this.f_19804_.m_135372_(DATA_MODE, MODE_BLAST);
    }

    /** Returns the effect mode set at launch time ({@link #MODE_PULL} or {@link #MODE_BLAST}). */
    public byte getMode() {
        return this.f_19804_.m_135370_(DATA_MODE);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag with no GaleMode entry reads as 0, which is MODE_PULL, not the MODE_BLAST default.
        this.f_19804_.m_135381_(DATA_MODE, tag.m_128445_(TAG_MODE));
        // The owner is overwritten only when the tag holds one, so a charge saved without an owner
        // keeps a null ownerUuid.
        if (tag.m_128403_(TAG_OWNER)) {
            this.ownerUuid = tag.m_128342_(TAG_OWNER);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_(TAG_MODE, getMode());
        if (this.ownerUuid != null) tag.m_128362_(TAG_OWNER, this.ownerUuid);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Particles are spawned only from the server level, one per tick at the charge's position.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            ColorUtil color = ColorUtil.WHITE;
            serverLevel.m_8767_(
                new WindBlowParticleOption(
                    color.red(), color.green(), color.blue(),
                    serverLevel.m_213780_().m_216332_(1, 2),
                    serverLevel.m_213780_().m_188501_() * 0.3F
                ),
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                1, 0, 0, 0, 0.5
            );
        }

        // The check runs after the parent tick, so a hit in the same tick is handled first. With
        // "greater than" the charge lasts until its age reaches 41.
        if (this.f_19797_ > MAX_LIFETIME) {
            this.m_146870_();
        }
    }

    /** Executes the appropriate effect (pull or blast) at the impact point, then discards the entity. */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Effects run only on the server. doBlastEffect casts the level to ServerLevel and depends
        // on this return.
        if (this.m_9236_().f_46443_) return;

        byte mode = getMode();
        Vec3 hitPos = result.m_82450_();

        if (mode == MODE_PULL) {
            doPullEffect(hitPos);
        } else {
            doBlastEffect(hitPos);
        }

        // The charge is discarded after either effect, so it triggers at most once.
        this.m_146870_();
    }

    /**
     * No entity-specific effect; the mode effect is triggered via {@link #m_6532_}.
     *
     * @param result Unused.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {}

    /**
     * No block-specific effect; the mode effect is triggered via {@link #m_6532_}.
     *
     * @param result Unused.
     */
    @Override
    protected void m_8060_(BlockHitResult result) {}

    /** Spawns a {@link GaleVortexEntity} at {@code center} for the vortex pull effect. */
    private void doPullEffect(Vec3 center) {
        GaleVortexEntity vortex = new GaleVortexEntity(
            this.m_9236_(), center.f_82479_, center.f_82480_, center.f_82481_);
        this.m_9236_().m_7967_(vortex);
    }

    /** Pushes entities outward from {@code center} and launches the owner upward. */
    private void doBlastEffect(Vec3 center) {
        ServerLevel serverLevel = (ServerLevel) this.m_9236_();
        double radius = Config.read(Config.ITEMS.galeCharge.blastRadius);
        double strength = Config.read(Config.ITEMS.galeCharge.blastStrength);
        double selfY = Config.read(Config.ITEMS.galeCharge.selfPushY);
        LivingEntity owner = getOwner();

        // The search box is a cube with half-width radius, so entities in its corners up to radius
        // * sqrt(3) away are included. The owner is in this list too.
        List<LivingEntity> nearby = serverLevel.m_45976_(
            LivingEntity.class,
            new AABB(center, center).m_82400_(radius)
        );

        for (LivingEntity entity : nearby) {
            // Owner matching is by identity. When getOwner returns null, nothing matches and every
            // entity gets the normal knockback.
            if (entity == owner) {
                // Push the owner away horizontally (capped) and set a configured upward velocity
                double hScale = 0.6;
                // Example: with strength 1.0 and the owner 3 blocks east of the centre, dx = 3 *
                // 0.6 = 1.8, which is capped to 0.8.
                double maxHoriz = strength * 0.8;
                double dx = (entity.m_20185_() - center.f_82479_) * hScale;
                double dz = (entity.m_20189_() - center.f_82481_) * hScale;

                // Normalize horizontal component to cap it
                double hMag = Math.sqrt(dx * dx + dz * dz);
                // An owner exactly at the centre has hMag 0. With a non-negative strength, 0 never
                // exceeds the cap, so there is no division by zero.
                if (hMag > maxHoriz) {
                    dx = (dx / hMag) * maxHoriz;
                    dz = (dz / hMag) * maxHoriz;
                }

                // Add extra lift proportional to the current downward velocity
                double currentVy = entity.m_20184_().f_82480_;
                // Extra lift applies only while falling. A vertical speed of -1.0 adds 0.3; rising
                // or standing adds nothing.
                double extraUp = Math.max(-currentVy * 0.3, 0.0);

                // The owner's velocity is replaced, not added to, so earlier momentum is dropped.
                entity.m_20334_(dx, selfY + extraUp, dz);
                entity.f_19864_ = true;
                entity.f_19812_ = true;
                entity.m_6853_(false); // clear onGround
            } else {
                // Other entities are knocked back in proportion to strength. With strength 1.0 the
                // arguments are 2.0, 0.3 and 2.0.
                MobUtil.knockBack(entity, this, 2.0 * strength, 0.3 * strength, 2.0 * strength);
            }
        }

        spawnBlastParticles(serverLevel, center, radius);

        // Pitch varies between 1.1 and 1.4.
        serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.GALE_CHARGE_WIND_BURST.get(), SoundSource.PLAYERS,
                0.8F, 1.1F + serverLevel.m_213780_().m_188501_() * 0.3F);
    }

    /**
     * Spawns shockwave ring particles and a burst of wind particles at the blast point.
     *
     * @param serverLevel The server-side level.
     * @param center      Centre of the blast.
     * @param radius      Blast radius, used to scatter particles across the affected area.
     */
    private void spawnBlastParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        ColorUtil color = ColorUtil.WHITE;

        for (int i = 0; i < 8; i++) {
            // startRot steps by 0.125 (0, 0.125 … 0.875), so the eight rings are spread evenly
            // around one turn.
            float startRot = i / 8.0f;
            serverLevel.m_8767_(
                new WindShockwaveParticleOption(
                    color.red(), color.green(), color.blue(),
                    0.5F, 0.3F, 0.12F,
                    startRot, 30, -1
                ),
                center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                1, 0, 0, 0, 0
            );
        }

        for (int i = 0; i < 40; i++) {
            double angle = serverLevel.m_213780_().m_188500_() * Math.PI * 2.0;
            // Scatter distance is uniform up to 0.8 * radius, so particles cluster more densely
            // near the centre.
            double r = serverLevel.m_213780_().m_188500_() * radius * 0.8;
            double px = center.f_82479_ + Math.cos(angle) * r;
            double pz = center.f_82481_ + Math.sin(angle) * r;
            // Velocity follows the same angle as the offset, so particles move outward from the
            // centre.
            double vx = Math.cos(angle) * serverLevel.m_213780_().m_188500_() * 0.4;
            double vz = Math.sin(angle) * serverLevel.m_213780_().m_188500_() * 0.4;
            serverLevel.m_8767_(
                new WindBlowParticleOption(
                    color.red(), color.green(), color.blue(),
                    serverLevel.m_213780_().m_216332_(1, 3),
                    serverLevel.m_213780_().m_188501_() * 0.5F
                ),
                px, center.f_82480_ + serverLevel.m_213780_().m_188500_() * 1.2, pz,
                1, vx, 0.1 + serverLevel.m_213780_().m_188500_() * 0.3, vz, 0.8F
            );
        }
    }

    /**
     * Resolves the owner entity from the stored UUID on the server.
     *
     * @return The owning {@link LivingEntity}, or {@code null} if unavailable.
     */
    @Nullable
    public LivingEntity getOwner() {
        // Always returns null on the client, so m_19749_ is null there too.
        if (this.ownerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            net.minecraft.world.entity.Entity entity = serverLevel.m_8791_(this.ownerUuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    @javax.annotation.Nullable
    public net.minecraft.world.entity.Entity m_19749_() {
        // Owner lookup goes through the stored UUID, not the parent's owner field.
        return this.getOwner();
    }
}
