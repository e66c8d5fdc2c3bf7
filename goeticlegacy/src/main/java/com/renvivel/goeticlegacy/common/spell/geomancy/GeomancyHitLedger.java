/*
 * Records which victim UUIDs a carrier tag has already hit, so one logical hit damages each victim
 * at most once.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

/** Per-call, per-receiver ledger of victim UUIDs stored on the carrier tag. */
public final class GeomancyHitLedger {
    private static final String KEY = "goeticlegacy:geomancy_hit_v1";
    private static final int MAX_VICTIMS = 256;

    private GeomancyHitLedger() {}

    public static boolean claim(CompoundTag carrier, UUID victim) {
        ListTag hits = carrier.m_128437_(KEY, 11);
        IntArrayTag encoded = NbtUtils.m_129226_(victim);
        // A repeated UUID, or a list already holding 256 entries, is refused. Only a successful
        // claim writes the list back to the carrier.
        if (hits.contains(encoded) || hits.size() >= MAX_VICTIMS) return false;
        hits.add(encoded);
        carrier.m_128365_(KEY, hits);
        return true;
    }
}
