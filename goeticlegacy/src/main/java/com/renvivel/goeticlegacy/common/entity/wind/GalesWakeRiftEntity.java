/*
 * A stationary, gravity-free rift that, for LIFETIME_TICKS of world game time after it is
 * configured, pulls living targets within 3.5 blocks of its position toward itself and hurts them
 * every fifth tick on behalf of the player who cast it. Its look direction and creation time are
 * synced entity data, so clients can rebuild pose() and cut() from position and look alone; the
 * owner UUID stays on the server and is kept in NBT. configureImpact must run before the rift
 * ticks, otherwise BORN keeps its default 0, age equals the whole game time and the rift is
 * discarded on its first server tick once that exceeds 200.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeRiftPose;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GalesWakeRiftEntity extends Entity {
    /**
     * Counted in world game time, not the entity's own tick count; at 20 ticks per second this is
     * ten seconds.
     */
    public static final int LIFETIME_TICKS = 200;
    /**
     * The look direction is synced as three separate floats; together with BORN it lets clients
     * work out pose and age without the owner.
     */
    private static final EntityDataAccessor<Float> LOOK_X = SynchedEntityData.m_135353_(GalesWakeRiftEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOOK_Y = SynchedEntityData.m_135353_(GalesWakeRiftEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOOK_Z = SynchedEntityData.m_135353_(GalesWakeRiftEntity.class,
            EntityDataSerializers.f_135029_);
    /**
     * World game time at configureImpact; age in the server tick is measured from this value.
     */
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.m_135353_(GalesWakeRiftEntity.class,
            EntityDataSerializers.f_244073_);
    /**
     * Server-only and never synced; while it is null the rift does nothing but expire.
     */
    private UUID owner;

    public GalesWakeRiftEntity(EntityType<? extends GalesWakeRiftEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public void configureImpact(Vec3 impact, Vec3 look) {
        this.m_146884_(impact);
        Vec3 direction = look.m_82541_();
        this.f_19804_.m_135381_(LOOK_X, (float) direction.f_82479_);
        this.f_19804_.m_135381_(LOOK_Y, (float) direction.f_82480_);
        this.f_19804_.m_135381_(LOOK_Z, (float) direction.f_82481_);
        this.f_19804_.m_135381_(BORN, this.m_9236_().m_46467_());
    }

    /**
     * Only this overload binds a caster, and without one the tick loop never pulls or damages
     * anything.
     */
    public void configureImpact(Vec3 impact, Vec3 look, ServerPlayer owner) {
        this.configureImpact(impact, look);
        this.owner = owner.m_20148_();
    }

    /**
     * Normalised again because the components have passed through float sync or NBT and may no
     * longer have length one.
     */
    public Vec3 look() {
        return new Vec3(this.f_19804_.m_135370_(LOOK_X), this.f_19804_.m_135370_(LOOK_Y),
                this.f_19804_.m_135370_(LOOK_Z))
                .m_82541_();
    }

    public long born() {
        return this.f_19804_.m_135370_(BORN);
    }

    public GalesWakeRiftPose pose() {
        return GalesWakeRiftPose.at(this.m_20182_(), look());
    }

    /**
     * The cut starts six blocks behind the rift along the look: a rift at (0, 64, 0) looking along
     * +Z gives an origin of (0, 64, -6).
     */
    public GalesWakeUltimateGeometry cut() {
        return GalesWakeUltimateGeometry.from(this.m_20182_().m_82546_(look().m_82490_(6.0)), look());
    }

    @Override
    protected void m_8097_() {
        // Defaults to +Z so an unconfigured rift still reports a unit look direction.
        this.f_19804_.m_135372_(LOOK_X, 0.0F);
        this.f_19804_.m_135372_(LOOK_Y, 0.0F);
        this.f_19804_.m_135372_(LOOK_Z, 1.0F);
        this.f_19804_.m_135372_(BORN, 0L);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // A BORN later than the current game time gives a negative age, which is treated as
        // expired too.
        long age = server.m_46467_() - born();
        if (age < 0 || age >= LIFETIME_TICKS) {
            m_146870_();
            return;
        }
        // The caster is looked up in this level only, so if they are offline, dead or elsewhere
        // the rift idles until it expires.
        Player caster = owner == null ? null : server.m_46003_(owner);
        if (caster == null || !caster.m_6084_()) {
            return;
        }
        // Pulls nearby enemies of the caster toward the rift and damages them every 5 ticks
        for (LivingEntity target : server.m_6443_(LivingEntity.class, new AABB(m_20182_(), m_20182_())
                .m_82400_(3.5),
                entity -> entity != caster && entity.m_6084_()
                        && (!(entity instanceof Player p) || caster.m_7099_(p)))) {
            // Skips targets allied with the caster in either direction and any the caster, not the
            // rift, has no line of sight to.
            if (!caster.m_7307_(target) && !target.m_7307_(caster) && caster.m_142582_(target)) {
                // Delta runs from the target's box centre to the rift; a target 2 blocks east of
                // the rift gets pushed by (-0.055, 0, 0) each tick, and the vertical pull is
                // weaker at 0.025.
                Vec3 delta = m_20182_().m_82546_(target.m_20191_().m_82399_());
                double distance = delta.m_82553_();
                // Near the centre the direction is undefined, so the push is skipped rather than
                // dividing by a distance close to zero.
                if (distance > 0.05) {
                    target.m_5997_(delta.f_82479_ / distance * 0.055, delta.f_82480_ / distance * 0.025,
                            delta.f_82481_ / distance * 0.055);
                }
                // Ages 0, 5, ..., 195 hit, so a target held for the whole lifetime takes 40 hits.
                if (age % 5 == 0) {
                    // Invulnerability frames are cleared so each pulse lands even right after
                    // other damage, and they are restored in finally so the target's own window is
                    // unchanged even if the hurt call throws.
                    int iframe = target.f_19802_;
                    try {
                        target.f_19802_ = 0;
                        // Twenty percent of the caster's attack damage with a floor of 1: attack
                        // 12 deals 2.4, attack 3 would give 0.6 and is raised to 1.
                        target.m_6469_(caster.m_269291_().m_269075_(caster),
                                (float) Math.max(1.0, caster.m_21133_(Attributes.f_22281_) * 0.20));
                    } finally {
                        target.f_19802_ = iframe;
                    }
                }
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing keys read as 0, so a tag without look or Born data gives a zero look and an age
        // that expires at once.
        this.f_19804_.m_135381_(LOOK_X, tag.m_128457_("LookX"));
        this.f_19804_.m_135381_(LOOK_Y, tag.m_128457_("LookY"));
        this.f_19804_.m_135381_(LOOK_Z, tag.m_128457_("LookZ"));
        this.f_19804_.m_135381_(BORN, tag.m_128454_("Born"));
        if (tag.m_128403_("Owner"))
            this.owner = tag.m_128342_("Owner");
        // Tags carrying RiftCoordinates of 1 or more pass true to readCenter; a tag without the
        // key reads 0 and passes false.
        this.m_146884_(GalesWakeRiftPose.readCenter(m_20182_(), look(), tag.m_128451_("RiftCoordinates") >= 1));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Every save writes the marker that the load path checks.
        tag.m_128405_("RiftCoordinates", 1);
        tag.m_128350_("LookX", this.f_19804_.m_135370_(LOOK_X));
        tag.m_128350_("LookY", this.f_19804_.m_135370_(LOOK_Y));
        tag.m_128350_("LookZ", this.f_19804_.m_135370_(LOOK_Z));
        tag.m_128356_("Born", born());
        if (owner != null)
            tag.m_128362_("Owner", owner);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet so the client builds this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
