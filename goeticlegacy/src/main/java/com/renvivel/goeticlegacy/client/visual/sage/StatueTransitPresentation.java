/*
 * Keeps a small table of afterimages, one per Statue keyed by m_20148_(), tied to the client level
 * seen at the last tick. The tick handler drops expired or orphaned entries and records a new one
 * when a live Statue's transit projection describes an active 30-tick window. The render handler
 * then draws up to 16 nearby entries after entities, fading them over that window. Leaving the
 * level removes a Statue's entry, and switching levels or logging out empties the table.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.renderer.StatueRenderer;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders a capped, fading afterimage of a Statue at the starting position
 * of its transit.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StatueTransitPresentation {
    /**
     * Insertion-ordered, so render visits older entries first; putting an existing key again keeps
     * its position.
     */
    private static final Map<UUID, Echo> ECHOES = new LinkedHashMap<>();
    /**
     * Level that ECHOES belongs to; any change of client level clears the table before it is used.
     */
    private static ClientLevel ownerLevel;

    /**
     * light is sampled once from the source position when the echo is created and reused for every
     * frame.
     */
    private record Echo(
            int entityId, Vec3 source, float yaw, long start, long end, int light
    ) {
    }

    private StatueTransitPresentation() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (ownerLevel != level) {
            ECHOES.clear();
            ownerLevel = level;
        }
        if (level == null) {
            return;
        }
        final long now = level.m_46467_();
        // An entry survives only while now is in [start, end) and its stored id still resolves
        // through m_6815_ to a StatueEntity that passes m_6084_.
        ECHOES.entrySet().removeIf(entry -> now < entry.getValue().start()
                || now >= entry.getValue().end()
                || !(level.m_6815_(entry.getValue().entityId())
                        instanceof StatueEntity statue) || !statue.m_6084_());
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof StatueEntity statue) || !statue.m_6084_()) {
                continue;
            }
            final CompoundTag data = statue.transitProjection();
            final long start = data.m_128454_("Start");
            final long end = data.m_128454_("End");
            // Skips projections flagged Exit, lacking an End key, outside their window, or not
            // exactly 30 ticks long.
            if (data.m_128471_("Exit") || !data.m_128441_("End")
                    || now < start || now >= end || end - start != 30L) {
                continue;
            }
            final Echo existing = ECHOES.get(statue.m_20148_());
            // A new Statue is admitted only while fewer than 64 echoes exist. An existing entry
            // with the same start is left as is, so its source and light are not sampled again,
            // while a different start replaces it in place.
            if (existing == null ? ECHOES.size() >= 64 : existing.start() == start) {
                continue;
            }
            final Vec3 source = new Vec3(
                    data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z")
            );
            ECHOES.put(statue.m_20148_(), new Echo(
                    statue.m_19879_(), source, data.m_128457_("Yaw"), start, end,
                    LevelRenderer.m_109541_(level, BlockPos.m_274446_(source))
            ));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ECHOES.isEmpty() || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != ownerLevel) {
            return;
        }
        final Vec3 camera = event.getCamera().m_90583_();
        final double now = mc.f_91073_.m_46467_() + (double) event.getPartialTick();
        int drawn = 0;
        for (var echo : ECHOES.values()) {
            // Skipped here, without counting toward the 16 cap: entries whose m_82557_ to the
            // camera exceeds 64.0 * 64.0, and entries whose Statue or StatueRenderer cannot be
            // resolved.
            if (drawn >= 16 || echo.source().m_82557_(camera) > 64.0 * 64.0
                    || !(mc.f_91073_.m_6815_(echo.entityId())
                            instanceof StatueEntity statue)
                    || !(mc.m_91290_().m_114382_(statue)
                            instanceof StatueRenderer<?> renderer)) {
                continue;
            }
            // Fade falls linearly from 1 at start to 0 at end, including partial ticks, and the
            // alpha passed on is fade squared; 15 ticks into a 30-tick window gives fade 0.5 and
            // alpha 0.25.
            final float fade = (float) Math.max(0.0, 1.0
                    - (now - echo.start()) / (echo.end() - echo.start()));
            if (fade <= 0.0F) {
                continue;
            }
            drawn++;
            final PoseStack poses = event.getPoseStack();
            // Push and pop are paired in try/finally so the shared pose stack stays balanced even
            // if the renderer throws.
            poses.m_85836_();
            try {
                final Vec3 relative = echo.source().m_82546_(camera);
                poses.m_85837_(
                        relative.f_82479_, relative.f_82480_, relative.f_82481_
                );
                renderer.renderAfterimage(statue.skin(), echo.yaw(), poses,
                        mc.m_91269_().m_110104_(), echo.light(), fade * fade);
            } finally {
                poses.m_85849_();
            }
        }
    }

    @SubscribeEvent
    public static void untrack(EntityLeaveLevelEvent event) {
        // Only entities leaving the owned level are removed, matched by m_20148_().
        if (event.getLevel() == ownerLevel) {
            ECHOES.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(
            ClientPlayerNetworkEvent.LoggingOut event
    ) {
        // With ownerLevel cleared, the next tick adopts whatever level is current.
        ECHOES.clear();
        ownerLevel = null;
    }
}
