/*
 * Remembers, per entity id, the game time of the latest confirmed hit so rendering can show a
 * 10-tick reaction. mark ignores repeat hits on the same entity inside that window and prunes
 * stale entries, and ticksSince turns the stored time into elapsed ticks plus the partial tick.
 * Both first call ensureWorld, which wipes everything when the level or local player object
 * changes.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side receipt that a hit confirmation arrived.
 */
public final class SpearHitFeedback {

    private static final int FEEDBACK_TICKS = 10;
    private static final Long2LongMap LAST_HIT = new Long2LongOpenHashMap();
    private static ClientLevel world;
    private static Object localPlayer;

    private SpearHitFeedback() {
    }

    public static void mark(int entityId) {
        ClientLevel level = ensureWorld();
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        // A hit at 100 followed by one at 105 is ignored, so the effect is not restarted
        // mid-window.
        if (LAST_HIT.containsKey(entityId) && now - LAST_HIT.get(entityId) < FEEDBACK_TICKS) {
            return;
        }
        LongIterator iterator = LAST_HIT.keySet().iterator();
        while (iterator.hasNext()) {
            var id = iterator.nextLong();
            // Only entries more than 10 ticks old are pruned; the stored time for entityId is
            // overwritten just below anyway.
            if (now - LAST_HIT.get(id) > FEEDBACK_TICKS) {
                iterator.remove();
            }
        }
        LAST_HIT.put(entityId, now);
    }

    public static float ticksSince(int entityId, float partialTick) {
        ClientLevel level = ensureWorld();
        if (level == null || !LAST_HIT.containsKey(entityId)) {
            return 0.0F;
        }
        // Marked at 100 and queried at 103 with partial 0.5, this gives 3.5; anything outside 0 to
        // 10 counts as no feedback.
        float elapsed = (level.m_46467_() - LAST_HIT.get(entityId)) + partialTick;
        return elapsed >= 0.0F && elapsed <= FEEDBACK_TICKS ? elapsed : 0.0F;
    }

    private static ClientLevel ensureWorld() {
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_ || localPlayer != mc.f_91074_) {
            clear();
            world = mc.f_91073_;
            localPlayer = mc.f_91074_;
        }
        return world;
    }

    public static void clear() {
        LAST_HIT.clear();
        world = null;
        localPlayer = null;
    }
}
