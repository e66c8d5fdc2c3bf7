/*
 * Keeps one static refresh hook, so code without a JEI reference can ask for a blueprint refresh.
 * install sets the hook and runs it at once, clear resets it to a no-op, and requestRefresh logs
 * any RuntimeException the hook throws instead of passing it on.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlueprintJeiRefreshBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintJeiRefreshBridge.class);
    private static final Runnable NO_OP = () -> { };

    private static Runnable refreshHook = NO_OP;

    private BlueprintJeiRefreshBridge() {
    }

    public static void install(Runnable hook) {
        // A null hook falls back to NO_OP, so requestRefresh never has to check for null.
        refreshHook = hook == null ? NO_OP : hook;
        requestRefresh();
    }

    public static void clear() {
        refreshHook = NO_OP;
    }

    public static void requestRefresh() {
        try {
            refreshHook.run();
        } catch (RuntimeException failure) {
            LOGGER.warn("[PrefabBlueprintSync] Failed to refresh JEI blueprint ingredients", failure);
        }
    }
}
