/*
 * An entity whose only state is a radius held in synched data, with a default of 5.0, so clients
 * read the value the server sets. The radius is saved and loaded under Radius. It sizes the box
 * returned by m_6921_, which is the entity's own box grown by radius + 1 on every side.
 */
package com.renvivel.goeticlegacy.common.entity.axis;

import com.renvivel.goeticlegacy.registries.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public final class AxisGravitySphereEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(AxisGravitySphereEntity.class, EntityDataSerializers.f_135029_);

    public AxisGravitySphereEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public AxisGravitySphereEntity(Level level) {
        this(ModEntities.AXIS_GRAVITY_SPHERE.get(), level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(RADIUS, 5.0F);
    }

    public float radius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public void radius(float value) {
        // Writing through synched data sends the new radius to clients, and the box from m_6921_
        // follows it.
        this.f_19804_.m_135381_(RADIUS, value);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.radius(tag.m_128457_("Radius"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", this.radius());
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public AABB m_6921_() {
        // With the default radius of 5.0, the box is grown by 6 on every side.
        return this.m_20191_().m_82400_(this.radius() + 1.0F);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
