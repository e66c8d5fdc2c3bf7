/*
 * Encodes a placement rejection as a string message that playerMessage turns back into a
 * translated chat component, so the factories and the parser must agree on the prefixes.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class PrefabPlacementRejectedException extends IllegalStateException {
    public static final String UNBREAKABLE = "prefab-placement:unbreakable";
    /**
     * Unlike UNBREAKABLE, this prefix carries its own trailing colon, so occupied appends the
     * count directly while unbreakable inserts the colon.
     */
    public static final String OCCUPIED = "prefab-placement:occupied:";

    private PrefabPlacementRejectedException(String message) {
        super(message);
    }

    public static PrefabPlacementRejectedException unbreakable(int count, BlockPos first) {
        return new PrefabPlacementRejectedException(UNBREAKABLE + ":" + count + ":" + first.m_123344_());
    }

    public static PrefabPlacementRejectedException occupied(int count, BlockPos first) {
        return new PrefabPlacementRejectedException(OCCUPIED + count + ":" + first.m_123344_());
    }

    @Nullable
    public static Component playerMessage(String error) {
        if (error.startsWith(UNBREAKABLE + ":")) {
            return Component.m_237115_("message.goeticlegacy.prefab.unbreakable_block");
        }
        if (error.startsWith(OCCUPIED)) {
            // The count ends at the first colon after the prefix:
            // "prefab-placement:occupied:3:..." yields 3, and a count that fails to parse falls
            // back to 1.
            int colon = error.indexOf(':', OCCUPIED.length());
            String count = colon < 0 ? error.substring(OCCUPIED.length()) : error.substring(OCCUPIED.length(), colon);
            try {
                return Component.m_237110_("message.goeticlegacy.prefab.blocks_occupied", Integer.parseInt(count));
            } catch (NumberFormatException ignored) {
                return Component.m_237110_("message.goeticlegacy.prefab.blocks_occupied", 1);
            }
        }
        // Any other message has no player text.
        return null;
    }
}
