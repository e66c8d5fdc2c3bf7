/*
 * Wind projectile that, on its first server-side impact, either spawns a GaleVortexEntity at the
 * hit point (pull mode) or knocks nearby living entities away from it (blast mode), and then
 * removes itself. The mode is a synced byte that is set by the shooter constructor and saved with
 * the owner UUID. getOwner resolves that UUID on the server, and the blast uses it to give the
 * shooter a capped self-launch instead of normal knockback. Each server tick emits a trail
 * particle, and a configured lifetime discards charges that never hit anything.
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

/**
 * Wind sphere projectile.
 * <p>
 * On impact it either spawns a vortex that pulls nearby entities toward the
 * impact point
 * (PULL) or radially blasts them away (BLAST).
 */
public class GaleChargeEntity extends ThrowableProjectile {

    // ---------------------------------------------------------------------------------------------------
    // Data
    // ---------------------------------------------------------------------------------------------------

    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData
            .m_135353_(GaleChargeEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Mode values stored in DATA_MODE; m_6532_ treats only this exact value as pull.
     */
    public static final byte MODE_PULL = 0;

    public static final byte MODE_BLAST = 1;

    /**
     * NBT keys for the mode byte and the shooter UUID, written by m_7380_ and read back by
     * m_7378_.
     */
    private static final String TAG_MODE = "GaleMode";
    private static final String TAG_OWNER = "GaleOwner";

    // ---------------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------------

    @Nullable
    private UUID ownerUuid;

    public GaleChargeEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    public GaleChargeEntity(Level level, LivingEntity shooter, byte mode) {
        super(ModEntities.GALE_CHARGE.get(), shooter, level);
        // Only the UUID is kept, not the entity, so the owner is looked up again in getOwner each
        // time it is needed and survives save and reload.
        this.ownerUuid = shooter.m_20148_();
        this.f_19804_.m_135381_(DATA_MODE, mode);
    }

    // ---------------------------------------------------------------------------------------------------
    // Entity lifecycle
    // ---------------------------------------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        // Registers the synced mode with MODE_BLAST as its default, so a charge built by the
        // type-only constructor blasts unless a mode is written later.
        this.f_19804_.m_135372_(DATA_MODE, MODE_BLAST);
    }

    // ---------------------------------------------------------------------------------------------------
    // Mode
    // ---------------------------------------------------------------------------------------------------

    public byte getMode() {
        return this.f_19804_.m_135370_(DATA_MODE);
    }

    // ---------------------------------------------------------------------------------------------------
    // NBT
    // ---------------------------------------------------------------------------------------------------

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(DATA_MODE, tag.m_128445_(TAG_MODE));
        // The owner is only overwritten when the key exists, so a tag without it leaves ownerUuid
        // unchanged.
        if (tag.m_128403_(TAG_OWNER)) {
            this.ownerUuid = tag.m_128342_(TAG_OWNER);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_(TAG_MODE, this.getMode());
        // A charge with no known shooter writes no owner key, which matches the conditional read
        // above.
        if (this.ownerUuid != null) {
            tag.m_128362_(TAG_OWNER, this.ownerUuid);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Networking
    // ---------------------------------------------------------------------------------------------------

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ---------------------------------------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Trail particles are sent from the server only, one wind-blow particle per tick at the
        // charge position with a random size of 1 or 2.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            ColorUtil color = ColorUtil.WHITE;
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindBlow(color, serverLevel.m_213780_().m_216332_(1, 2),
                            serverLevel.m_213780_().m_188501_() * 0.3F),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 1,
                    0.0, 0.0, 0.0, 0.5D);
        }

