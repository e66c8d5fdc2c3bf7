/*
 * Gates and records the awakening of a Myriad Tesseract item stack. canAwaken checks in order that
 * the stack holds a MyriadTesseractItem, that it is not yet awakened, and then asks the shared
 * static ritual predicate. awaken runs that check and then markAwakened, which sets the "awakened"
 * flag in the stack's tag and ensures an instance id. Until setRitualPredicate installs a
 * predicate, every ritual check fails.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class MyriadAwakening {

    private MyriadAwakening() {}

    @FunctionalInterface
    public interface RitualPredicate {
        boolean test(ServerPlayer player, ItemStack myriad, ItemStack death,
                     ItemStack journey, ItemStack bond);
    }

    /**
     * Default predicate rejects everything until one is installed through
     * {@link #setRitualPredicate(RitualPredicate)}.
     */
    private static RitualPredicate ritualPredicate = (p, m, d, j, b) -> false;

    public static void setRitualPredicate(RitualPredicate pred) {
        // A null argument resets to the reject-all predicate, so canAwaken never calls test on
        // null.
        ritualPredicate = pred == null ? (p, m, d, j, b) -> false : pred;
    }

    public static boolean canAwaken(ServerPlayer player, ItemStack myriad,
                                    ItemStack death, ItemStack journey, ItemStack bond) {
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem)) return false;
        // An already awakened stack fails here, so the predicate only ever sees unawakened
        // Myriads.
        if (isAwakened(myriad)) return false;
        return ritualPredicate.test(player, myriad, death, journey, bond);
    }

    public static boolean awaken(ServerPlayer player, ItemStack myriad,
                                 ItemStack death, ItemStack journey, ItemStack bond) {
        if (!canAwaken(player, myriad, death, journey, bond)) return false;
        return markAwakened(myriad);
    }

    /**
     * Marks a Myriad as awakened without consulting {@link #ritualPredicate}, and
     * makes sure it has an instance id.
     */
    public static boolean markAwakened(ItemStack myriad) {
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem)) return false;
        // The checks are repeated because this can be called directly; a second call returns false
        // and leaves the tag untouched.
        if (isAwakened(myriad)) return false;
        myriad.m_41784_().m_128379_("awakened", true);
        MyriadTesseractItem.getOrCreateInstanceId(myriad);
        return true;
    }

    public static boolean isAwakened(ItemStack myriad) {
        // An absent key reads as false, so a fresh stack counts as unawakened.
        return myriad.m_41784_().m_128471_("awakened");
    }
}
