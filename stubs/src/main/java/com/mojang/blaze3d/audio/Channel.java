// Stand-in for com.mojang.blaze3d.audio.Channel (host/library type; only what the mod uses).
package com.mojang.blaze3d.audio;

/** One audio source of the sound engine, by its source id. */
public class Channel {
    private final int f_83642_;

    public Channel(int source) {
        this.f_83642_ = source;
    }

    public int source() {
        return f_83642_;
    }
}
