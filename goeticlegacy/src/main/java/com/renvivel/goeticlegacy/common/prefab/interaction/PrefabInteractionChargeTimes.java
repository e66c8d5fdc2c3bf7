/*
 * Maps an interaction action code to a charge time in ticks and starts the item use with that
 * time. It also turns the remaining use countdown back into elapsed ticks and a 0 to 1 progress
 * fraction for display.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class PrefabInteractionChargeTimes {
    public static final int RETRACT = 40;
    public static final int CREATE = 20;
    public static final int COPY = 5;
    public static final int CLASSIC_PREVIEW = 20;
    public static final int PREVIEW_OR_PLACE = 60;
    public static final int MAX = 60;

    private PrefabInteractionChargeTimes() {
    }

    public static int forAction(byte action) {
        return switch (action) {
            case 4, 5 -> COPY;
            case 3 -> CREATE;
            case 0, 1 -> PREVIEW_OR_PLACE;
            default -> RETRACT;
        };
    }

    /**
     * Only the classic style changes anything, and only for action 0, which drops from 60 to 20
     * ticks.
     */
    public static int forAction(byte action, boolean modernInteraction) {
        if (!modernInteraction && action == 0) {
            return CLASSIC_PREVIEW;
        }
        return forAction(action);
    }

    public static int forOwner(byte action, Player owner) {
        // A stored preference of 0 selects the modern interaction style
        return forAction(action, StaffPreferences.value(owner, 0) == 0);
    }

    public static void beginUse(Player player, InteractionHand hand, byte action) {
        player.m_6672_(hand);
        // The charge time is written only when the level's f_46443_ flag is false.
        if (!player.m_9236_().f_46443_) {
            player.f_20936_ = forOwner(action, player);
        }
    }

    /**
     * Example: duration 20 with 45 ticks remaining gives 60 - 45 = 15, while 30 remaining would
     * give 30, capped at 20; durations below 1 count as 1.
     */
    public static int elapsedTicks(int duration, int remainingTicks) {
        int safeDuration = Math.max(1, duration);
        // Use countdown starts at MAX, so elapsed time is measured from there
        return Math.max(0, Math.min(safeDuration, MAX - remainingTicks));
    }

    public static float progress(int duration, int remainingTicks, float partialTick) {
        int safeDuration = Math.max(1, duration);
        return Math.max(0.0f, Math.min(1.0f, (elapsedTicks(safeDuration, remainingTicks) + partialTick) / safeDuration));
    }
}
