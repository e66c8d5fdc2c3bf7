// Stand-in for net.minecraft.client.resources.sounds.TickableSoundInstance (host/library type; only what the mod uses).
package net.minecraft.client.resources.sounds;

/** A sound that is updated every tick while it plays. */
public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();
}
