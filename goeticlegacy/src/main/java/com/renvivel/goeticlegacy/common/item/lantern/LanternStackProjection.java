/*
 * Decides whether a change to a lantern stack should count as a re-equip. It compares slot change,
 * item, count, capabilities and a projection of the tag that drops passive timers and bonded
 * servant health. appearance builds on withoutPassiveClock, and both work on a copy, so the
 * stack's own tag is left as is.
 */
package com.renvivel.goeticlegacy.common.item.lantern;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class LanternStackProjection {
    private LanternStackProjection() {
    }

    /**
     * Null gives null. A Contact compound left empty after losing its timer is removed, so a tag
     * holding only that timer equals a tag without Contact.
     */
    @Nullable
    private static CompoundTag withoutPassiveClock(@Nullable final CompoundTag saved) {
        if (saved == null) {
            return null;
        }
        final var result = saved.copy();
        result.remove("LastProgressGameTime");
        if (result.contains("Contact", Tag.TAG_COMPOUND)) {
            final var contact = result.getCompound("Contact");
            contact.remove("BondDurationTicks");
            if (contact.isEmpty()) {
                result.remove("Contact");
            }
        }
        return result;
    }

    // Strips passive timers and servant health so they do not count as appearance changes.
    @Nullable
    public static CompoundTag appearance(@Nullable final CompoundTag saved) {
        final var result = withoutPassiveClock(saved);
        // These removals act on the copy returned above, never on the stack's tag.
        if (result != null && result.contains("BondedServant", Tag.TAG_COMPOUND)) {
            final var servant = result.getCompound("BondedServant");
            servant.remove("Health");
            if (servant.contains("SourceNBT", Tag.TAG_COMPOUND)) {
                servant.getCompound("SourceNBT").remove("Health");
            }
        }
        return result;
    }

    public static boolean shouldReequip(
        final ItemStack previous,
        final ItemStack current,
        final boolean slotChanged
    ) {
        // Any one difference is enough. Two tags that both project to null compare equal through
        // Objects.equals.
        return slotChanged
            || previous.getItem() != current.getItem()
            || previous.getCount() != current.getCount()
            || !previous.areCapsCompatible(current)
            || !Objects.equals(
                appearance(previous.getTag()),
                appearance(current.getTag()));
    }
}
