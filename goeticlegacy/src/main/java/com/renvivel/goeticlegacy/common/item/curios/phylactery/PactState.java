/*
 * The four pact states a phylactery moves through, each saved as a readable string under the
 * "PactState" key.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public enum PactState {
    UNBOUND("Unbound"),
    CONFIRMING_BIND("ConfirmingBind"),
    BOUND("Bound"),
    CONFIRMING_RELEASE("ConfirmingRelease");

    private static final String NBT_KEY = "PactState";
    private final String nbtName;

    PactState(String nbtName) {
        this.nbtName = nbtName;
    }

    public String getNbtName() {
        return nbtName;
    }

    public void save(CompoundTag tag) {
        tag.m_128359_(NBT_KEY, nbtName);
    }

    /**
     * A null tag, a missing key or an unrecognised name all load as UNBOUND, so bad data falls
     * back to an unbound vessel.
     */
    public static PactState load(@Nullable CompoundTag tag) {
        if (tag == null || !tag.m_128441_(NBT_KEY)) {
            return UNBOUND;
        }
        String name = tag.m_128461_(NBT_KEY);
        for (PactState state : values()) {
            if (state.nbtName.equals(name)) {
                return state;
            }
        }
        return UNBOUND;
    }
}
