// Stand-in for net.minecraft.client.sounds.MusicManager (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Background music: the track now playing, if any, played and stopped through the client's sound manager. */
public class MusicManager {
    private SoundInstance currentMusic;

    public void startPlaying(SoundInstance music) {
        this.currentMusic = music;
        Minecraft.m_91087_().m_91106_().m_120367_(music);
    }

    public void m_120186_() {
        if (currentMusic != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(currentMusic);
            this.currentMusic = null;
        }
    }
}
