// Stand-in for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (host/library type; only what the mod uses).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound updated every tick until it stops itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    @Override
    public boolean m_7801_() {
        return stopped;
    }

    public boolean isStopped() {
        return m_7801_();
    }

    protected final void m_119609_() {
        this.stopped = true;
        this.f_119578_ = false;
    }

    protected final void stop() {
        m_119609_();
    }

    @Override
    public void m_7788_() {
        tick();
    }

    /**
     * An empty default that ticking does nothing with, whereas the game's class leaves tick
     * abstract for each subclass.
     */
    public void tick() {
    }
}
