/*
 * Tracks sages performing portal or blink actions on the client. For a portal action it opens a
 * large grounded portal visual behind the sage; for a blink it records a short afterimage where
 * the blink began. Each end-of-tick pass first prunes afterimages and action entries that no
 * longer match a living sage's current action, and reopens portals after large position jumps. It
 * then starts tracking newly eligible sages, up to 64 at a time. Renderers query portalAnchor,
 * portalYaw and afterimagePosition, which answer only for the owned level and the current action.
 * Afterimages are drawn after entities and fade over 12 ticks. Visuals are closed on a level
 * change, on logout and when a sage leaves the level.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.renderer.SageRenderer;
import com.renvivel.goeticlegacy.client.visual.portal.PortalMount;
import com.renvivel.goeticlegacy.client.visual.portal.PortalPreset;
import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.entity.sage.SageAction;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SagePortalPresentation {

    /**
     * Cap on tracked sages. Sages beyond it wait until entries are pruned.
     */
    private static final int MAX_TRACKED_ACTIONS = 64;
    /**
     * Upper bound on the remaining-tick count used for a portal's requested lifetime, applied
     * before the 6-tick margin in open.
     */
    private static final int MAX_REMAINING_TICKS = 60;
    /**
     * Distance in blocks behind the sage where the portal anchor is placed.
     */
    private static final double BEHIND_DISTANCE = 0.55D;
    private static final int MAX_AFTERIMAGES = 32;
    private static final int AFTERIMAGE_TICKS = 12;

    /**
     * Keyed by sage UUID. Each value records the action and its start tick, so a new or restarted
     * action on the same sage is seen as a mismatch and its portal is closed.
     */
    private static final Map<UUID, ActionVisual> ACTIONS =
            new LinkedHashMap<>();
    /**
     * Insertion order makes the first key the oldest afterimage, which is the one evicted at the
     * cap.
     */
    private static final Map<UUID, Afterimage> AFTERIMAGES =
            new LinkedHashMap<>();
    /**
     * The level both maps belong to. When it changes, the next tick closes every portal visual and
     * drops all afterimages.
     */
    private static ClientLevel ownerLevel;

    private SagePortalPresentation() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (ownerLevel != level) {
            closeOwnedVisuals();
            ownerLevel = level;
        }
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        // An afterimage is dropped after 12 ticks, if the clock runs behind its start, or if its
        // numeric id no longer resolves to a living sage with the same UUID.
        AFTERIMAGES.entrySet().removeIf(entry -> {
            Afterimage ghost = entry.getValue();
            Entity live = level.m_6815_(ghost.entityId());
            return now - ghost.start() >= AFTERIMAGE_TICKS
                    || now < ghost.start()
                    || !(live instanceof SageEntity sage)
                    || !sage.m_6084_()
                    || !entry.getKey().equals(sage.m_20148_());
        });
        ACTIONS.entrySet().removeIf(entry -> {
            ActionVisual visual = entry.getValue();
            Entity live = level.m_6815_(visual.entityId());
            // An entry is closed when its sage is gone, the id now points at another entity, the
            // sage is no longer eligible, or its action or start tick has changed.
            if (!(live instanceof SageEntity sage)
                    || !entry.getKey().equals(sage.m_20148_())
                    || !eligible(sage, level, now)
                    || sage.currentAction() != visual.action()
                    || sage.actionStartGameTime() != visual.actionStart()) {
                close(visual);
                return true;
            }
            Vec3 position = sage.m_20182_();
            // A move of more than 4 blocks since the previous tick (16 when squared) is treated as
            // a relocation rather than ordinary movement.
            boolean authoritativeRelocation =
                    position.m_82557_(visual.lastPosition())
                            > 4.0D * 4.0D;
            // On the first relocation during a blink, an afterimage is recorded at the blink
            // source, using the light level sampled there. Setting blinkSubmitted then limits each
            // blink to one afterimage.
            if (visual.action() == SageAction.BLINK
                    && authoritativeRelocation
                    && !visual.blinkSubmitted()) {
                // Evicts the oldest afterimage so the map never exceeds 32 entries.
                if (AFTERIMAGES.size() >= MAX_AFTERIMAGES) {
                    AFTERIMAGES.remove(AFTERIMAGES.keySet().iterator()
                            .next());
                }
                AFTERIMAGES.put(entry.getKey(), new Afterimage(
                        sage.m_19879_(),
                        visual.source(),
                        visual.yaw(),
                        now,
                        LevelRenderer.m_109541_(
                                level,
                                BlockPos.m_274446_(visual.source()))));
                entry.setValue(new ActionVisual(
                        visual.entityId(), visual.action(),
                        visual.actionStart(), 0L, visual.source(),
                        position, null, visual.yaw(), true));
            } else if (portalAction(visual.action())
                    && authoritativeRelocation) {
                close(visual);
                entry.setValue(open(level, sage, now));
            } else if (!position.equals(visual.lastPosition())) {
                entry.setValue(new ActionVisual(
                        visual.entityId(), visual.action(),
                        visual.actionStart(), visual.visualId(),
                        visual.source(), position, visual.anchor(),
                        visual.yaw(), visual.blinkSubmitted()));
            }
            return false;
        });
        // Pruning runs first, so a sage whose action changed this tick gets a fresh entry in the
        // same pass, subject to the 64 cap.
        for (Entity entity : level.m_104735_()) {
            if (entity instanceof SageEntity sage
                    && eligible(sage, level, now)
                    && !ACTIONS.containsKey(sage.m_20148_())
                    && ACTIONS.size() < MAX_TRACKED_ACTIONS) {
                ACTIONS.put(sage.m_20148_(),
                        open(level, sage, now));
            }
        }
    }

    private static boolean eligible(
            SageEntity sage, ClientLevel level, long now) {
        // A sage is eligible when it is in this level, alive, not removed, doing a portal or blink
        // action, and now falls within [start, end) of that action.
        return sage.m_9236_() == level
                && sage.m_6084_()
                && !sage.m_213877_()
                && (portalAction(sage.currentAction())
                || sage.currentAction() == SageAction.BLINK)
                && sage.actionStartGameTime() <= now
                && sage.actionEndGameTime() > now;
    }

    private static boolean portalAction(SageAction action) {
        return action == SageAction.PORTAL_ENTRY_BEHIND
                || action == SageAction.PORTAL_EXIT;
    }

    /**
     * The anchor sits 0.55 blocks behind the sage along its yaw. Yaw 0 gives an offset of (0, 0,
     * -0.55) and yaw 90 gives (0.55, 0, 0). A non-finite yaw falls back to 0.
     */
    private static ActionVisual open(
            ClientLevel level, SageEntity sage, long now) {
        float yaw = Float.isFinite(sage.f_20883_)
                ? sage.f_20883_
                : 0.0F;
        double radians = Math.toRadians(yaw);
        Vec3 position = sage.m_20182_();
        Vec3 anchor = position.m_82520_(
                Math.sin(radians) * BEHIND_DISTANCE,
                0.0D,
                -Math.cos(radians) * BEHIND_DISTANCE);
        long id = 0L;
        // The requested lifetime is the remaining ticks capped at 60, plus 6, but never below 8.
        // For example, 30 remaining gives 36 and 1 remaining gives 8.
        int remaining = (int) Math.min(
                MAX_REMAINING_TICKS,
                sage.actionEndGameTime() - now);
        // Blinks and non-finite anchors open no portal and keep id 0, which close and portalAnchor
        // treat as no portal.
        if (portalAction(sage.currentAction())
                && Double.isFinite(anchor.f_82479_)
                && Double.isFinite(anchor.f_82480_)
                && Double.isFinite(anchor.f_82481_)) {
            try {
                id = PortalVisuals.open(
                        level,
                        anchor,
                        -radians,
                        PortalPreset.BOSS_LARGE,
                        PortalMount.GROUNDED,
                        Math.max(8, remaining + 6));
            } catch (IllegalStateException ignored) {
                // No portal visual could be opened; the id stays 0.
            }
        }
        // Source and lastPosition both start at the current position. The anchor is stored only
        // for portal actions.
        return new ActionVisual(
                sage.m_19879_(), sage.currentAction(),
                sage.actionStartGameTime(), id,
                position, position,
                portalAction(sage.currentAction()) ? anchor : null,
                yaw, false);
    }

    /**
     * Returns the anchor only while an opened portal exists for the sage's current action in the
     * owned level; otherwise returns null.
     */
    @Nullable
    public static Vec3 portalAnchor(SageEntity sage) {
        ActionVisual visual = currentVisual(sage);
        return visual != null && visual.visualId() != 0L
                ? visual.anchor() : null;
    }

    /**
     * Returns the yaw fixed when the action opened, so the portal keeps its facing as the sage
     * turns. Without a tracked entry it returns the live body yaw.
     */
    public static float portalYaw(SageEntity sage) {
        ActionVisual visual = currentVisual(sage);
        return visual == null ? sage.f_20883_ : visual.yaw();
    }

    /**
     * A stored entry counts only while its action and start tick still match the sage. This guards
     * reads made between an action change and the next tick's pruning.
     */
    @Nullable
    private static ActionVisual currentVisual(SageEntity sage) {
        ActionVisual visual = sage.m_9236_() == ownerLevel
                ? ACTIONS.get(sage.m_20148_())
                : null;
        return visual != null
                && visual.actionStart() == sage.actionStartGameTime()
                && visual.action() == sage.currentAction()
                ? visual : null;
    }

    public static int afterimageCount() {
        return AFTERIMAGES.size();
    }

    /**
     * Returns where the sage's latest blink began while its afterimage lasts, or null otherwise.
     */
    @Nullable
    public static Vec3 afterimagePosition(SageEntity sage) {
        Afterimage ghost = sage.m_9236_() == ownerLevel
                ? AFTERIMAGES.get(sage.m_20148_())
                : null;
        return ghost == null ? null : ghost.source();
    }

    @SubscribeEvent
    public static void renderAfterimages(
            RenderLevelStageEvent event) {
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || AFTERIMAGES.isEmpty()
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != ownerLevel) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Adding the partial tick makes the fade smooth between ticks.
        double now = level.m_46467_() + (double) event.getPartialTick();
        MultiBufferSource.BufferSource buffers =
                minecraft.m_91269_().m_110104_();
        for (Afterimage ghost : AFTERIMAGES.values()) {
            Entity live = level.m_6815_(ghost.entityId());
            // Ghosts more than 128 blocks from the camera are skipped, using squared distance.
            if (!(live instanceof SageEntity sage)
                    || ghost.source().m_82557_(camera)
                            > 128.0D * 128.0D) {
                continue;
            }
            // Progress runs from 0 to 1 over 12 ticks, and the renderer receives alpha squared.
            // For example, 6 ticks in gives alpha 0.5 and passes 0.25. Alpha above 1 only occurs
            // before the start tick and is skipped.
            double progress =
                    (now - ghost.start()) / AFTERIMAGE_TICKS;
            double alpha = 1.0D - progress;
            if (alpha <= 0.0D || alpha > 1.0D) {
                continue;
            }
            Object renderer = minecraft.m_91290_()
                    .m_114382_(sage);
            if (!(renderer instanceof SageRenderer sageRenderer)) {
                continue;
            }
            // The push is paired with a pop in finally, so an exception in the renderer cannot
            // leave the shared pose stack unbalanced.
            PoseStack poses = event.getPoseStack();
            poses.m_85836_();
            try {
                // The pose stack in this event is camera-relative, so the ghost is translated by
                // its source minus the camera position.
                Vec3 relative = ghost.source()
                        .m_82546_(camera);
                poses.m_85837_(
                        relative.f_82479_,
                        relative.f_82480_,
                        relative.f_82481_);
                sageRenderer.renderBlinkAfterimage(
                        ghost.yaw(), poses, buffers,
                        ghost.light(),
                        (float) (alpha * alpha));
            } finally {
                poses.m_85849_();
            }
        }
    }

    @SubscribeEvent
    public static void untrack(EntityLeaveLevelEvent event) {
        // Only client-side removals from the owned level matter. The portal is closed and the
        // afterimage dropped at once instead of waiting for the tick pass.
        if (!event.getLevel().f_46443_
                || event.getLevel() != ownerLevel
                || !(event.getEntity() instanceof SageEntity sage)) {
            return;
        }
        ActionVisual visual = ACTIONS.remove(sage.m_20148_());
        if (visual != null) {
            close(visual);
        }
        AFTERIMAGES.remove(sage.m_20148_());
    }

    @SubscribeEvent
    public static void logout(
            ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting ownerLevel makes the next tick adopt whatever level is then current.
        closeOwnedVisuals();
        ownerLevel = null;
    }

    /**
     * Open portal visuals are closed before the maps are cleared. Afterimages hold only plain
     * values, so clearing them is enough.
     */
    private static void closeOwnedVisuals() {
        ACTIONS.values().forEach(
                SagePortalPresentation::close);
        ACTIONS.clear();
        AFTERIMAGES.clear();
    }

    /**
     * An id of 0 means no portal was opened, so there is nothing to close.
     */
    private static void close(ActionVisual visual) {
        if (visual.visualId() != 0L) {
            PortalVisuals.close(visual.visualId());
        }
    }

    /**
     * One tracked sage action. The action and start tick identify it, visualId is the portal
     * handle (0 if none), source is where tracking began, lastPosition is the previous tick's
     * position, anchor is the portal point, and yaw is fixed when the action opened.
     */
    private record ActionVisual(
            int entityId,
            SageAction action,
            long actionStart,
            long visualId,
            Vec3 source,
            Vec3 lastPosition,
            Vec3 anchor,
            float yaw,
            boolean blinkSubmitted) {
    }

    /**
     * A blink afterimage: the sage's numeric id, the position and yaw it left from, the game tick
     * it began, and the packed light sampled at that position.
     */
    private record Afterimage(
            int entityId,
            Vec3 source,
            float yaw,
            long start,
            int light) {
    }
}
