/*
 * Checks item stacks against NBT size limits; callers share a one-element array as the running sum
 * across stacks, and IllegalArgumentException follows when one stack or the sum grows too large.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import net.minecraft.world.item.ItemStack;

final class NightCubePacketBounds {
    static final int MAX_ITEM_NBT_BYTES = 65_536;
    static final int MAX_TOTAL_NBT_BYTES = 1_048_576;

    private NightCubePacketBounds() {
    }

    static void checkStack(ItemStack stack, int[] total) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        int bytes = stack.m_41783_() == null ? 0 : stack.m_41783_().m_263179_();
        if (bytes > MAX_ITEM_NBT_BYTES) {
            throw new IllegalArgumentException("NightCube stack NBT exceeds 65536 bytes");
        }
        // Summing in long avoids int overflow; a total of 1,000,000 plus 50,000 gives 1,050,000,
        // which throws before total[0] changes.
        long next = (long) total[0] + bytes;
        if (next > MAX_TOTAL_NBT_BYTES) {
            throw new IllegalArgumentException("NightCube stack NBT budget exceeds 1048576 bytes");
        }
        total[0] = (int) next;
    }
}
