/*
 * Tracks afterimage echoes for Sages in Phase One while their clone window is open, and draws one
 * copy of the Sage for each echo offset. At the end of each client tick, tick first drops and
 * retires echoes whose window, entity or clone sequence no longer match. It then adds an echo for
 * each qualifying Sage with a new sequence. render runs after entities and draws every echo with a
 * fading alpha. Retiring hands each tail id and the current time to
 * SageProjectionRenderer.retireAfterimage, and a level change or logout empties the map.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageProjectionRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageRenderer;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side Sage clone afterimages during Phase One. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageCloneAfterimagePresentation {
    /**
     * Keyed by Sage UUID. Insertion order makes the first key the oldest echo, which eviction
     * relies on.
     */
    private static final Map<UUID, Echo> ECHOES = new LinkedHashMap<>();
    /**
     * The level the echoes belong to. A change clears ECHOES without retiring them.
     */
    private static ClientLevel ownerLevel;

    private SageCloneAfterimagePresentation() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (ownerLevel != level) { ECHOES.clear(); ownerLevel = level; }
        if (level == null) return;
        long tick = level.m_46467_();

        // The UUID check stops a reused entity id from picking up another Sage's echo.
        ECHOES.entrySet().removeIf(entry -> {
            Echo echo = entry.getValue();
            // Drop echoes whose window or owning Sage no longer matches.
            boolean stale = tick < echo.start() || tick >= echo.end()
                || !(level.m_6815_(echo.entityId()) instanceof SageEntity sage)
                || !sage.m_20148_().equals(entry.getKey())
                || !sage.m_6084_()
                || sage.m_21525_()
                || sage.currentPhase() != SagePhase.PHASE_ONE
                || sage.cloneEndGameTime() <= tick
                || sage.cloneSequence() != echo.sequence();
            if (stale) retire(echo, tick);
            return stale;
        });

        // A sequence of 0 or less means no clone cast, and the window must have started and not
        // yet ended.
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof SageEntity sage) || !sage.m_6084_()
                || sage.m_21525_()
                || sage.currentPhase() != SagePhase.PHASE_ONE
                || sage.cloneSequence() <= 0
                || sage.cloneEndGameTime() <= tick
                || sage.cloneStartGameTime() > tick) continue;
            Echo existing = ECHOES.get(sage.m_20148_());
            // This sequence is already tracked. An older sequence was removed as stale above, so
            // put never overwrites a live echo.
            if (existing != null
                && existing.sequence() == sage.cloneSequence()) continue;
            // Evict the oldest echoes to stay within the tracking cap.
            while (ECHOES.size() >= 8) {
                Iterator<UUID> iterator = ECHOES.keySet().iterator();
                if (!iterator.hasNext()) break;
                retire(ECHOES.remove(iterator.next()), tick);
            }
            // Clamps the count to 1..6, so cloneCount 0 gives 1 and 9 gives 6.
            int count = Math.max(1, Math.min(6, sage.cloneCount()));
            List<Vec3> offsets = SageCloneScatter.layout(
                sage.m_20148_(), sage.cloneSequence(), count);
            // Name-based UUIDs built from "uuid:sequence:index" mean the same Sage, sequence and
            // index always give the same tail id.
            List<UUID> tails = IntStream.range(0, count).mapToObj(index ->
                UUID.nameUUIDFromBytes((sage.m_20148_() + ":"
                    + sage.cloneSequence() + ":" + index)
                    .getBytes(StandardCharsets.UTF_8))).toList();
            // The echo stores the numeric entity id for lookup each frame, and the clone window as
            // it stood when the echo was made.
            ECHOES.put(sage.m_20148_(), new Echo(sage.m_19879_(),
                sage.cloneSequence(), sage.cloneStartGameTime(),
                sage.cloneEndGameTime(), offsets, tails));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Skipped while a mirror reflection is being captured or no echo exists.
        if (event.getStage() != RenderLevelStageEvent.Stage
                .AFTER_ENTITIES || ECHOES.isEmpty()
                || MirrorReflectionRenderer.isCapturing()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != ownerLevel) return;
        Vec3 camera = event.getCamera().m_90583_();
        double tick = level.m_46467_() + (double) event.getPartialTick();
        MultiBufferSource.BufferSource buffers =
            minecraft.m_91269_().m_110104_();

        for (Echo echo : ECHOES.values()) {
            // Failing echoes are retired here but stay in the map until the next tick's stale
            // pass.
            if (!(level.m_6815_(echo.entityId()) instanceof SageEntity sage)
                || !sage.m_6084_() || sage.m_21525_()
                || sage.currentPhase() != SagePhase.PHASE_ONE
                || sage.cloneEndGameTime() <= tick) {
                retire(echo, tick);
                continue;
            }
            Vec3 source = sage.m_20318_(event.getPartialTick());
            // Sages whose m_82557_ value to the camera exceeds 128*128 = 16384 are skipped without
            // being retired.
            if (source.m_82557_(camera) > 128.0 * 128.0) continue;
            // Fades in over 4 ticks and out over the last 8. For a window of 0 to 100, tick 2
            // gives alpha 0.5.
            float alpha = SageCloneOpacity.envelope(echo.start(), echo.end(),
                tick, 4, 8);
            // Drawing also needs the Sage's renderer to be a SageRenderer.
            if (alpha <= 0.0F || !(minecraft.m_91290_()
                    .m_114382_(sage) instanceof SageRenderer renderer))
                continue;
            for (int index = 0; index < echo.offsets().size(); index++) {
                Vec3 actual = source.m_82549_(echo.offsets().get(index));
                // Pushing here and popping in finally keeps the pose stack balanced even if a draw
                // throws.
                event.getPoseStack().m_85836_();
                try {
                    // Translates by the afterimage position minus the camera position.
                    Vec3 relative = actual.m_82546_(camera);
                    event.getPoseStack().m_85837_(relative.f_82479_,
                        relative.f_82480_, relative.f_82481_);
                    renderer.renderCloneAfterimage(sage,
                        event.getPartialTick(), event.getPoseStack(), buffers,
                        // Light sampled at the afterimage's own position.
                        LevelRenderer.m_109541_(level,
                            BlockPos.m_274446_(actual)),
                        alpha, echo.tailIds().get(index), actual, tick,
                        echo.end());
                } finally {
                    event.getPoseStack().m_85849_();
                }
            }
        }
    }

    @SubscribeEvent
    public static void untrack(EntityLeaveLevelEvent event) {
        // Only handles client levels with f_46443_ set that match ownerLevel.
        if (!event.getLevel().f_46443_
            || event.getLevel() != ownerLevel
            || !(event.getEntity() instanceof SageEntity sage)) return;
        Echo echo = ECHOES.remove(sage.m_20148_());
        if (echo != null)
            retire(echo, event.getLevel().m_46467_());
    }

    /**
     * Each tail id is handed to SageProjectionRenderer with the time it was retired.
     */
    private static void retire(Echo echo, double tick) {
        for (UUID tailId : echo.tailIds())
            SageProjectionRenderer.retireAfterimage(tailId, tick);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ECHOES.clear();
        ownerLevel = null;
    }

    private record Echo(int entityId, int sequence, long start, long end,
            List<Vec3> offsets, List<UUID> tailIds) {}
}
