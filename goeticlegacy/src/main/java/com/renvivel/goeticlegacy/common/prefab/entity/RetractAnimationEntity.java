/*
 * Drives a two-phase animation entity, an implosion followed by a flash. Its phase is not stored
 * but worked out each time from a synced start tick and the synced job length. When
 * m_9236_().f_46443_ is false, startImplosion records the current f_19797_ as the start, and
 * startBlackhole backdates the start so the flash begins at once. getPhase and getPhaseProgress
 * compare f_19797_ with that start. m_8119_ calls m_146870_ on DONE or past a time limit, and the
 * radius is kept in the spawn packet and the tag.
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

public class RetractAnimationEntity extends Entity {

    /**
     * Integer.MIN_VALUE means the implosion has not started; otherwise it holds the tick age at
     * which it began.
     */
    private static final EntityDataAccessor<Integer> DATA_IMPLOSION_START =
            SynchedEntityData.m_135353_(RetractAnimationEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TOTAL_JOB_TICKS =
            SynchedEntityData.m_135353_(RetractAnimationEntity.class, EntityDataSerializers.f_135028_);

    public static final int LIFETIME_TICKS = 400;
    public static final int IMPLOSION_DURATION = 60;
    public static final int FLASH_DURATION = 25;

    public enum Phase { IMPLOSION, FLASH, DONE }

    /**
     * Plain field, not synced data, so it reaches the client only through the spawn packet data.
     */
    private float radius = 5f;

    public RetractAnimationEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
    }

    public void startImplosion() {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_IMPLOSION_START, this.f_19797_);
        }
    }

    /**
     * Ends the implosion now and starts the closing flash, for a retraction that finished before
     * the implosion ran its course. A flash already under way is left alone.
     */
    public void startBlackhole() {
        if (!this.m_9236_().f_46443_ && getPhase() == Phase.IMPLOSION) {
            // Setting the start to f_19797_ minus the implosion length makes elapsed equal that
            // length now, so getPhase returns FLASH from this tick. An unstarted animation also
            // reports IMPLOSION, so calling this before startImplosion jumps straight to the
            // flash.
            this.f_19804_.m_135381_(DATA_IMPLOSION_START, this.f_19797_ - getEffectiveImplosionDuration());
        }
    }

    public void setTotalJobTicks(int ticks) {
        // The floor is 60 + 25 + 20 = 105 ticks.
        this.f_19804_.m_135381_(DATA_TOTAL_JOB_TICKS, Math.max(IMPLOSION_DURATION + FLASH_DURATION + 20, ticks));
    }

    public int getTotalJobTicks() {
        int val = this.f_19804_.m_135370_(DATA_TOTAL_JOB_TICKS);
        // Returns 200 only while the stored value is still the initial 0, because the setter never
        // stores less than 105.
        return val > 0 ? val : 200;
    }

    public int getEffectiveImplosionDuration() {
        // The implosion takes 70% of the job, truncated, but never less than 60 ticks. For
        // example, 200 gives 140, 105 gives 73, and a raw 80 would give 56, raised to 60.
        return Math.max(IMPLOSION_DURATION,
                (int)(getTotalJobTicks() * 0.7f));
    }

    public Phase getPhase() {
        int start = this.f_19804_.m_135370_(DATA_IMPLOSION_START);
        // The marker is checked first so that f_19797_ minus Integer.MIN_VALUE, which would
        // overflow, is never computed.
        if (start == Integer.MIN_VALUE) return Phase.IMPLOSION;
        float elapsed = this.f_19797_ - start;
        int effImplosion = getEffectiveImplosionDuration();
        // With a 200-tick job, the implosion covers elapsed 0 to 139, the flash 140 to 164, and
        // DONE starts at 165.
        if (elapsed >= effImplosion + FLASH_DURATION) return Phase.DONE;
        if (elapsed >= effImplosion) return Phase.FLASH;
        return Phase.IMPLOSION;
    }

    public float getPhaseProgress(float partialTick) {
        Phase phase = getPhase();
        int start = this.f_19804_.m_135370_(DATA_IMPLOSION_START);
        if (start == Integer.MIN_VALUE) return 0f;
        // Unlike getPhase, this adds partialTick. The value therefore moves smoothly between
        // ticks, while the phase changes only on whole ticks.
        float elapsed = this.f_19797_ + partialTick - start;
        int effImplosion = getEffectiveImplosionDuration();
        return switch (phase) {
            case IMPLOSION -> Math.min(1f, elapsed / effImplosion);
            case FLASH -> {
                float flashElapsed = elapsed - effImplosion;
                // With elapsed 150.5 and effImplosion 140, this gives 10.5 / 25 = 0.42. The clamp
                // keeps the value between 0 and 1 when partialTick pushes elapsed past a phase
                // boundary.
                yield Math.min(1f, Math.max(0f, flashElapsed / FLASH_DURATION));
            }
            case DONE -> 1f;
        };
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return this.radius;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // DONE ends the entity as soon as the flash has run, without waiting for the time limit
        // below.
        if (getPhase() == Phase.DONE) {
            this.m_146870_();
            return;
        }
        // Also applies when the implosion never started, since getPhase then stays IMPLOSION. With
        // a 200-tick job, it triggers once f_19797_ exceeds 260.
        if (this.f_19797_ > getTotalJobTicks() + IMPLOSION_DURATION) {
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
        this.f_19804_.m_135372_(DATA_IMPLOSION_START, Integer.MIN_VALUE);
        this.f_19804_.m_135372_(DATA_TOTAL_JOB_TICKS, 0);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The radius is multiplied by 10 and truncated, so one decimal place survives. For
        // example, 5.37 is sent as 53 and read back as 5.3.
        return new ClientboundAddEntityPacket(this, (int)(this.radius * 10));
    }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        // Radius travels in the spawn packet's data field, scaled by 10.
        this.radius = packet.m_131509_() / 10f;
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
