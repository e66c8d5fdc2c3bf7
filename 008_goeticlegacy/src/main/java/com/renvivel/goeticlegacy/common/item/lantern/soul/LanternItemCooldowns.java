/*
 * Tracks lantern cooldowns on the object returned by the player's m_36335_(), which this code
 * casts to LanternCooldownClock to read how much time is left. remaining and blocked report
 * nothing for non-lantern stacks. start never shortens a cooldown that is already running. recall
 * shortens a running cooldown by a clamped share of PhylacteryHandler's maximum reduction.
 * tryStart asks LanternSoulActiveDispatcher for the first active source of the given kind and
 * starts its cooldown only when that source is not blocked.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class LanternItemCooldowns {
    private LanternItemCooldowns() {
    }

    /**
     * Returns 0 for any non-lantern stack. The lookup is keyed by the stack's m_41720_() item, not
     * by the stack itself.
     */
    public static int remaining(ServerPlayer player, ItemStack stack) {
        return PhylacteryCarrierPolicy.isLantern(stack)
                ? ((LanternCooldownClock) player.m_36335_()).goeticlegacy$remaining(stack.m_41720_())
                : 0;
    }

    public static boolean blocked(ServerPlayer player, ItemStack stack) {
        return PhylacteryCarrierPolicy.isLantern(stack)
                && player.m_36335_().m_41519_(stack.m_41720_());
    }

    public static boolean tryStart(ServerPlayer player, LanternSoulKind kind, int duration) {
        // During an activation, activeSources is narrowed to the running soul, so this finds that
        // lantern; otherwise the first equipped lantern of the kind is used.
        LanternSoulCarrierPolicy.ActiveSoul active = LanternSoulActiveDispatcher.activeSources(player).stream()
                .filter(soul -> soul.kind() == kind)
                .findFirst()
                .orElse(null);
        // A missing source or a cooldown that is already running returns false and writes nothing.
        if (active == null || blocked(player, active.context().stack())) return false;
        start(player, active.context().stack(), duration);
        return true;
    }

    public static void start(ServerPlayer player, ItemStack stack, long ticks) {
        if (!PhylacteryCarrierPolicy.isLantern(stack) || ticks <= 0) return;
        // Math.max keeps the longer duration: with 40 left and 20 requested, 40 is passed.
        // Requests above Integer.MAX_VALUE are capped before the int cast.
        player.m_36335_().m_41524_(stack.m_41720_(),
                Math.max(remaining(player, stack), (int) Math.min(Integer.MAX_VALUE, ticks)));
    }

    public static void recall(ServerPlayer player, ItemStack stack, float fraction) {
        int remaining = remaining(player, stack);
        // An idle cooldown has nothing to shorten, and NaN or infinite fractions are ignored.
        if (remaining <= 0 || !Float.isFinite(fraction)) return;
        double maxReduction = PhylacteryHandler.projectionRecallMaxReduction();
        // The fraction is clamped to 0..1 and then scaled. For example, 0.5 with a maximum
        // reduction of 0.6 gives 0.3, so 100 remaining ticks become 70.
        double reduction = Math.max(0.0F, Math.min(1.0F, fraction)) * maxReduction;
        // The result never drops below 1, so recall cannot clear the cooldown outright.
        player.m_36335_().m_41524_(stack.m_41720_(), Math.max(1, (int) Math.round(remaining * (1.0D - reduction))));
    }
}
