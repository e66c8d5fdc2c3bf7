/*
 * Tracks loaded Nihil rod block entities on the client and serves up to eight that are nearest the
 * camera, caching that list. Rods are added through NihilRodLoadedEvent. nearby prunes rods that
 * are removed or in another level, rebuilds the snapshot, and reuses it until a rod loads, a
 * render tick starts, the camera moves or the level changes. Logout and client level unload wipe
 * everything.
 */
package com.renvivel.goeticlegacy.client.visual.nihilblock;

import com.renvivel.goeticlegacy.api.event.NihilRodLoadedEvent;
import com.renvivel.goeticlegacy.common.block.entity.NihilRodBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilRodVisuals {
    /**
     * The map serves as a weak set, so rods no longer referenced elsewhere drop out without
     * explicit removal.
     */
    private static final WeakHashMap<NihilRodBlockEntity, Boolean> RODS = new WeakHashMap<>();
    private static List<NihilRodBlockEntity> snapshot = List.of();
    private static Object snapshotLevel;
    private static Vec3 snapshotCamera;
    private static boolean valid;

    private NihilRodVisuals() {
    }

    @SubscribeEvent
    public static void loaded(NihilRodLoadedEvent e) {
        RODS.put(e.rod, Boolean.TRUE);
        valid = false;
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) valid = false;
    }

    public static List<NihilRodBlockEntity> nearby() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear(); return List.of();
        }
        // With a level but no player, only the cache is emptied; the tracked rods are kept.
        if (mc.f_91074_ == null) {
            snapshot = List.of(); snapshotLevel = null;
            snapshotCamera = null; valid = false; return snapshot;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        if (valid && snapshotLevel == mc.f_91073_ && camera.equals(snapshotCamera)) return snapshot;
        RODS.keySet().removeIf(stale -> stale.m_58901_() || stale.m_58904_() != mc.f_91073_);
        // keep the eight closest rods within 32 blocks, sorted by distance then position
        ArrayList<NihilRodBlockEntity> selected = new ArrayList<>(8);
        double[] distances = new double[8];
        for (NihilRodBlockEntity rod : RODS.keySet()) {
            double distance = rod.m_58899_().m_203193_(camera);
            // The distance is compared in squared form, so 1024 is the 32-block radius.
            if (distance >= 1024.0D) continue;
            int at = 0;
            // Walks past every entry that is nearer, or equally near with a smaller m_121878_ key.
            // For distances [1, 4, 9, 16, 25, 36, 49, 64], a rod at 10 lands at slot 3, the rod at
            // 64 is evicted, and the later distances shift right.
            while (at < selected.size() && (distances[at] < distance
                    || distances[at] == distance && selected.get(at).m_58899_().m_121878_()
                    < rod.m_58899_().m_121878_())) at++;
            // Slot 8 means all eight kept rods are nearer, so this rod is skipped.
            if (at >= 8) continue;
            if (selected.size() == 8) selected.remove(7);
            selected.add(at, rod);
            for (int i = selected.size() - 1; i > at; i--) distances[i] = distances[i - 1];
            distances[at] = distance;
        }
        // The copy is immutable, so callers cannot change the cached list.
        snapshot = List.copyOf(selected); snapshotLevel = mc.f_91073_;
        snapshotCamera = camera; valid = true; return snapshot;
    }

    private static void clear() {
        RODS.clear(); snapshot = List.of(); snapshotLevel = null;
        snapshotCamera = null; valid = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (e.getLevel().m_5776_()) clear();
    }
}
