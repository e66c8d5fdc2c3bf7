/*
 * Keeps the axis cues shown on the client, each stamped with the level's tick when it arrived.
 * accept adds or replaces cues, visible prunes expired ones and returns a snapshot, and both drop
 * every cue when the client's level object changes.
 */
package com.renvivel.goeticlegacy.client.axis;

import com.renvivel.goeticlegacy.common.axis.AxisVisualCue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class AxisVisualManager {
    private static final List<ActiveCue> ACTIVE = new ArrayList<>();
    private static ClientLevel ownerLevel = null;

    private AxisVisualManager() {}

    public static void accept(AxisVisualCue cue) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ensureLevel(mc.f_91073_);
        long now = mc.f_91073_.m_46467_();
        // At most one cue per castId: a newer cue replaces the old one and restarts its timer.
        ACTIVE.removeIf(active -> active.cue().castId().equals(cue.castId()));
        ACTIVE.add(new ActiveCue(cue, now));
    }

    public static List<ActiveCue> visible(long gameTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return List.of();
        }
        ensureLevel(mc.f_91073_);
        Iterator<ActiveCue> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            ActiveCue active = iterator.next();
            // gameTick must be on the same clock as m_46467_. A cue started at 100 with duration
            // 40 is still shown at 139 and removed at 140.
            if (gameTick - active.startTick() >= active.cue().durationTicks()) {
                iterator.remove();
            }
        }
        return List.copyOf(ACTIVE);
    }

    public static void clear() {
        ACTIVE.clear();
        ownerLevel = null;
    }

    private static void ensureLevel(ClientLevel level) {
        if (ownerLevel != level) {
            ACTIVE.clear();
            ownerLevel = level;
        }
    }

    public record ActiveCue(AxisVisualCue cue, long startTick) {}
}