        // Safety fallback: discard after max lifetime (in case we miss every surface)
        if (this.f_19797_ > Config.GALE_CHARGE.maxLifetime.get()) {
            this.m_146870_();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Impact logic
    // ---------------------------------------------------------------------------------------------------

    @Override
    protected void m_6532_(HitResult result) {
        // Let the base class run its hit handling first
        super.m_6532_(result);

        if (this.m_9236_().f_46443_)
            return; // client side – skip

        // Any mode other than MODE_PULL blasts, so a stray byte such as 5 behaves like MODE_BLAST.
        byte mode = this.getMode();
        Vec3 hitPos = result.m_82450_();

        if (mode == MODE_PULL) {
            this.doPullEffect(hitPos);
        } else {
            this.doBlastEffect(hitPos);
        }

        // Discarding right after the effect makes each charge trigger its pull or blast once.
        this.m_146870_();
    }

    /**
     * super is deliberately not called here or in the block hook, so every hit type goes only
     * through m_6532_.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        // Let the general impact hook handle it – do nothing here.
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // General impact hook handles the behaviour.
    }

    // ---------------------------------------------------------------------------------------------------
    // Effects
    // ---------------------------------------------------------------------------------------------------

    private void doPullEffect(Vec3 center) {
        GaleVortexEntity vortex = new GaleVortexEntity(this.m_9236_(), center.f_82479_, center.f_82480_,
                center.f_82481_);

        this.m_9236_().m_7967_(vortex);
    }

    private void doBlastEffect(Vec3 center) {
        // The cast relies on m_6532_ returning early on the client, since this is only reached
        // from there.
        ServerLevel serverLevel = (ServerLevel) this.m_9236_();
        double radius = Config.GALE_CHARGE.blastRadius.get();
        double strength = Config.GALE_CHARGE.blastStrength.get();

        // The owner's horizontal push is capped at 0.8 times the blast strength, through maxHoriz.
        double hStrength = strength;
        double selfY = Config.GALE_CHARGE.selfPushY.get();

        LivingEntity owner = this.getOwner();

        // The search region is a cube extending radius in every direction, so entities near its
        // corners lie farther than radius from the centre and are still affected.
        for (LivingEntity entity : serverLevel.m_45976_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius))) {

            // The shooter is launched by a set velocity instead of knockback. For example, with
            // the owner 3 blocks east and 4 north, hScale gives 1.8 and 2.4 (magnitude 3.0); with
            // strength 2 the cap is 1.6, so they scale to 0.96 and 1.28.
            if (entity == owner) {

                double hScale = 0.6;
                double maxHoriz = hStrength * 0.8;
                double dx = (entity.m_20185_() - center.f_82479_) * hScale;
                double dz = (entity.m_20189_() - center.f_82481_) * hScale;
                double hMag = Math.sqrt(dx * dx + dz * dz);

                if (hMag > maxHoriz) {
                    dx = (dx / hMag) * maxHoriz;
                    dz = (dz / hMag) * maxHoriz;
                }

                // Adds back 30% of any downward speed, so an owner falling at -1.0 gets +0.3 extra
                // lift; a rising owner gets none.
                double extraUp = Math.max(-entity.m_20184_().f_82480_ * 0.3, 0.0);

                // The velocity is replaced, not added, so any momentum the owner had is discarded
                // in favour of this launch.
                entity.m_20334_(dx, selfY + extraUp, dz);

                entity.f_19864_ = true;
                entity.f_19812_ = true;
                entity.m_6853_(false);
            } else {
                // Every other living entity in the box, the charge included as source, is knocked
                // back with amounts scaled linearly by the configured strength.
                MobUtil.knockBack(entity, this, 2.0 * strength, 0.3 * strength, 2.0 * strength);
            }
        }

        spawnBlastParticles(serverLevel, center, radius);

        // The pitch is randomised between 1.1 and 1.4.
        serverLevel.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.GALE_CHARGE_WIND_BURST.get(), SoundSource.PLAYERS, 0.8F,
                1.1F + (serverLevel.m_213780_().m_188501_() * 0.3F));
    }

    // ---------------------------------------------------------------------------------------------------
    // Particles
    // ---------------------------------------------------------------------------------------------------

    private void spawnBlastParticles(ServerLevel serverLevel, Vec3 center, double radius) {

        ColorUtil color = ColorUtil.WHITE;

        // Eight shockwave rings share one centre, with start rotations 0, 0.125 … 0.875 so they
        // are evenly offset.
        for (int i = 0; i < 8; i++) {
            float startRot = (float) i / 8.0F;
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindShockwave(color, 0.5F, 0.3F, 0.12F, startRot, 30, -1),
                    center.f_82479_,
                    center.f_82480_ + 0.2,
                    center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        // Forty gusts are placed at a random angle and distance up to 0.8 × radius (within 4
        // blocks for radius 5), with vx and vz pointing along the same angle, outward from the
        // centre.
        for (int i = 0; i < 40; i++) {
            double angle = serverLevel.m_213780_().m_188500_() * Math.PI * 2;
            double r = serverLevel.m_213780_().m_188500_() * radius * 0.8;
            double px = center.f_82479_ + Math.cos(angle) * r;
            double pz = center.f_82481_ + Math.sin(angle) * r;
            double vx = Math.cos(angle) * serverLevel.m_213780_().m_188500_() * 0.4;
            double vz = Math.sin(angle) * serverLevel.m_213780_().m_188500_() * 0.4;

            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindBlow(color, serverLevel.m_213780_().m_216332_(1, 3),
                            serverLevel.m_213780_().m_188501_() * 0.5F),
                    px, center.f_82480_ + serverLevel.m_213780_().m_188500_() * 1.2, pz, 1,
                    vx, 0.1 + serverLevel.m_213780_().m_188500_() * 0.3, vz,
                    0.8F);
        }
    }

    /**
     * Returns null on the client, when no UUID is stored, or when the UUID does not resolve to a
     * living entity in this level.
     */
    @Nullable
    public LivingEntity getOwner() {
        if (this.ownerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(this.ownerUuid);
            if (entity instanceof LivingEntity living)
                return living;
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

    /**
     * The base owner query is routed through getOwner, so it shares the same null cases.
     */
    @Nullable
    @Override
    public Entity m_19749_() {
        return this.getOwner();
    }
}
