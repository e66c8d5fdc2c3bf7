// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The sounds of one sound event; one is picked by weight. */
public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitleKey) {
        this.subtitle = subtitleKey == null ? null : Component.m_237115_(subtitleKey);
    }

    public void m_120451_(Sound sound) {
        list.add(sound);
    }

    public Sound m_213718_(RandomSource random) {
        int total = 0;
        for (Sound sound : list) {
            total += sound.m_7789_();
        }
        if (total <= 0) {
            return SoundManager.f_120344_;
        }
        int pick = random.m_188503_(total);
        // Entries here are plain sounds; in the game an entry may also be a nested sound event,
        // itself picked from.
        for (Sound sound : list) {
            pick -= sound.m_7789_();
            if (pick < 0) {
                return sound;
            }
        }
        return SoundManager.f_120344_;
    }
}
