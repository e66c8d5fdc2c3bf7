package com.renvivel.goeticlegacy.common.entity.wind;

import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;
import com.renvivel.goeticlegacy.common.particle.WindShockwaveParticleOption;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Entity spawned at the impact point when a {@link GaleChargeEntity} in
 * {@link GaleChargeEntity#MODE_PULL} mode hits something.
 *
 * Every server tick it draws all {@link net.minecraft.world.entity.LivingEntity} instances
 * within the configured pull radius toward its centre, scaled by distance.
 * After {@value #LIFETIME} ticks it spawns a shockwave ring and discards itself.
 */
public class GaleVortexEntity extends Entity {

    /**
     * Age limit in ticks. The tick that reaches 20 still pulls before the vortex is discarded.
     */
    private static final int LIFETIME = 20;

    /** Constructor used by the entity type factory. */
    public GaleVortexEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Both constructors set this flag, so spawned and factory-built vortices behave the same.
        this.f_19794_ = true;
    }

    /**
     * Creates a vortex at the given position.
     *
     * @param level The level to spawn into.
     * @param x     Spawn X coordinate.
     * @param y     Spawn Y coordinate.
     * @param z     Spawn Z coordinate.
     */
    public GaleVortexEntity(Level level, double x, double y, double z) {
        super(ModEntities.GALE_VORTEX.get(), level);
        this.m_6034_(x, y, z);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {}

    /**
     * Nothing is saved or loaded.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Applies inward pull to nearby entities and drives the particle effect each tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            double radius = Config.read(Config.ITEMS.galeCharge.pullRadius);
            double strength = Config.read(Config.ITEMS.galeCharge.pullStrength);
            Vec3 center = this.m_20182_();
            // The same cube search as the blast is used, and the thrower is not excluded, so the
            // thrower is pulled as well.
            List<LivingEntity> targets = serverLevel.m_45976_(
                    LivingEntity.class,
                    new AABB(center, center).m_82400_(radius)
            );

            for (LivingEntity entity : targets) {
                double dx = center.f_82479_ - entity.m_20185_();
                double dy = center.f_82480_ - entity.m_20186_();
                double dz = center.f_82481_ - entity.m_20189_();
                // The 0.1 keeps dist above zero at the centre. Because each component is divided
                // by dist, the horizontal push stays about strength / radius at any distance and
                // only shrinks very close in. Example: radius 5, strength 1, entity 4 blocks along
                // x gives 4 / 5 / 4.1 ≈ 0.195.
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.1;
                // The vertical pull is halved relative to the horizontal.
                MobUtil.push(entity,
                        dx / radius / dist * strength,
                        dy / radius / dist * strength * 0.5,
                        dz / radius / dist * strength
                );
            }
            spawnTickParticles(serverLevel, center, radius);

        }

        if (this.f_19797_ >= LIFETIME) {
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                // pullRadius is read again here, so the ring size follows the current config
                // value.
                spawnEndParticles(serverLevel, this.m_20182_(), Config.read(Config.ITEMS.galeCharge.pullRadius));
            }
            this.m_146870_();
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // The burst sound plays once, when the vortex is added on the server.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(
                    null,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    com.renvivel.goeticlegacy.registries.ModSounds.GALE_CHARGE_WIND_BURST.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 0.8F
            );
        }
    }

    /**
     * Spawns swirling wind particles each tick representing the active vortex.
     *
     * @param serverLevel The server-side level.
     * @param center      Vortex centre.
     * @param radius      Pull radius; used to scatter particles across the affected area.
     */
    private void spawnTickParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        ColorUtil color = ColorUtil.WHITE;
        for (int i = 0; i < 6; i++) {
            double angle = (serverLevel.m_213780_().m_188500_()
                    + this.f_19797_ * 0.15) * Math.PI * 2.0;
            // Particles are scattered uniformly up to 0.6 * radius from the centre, with no
            // velocity.
            double r = serverLevel.m_213780_().m_188500_() * radius * 0.6;
            double px = center.f_82479_ + Math.cos(angle) * r;
            double pz = center.f_82481_ + Math.sin(angle) * r;

            serverLevel.m_8767_(
                    new WindBlowParticleOption(
                            color.red(), color.green(), color.blue(),
                            serverLevel.m_213780_().m_216332_(1, 2),
                            serverLevel.m_213780_().m_188501_() * 0.3F
                    ),
                    px,
                    center.f_82480_ + serverLevel.m_213780_().m_188500_() * 0.8,
                    pz,
                    1,
                    0.0, 0.0, 0.0,
                    0.3F
            );
        }
    }

    /**
     * Spawns a shockwave ring when the vortex expires.
     *
     * @param serverLevel The server-side level.
     * @param center      Vortex centre.
     * @param radius      Pull radius.
     */
    private void spawnEndParticles(ServerLevel serverLevel, Vec3 center, double radius) {
        ColorUtil color = ColorUtil.WHITE;

        for (int i = 0; i < 4; i++) {
            // startRot takes the values 0, 0.25, 0.5 and 0.75, so the four rings are evenly
            // offset. Ring size is half the pull radius.
            float startRot = i / 4.0f;
            serverLevel.m_8767_(
                    new WindShockwaveParticleOption(
                            color.red(), color.green(), color.blue(),
                            (float) radius * 0.5F,
                            0.4F,
                            -0.03F,
                            startRot,
                            15,
                            -1
                    ),
                    center.f_82479_,
                    center.f_82480_ + 0.2,
                    center.f_82481_,
                    1,
                    0.0, 0.0, 0.0, 0.0
            );
        }
    }
}
