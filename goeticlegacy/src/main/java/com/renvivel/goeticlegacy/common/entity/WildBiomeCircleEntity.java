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

/**
 * Entity used for Wild Biome Circle spell visuals.
 * <p>
 * This entity syncs the size (X and Z, in blocks) of the area that the spell is
 * targeting to the client.
 */
public class WildBiomeCircleEntity extends Entity {
    private static final EntityDataAccessor<Integer> DATA_SIZE_X = SynchedEntityData
            .m_135353_(WildBiomeCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SIZE_Z = SynchedEntityData
            .m_135353_(WildBiomeCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TOTAL_JOB_TICKS = SynchedEntityData
            .m_135353_(WildBiomeCircleEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Job duration in ticks used when no total has been set.
     */
    public static final int DEFAULT_JOB_TICKS = 50;

    /** Extra ticks kept after the job so the entity doesn't disappear early. */
    private static final int SAFETY_MARGIN = 60;

    public WildBiomeCircleEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends WildBiomeCircleEntity>) type, level);
        // Marks the entity as passing through blocks, so it is never stopped by terrain.
        this.f_19794_ = true;
    }

    // ---------------------------------------------------------------------
    // Data accessors
    // ---------------------------------------------------------------------
    public void setSize(int sizeX, int sizeZ) {
        this.f_19804_.m_135381_(DATA_SIZE_X, sizeX);
        this.f_19804_.m_135381_(DATA_SIZE_Z, sizeZ);
    }

    public int getSizeX() {
        return this.f_19804_.m_135370_(DATA_SIZE_X);
    }

    public int getSizeZ() {
        return this.f_19804_.m_135370_(DATA_SIZE_Z);
    }

    public void setTotalJobTicks(int ticks) {
        // Totals under 20 ticks are raised to 20. Values of 0 or less can then only come from the
        // initial default of 0.
        this.f_19804_.m_135381_(DATA_TOTAL_JOB_TICKS, Math.max(20, ticks));
    }

    public int getTotalJobTicks() {
        int val = this.f_19804_.m_135370_(DATA_TOTAL_JOB_TICKS);
        // The initial value of 0 means no total was set; DEFAULT_JOB_TICKS is returned instead.
        return val > 0 ? val : DEFAULT_JOB_TICKS;
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Auto-discard once the job's total tick budget plus the margin has elapsed
        if (this.f_19797_ > (getTotalJobTicks() + SAFETY_MARGIN)) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        // Allow viewing from up to 64 blocks away
        return distance < 64.0D * 64.0D;
    }

    @Override
    public boolean m_6087_() {
        // Cannot be picked
        return false;
    }

    @Override
    public boolean m_6097_() {
        // Not pushable
        return false;
    }

    @Override
    protected MovementEmission m_142319_() {
        return MovementEmission.NONE;
    }

    // ---------------------------------------------------------------------
    // Sync data & NBT helpers
    // ---------------------------------------------------------------------
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_SIZE_X, 0);
        this.f_19804_.m_135372_(DATA_SIZE_Z, 0);
        this.f_19804_.m_135372_(DATA_TOTAL_JOB_TICKS, 0);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Pack both sizes (capped at 255) into the spawn packet's data int
        int data = (Math.min(getSizeX(), 255) << 8) | Math.min(getSizeZ(), 255);
        return new ClientboundAddEntityPacket(this, data);
    }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        int data = packet.m_131509_();
        // This unpacks the spawn data written by the server-side packet method. The client then
        // gets sizes on spawn, before any synced data arrives.
        int sizeX = (data >> 8) & 0xFF;
        int sizeZ = data & 0xFF;
        // A zero byte means no size was packed, so the synced default is kept.
        if (sizeX > 0 && sizeZ > 0) {
            this.setSize(sizeX, sizeZ);
        }
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        // Missing keys read as 0, which leaves the size at 0 on both axes.
        this.setSize(compound.m_128451_("SizeX"), compound.m_128451_("SizeZ"));
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        compound.m_128405_("SizeX", getSizeX());
        compound.m_128405_("SizeZ", getSizeZ());
    }
}
