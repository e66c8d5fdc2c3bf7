/*
 * Implements a thrown wind charge that does nothing on direct contact. On the server, its impact
 * becomes one of two area effects, chosen by a synced mode byte. Pull mode spawns a
 * GaleVortexEntity at the hit point. Any other value pushes every living entity in a box around
 * that point outward, and gives the shooter a capped launch instead. The shooter is kept as a UUID
 * that is saved with the mode and looked up in the server level when needed, and the charge
 * removes itself after one impact or once it outlives the configured lifetime.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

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

public class GaleChargeEntity extends ThrowableProjectile {

    /**
     * Synced mode byte, so clients hold the same value as the server. It defaults to MODE_BLAST,
     * and only MODE_PULL is tested by value.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.m_135353_(
            GaleChargeEntity.class, EntityDataSerializers.f_135027_);

    /** Mode 0: spawns a vortex that pulls nearby entities toward the impact point. */
    public static final byte MODE_PULL = 0;
    /** Mode 1: blast all nearby entities outward. */
    public static final byte MODE_BLAST = 1;

    /**
     * Save keys; renaming either one stops existing saved charges from restoring their mode or
     * owner.
     */
    private static final String TAG_MODE = "GaleMode";
    private static final String TAG_OWNER = "GaleOwner";

    /**
     * Only the UUID is stored, and getOwner resolves it on each call. It stays null for charges
     * built with the first constructor until a saved tag supplies one.
     */
    @Nullable
    private UUID ownerUuid;

    public GaleChargeEntity(EntityType<? extends ThrowableProjectile> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = false;
    }

    /**
     * The mode is set after super has registered DATA_MODE with its blast default, so the given
     * mode replaces that default.
     */
    public GaleChargeEntity(Level level, LivingEntity shooter, byte mode) {
        super(ModEntities.GALE_CHARGE.get(), shooter, level);
        this.ownerUuid = shooter.m_20148_();
        this.f_19804_.m_135381_(DATA_MODE, mode);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_MODE, MODE_BLAST);
    }

    public byte getMode() {
        return this.f_19804_.m_135370_(DATA_MODE);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without GaleMode reads as 0, which is MODE_PULL. The owner is only replaced when
        // its key is present.
        this.f_19804_.m_135381_(DATA_MODE, tag.m_128445_(TAG_MODE));
        if (tag.m_128403_(TAG_OWNER)) {
            this.ownerUuid = tag.m_128342_(TAG_OWNER);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_(TAG_MODE, this.getMode());
        if (this.ownerUuid != null) {
            tag.m_128362_(TAG_OWNER, this.ownerUuid);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Spawn trailing particles
            ColorUtil color = ColorUtil.WHITE;
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindBlow(color, serverLevel.m_213780_().m_216332_(1, 2),
                            serverLevel.m_213780_().m_188501_() * 0.3f),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    1, 0, 0, 0, 0.5);
        }

        // Auto-remove after max lifetime
        if (this.f_19797_ > Config.GALE_CHARGE.maxLifetime.get()) {
            // The comparison is strictly greater-than, so a charge still exists on the tick where
            // its counter equals the configured maximum.
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Clients stop here after the parent handling, so the effect and the removal only run on
        // the server. doBlastEffect relies on this for its ServerLevel cast.
        if (this.m_9236_().f_46443_) return;

        byte mode = this.getMode();
        Vec3 impactPos = result.m_82450_();

        // Every mode other than MODE_PULL, including unexpected values, takes the blast branch.
        if (mode == MODE_PULL) {
            doPullEffect(impactPos);
        } else {
            doBlastEffect(impactPos);
        }

        // Removing right after the effect means each charge applies its effect once.
        this.m_146870_();
    }

    // Override onHitEntity and onHitBlock as no-ops
    // to prevent vanilla projectile damage
    @Override
    protected void m_5790_(EntityHitResult result) {
        // No direct hit damage; the effect is handled in onHit via area effect
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // No block interaction
    }

    /**
     * Pull effect: spawns a GaleVortex entity at the impact point
     * to pull all nearby entities inward.
     */
    private void doPullEffect(Vec3 center) {
        // The vortex starts at the exact impact point and does the pulling itself over its own
        // lifetime.
        GaleVortexEntity vortex = new GaleVortexEntity(this.m_9236_(), center.f_82479_, center.f_82480_, center.f_82481_);
        this.m_9236_().m_7967_(vortex);
    }

    /**
     * Blast effect: pushes all nearby entities outward from the impact
     * point. The charge's owner instead gets a directly set velocity
     * with a vertical lift, so they are thrown into the air.
     */
    private void doBlastEffect(Vec3 center) {
        ServerLevel serverLevel = (ServerLevel) this.m_9236_();
        double maxR = Config.GALE_CHARGE.blastRadius.get();
        double strength = Config.GALE_CHARGE.blastStrength.get();
        double selfPushY = Config.GALE_CHARGE.selfPushY.get();
        // Null when the shooter can't be found or isn't living. In that case no target matches the
        // owner branch, and everyone gets the normal knockback.
        LivingEntity owner = this.getOwner();

        // The search area is a cube of half-width maxR rather than a sphere. Entities near its
        // corners, up to about 1.73 times maxR away, are still hit, and so is the shooter if
        // inside.
        for (LivingEntity target : serverLevel.m_45976_(
                LivingEntity.class,
                new AABB(center, center).m_82400_(maxR))) {

            // The owner is matched by identity. Everyone else gets knockback whose three arguments
            // scale with strength; for example, a strength of 1.5 gives 3.0, 0.45 and 3.0.
            if (target == owner) {
                // Self-cast — apply a directly computed velocity.
                // Horizontal push is capped at 0.8 x strength. Vertical
                // is the `selfPushY` config plus a share of any current
                // downward velocity, so falling users still get a lift.
                double dx = (target.m_20185_() - center.f_82479_) * 0.6;
                double dz = (target.m_20189_() - center.f_82481_) * 0.6;
                double horizMax = strength * 0.8;
                double horizMag = Math.sqrt(dx * dx + dz * dz);
                // Example with strength 1.0: an owner 2 blocks east gives dx 1.2, which exceeds
                // the 0.8 cap and is scaled down to 0.8 while dz stays 0. An owner 1 block east
                // keeps dx at 0.6.
                if (horizMag > horizMax) {
                    dx = (dx / horizMag) * horizMax;
                    dz = (dz / horizMag) * horizMax;
                }
                // Only downward speed adds lift. Falling at -0.5 adds 0.15 to selfPushY, while a
                // rising target gives a negative product that max clamps to 0.
                double extraUp = Math.max(-target.m_20184_().f_82480_ * 0.3, 0.0);
                target.m_20334_(dx, selfPushY + extraUp, dz);
                target.f_19864_ = true;
                target.f_19812_ = true;
                target.m_6853_(false);
            } else {
                // Anyone else — standard Goety knockBack + Y pushback.
                MobUtil.knockBack(target, this, 2.0D * strength, 0.3D * strength, 2.0D * strength);
            }
        }

        spawnBlastParticles(serverLevel, center, maxR);

        // Blast sound
        serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.GALE_CHARGE_WIND_BURST.get(), SoundSource.PLAYERS,
                0.8f, 1.1f + serverLevel.m_213780_().m_188501_() * 0.3f);
    }

    /**
     * Blast particles: shockwave ring + wind blow outward.
     */
    private void spawnBlastParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        ColorUtil color = ColorUtil.WHITE;

        // Expanding shockwave ring
        for (int i = 0; i < 8; i++) {
            // i/8 gives eight evenly spaced start angles: 0, 0.125, and so on up to 0.875 of a
            // turn.
            float startAngle = (float) (i / 8.0);
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindShockwave(color, 0.5f, 0.3f, 0.12f, startAngle, 30, -1),
                    center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    1, 0, 0, 0, 0);
        }

        // Outward wind burst
        for (int i = 0; i < 40; i++) {
            // Each burst particle gets a random angle and a distance of up to 0.8 of the radius.
            // Its dx and dz reuse that angle, so its motion points away from the center at a
            // random speed of up to 0.4.
            double theta = serverLevel.m_213780_().m_188500_() * Math.PI * 2;
            double r = serverLevel.m_213780_().m_188500_() * radius * 0.8;
            double px = center.f_82479_ + Math.cos(theta) * r;
            double pz = center.f_82481_ + Math.sin(theta) * r;
            double dx = Math.cos(theta) * serverLevel.m_213780_().m_188500_() * 0.4;
            double dz = Math.sin(theta) * serverLevel.m_213780_().m_188500_() * 0.4;
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindBlow(color, serverLevel.m_213780_().m_216332_(1, 3),
                            serverLevel.m_213780_().m_188501_() * 0.5f),
                    px, center.f_82480_ + serverLevel.m_213780_().m_188500_() * 1.2,
                    pz, 1, dx, 0.1 + serverLevel.m_213780_().m_188500_() * 0.3, dz, 0.8f);
        }
    }

    @Nullable
    public LivingEntity getOwner() {
        // On the client this always returns null, since only a ServerLevel can do the lookup. A
        // found entity that isn't living also yields null.
        if (this.ownerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            Entity e = serverLevel.m_8791_(this.ownerUuid);
            if (e instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }
        return null;
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Nullable
    @Override
    public Entity m_19749_() {
        // The parent owner accessor goes through the same UUID lookup, so it too gives null on the
        // client.
        return this.getOwner();
    }
}
