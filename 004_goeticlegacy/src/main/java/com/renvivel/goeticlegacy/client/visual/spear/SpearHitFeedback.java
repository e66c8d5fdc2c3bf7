/*
 * Records, per entity id, the level's m_46467_ value when mark last accepted a hit, and ticksSince
 * turns that stored value into elapsed time for the spear animation. The map is static and shared
 * by every caller. A second mark that arrives less than FEEDBACK_TICKS after the stored value is
 * ignored, so rapid hits do not restart the feedback.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side record of when an entity was last struck.
 */
public final class SpearHitFeedback {

    private static final int FEEDBACK_TICKS = 10;
    /**
     * Old entries are removed only inside an accepted mark, so a stale entry can stay and its
     * ticksSince keeps growing.
     */
    private static final Long2LongMap LAST_HIT = new Long2LongOpenHashMap();

    private SpearHitFeedback() {}

    public static void mark(int entityId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        var now = level.m_46467_();
        // Example: after a mark at 100, a mark at 105 gives 5 < 10 and is dropped; a mark at 110
        // gives 10 and proceeds.
        if (LAST_HIT.containsKey(entityId) && now - LAST_HIT.get(entityId) < FEEDBACK_TICKS) {
            return;
        }
        LongIterator keys = LAST_HIT.keySet().iterator();
        while (keys.hasNext()) {
            var id = keys.nextLong();
            // The test is strictly greater, so an entry exactly FEEDBACK_TICKS old is kept.
            if (now - LAST_HIT.get(id) > FEEDBACK_TICKS) {
                keys.remove();
            }
        }
        LAST_HIT.put(entityId, now);
    }

    /** Ticks since the entity was last hit, plus partial tick, or 0 if not hit. */
    public static float ticksSince(int entityId, float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !LAST_HIT.containsKey(entityId)) {
            return 0.0F;
        }
        // Example: a mark at 100, a level value of 104 and partialTick 0.25 give 4.25.
        return level.m_46467_() - LAST_HIT.get(entityId) + partialTick;
    }
}
