/*
 * Opens a portal visual for each Sage-owned cavalry rider while its summon window runs, and closes
 * it once the rider no longer qualifies. At the end of each client tick, tick scans the level,
 * opens or reopens portals through PortalVisuals, and drops entries for riders it did not see.
 * VISUALS records each portal id, the summon start it was opened for, and when a missing portal
 * may be retried. holdsModel reads the same map to report whether a live portal still covers a
 * rider early in its summon. A level change or logout closes every open portal.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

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

/** Opens and lifetime-owns the Sage-only structured cavalry portal. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageCavalryPortalPresentation {
    /**
     * An id of 0 means no portal is open. start identifies the summon, and retryAt is the earliest
     * tick a missing portal may be opened again.
     */
    private record Visual(long id, long start, long retryAt) {}

    private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
    /**
     * A new rider beyond this cap is skipped, not swapped in.
     */
    private static final int MAX_TRACKED = 16;
    private static ClientLevel owner;

    private SageCavalryPortalPresentation() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != owner) { clear(); owner = level; }
        if (level == null) return;

        long now = level.m_46467_();
        HashSet<UUID> seen = new HashSet<>();
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof SageCavalryEntity rider)
                || !rider.m_6084_() || rider.m_20145_()
                || !(rider.getTrueOwner() instanceof SageEntity)) continue;
            long start = rider.summonStartGameTime();
            long end = start + rider.summonWindowTicks();
            // Windows under 8 ticks are ignored, and the window is half-open [start, end).
            if (rider.summonWindowTicks() < 8 || now < start
                || now >= end) continue;
            UUID identity = rider.m_20148_();
            seen.add(identity);
            Visual old = VISUALS.get(identity);
            // Skips the rider when this summon's portal still exists or its retry is not due yet,
            // when it is new and sixteen riders are tracked, or when fewer than 8 ticks remain.
            // With start 100, a 40-tick window and now 133, end - now is 7, so nothing opens.
            if (old != null && old.start() == start
                && (old.id() != 0L && PortalVisuals.exists(old.id())
                    || now < old.retryAt())
                || old == null && VISUALS.size() >= MAX_TRACKED
                || end - now < 8L) continue;
            // A new summon, or a portal that vanished, closes the old id before reopening.
            if (old != null && old.id() != 0L) PortalVisuals.close(old.id());
            long id = 0L;
            // A failed open stores id 0 with retryAt now + 5, so an open that fails at tick 200 is
            // tried again from tick 205. The yaw is passed as negated radians.
            try {
                id = PortalVisuals.openStructured(level, rider.summonOrigin(),
                    -Math.toRadians(rider.summonYaw()), identity, start, end);
            } catch (IllegalStateException ignored) {}
            VISUALS.put(identity, new Visual(id, start, now + 5L));
        }
        // Riders not seen this tick lose their entry and their portal.
        VISUALS.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            if (entry.getValue().id() != 0L)
                PortalVisuals.close(entry.getValue().id());
            return true;
        });
    }

    /** True while a live portal visual holds this rider early in its summon. */
    public static boolean holdsModel(SageCavalryEntity rider) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || owner != mc.f_91073_
            || !(rider.getTrueOwner() instanceof SageEntity)) return false;
        Visual v = VISUALS.get(rider.m_20148_());
        // True only in the first 35 ticks after summon start, so a summon starting at 100 holds
        // through tick 134.
        return v != null && v.id() != 0L && PortalVisuals.exists(v.id())
            && mc.f_91073_.m_46467_() - rider.summonStartGameTime() < 35L;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear(); owner = null;
    }

    /**
     * Closes only real portal ids and leaves owner unchanged.
     */
    private static void clear() {
        VISUALS.values().forEach(v -> {
            if (v.id() != 0L) PortalVisuals.close(v.id());
        });
        VISUALS.clear();
    }
}
