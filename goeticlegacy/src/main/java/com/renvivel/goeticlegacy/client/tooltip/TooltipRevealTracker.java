/*
 * Runs a single timed reveal animation shared by every tooltip. Each call restarts the timer when
 * the stack's item or tag hash changes, or when no render happened within the grace period.
 * Otherwise it returns the elapsed fraction of 1.25 seconds, capped at 1.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class TooltipRevealTracker {
    private static final long REVEAL_DURATION_NANOS = 1_250_000_000L;
    // A gap between renders longer than this starts a new reveal.
    private static final long SESSION_GRACE_NANOS = 220_000_000L;
    /**
     * Starts as null, so the very first call always begins a new reveal.
     */
    private static Identity identity;
    private static long startedAt;
    private static long lastRenderedAt;

    /**
     * Stacks without a tag use hash 0. Two stacks of the same item whose tags hash alike count as
     * the same tooltip and continue the reveal.
     */
    private record Identity(Item item, int tagHash) {
        static Identity of(ItemStack stack) {
            return new Identity(stack.m_41720_(), stack.m_41782_() ? Objects.hashCode(stack.m_41783_()) : 0);
        }
    }

    static float revealProgress(ItemStack stack) {
        long now = System.nanoTime();
        Identity next = Identity.of(stack);
        if (!next.equals(identity) || now - lastRenderedAt > SESSION_GRACE_NANOS) {
            identity = next;
            startedAt = now;
        }
        // Updated on every call, so continuous rendering keeps the session alive past the grace
        // period.
        lastRenderedAt = now;
        // At 625 ms after the start, 625,000,000 / 1,250,000,000 gives 0.5. From 1.25 s onward the
        // value stays at 1.
        return Math.min(1.0F, (now - startedAt) / (float) REVEAL_DURATION_NANOS);
    }

    private TooltipRevealTracker() {}
}
