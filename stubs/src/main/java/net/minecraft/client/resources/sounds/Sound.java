// Stand-in for net.minecraft.client.resources.sounds.Sound (host/library type; only what the mod uses).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One sound file (or nested event) of a sound event, with its volume, pitch and weight. */
public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(String location, float volume, float pitch, int weight, Type type, boolean stream, boolean preload,
                 int attenuationDistance) {
        this.location = ResourceLocation.m_135820_(location);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation m_119787_() {
        return location;
    }

    public ResourceLocation m_119790_() {
        return ResourceLocation.fromNamespaceAndPath(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    /**
     * This stub holds fixed values, whereas the game's sound keeps its volume and pitch as sampled
     * floats drawn with a random source.
     */
    public float m_235146_() {
        return volume;
    }

    public float m_235147_() {
        return pitch;
    }

    public int m_7789_() {
        return weight;
    }

    public Type m_119795_() {
        return type;
    }

    public int m_119798_() {
        return attenuationDistance;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
