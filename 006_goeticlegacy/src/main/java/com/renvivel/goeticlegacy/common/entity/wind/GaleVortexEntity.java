/*
 * Short-lived pull field placed where a pull-mode charge lands. Every server tick, it pushes each
 * living entity in a configured cube toward its centre and emits swirling particles. When its tick
 * count reaches LIFETIME, it emits closing shockwave rings and removes itself. A burst sound plays
 * once when it is added to a server level. It keeps no synced or saved state of its own.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Temporary entity that spawns at a PULL-mode GaleCharge impact
 * point.
 * <p>
 * It pulls nearby living entities toward its centre for a short time,
 * spawning swirling wind particles, and releases a shockwave of particles
 * when it expires.
 */
public class GaleVortexEntity extends Entity {

    /**
     * Fixed duration in ticks, independent of the configured pull radius and strength.
     */
    private static final int LIFETIME = 20;

    public GaleVortexEntity(EntityType<?> type, Level level) {

        super((EntityType<? extends GaleVortexEntity>) type, level);

        this.f_19794_ = true;

    }

    public GaleVortexEntity(Level level, double x, double y, double z) {
        super(ModEntities.GALE_VORTEX.get(), level);

        // Positions the vortex at the impact point passed in by GaleChargeEntity.
        this.m_6034_(x, y, z);

        this.f_19794_ = true;

    }

    /**
     * These three overrides are empty because the vortex has no synced fields and writes nothing
     * extra to NBT.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_8119_() {

        super.m_8119_();

        if (this.m_9236_() instanceof ServerLevel serverLevel) {

            double radius = Config.GALE_CHARGE.pullRadius.get();

            double strength = Config.GALE_CHARGE.pullStrength.get();

            Vec3 center = this.m_20182_();

            for (LivingEntity entity : serverLevel.m_45976_(LivingEntity.class,
                    new AABB(center, center).m_82400_(radius))) {

                // Vectors run from the entity to the centre, so the pushes pull inward.
                double dx = center.f_82479_ - entity.m_20185_();

                double dy = center.f_82480_ - entity.m_20186_();

                double dz = center.f_82481_ - entity.m_20189_();

                // Adding 0.1 keeps the division finite for an entity exactly at the centre.
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.1;

                // dx/dist is a direction component, so the push size is about strength/radius
                // whatever the distance. For example, with radius 4 and strength 1, an entity 2
                // blocks east gets x = -2/4/2.1 ≈ -0.24. The vertical pull is halved.
                MobUtil.push(entity, (dx / radius / dist) * strength, (dy / radius / dist) * strength * 0.5,
                        (dz / radius / dist) * strength);
            }

            spawnTickParticles(serverLevel, center, radius);
        }

        // The expiry check runs on both sides, but only the server emits the end rings.
        if (this.f_19797_ >= LIFETIME) {

            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                spawnEndParticles(serverLevel, this.m_20182_(), Config.GALE_CHARGE.pullRadius.get());
            }

            this.m_146870_();
        }
    }

    @Override
    public void onAddedToWorld() {

        // The sound is played from the server so it is heard when the vortex appears.
        super.onAddedToWorld();

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.GALE_CHARGE_WIND_BURST.get(), SoundSource.PLAYERS, 0.6F, 0.8F);
        }

    }

    private void spawnTickParticles(ServerLevel serverLevel, Vec3 center, double radius) {

        ColorUtil color = ColorUtil.WHITE;

        for (int i = 0; i < 6; i++) {

            // tickCount × 0.15 advances the base angle 0.15 of a turn per tick, so the random
            // spread rotates and reads as a swirl.
            double angle = (serverLevel.m_213780_().m_188500_() + f_19797_ * 0.15) * Math.PI * 2;

            double r = serverLevel.m_213780_().m_188500_() * radius * 0.6;

            double px = center.f_82479_ + Math.cos(angle) * r;
            double pz = center.f_82481_ + Math.sin(angle) * r;

            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindBlow(color, serverLevel.m_213780_().m_216332_(1, 2),
                            serverLevel.m_213780_().m_188501_() * 0.3F),
                    px, center.f_82480_ + serverLevel.m_213780_().m_188500_() * 0.8, pz, 1,
                    0.0, 0.0, 0.0, 0.3F);
        }
    }

    private void spawnEndParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        ColorUtil color = ColorUtil.WHITE;

        // Four rings are offset by quarter turns and sized to half the pull radius.
        for (int i = 0; i < 4; i++) {

            float startRot = (float) i / 4.0F;

            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindShockwave(color, (float) radius * 0.5F, 0.4F, -0.03F, startRot, 15,
                            -1),
                    center.f_82479_,
                    center.f_82480_ + 0.2,
                    center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

    }

}
