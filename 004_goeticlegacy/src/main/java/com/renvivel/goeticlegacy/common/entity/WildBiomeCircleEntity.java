/*
 * A short-lived marker entity that keeps a rectangular size (X and Z) and a job length in synched
 * data, and calls m_146870_ once its age passes that length plus a margin. The sizes reach clients
 * in two ways: through synched data, and as one int packed into the add-entity packet, which
 * m_141965_ unpacks on arrival. The compound tag holds only the two sizes. The job length lives in
 * synched data alone, so after a reload getTotalJobTicks falls back to DEFAULT_JOB_TICKS.
 */
package com.renvivel.goeticlegacy.common.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WildBiomeCircleEntity extends Entity {
    private static final EntityDataAccessor<Integer> DATA_SIZE_X = SynchedEntityData.m_135353_(WildBiomeCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SIZE_Z = SynchedEntityData.m_135353_(WildBiomeCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TOTAL_JOB_TICKS = SynchedEntityData.m_135353_(WildBiomeCircleEntity.class, EntityDataSerializers.f_135028_);
    public static final int DEFAULT_JOB_TICKS = 50;
    private static final int SAFETY_MARGIN = 60;

    public WildBiomeCircleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    public void setSize(int x, int z) {
        this.f_19804_.m_135381_(DATA_SIZE_X, x);
        this.f_19804_.m_135381_(DATA_SIZE_Z, z);
    }

    public int getSizeX() {
        return this.f_19804_.m_135370_(DATA_SIZE_X);
    }

    public int getSizeZ() {
        return this.f_19804_.m_135370_(DATA_SIZE_Z);
    }

    public void setTotalJobTicks(int ticks) {
        // Values under 20 are raised to 20, so setTotalJobTicks(5) stores 20 and the age check in
        // m_8119_ becomes 20 + SAFETY_MARGIN = 80.
        this.f_19804_.m_135381_(DATA_TOTAL_JOB_TICKS, Math.max(20, ticks));
    }

    public int getTotalJobTicks() {
        int ticks = this.f_19804_.m_135370_(DATA_TOTAL_JOB_TICKS);
        // A stored 0, the initial value from m_8097_, means unset and yields DEFAULT_JOB_TICKS,
        // which makes the age limit 50 + 60 = 110.
        return ticks > 0 ? ticks : DEFAULT_JOB_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The comparison is strict, so with the default length m_146870_ is first called when
        // f_19797_ reaches 111.
        if (this.f_19797_ > this.getTotalJobTicks() + SAFETY_MARGIN) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        return distance < 4096.0;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected MovementEmission m_142319_() {
        return MovementEmission.NONE;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_SIZE_X, 0);
        this.f_19804_.m_135372_(DATA_SIZE_Z, 0);
        this.f_19804_.m_135372_(DATA_TOTAL_JOB_TICKS, 0);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Each size is capped at 255 so it fits in eight bits, with X in the high byte and Z in
        // the low byte. For X = 300 and Z = 12 this gives 255 << 8 | 12 = 65292.
        int data = Math.min(this.getSizeX(), 255) << 8 | Math.min(this.getSizeZ(), 255);
        return new ClientboundAddEntityPacket(this, data);
    }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        int data = packet.m_131509_();
        int sizeX = (data >> 8) & 0xFF;
        int sizeZ = data & 0xFF;
        // A zero in either byte leaves the synched sizes as they are. 65292 unpacks to X 255 and Z
        // 12.
        if (sizeX > 0 && sizeZ > 0) {
            this.setSize(sizeX, sizeZ);
        }
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        this.setSize(compound.m_128451_("SizeX"), compound.m_128451_("SizeZ"));
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        compound.m_128405_("SizeX", this.getSizeX());
        compound.m_128405_("SizeZ", this.getSizeZ());
    }
}
