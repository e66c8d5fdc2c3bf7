package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Awakening of a MyriadTesseract. Whether the ritual succeeds is decided by a
 * replaceable {@link RitualPredicate}, which rejects everything by default.
 */
public final class MyriadAwakening {

    private MyriadAwakening() {}

    @FunctionalInterface
    public interface RitualPredicate {
        boolean test(ServerPlayer player, ItemStack myriad, ItemStack death, ItemStack journey, ItemStack bond);
    }

    /**
     * Default rejects every ritual, so awaken always fails until a predicate is set.
     */
    private static RitualPredicate ritualPredicate = (p, m, d, j, b) -> false;

    public static void setRitualPredicate(RitualPredicate predicate) {
        // Passing null restores the rejecting default.
        ritualPredicate = (predicate == null) ? (p, m, d, j, b) -> false : predicate;
    }

    public static boolean canAwaken(ServerPlayer player, ItemStack myriad, ItemStack death, ItemStack journey, ItemStack bond) {
        // The predicate is only consulted for unawakened Myriad tesseracts.
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem)) return false;
        if (isAwakened(myriad)) return false;
        return ritualPredicate.test(player, myriad, death, journey, bond);
    }

    /** Sets the awakened flag once the ritual predicate accepts. */
    public static boolean awaken(ServerPlayer player, ItemStack myriad, ItemStack death, ItemStack journey, ItemStack bond) {
        if (!canAwaken(player, myriad, death, journey, bond)) return false;
        return markAwakened(myriad);
    }

    /** Sets the awakened flag without evaluating the ritual predicate; returns false if already awakened. */
    public static boolean markAwakened(ItemStack myriad) {
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem)) return false;
        return markAwakened(myriad.m_41784_());
    }

    static boolean markAwakened(CompoundTag tag) {
        // Already awakened: the tag is left untouched and false is returned.
        if (tag.m_128471_("awakened")) return false;
        tag.m_128379_("awakened", true);
        // Assign a stable instance id if the item has none yet.
        if (!tag.m_128403_("instanceId")) tag.m_128362_("instanceId", UUID.randomUUID());
        return true;
    }

    public static boolean isAwakened(ItemStack myriad) {
        return myriad.m_41784_().m_128471_("awakened");
    }
}
