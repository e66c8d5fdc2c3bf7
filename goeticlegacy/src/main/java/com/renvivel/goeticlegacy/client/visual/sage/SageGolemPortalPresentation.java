/*
 * Runs at the end of each client tick. It scans the level's entities for live sages that pass the
 * other flag checks and are in combat phase. For each golem gate whose window [start, end)
 * contains the level's current time, it ensures a portal visual is open. VISUALS maps each gate id
 * to its visual id, the gate start and a retry time. Entries count as owned only while the client
 * level is still ownerLevel. After each scan, entries for gates not seen that tick are closed and
 * dropped, and a level change or logout closes all of them.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStatueSummonService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decorates golem gates with a client-side portal visual. It does not alter the gate state.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageGolemPortalPresentation {
    private static final int MAX_TRACKED = 16;
    /**
     * An id of 0 marks a failed open. start records which opening of the gate the visual belongs
     * to, and retryAt is the earliest tick at which a failed open may be tried again.
     */
    private record Visual(long id, long start, long retryAt) {
    }
    /**
     * Insertion-ordered; an entry with id 0 still takes one of the MAX_TRACKED slots.
     */
    private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
    private static ClientLevel ownerLevel;

    private SageGolemPortalPresentation() {
    }

    /** True only when this presentation owns a live portal visual for the given gate in the current level. */
    public static boolean hasVisual(UUID gateId) {
        Minecraft mc = Minecraft.m_91087_();
        // A visual from another level is never reported, even before its entry has been closed.
        if (mc.f_91073_ != ownerLevel) {
            return false;
        }
        Visual visual = VISUALS.get(gateId);
        return visual != null && visual.id() != 0L && PortalVisuals.exists(visual.id());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A level switch, including to or from null, closes the old level's visuals before the new
        // level is adopted.
        if (level != ownerLevel) {
            closeAll();
            ownerLevel = level;
        }
        if (level == null) {
            return;
        }

        long now = level.m_46467_();
        // Gates found this tick; any VISUALS entry not in this set is closed below.
        HashSet<UUID> seen = new HashSet<>();
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof SageEntity sage && sage.m_6084_() && !sage.m_20145_()
                    && sage.isCombatPhase()) {
                for (SageStatueSummonService.Gate gate : sage.statueGates()) {
                    if (gate.golem() && now >= gate.start() && now < gate.end()) {
                        seen.add(gate.id());
                        ensure(level, gate, now);
                    }
                }
            }
        }

        // Close visuals whose gates are no longer active.
        VISUALS.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) {
                return false;
            }
            if (entry.getValue().id() != 0L) {
                PortalVisuals.close(entry.getValue().id());
            }
            return true;
        });
    }

    private static void ensure(ClientLevel level, SageStatueSummonService.Gate gate, long now) {
        Visual previous = VISUALS.get(gate.id());
        // New gates beyond 16 tracked entries get no visual, while already tracked gates can still
        // be refreshed.
        if (previous == null && VISUALS.size() >= MAX_TRACKED) {
            return;
        }
        // Same gate: keep a live visual, and wait for the retry tick after a failed open.
        if (previous != null && previous.start() == gate.start()
                && (hasVisual(gate.id()) || now < previous.retryAt())) {
            return;
        }

        // A gate with fewer than 8 ticks left is not opened or reopened, and any existing entry
        // stays as it is.
        int lifetime = remainingOpenTicks(now, gate.end());
        if (lifetime == 0) {
            return;
        }
        // Reached when the gate's start differs, or when a live visual is missing and the retry
        // time has passed; the old visual is closed before its replacement is recorded.
        if (previous != null && previous.id() != 0L) {
            PortalVisuals.close(previous.id());
        }
        long id = 0L;
        try {
            id = PortalVisuals.openStructured(level, gate.anchor(), gate.yaw(), gate.id(),
                    gate.start(), gate.end());
        } catch (IllegalStateException ignored) {
            // The id stays 0 and the open is retried after the delay.
        }
        // Recorded even when id is 0; for example, a failed open at tick 100 is not retried before
        // tick 105.
        VISUALS.put(gate.id(), new Visual(id, gate.start(), now + 5L));
    }

    /** Remaining open ticks capped at 160; zero when fewer than 8 remain. */
    static int remainingOpenTicks(long now, long end) {
        // Examples: end - now of 200 gives 160, 8 gives 8, and 7 or an end already passed gives 0.
        if (end <= now || end - now < 8L) {
            return 0;
        }
        return (int) Math.min(160L, end - now);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        closeAll();
        // With ownerLevel null, a null level on the next tick does not trigger another closeAll.
        ownerLevel = null;
    }

    private static void closeAll() {
        VISUALS.values().forEach(visual -> {
            if (visual.id() != 0L) {
                PortalVisuals.close(visual.id());
            }
        });
        // Entries with id 0 are dropped without any close call.
        VISUALS.clear();
    }
}
