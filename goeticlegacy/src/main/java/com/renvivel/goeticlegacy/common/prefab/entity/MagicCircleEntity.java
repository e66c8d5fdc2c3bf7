/*
 * Provides a non-interactive entity with synced X and Z sizes and a synced job length, which
 * counts its own shrink and removes itself on a time limit. A caller sets size and job length and
 * may later call startShrink. Each m_8119_ call advances the shrink, then calls m_146870_ when the
 * shrink completes or when f_19797_ passes the job length plus SHRINK_DURATION. The sizes are also
 * packed into the spawn packet and kept in the tag.
 */
package com.renvivel.goeticlegacy.common.prefab.entity;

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

public class MagicCircleEntity extends Entity {

    private static final EntityDataAccessor<Integer> DATA_SIZE_X =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SIZE_Z =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TOTAL_JOB_TICKS =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135028_);

    public static final int FALLBACK_JOB_TICKS = 200;
    public static final int SHRINK_DURATION = 60;
    /**
     * -1 means no shrink. After startShrink it counts m_8119_ calls. It is a plain field, so it
     * exists only on the instance where startShrink ran and is not written to the tag.
     */
    private int shrinkTicks = -1;

    public MagicCircleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void startShrink() {
        this.shrinkTicks = 0;
    }

    public boolean isShrinking() {
        return shrinkTicks >= 0;
    }

    public float getShrinkProgress(float partialTick) {
        if (shrinkTicks < 0) return 0f;
        // Adds partialTick so the value moves between ticks, and caps at 1. For example,
        // shrinkTicks 30 with partialTick 0.5 gives 30.5 / 60 ≈ 0.51.
        return Math.min(1f, (shrinkTicks + partialTick) / SHRINK_DURATION);
    }

    @Deprecated
    public int getAge() {
        return this.f_19797_;
    }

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
        // Values under 80 are raised to 80, so once this has run the stored value is never 0.
        this.f_19804_.m_135381_(DATA_TOTAL_JOB_TICKS, Math.max(80, ticks));
    }

    public int getTotalJobTicks() {
        int val = this.f_19804_.m_135370_(DATA_TOTAL_JOB_TICKS);
        // m_8097_ starts the value at 0, so a circle whose job length was never set reports
        // FALLBACK_JOB_TICKS (200).
        return val > 0 ? val : FALLBACK_JOB_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The counter is advanced before the check. Removal therefore comes on the 60th call after
        // startShrink, when shrinkTicks reaches SHRINK_DURATION.
        if (isShrinking()) {
            shrinkTicks++;
        }
        if (isShrinking() && getShrinkProgress(0f) >= 1f) {
            this.m_146870_();
        }
        // This limit applies even if startShrink is never called. With a 200-tick job, it triggers
        // once f_19797_ exceeds 260.
        if (this.f_19797_ > getTotalJobTicks() + SHRINK_DURATION) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        // Squared distance: render within 64 blocks.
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
        // Packs both sizes into one int, 8 bits each, each clamped to 255. For example, sizes 12
        // and 300 give (12 << 8) | 255 = 3327.
        int data = (Math.min(getSizeX(), 255) << 8)
                | Math.min(getSizeZ(), 255);
        return new ClientboundAddEntityPacket(this, data);
    }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        int data = packet.m_131509_();
        int sizeX = (data >> 8) & 0xFF;
        int sizeZ = data & 0xFF;
        // A zero size in the packet leaves the synced values unchanged. 3327 decodes to 12 and
        // 255, so a size over 255 arrives as 255.
        if (sizeX > 0 && sizeZ > 0) {
            this.setSize(sizeX, sizeZ);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Only the sizes pass through the tag; total job ticks are neither read nor written here.
        this.setSize(tag.m_128451_("SizeX"), tag.m_128451_("SizeZ"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("SizeX", getSizeX());
        tag.m_128405_("SizeZ", getSizeZ());
    }
}
