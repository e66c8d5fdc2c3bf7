package com.renvivel.goeticlegacy.common.item.spear;

import com.renvivel.goeticlegacy.registries.ModSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * An item that behaves as a spear, described by a {@link SpearProfile}.
 */
public interface SpearItem
{
    /** The item's {@link SpearProfile}. */
    SpearProfile spearProfile();

    /** The sound played on a jab. */
    default SoundEvent jabSound()
    {
        // Spears that don't override this use the shared spear sounds. The Nihil spear overrides
        // both sounds.
        return ModSounds.SPEAR_ATTACK.get();
    }

    /** The sound played when a jab lands. */
    default SoundEvent hitSound()
    {
        return ModSounds.SPEAR_HIT.get();
    }
}
