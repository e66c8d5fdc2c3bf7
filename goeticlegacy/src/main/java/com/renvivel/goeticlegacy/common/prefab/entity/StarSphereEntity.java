/*
 * Runs a sphere entity that grows in over its first SHRINK_DURATION ticks, can later be told to
 * shrink, and removes itself when the shrink completes or a time limit passes. The shrink start
 * tick and job length are synced data, so progress worked out from f_19797_ matches on both sides.
 * The radius is a plain field carried by the spawn packet and the tag. Callers read
 * getDeployProgress and getShrinkProgress, both capped at 1.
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

public class StarSphereEntity extends Entity {

    private float radius = 5.0f;

    /**
     * -1 until startShrink runs, then the f_19797_ value at which the shrink began. Any negative
     * value counts as not shrinking.
     */
    private static final EntityDataAccessor<Integer> DATA_SHRINK_START =
            SynchedEntityData.m_135353_(StarSphereEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> DATA_TOTAL_JOB_TICKS =
            SynchedEntityData.m_135353_(StarSphereEntity.class, EntityDataSerializers.f_135028_);

    public static final int FALLBACK_JOB_TICKS = 300;
    public static final int SHRINK_DURATION = 60;

    public StarSphereEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public void startShrink() {
        // Calling this again restarts the shrink from the current tick.
        this.f_19804_.m_135381_(DATA_SHRINK_START, this.f_19797_);
    }

    public boolean isShrinking() {
        return this.f_19804_.m_135370_(DATA_SHRINK_START) >= 0;
    }

    public float getShrinkProgress(float partialTick) {
        int start = this.f_19804_.m_135370_(DATA_SHRINK_START);
        if (start < 0) return 0f;
        float elapsed = this.f_19797_ + partialTick - start;
        // For example, a shrink started at age 100 and read at age 130 with partialTick 0.5 gives
        // 30.5 / 60 ≈ 0.51.
        return Math.min(1f, elapsed / SHRINK_DURATION);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return this.radius;
    }

    public float getDeployProgress(float partialTick) {
        float age = this.f_19797_ + partialTick;
        // Counts from age 0 and reuses SHRINK_DURATION, so deploy reaches 1 at 60 ticks. For
        // example, age 15 gives 0.25.
        return Math.min(1f, age / SHRINK_DURATION);
    }

    public void setTotalJobTicks(int ticks) {
        // The floor is 60 + 20 = 80 ticks.
        this.f_19804_.m_135381_(DATA_TOTAL_JOB_TICKS, Math.max(SHRINK_DURATION + 20, ticks));
    }

    public int getTotalJobTicks() {
        int val = this.f_19804_.m_135370_(DATA_TOTAL_JOB_TICKS);
        return val > 0 ? val : FALLBACK_JOB_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Progress reaches 1 once f_19797_ is 60 past the stored start.
        if (isShrinking() && getShrinkProgress(0f) >= 1f) {
            this.m_146870_();
        }
        // Applies even when no shrink was started. The 300-tick fallback job gives a limit of 360.
        if (this.f_19797_ > getTotalJobTicks() + SHRINK_DURATION) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        // Squared distance: render within 128 blocks.
        return distance < 16384.0;
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    protected MovementEmission m_142319_() {
        return MovementEmission.NONE;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_SHRINK_START, -1);
        this.f_19804_.m_135372_(DATA_TOTAL_JOB_TICKS, 0);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Scaled by 10 and truncated, so 7.25 is sent as 72 and arrives as 7.2.
        int encoded = (int)(radius * 10f);
        return new ClientboundAddEntityPacket(this, encoded);
    }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        int data = packet.m_131509_();
        radius = data / 10f;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.radius = tag.m_128457_("Radius");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", this.radius);
    }
}
