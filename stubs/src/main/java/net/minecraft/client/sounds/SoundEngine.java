// Stand-in for net.minecraft.client.sounds.SoundEngine (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

/** The audio engine; it owns the channel access (no audio device here). */
public class SoundEngine {
    private final ChannelAccess f_120224_ = new ChannelAccess();

    public void destroy() {
    }
}
