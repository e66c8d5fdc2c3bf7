package com.renvivel.goeticlegacy.loot;

import java.util.function.Consumer;

/// Hands received loot display snapshots to an installable receiver; does nothing until one is installed.
public final class LootDisplayBridge {
    /**
     * The no-op default lets receive run before install. A later install replaces the earlier
     * receiver.
     */
    private static Consumer<LootDisplaySnapshot> receiver = snapshot -> {};
    public static void install(Consumer<LootDisplaySnapshot> hook) { receiver = hook; }
    public static void receive(LootDisplaySnapshot snapshot) { receiver.accept(snapshot); }
    private LootDisplayBridge() {}
}
