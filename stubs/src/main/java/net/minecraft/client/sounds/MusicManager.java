// Stand-in for net.minecraft.client.sounds.MusicManager (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Background music: the track now playing, if any (nothing is heard). */
public class MusicManager {
    private SoundInstance currentMusic;

    public void startPlaying(SoundInstance music) {
        this.currentMusic = music;
    }

    public void m_120186_() {
        this.currentMusic = null;
    }
}
