/*
 * Holds a validated snapshot of a soul's ambient sound: its registry id, category, volume and
 * pitch. The constructor throws on values it cannot represent, and observed turns that into a null
 * result for a mob's sound.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public record LanternSoulAmbient(ResourceLocation event, SoundSource category,
                                 float volume, float pitch) {
    public LanternSoulAmbient {
        // Rules: the id is at most 256 characters, the category is neither MUSIC nor RECORDS, the
        // volume is finite in (0, 16] and the pitch is finite in (0, 4]. For example, a volume of
        // 0 or a pitch of 4.5 throws.
        if (event == null || event.toString().length() > 256 || category == null
                || category == SoundSource.MUSIC || category == SoundSource.RECORDS
                || !Float.isFinite(volume) || volume <= 0F || volume > 16F
                || !Float.isFinite(pitch) || pitch <= 0F || pitch > 4F) {
            throw new IllegalArgumentException("Invalid optional soul ambient projection");
        }
    }

    /**
     * Implementers return their latest snapshot, which may be null.
     */
    public interface Source {
        @Nullable
        LanternSoulAmbient goeticlegacy$ambientSnapshot();
    }

    /** Produces a validated snapshot of the given mob ambient sound, or null if it cannot be represented. */
    @Nullable
    public static LanternSoulAmbient observed(Mob mob, @Nullable SoundEvent event,
                                              float volume, float pitch) {
        if (mob.m_9236_().f_46443_ || mob.m_20067_() || event == null) {
            return null;
        }
        ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(event);
        // A sound with no registry key gives null.
        if (id == null) return null;
        try {
            return new LanternSoulAmbient(id, mob.m_5720_(), volume, pitch);
        } catch (IllegalArgumentException unsupportedMetadata) {
            return null;
        }
    }
}
