/*
 * Plays a sound bound to a living entity, re-reading three values from the entity at creation and
 * on every tick so the instance tracks it. It ends itself once requestStop has been called or the
 * entity fails either check in the tick.
 */
package com.renvivel.goeticlegacy.client.audio;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

public class UnholyScrollLoopSound extends AbstractTickableSoundInstance {

    private final LivingEntity entity;
    private boolean stopped = false;

    public UnholyScrollLoopSound(SoundEvent soundEvent, LivingEntity entity) {
        super(soundEvent, entity.m_5720_(), SoundInstance.m_235150_());
        this.entity = entity;
        this.f_119575_ = (float) entity.m_20185_();
        this.f_119576_ = (float) entity.m_20186_();
        this.f_119577_ = (float) entity.m_20189_();
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.8F;
    }

    @Override
    public void m_7788_() {
        if (this.stopped || this.entity.m_213877_() || !this.entity.m_6084_()) {
            this.m_119609_();
            return;
        }
        this.f_119575_ = (float) this.entity.m_20185_();
        this.f_119576_ = (float) this.entity.m_20186_();
        this.f_119577_ = (float) this.entity.m_20189_();
    }

    /**
     * Only sets a flag; the sound actually stops on its next tick.
     */
    public void requestStop() {
        this.stopped = true;
    }
}
