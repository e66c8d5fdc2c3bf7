// Stand-in for net.minecraft.client.sounds.SoundManager (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps which sound instances are playing (nothing is heard): play adds, stop removes, and tick
 * advances tickable ones and drops those that stopped, and drops simple ones that do not loop once
 * they have played.
 */
public class SoundManager {
    public static final Sound f_120344_ = new Sound("minecraft:empty", 1.0F, 1.0F, 1, Sound.Type.FILE, false, false, 16);
    public static final Sound f_271451_ = new Sound("minecraft:intentionally_empty", 1.0F, 1.0F, 1, Sound.Type.FILE, false, false, 16);

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new ConcurrentHashMap<>();
    private final Set<SoundInstance> playing = ConcurrentHashMap.newKeySet();
    private final SoundEngine soundEngine = new SoundEngine();

    public void register(ResourceLocation location, WeighedSoundEvents events) {
        registry.put(location, events);
    }

    public WeighedSoundEvents m_120384_(ResourceLocation location) {
        return registry.get(location);
    }

    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
    }

    public void play(SoundInstance sound) {
        m_120367_(sound);
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop(SoundInstance sound) {
        m_120399_(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick() {
        for (SoundInstance sound : playing) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) {
                    playing.remove(sound);
                }
            } else if (!sound.m_7775_()) {
                // A simple sound plays once: with no audio output its play is over by this tick.
                playing.remove(sound);
            }
        }
    }
}
