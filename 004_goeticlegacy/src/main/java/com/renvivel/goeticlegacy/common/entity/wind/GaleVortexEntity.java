/*
 * Implements a short-lived stationary entity that pulls every living entity in a box around its
 * position toward it on each server tick. Each tick it reads the pull radius and strength from
 * config, pushes each target, and sends swirl particles. Once its tick counter reaches LIFETIME,
 * it sends a closing shockwave ring and removes itself. A sound plays once when it is added to a
 * server level, and it saves and syncs no state of its own.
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
 * A stationary entity that pulls nearby entities toward its center,
 * then self-destructs after {@link #LIFETIME} ticks.
 *
 * Used by the Gale Charge "pull" mode.
 */
public class GaleVortexEntity extends Entity {

    private static final int LIFETIME = 20;

    public GaleVortexEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    /**
     * GaleChargeEntity uses this to place the vortex at an impact point.
     */
    public GaleVortexEntity(Level level, double x, double y, double z) {
        super(ModEntities.GALE_VORTEX.get(), level);
        this.m_6034_(x, y, z);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Nothing is saved, so a reloaded vortex has no extra state to restore.
     */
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

        // Once summoned, it only pulls in, never hits anything.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // The vortex pulls entities in every tick for its
            // whole lifetime.
            double radius = Config.GALE_CHARGE.pullRadius.get();
            double pullStrength = Config.GALE_CHARGE.pullStrength.get();
            Vec3 center = this.m_20182_();

            // As with the blast, the search area is a cube of half-width radius rather than a
            // sphere.
            for (LivingEntity target : serverLevel.m_45976_(
                    LivingEntity.class,
                    new AABB(center, center).m_82400_(radius))) {
                // Vector from the target to the center. Its y part is later halved, so the pull is
                // mostly horizontal.
                double dx = center.f_82479_ - target.m_20185_();
                double dy = center.f_82480_ - target.m_20186_();
                double dz = center.f_82481_ - target.m_20189_();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double pull = pullStrength;
                // Normalize direction and scale
                dist = dist + 0.1;
                // Dividing by dist turns the offset into roughly a unit direction, so the push is
                // about pullStrength/radius at any distance. Example: with radius 5 and strength
                // 1, a target 2 blocks away horizontally gets 2/5/2.1, about 0.19 toward the
                // center.
                dx = dx / radius / dist * pull;
                dy = dy / radius / dist * pull * 0.5;
                dz = dz / radius / dist * pull;
                MobUtil.push(target, dx, dy, dz);
            }

            // Spawn swirling particles
            spawnTickParticles(serverLevel, center, radius);
        }

        // Self-destruct after lifetime
        if (this.f_19797_ >= LIFETIME) {
            // The lifetime check uses >= and runs on both sides. The closing ring is only sent
            // from the server, sized from the pull radius read from config at that moment.
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                spawnEndParticles(serverLevel, this.m_20182_(), Config.GALE_CHARGE.pullRadius.get());
            }
            this.m_146870_();
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Spawn sound on the server
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Plays the burst sound once as the entity joins a server level, at a lower pitch and
            // volume than the charge's blast.
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.GALE_CHARGE_WIND_BURST.get(),
                    SoundSource.PLAYERS, 0.6f, 0.8f);
        }
    }

    private void spawnTickParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        ColorUtil color = ColorUtil.WHITE;
        for (int i = 0; i < 6; i++) {
            // Each of the six particles gets a random angle plus a 0.15-turn offset per tick, a
            // random distance of up to 0.6 of the radius, and a height of up to 0.8 above the
            // center.
            double theta = (serverLevel.m_213780_().m_188500_() + this.f_19797_ * 0.15) * Math.PI * 2;
            double r = serverLevel.m_213780_().m_188500_() * radius * 0.6;
            double px = center.f_82479_ + Math.cos(theta) * r;
            double pz = center.f_82481_ + Math.sin(theta) * r;
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindBlow(color, serverLevel.m_213780_().m_216332_(1, 2),
                            serverLevel.m_213780_().m_188501_() * 0.3f),
                    px, center.f_82480_ + serverLevel.m_213780_().m_188500_() * 0.8, pz,
                    1, 0, 0, 0, 0.3f);
        }
    }

    private void spawnEndParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        // Brief burst when the vortex disappears
        ColorUtil color = ColorUtil.WHITE;
        for (int i = 0; i < 4; i++) {
            // Four shockwaves start at 0, 0.25, 0.5 and 0.75 of a turn, each sized at half the
            // pull radius.
            float startAngle = (float) (i / 4.0);
            serverLevel.m_8767_(
                    GoetyParticleHelper.createWindShockwave(color, (float) radius * 0.5f, 0.4f, -0.03f, startAngle, 15, -1),
                    center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    1, 0, 0, 0, 0);
        }
    }
}
