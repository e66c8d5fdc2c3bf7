/*
 * Records, per thread, which tooltip effect, item stack and disabled flag are active. push adds a
 * scope and returns its closer; effect, stackOr and disabled read the innermost scope and fall
 * back to NONE, the given fallback, or false when none is open.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.item.ItemStack;

/**
 * Thread-local stack of tooltip effect scopes, marking which effect and item
 * stack the current call stack is rendering. Scopes must be closed in
 * reverse order of opening.
 */
public final class TooltipEffectContext {
    /** Effect plus the exact stack being rendered. */
    private record State(TooltipEffectRegistry.Effect effect, ItemStack stack, boolean disabled) {}

    private static final ThreadLocal<Deque<State>> STATES =
            ThreadLocal.withInitial(ArrayDeque::new);

    private TooltipEffectContext() {}

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    public static Scope push(
            TooltipEffectRegistry.Effect effect,
            ItemStack stack,
            boolean disabled) {
        // NONE is rejected because effect() returns NONE to mean that no scope is open.
        if (effect == TooltipEffectRegistry.Effect.NONE) {
            throw new IllegalArgumentException("Cannot scope NONE");
        }
        var states = STATES.get();
        State state = new State(effect, stack, disabled);
        states.push(state);
        return () -> {
            var current = STATES.get();
            // The closer checks that its own state is on top, by identity, so closing an outer
            // scope before an inner one fails instead of popping the wrong entry.
            if (current.isEmpty() || current.peek() != state) {
                throw new IllegalStateException("Tooltip effect scopes closed out of order");
            }
            current.pop();
            if (current.isEmpty()) {
                // Removing the thread-local once the stack is empty leaves no deque held by idle
                // threads; the next push creates a fresh one.
                STATES.remove();
            }
        };
    }

    public static TooltipEffectRegistry.Effect effect() {
        State state = current();
        return state != null ? state.effect() : TooltipEffectRegistry.Effect.NONE;
    }

    public static ItemStack stackOr(ItemStack fallback) {
        State state = current();
        return state != null ? state.stack() : fallback;
    }

    public static boolean disabled() {
        State state = current();
        return state != null && state.disabled();
    }

    private static State current() {
        var states = STATES.get();
        return states.isEmpty() ? null : states.peek();
    }
}
