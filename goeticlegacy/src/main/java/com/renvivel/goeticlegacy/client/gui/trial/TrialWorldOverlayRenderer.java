/*
 * Draws the client-side editing overlay for a bound trial core, for a player holding the trial
 * tool: world-space outlines, markers and floating labels, plus a HUD card with mode hints and
 * conflict warnings. clientTick keeps a cached TrialDefinition fresh by sending "preview"
 * requests, and onPreview stores the parsed reply. onInteraction and onMouseScroll create, resize,
 * move and submit a draft box held in static fields, and onBoxReply ends the edit once the server
 * accepts it. Each frame, renderWorld checks the definition, with the draft swapped in, for
 * out-of-bounds entries and draws the geometry. projectLabels then stores screen positions for
 * renderHud to draw text.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.common.trial.TrialDefinition;
import com.renvivel.goeticlegacy.common.trial.TrialSpace;
import com.renvivel.goeticlegacy.common.trial.TrialSpawnerBlock;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;
import com.renvivel.goeticlegacy.network.trial.TrialPreviewEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** 模块 · 试炼核心编辑世界坐标 3D 叠加：标签 + 面高亮 + 滚轮/右键交互 */
@OnlyIn(Dist.CLIENT)
public final class TrialWorldOverlayRenderer {
    /**
     * Largest allowed edge length, in blocks, when a face is resized by scrolling; an edge of
     * exactly 64 passes and 65 is rejected. Whole-box moves do not check it.
     */
    private static final int MAX_BOX_EDGE = 64;
    /**
     * Display names indexed by face number 0..5, in the order X-, X+, Y-, Y+, Z-, Z+.
     * onMouseScroll, renderFaceQuad and faceCenter all use the same numbering.
     */
    private static final String[] WORLD_FACE_NAMES = {"西面 (X-)", "东面 (X+)", "底面 (Y-)", "顶面 (Y+)", "北面 (Z-)", "南面 (Z+)"};
    /**
     * Accent colours matched by index to TrialTool.MODES; renderHud falls back to a fixed purple
     * when the mode index runs past this array.
     */
    private static final int[] MODE_COLORS = {0xFF94A3B8, 0xFFC084FC, 0xFF38BDF8, 0xFF4ADE80, 0xFFFACC15, 0xFFF472B6, 0xFF2DD4BF, 0xFFFB923C};
    /**
     * Core position and dimension that cachedDef and cachedRevision belong to. clientTick resets
     * all four together whenever the held tool points at a different core or dimension.
     */
    private static BlockPos cachedPos;
    private static String cachedDim = "";
    /**
     * Revision sent with every request; -1 means no definition has been received for the current
     * core.
     */
    private static int cachedRevision = -1;
    private static TrialDefinition cachedDef;
    /**
     * Tick counter since the last core change; a preview request goes out whenever it is a
     * multiple of 60.
     */
    private static int pollTicks;
    /**
     * Draft state: the mode being edited ("arena" or "trigger") and two inclusive world-space
     * block corners. All three must be non-null for isEditingBox to report an active edit.
     */
    private static String activeEditMode;
    private static BlockPos draftWorldMin;
    private static BlockPos draftWorldMax;
    /**
     * Face index last picked under the crosshair, or -1; renderHud reads it to name the face in
     * the hint line.
     */
    private static int lastHoveredFace = -1;
    /**
     * First out-of-bounds message found by the latest renderWorld pass; empty when there is none.
     */
    private static String liveConflictText = "";
    /**
     * Labels already projected to normalised device coordinates by projectLabels, sorted far to
     * near, plus the System.nanoTime of that projection so renderHud can skip stale results.
     */
    private static List<ProjectedLabel> projectedLabels = List.of();
    private static long projectedLabelsNano;

    private TrialWorldOverlayRenderer() {
    }

    /**
     * Drops the cached definition, the projected labels and any draft. clientTick calls this when
     * either mc.f_91074_ or mc.f_91073_ is null.
     */
    public static void clear() {
        cachedPos = null;
        cachedDim = "";
        cachedRevision = -1;
        cachedDef = null;
        pollTicks = 0;
        projectedLabels = List.of();
        projectedLabelsNano = 0L;
        cancelEdit();
    }

    /**
     * Leaves the cache untouched and only discards the draft box, the hovered face and the
     * conflict text.
     */
    public static void cancelEdit() {
        activeEditMode = null;
        draftWorldMin = null;
        draftWorldMax = null;
        lastHoveredFace = -1;
        liveConflictText = "";
    }

    public static boolean isEditingBox() {
        return activeEditMode != null && draftWorldMin != null && draftWorldMax != null;
    }

    /**
     * Stores a server preview reply. If parsing throws a RuntimeException, only cachedDef is
     * cleared, so cachedPos, cachedDim and cachedRevision keep their earlier values and clientTick
     * keeps asking again.
     */
    public static void onPreview(TrialPreviewEvent event) {
        try {
            cachedDef = TrialDefinition.parse(event.json);
            cachedPos = event.target.m_7949_();
            cachedDim = event.dimension;
            cachedRevision = event.revision;
        } catch (RuntimeException ignored) {
            cachedDef = null;
        }
    }

    /**
     * Handles only replies to "set_box". A non-empty message is echoed to chat. The draft is
     * discarded only when the server accepted it, so a rejected box stays on screen and can be
     * adjusted and resubmitted.
     */
    public static void onBoxReply(TrialNetwork.View view) {
        if (!"set_box".equals(view.action())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && !view.message().isEmpty()) {
            mc.f_91074_.m_5661_(Component.m_237113_(view.message()), false);
        }
        if (view.accepted()) cancelEdit();
    }

    /**
     * Runs each client tick. It validates the held tool and its binding, drops the draft when the
     * tool or mode no longer matches, resets the cache when the bound core changes, and schedules
     * preview polling.
     */
    public static void clientTick(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            clear();
            return;
        }
        ItemStack stack = heldTool(mc);
        if (stack.m_41619_() || !TrialTool.allowed(mc.f_91074_)) {
            if (isEditingBox()) cancelEdit();
            return;
        }
        String mode = TrialTool.mode(stack);
        // Switching the tool to another mode mid-edit abandons the draft instead of carrying it
        // into the new mode.
        if (activeEditMode != null && !activeEditMode.equals(mode)) cancelEdit();
        BlockPos pos = TrialTool.boundPos(stack);
        String dim = TrialTool.boundDimension(stack);
        String curDim = mc.f_91073_.m_46472_().m_135782_().toString();
        if (pos == null || !curDim.equals(dim)) {
            if (isEditingBox()) cancelEdit();
            return;
        }
        // A different core or dimension makes the cached definition meaningless. The revision goes
        // back to -1 and pollTicks to 0, so a request is sent on this same tick.
        if (!Objects.equals(pos, cachedPos) || !curDim.equals(cachedDim)) {
            cachedPos = pos.m_7949_();
            cachedDim = curDim;
            cachedRevision = -1;
            cachedDef = null;
            pollTicks = 0;
            cancelEdit();
        }
        // Requests are only sent while mc.f_91080_ is null. While cachedDef is null a request goes
        // out on every such tick; otherwise it goes out at pollTicks 0, 60, 120 and so on.
        if (mc.f_91080_ == null && (cachedDef == null || pollTicks % 60 == 0)) {
            requestPreview(mc, stack, pos);
        }
        pollTicks++;
    }

    /**
     * Sends a "preview" action naming the hand and slot that hold the tool. The hand is found by
     * identity comparison with the main-hand stack. When the tool is not in the main hand, slot 40
     * is sent for the off hand.
     */
    private static void requestPreview(Minecraft mc, ItemStack stack, BlockPos pos) {
        InteractionHand hand = mc.f_91074_.m_21205_() == stack ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        int slot = hand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : 40;
        UUID toolId = TrialTool.id(stack);
        // A tool whose id equals TrialNetwork.NO_TOOL never produces a request.
        if (!toolId.equals(TrialNetwork.NO_TOOL)) {
            TrialNetwork.CHANNEL.sendToServer(new TrialNetwork.Action(hand, slot, toolId, TrialTool.binding(stack), pos, cachedRevision, "preview", ""));
        }
    }

    /**
     * Claims the use and attack triggers for the "arena" and "trigger" modes. A first use starts a
     * draft, a second use submits it, and an attack while m_6144_ holds discards it. Other modes,
     * open screens and disallowed players fall through untouched.
     */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        if (!TrialTool.allowed(mc.f_91074_)) return;
        ItemStack stack = heldTool(mc);
        if (stack.m_41619_()) return;
        String mode = TrialTool.mode(stack);
        if (!"arena".equals(mode) && !"trigger".equals(mode)) return;
        BlockPos bound = TrialTool.boundPos(stack);
        String curDim = mc.f_91073_.m_46472_().m_135782_().toString();
        // When the tool is unbound or bound in another dimension, only a use press is consumed,
        // with a chat hint; an attack passes through normally.
        if (bound == null || !curDim.equals(TrialTool.boundDimension(stack))) {
            if (event.isUseItem()) {
                mc.f_91074_.m_5661_(Component.m_237113_("请先切到「绑定刷怪笼」右键试炼核心"), false);
                event.setCanceled(true);
                event.setSwingHand(false);
            }
            return;
        }
        // Does nothing unless the bound position passes m_46749_ and holds a TrialSpawnerBlock,
        // since coreState drives every local/world conversion below.
        if (!mc.f_91073_.m_46749_(bound) || !(mc.f_91073_.m_8055_(bound).m_60734_() instanceof TrialSpawnerBlock)) return;
        BlockState coreState = mc.f_91073_.m_8055_(bound);
        if (event.isAttack() && mc.f_91074_.m_6144_() && isEditingBox()) {
            cancelEdit();
            mc.f_91074_.m_5661_(Component.m_237113_("已放弃本次选框草稿，滚轮恢复切快捷栏"), false);
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // Past this point only use presses are handled, and they are cancelled without a hand
        // swing so the held tool does not act on the block as well.
        if (!event.isUseItem()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        if (!isEditingBox()) {
            // The cached definition is only trusted when it belongs to this exact core. Otherwise
            // the draft starts from a default box.
            TrialDefinition def = cachedDef != null && bound.equals(cachedPos) ? cachedDef : null;
            BlockPos startMin = null;
            BlockPos startMax = null;
            if (def != null) {
                // A box-shaped arena seeds the draft from its current extent. The AABB's upper
                // bound is exclusive, so one is subtracted to get the inclusive block corner, e.g.
                // an AABB ending at 11 gives a last block at 10.
                if ("arena".equals(mode) && !def.arenaSpec.isRadius()) {
                    AABB a = boxToWorld(bound, coreState, def.arena);
                    startMin = BlockPos.m_274561_(a.f_82288_, a.f_82289_, a.f_82290_);
                    startMax = BlockPos.m_274561_(a.f_82291_ - 1, a.f_82292_ - 1, a.f_82293_ - 1);
                } else if ("trigger".equals(mode) && !def.trigger.followArena() && def.trigger.area() != null) {
                    AABB a = boxToWorld(bound, coreState, def.trigger.area());
                    startMin = BlockPos.m_274561_(a.f_82288_, a.f_82289_, a.f_82290_);
                    startMax = BlockPos.m_274561_(a.f_82291_ - 1, a.f_82292_ - 1, a.f_82293_ - 1);
                }
            }
            // Without a seed, the default box is centred on the core. If the crosshair is on a
            // block, the candidate derived from that block and its face is used instead when
            // m_123331_ to the core is within 24*24 = 576.
            if (startMin == null) {
                BlockPos center = bound;
                HitResult hit = mc.f_91077_;
                if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
                    BlockPos candidate = bhr.m_82425_().m_121945_(bhr.m_82434_());
                    if (candidate.m_123331_(bound) <= 24 * 24) center = candidate;
                }
                // The offsets span three blocks on each axis, matching the 3×3×3 size named in the
                // chat message.
                startMin = center.m_7918_(-1, 0, -1);
                startMax = center.m_7918_(1, 2, 1);
                mc.f_91074_.m_5661_(Component.m_237113_("已生成 3×3×3 "
                                + ("arena".equals(mode) ? "战斗区" : "触发区") + "方框；"
                                + "滚轮缩放高亮面，Shift+滚轮整体平移，再次右键保存"),
                        false);
            } else {
                mc.f_91074_.m_5661_(Component.m_237113_("已解锁"
                                + ("arena".equals(mode) ? "战斗区" : "触发区") + "编辑；"
                                + "滚轮缩放高亮面，Shift+滚轮整体平移，再次右键保存"),
                        false);
            }
            activeEditMode = mode;
            draftWorldMin = startMin;
            draftWorldMax = startMax;
            // Starting from a default box while no definition is cached also triggers a preview
            // request.
            if (def == null) requestPreview(mc, stack, bound);
            return;
        }
        // Submitting converts both draft corners into core-local space with TrialSpace.local.
        // Taking the minimum and maximum per axis afterwards keeps lMin ≤ lMax however the
        // conversion maps the corners.
        BlockPos localA = TrialSpace.local(coreState, draftWorldMin.m_121996_(bound));
        BlockPos localB = TrialSpace.local(coreState, draftWorldMax.m_121996_(bound));
        BlockPos lMin = new BlockPos(
                Math.min(localA.m_123341_(), localB.m_123341_()),
                Math.min(localA.m_123342_(), localB.m_123342_()),
                Math.min(localA.m_123343_(), localB.m_123343_()));
        BlockPos lMax = new BlockPos(
                Math.max(localA.m_123341_(), localB.m_123341_()),
                Math.max(localA.m_123342_(), localB.m_123342_()),
                Math.max(localA.m_123343_(), localB.m_123343_()));
        // Payload format is "mode|minX,minY,minZ,maxX,maxY,maxZ" in local coordinates, e.g.
        // "arena|-1,0,-1,1,2,1". The draft is not cleared here; onBoxReply clears it when the
        // server accepts.
        String payload = activeEditMode + "|" +
                lMin.m_123341_() + "," + lMin.m_123342_() + "," + lMin.m_123343_() + "," +
                lMax.m_123341_() + "," + lMax.m_123342_() + "," + lMax.m_123343_();
        InteractionHand hand = mc.f_91074_.m_21205_() == stack ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        int slot = hand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : 40;
        UUID toolId = TrialTool.id(stack);
        if (!toolId.equals(TrialNetwork.NO_TOOL)) {
            TrialNetwork.CHANNEL.sendToServer(new TrialNetwork.Action(hand, slot, toolId, TrialTool.binding(stack), bound, cachedRevision, "set_box", payload));
        }
    }

    /**
     * While a draft is active and the tool is still in the draft's mode, wheel input is consumed
     * to edit the box. The face under the crosshair is picked by ray, or failing that by angle. If
     * neither finds a face, the scroll passes through to the hotbar.
     */
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        if (!isEditingBox()) return;
        ItemStack stack = heldTool(mc);
        if (stack.m_41619_() || !activeEditMode.equals(TrialTool.mode(stack))) return;
        AABB box = new AABB(
                draftWorldMin.m_123341_(), draftWorldMin.m_123342_(), draftWorldMin.m_123343_(),
                draftWorldMax.m_123341_() + 1, draftWorldMax.m_123342_() + 1, draftWorldMax.m_123343_() + 1);
        Vec3 eye = mc.f_91074_.m_20299_(1f);
        Vec3 look = mc.f_91074_.m_20154_();
        int face = CreateSelectionRenderer.findNearestFace(box, eye, look);
        if (face < 0) face = CreateSelectionRenderer.findNearestFaceByAngle(box, eye, look);
        if (face < 0) return;
        event.setCanceled(true);
        lastHoveredFace = face;
        // Scrolling up always pushes the picked face outward. For face 1 (X+) scrolling up gives
        // step +1 and maxX grows by one; for face 0 (X-) outwardSign is -1, so step is -1 and minX
        // moves down by one. Scrolling down does the reverse.
        int scrollDir = event.getScrollDelta() > 0 ? 1 : -1;
        boolean shiftWhole = mc.f_91066_.f_92090_.m_90857_();
        int outwardSign = (face == 0 || face == 2 || face == 4) ? -1 : 1;
        int step = outwardSign * scrollDir;
        int dx = (face == 0 || face == 1) ? step : 0;
        int dy = (face == 2 || face == 3) ? step : 0;
        int dz = (face == 4 || face == 5) ? step : 0;
        // With shiftWhole both corners move by the same step, so the box slides along the face
        // normal with its size unchanged.
        if (shiftWhole) {
            draftWorldMin = draftWorldMin.m_7918_(dx, dy, dz);
            draftWorldMax = draftWorldMax.m_7918_(dx, dy, dz);
        } else {
            // Otherwise only the corner on the picked face's side moves. Faces 0, 2 and 4 own the
            // minimum corner and the rest own the maximum.
            BlockPos nextMin = draftWorldMin;
            BlockPos nextMax = draftWorldMax;
            if (face == 0 || face == 2 || face == 4) nextMin = draftWorldMin.m_7918_(dx, dy, dz);
            else nextMax = draftWorldMax.m_7918_(dx, dy, dz);
            // A resize is applied only if each axis keeps min ≤ max, so at least one block, and no
            // edge exceeds MAX_BOX_EDGE. A rejected step leaves the draft unchanged.
            if (nextMin.m_123341_() <= nextMax.m_123341_() && nextMin.m_123342_() <= nextMax.m_123342_() && nextMin.m_123343_() <= nextMax.m_123343_()
                    && nextMax.m_123341_() - nextMin.m_123341_() + 1 <= MAX_BOX_EDGE
                    && nextMax.m_123342_() - nextMin.m_123342_() + 1 <= MAX_BOX_EDGE
                    && nextMax.m_123343_() - nextMin.m_123343_() + 1 <= MAX_BOX_EDGE) {
                draftWorldMin = nextMin;
                draftWorldMax = nextMax;
            }
        }
    }

    /**
     * Runs at AFTER_LEVEL. Each early exit empties projectedLabels so renderHud stops drawing
     * labels that no longer apply.
     */
    public static void renderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // 镜面反射捕获期间不绘制叠加内容
        if (MirrorReflectionRenderer.isCapturing()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            projectedLabels = List.of();
            return;
        }
        if (!TrialTool.allowed(mc.f_91074_)) {
            projectedLabels = List.of();
            return;
        }
        ItemStack stack = heldTool(mc);
        if (stack.m_41619_()) {
            projectedLabels = List.of();
            return;
        }
        BlockPos bound = TrialTool.boundPos(stack);
        if (bound == null) {
            projectedLabels = List.of();
            return;
        }
        String curDim = mc.f_91073_.m_46472_().m_135782_().toString();
        // Nothing is drawn when the player's m_20275_ to the core centre exceeds 160*160.
        if (!curDim.equals(TrialTool.boundDimension(stack)) || mc.f_91074_.m_20275_(bound.m_123341_() + 0.5, bound.m_123342_() + 0.5, bound.m_123343_() + 0.5) > 160 * 160) {
            projectedLabels = List.of();
            return;
        }
        // The bound position must pass m_46749_ and still hold a TrialSpawnerBlock, since its
        // state drives the local-to-world conversion.
        BlockState coreState = mc.f_91073_.m_46749_(bound) ? mc.f_91073_.m_8055_(bound) : null;
        if (coreState == null || !(coreState.m_60734_() instanceof TrialSpawnerBlock)) {
            projectedLabels = List.of();
            return;
        }
        // The definition is used only when it was fetched for this exact core and dimension.
        // Without it, only the core box and label and any draft appear.
        TrialDefinition def = cachedDef != null && bound.equals(cachedPos) && curDim.equals(cachedDim) ? cachedDef : null;
        TrialDefinition.Arena effectiveArena = def != null ? def.arenaSpec : null;
        AABB effectiveArenaWorld = def != null ? boxToWorld(bound, coreState, def.arena) : null;
        AABB effectiveTriggerWorld = def != null && !def.trigger.followArena() && def.trigger.area() != null ? boxToWorld(bound, coreState, def.trigger.area()) : null;
        TrialDefinition.Box draftLocalBox = null;
        // The draft replaces the stored shape for validation and drawing. An arena draft becomes a
        // box-type Arena with the local box and zero radius and heights, so spawn and reward
        // checks run against the unsaved box.
        if (isEditingBox()) {
            BlockPos la = TrialSpace.local(coreState, draftWorldMin.m_121996_(bound));
            BlockPos lb = TrialSpace.local(coreState, draftWorldMax.m_121996_(bound));
            draftLocalBox = new TrialDefinition.Box(
                    new BlockPos(Math.min(la.m_123341_(), lb.m_123341_()), Math.min(la.m_123342_(), lb.m_123342_()), Math.min(la.m_123343_(), lb.m_123343_())),
                    new BlockPos(Math.max(la.m_123341_(), lb.m_123341_()), Math.max(la.m_123342_(), lb.m_123342_()), Math.max(la.m_123343_(), lb.m_123343_())));
            if ("arena".equals(activeEditMode)) {
                effectiveArena = new TrialDefinition.Arena("box", draftLocalBox, 0, 0, 0);
                effectiveArenaWorld = new AABB(
                        draftWorldMin.m_123341_(), draftWorldMin.m_123342_(), draftWorldMin.m_123343_(),
                        draftWorldMax.m_123341_() + 1, draftWorldMax.m_123342_() + 1, draftWorldMax.m_123343_() + 1);
            } else if ("trigger".equals(activeEditMode)) {
                effectiveTriggerWorld = new AABB(
                        draftWorldMin.m_123341_(), draftWorldMin.m_123342_(), draftWorldMin.m_123343_(),
                        draftWorldMax.m_123341_() + 1, draftWorldMax.m_123342_() + 1, draftWorldMax.m_123343_() + 1);
            }
        }
        // Validates every spawn location, the reward point and the trigger area against the
        // effective arena. Failing location keys go into redSpawns for colouring, and the first
        // message found in this order becomes the HUD warning.
        Set<String> redSpawns = new HashSet<>();
        boolean rewardConflict = false;
        boolean triggerConflict = false;
        String firstConflict = "";
        if (def != null && effectiveArena != null) {
            for (Map.Entry<String, TrialDefinition.Location> e : def.locations.entrySet()) {
                TrialDefinition.Location loc = e.getValue();
                String disp = loc.label().isEmpty() ? e.getKey() : loc.label();
                String err = loc.point() != null
                        ? effectiveArena.describePointOutOfBounds(loc.point(), "刷怪点「" + disp + "」")
                        : effectiveArena.describeBoxOutOfBounds(loc.box(), "刷怪区域「" + disp + "」");
                if (err != null) {
                    redSpawns.add(e.getKey());
                    if (firstConflict.isEmpty()) firstConflict = err;
                }
            }
            if (def.rewards.point() != null) {
                String rErr = effectiveArena.describePointOutOfBounds(def.rewards.point(), "奖励点");
                if (rErr != null) {
                    rewardConflict = true;
                    if (firstConflict.isEmpty()) firstConflict = rErr;
                }
            }
            // A trigger draft is checked in place of the stored trigger area; a trigger that
            // follows the arena is not checked.
            TrialDefinition.Box trigLocal = "trigger".equals(activeEditMode) && draftLocalBox != null ? draftLocalBox
                    : (!def.trigger.followArena() ? def.trigger.area() : null);
            if (trigLocal != null) {
                String tErr = effectiveArena.describeBoxOutOfBounds(trigLocal, "触发区");
                if (tErr != null) {
                    triggerConflict = true;
                    if (firstConflict.isEmpty()) firstConflict = tErr;
                }
            }
        }
        // Written every frame, so the warning vanishes as soon as the draft or definition no
        // longer conflicts.
        liveConflictText = firstConflict;
        int hoveredFace = -1;
        AABB editWorldBox = null;
        // Uses the same face-picking order as onMouseScroll, here with the frame's partial tick,
        // so the highlighted face is the one the next scroll will move.
        if (isEditingBox()) {
            editWorldBox = new AABB(
                    draftWorldMin.m_123341_(), draftWorldMin.m_123342_(), draftWorldMin.m_123343_(),
                    draftWorldMax.m_123341_() + 1, draftWorldMax.m_123342_() + 1, draftWorldMax.m_123343_() + 1);
            Vec3 eye = mc.f_91074_.m_20299_(event.getPartialTick());
            Vec3 look = mc.f_91074_.m_20154_();
            hoveredFace = CreateSelectionRenderer.findNearestFace(editWorldBox, eye, look);
            if (hoveredFace < 0) hoveredFace = CreateSelectionRenderer.findNearestFaceByAngle(editWorldBox, eye, look);
            lastHoveredFace = hoveredFace;
        }
        List<Label3D> labels = new ArrayList<>();
        // The core label floats 1.16 above the block's base, just over its top, as do the other
        // single-block labels below.
        labels.add(new Label3D(bound.m_123341_() + 0.5, bound.m_123342_() + 1.16, bound.m_123343_() + 0.5, "试炼核心", 0xFFE9D5FF, 0xCC160C26));
        // From here the blend, cull and depth-write changes must be undone. The finally block
        // restores them and the matrices even if drawing throws.
        WorldBoxRenderer.MatrixContext ctx = WorldBoxRenderer.prepareMatrices(event);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        try {
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder buf = tess.m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            WorldBoxRenderer.renderThickUnitBox(buf, bound, 0.72f, 0.42f, 1.0f, 0.9f, 0.032);
            if (def != null) {
                // 第一遍 QUADS：刷怪点/刷怪区标记
                int idx = 0;
                // idx counts every entry, boxes included, so an unlabelled point is numbered by
                // its position in the map.
                for (Map.Entry<String, TrialDefinition.Location> entry : def.locations.entrySet()) {
                    idx++;
                    TrialDefinition.Location loc = entry.getValue();
                    boolean err = redSpawns.contains(entry.getKey());
                    float r = err ? 0.98f : 0.98f;
                    float g = err ? 0.25f : 0.80f;
                    float b = err ? 0.25f : 0.14f;
                    String disp = loc.label().isEmpty() ? "刷怪点 " + idx : loc.label();
                    if (loc.point() != null) {
                        BlockPos wp = bound.m_121955_(TrialSpace.offset(coreState, loc.point()));
                        // Conflicting points get a thicker red box (0.038) and a warning label;
                        // valid ones get a yellow box (0.026).
                        WorldBoxRenderer.renderThickUnitBox(buf, wp, r, g, b, 0.9f, err ? 0.038 : 0.026);
                        labels.add(new Label3D(wp.m_123341_() + 0.5, wp.m_123342_() + 1.16, wp.m_123343_() + 0.5,
                                err ? "⚠ " + disp + "（框外）" : "刷怪点 · " + disp,
                                err ? 0xFFFECACA : 0xFFFEF08A, err ? 0xDD601018 : 0xCC14120A));
                    } else if (loc.box() != null) {
                        // Spawn areas only get corner markers in this pass; their outlines are
                        // added in the line pass below.
                        AABB lb = boxToWorld(bound, coreState, loc.box());
                        WorldBoxRenderer.renderCornerPoints(buf, lb.f_82288_, lb.f_82289_, lb.f_82290_, lb.f_82291_, lb.f_82292_, lb.f_82293_, r, g, b, 0.88f, 0.06);
                        labels.add(new Label3D((lb.f_82288_ + lb.f_82291_) * 0.5, lb.f_82292_ + 0.22, (lb.f_82290_ + lb.f_82293_) * 0.5,
                                err ? "⚠ " + disp + "（越界）" : "刷怪区 · " + disp,
                                err ? 0xFFFECACA : 0xFFFEF08A, err ? 0xDD601018 : 0xCC14120A));
                    }
                }
                if (def.rewards.point() != null) {
                    BlockPos rp = bound.m_121955_(TrialSpace.offset(coreState, def.rewards.point()));
                    WorldBoxRenderer.renderThickUnitBox(buf, rp, rewardConflict ? 0.98f : 0.25f,
                            rewardConflict ? 0.25f : 0.92f, rewardConflict ? 0.25f : 0.62f, 0.9f, 0.028);
                    labels.add(new Label3D(rp.m_123341_() + 0.5, rp.m_123342_() + 1.16, rp.m_123343_() + 0.5,
                            rewardConflict ? "⚠ 奖励点（框外）" : "奖励点",
                            rewardConflict ? 0xFFFECACA : 0xFF99F6E4, rewardConflict ? 0xDD601018 : 0xCC0A1816));
                }
                if (def.trigger.altar() != null) {
                    BlockPos ap = bound.m_121955_(TrialSpace.offset(coreState, def.trigger.altar()));
                    WorldBoxRenderer.renderThickUnitBox(buf, ap, 1.0f, 0.55f, 0.18f, 0.92f, 0.034);
                    labels.add(new Label3D(ap.m_123341_() + 0.5, ap.m_123342_() + 1.16, ap.m_123343_() + 0.5, "远端祭坛", 0xFFFED7AA, 0xCC221408));
                }
            }
            // Radius arenas have no corners, so only a box arena gets corner markers. It turns red
            // if any spawn or the reward point lies outside it.
            if (effectiveArena != null && !effectiveArena.isRadius() && effectiveArenaWorld != null) {
                boolean arenaErr = !redSpawns.isEmpty() || rewardConflict;
                WorldBoxRenderer.renderCornerPoints(buf, effectiveArenaWorld.f_82288_, effectiveArenaWorld.f_82289_, effectiveArenaWorld.f_82290_,
                        effectiveArenaWorld.f_82291_, effectiveArenaWorld.f_82292_, effectiveArenaWorld.f_82293_,
                        arenaErr ? 0.98f : 0.22f, arenaErr ? 0.30f : 0.75f, arenaErr ? 0.30f : 0.98f, 0.9f, 0.08);
            }
            // The hovered face is filled translucently, red on conflict and otherwise cyan for
            // arena or green for trigger. The trigger face only reflects triggerConflict.
            if (editWorldBox != null && hoveredFace >= 0) {
                boolean isTrig = "trigger".equals(activeEditMode);
                boolean faceErr = isTrig ? triggerConflict : (!redSpawns.isEmpty() || rewardConflict);
                float fr = faceErr ? 0.98f : (isTrig ? 0.28f : 0.25f);
                float fg = faceErr ? 0.28f : (isTrig ? 0.95f : 0.85f);
                float fb = faceErr ? 0.28f : (isTrig ? 0.55f : 1.0f);
                renderFaceQuad(buf, editWorldBox.m_82400_(0.012), hoveredFace, fr, fg, fb, 0.26f);
                Vec3 fc = faceCenter(editWorldBox, hoveredFace);
                labels.add(new Label3D(fc.f_82479_, fc.f_82480_, fc.f_82481_, WORLD_FACE_NAMES[hoveredFace], 0xFFFFFFFF, faceErr ? 0xDD701018 : 0xCC0D1828));
            }
            // Flushes the quad batch before reusing the same builder for DEBUG_LINES, where each
            // consecutive vertex pair forms one segment.
            BufferUploader.m_231202_(buf.m_231175_());
            buf.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
            if (effectiveArena != null) {
                boolean arenaErr = !redSpawns.isEmpty() || rewardConflict;
                float ar = arenaErr ? 0.98f : 0.22f;
                float ag = arenaErr ? 0.30f : 0.75f;
                float ab = arenaErr ? 0.30f : 0.98f;
                // A radius arena is outlined as a cylinder around the core's centre from
                // heightDown below the core to heightUp above its top. The radius gets 0.5 added,
                // e.g. radius 8 draws an 8.5-block ring.
                if (effectiveArena.isRadius()) {
                    renderCylinderOutline(buf, bound.m_123341_() + 0.5, bound.m_123343_() + 0.5,
                            bound.m_123342_() - effectiveArena.heightDown(),
                            bound.m_123342_() + effectiveArena.heightUp() + 1.0,
                            effectiveArena.radius() + 0.5, ar, ag, ab, 0.85f);
                    labels.add(new Label3D(bound.m_123341_() + 0.5, bound.m_123342_() + effectiveArena.heightUp() + 1.4,
                            bound.m_123343_() + 0.5, "战斗区（半径 " + effectiveArena.radius() + " 格）", 0xFFBAE6FD, 0xBB0B1726));
                } else if (effectiveArenaWorld != null) {
                    WorldBoxRenderer.renderBoxOutline(buf, effectiveArenaWorld.f_82288_, effectiveArenaWorld.f_82289_, effectiveArenaWorld.f_82290_,
                            effectiveArenaWorld.f_82291_, effectiveArenaWorld.f_82292_, effectiveArenaWorld.f_82293_, ar, ag, ab, 0.9f);
                    // The label shows the box size in blocks, each rounded from the AABB's extent;
                    // inclusive corners 0..4 on X give 5.
                    int dx = (int) Math.round(effectiveArenaWorld.m_82362_());
                    int dy = (int) Math.round(effectiveArenaWorld.m_82376_());
                    int dz = (int) Math.round(effectiveArenaWorld.m_82385_());
                    labels.add(new Label3D((effectiveArenaWorld.f_82288_ + effectiveArenaWorld.f_82291_) * 0.5, effectiveArenaWorld.f_82292_ + 0.25,
                            (effectiveArenaWorld.f_82290_ + effectiveArenaWorld.f_82293_) * 0.5,
                            "战斗区 (" + dx + "×" + dy + "×" + dz + ")", arenaErr ? 0xFFFECACA : 0xFFBAE6FD, arenaErr ? 0xDD601018 : 0xCC0B1726));
                }
            }
            if (effectiveTriggerWorld != null) {
                // The trigger outline is drawn passed through m_82400_ with -0.02, so its edges do
                // not land exactly on the arena's when the two boxes match.
                AABB trig = effectiveTriggerWorld.m_82400_(-0.02);
                WorldBoxRenderer.renderBoxOutline(buf, trig.f_82288_, trig.f_82289_, trig.f_82290_, trig.f_82291_, trig.f_82292_, trig.f_82293_,
                        triggerConflict ? 0.98f : 0.28f, triggerConflict ? 0.28f : 0.92f, triggerConflict ? 0.28f : 0.52f, 0.88f);
                labels.add(new Label3D((trig.f_82288_ + trig.f_82291_) * 0.5, trig.f_82292_ + 0.22, (trig.f_82290_ + trig.f_82293_) * 0.5,
                        triggerConflict ? "⚠ 触发区（越界）" : "触发区", triggerConflict ? 0xFFFECACA : 0xFFBBF7D0, triggerConflict ? 0xDD601018 : 0xCC0B2014));
            }
            // Second pass over spawn areas to add their outlines, coloured the same way as the
            // corner markers from the quad pass.
            if (def != null) {
                for (Map.Entry<String, TrialDefinition.Location> entry : def.locations.entrySet()) {
                    if (entry.getValue().box() != null) {
                        AABB lb = boxToWorld(bound, coreState, entry.getValue().box());
                        boolean err = redSpawns.contains(entry.getKey());
                        WorldBoxRenderer.renderBoxOutline(buf, lb.f_82288_, lb.f_82289_, lb.f_82290_, lb.f_82291_, lb.f_82292_, lb.f_82293_,
                                err ? 0.98f : 0.98f, err ? 0.28f : 0.80f, err ? 0.28f : 0.14f, 0.85f);
                    }
                }
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            WorldBoxRenderer.restoreMatrices(ctx);
        }
        // Labels are projected after matrices are restored because projectLabels builds its own
        // view-projection from the event's camera.
        projectLabels(event, labels);
    }

    /**
     * A label anchored at a world position, with ARGB text and background colours.
     */
    private record Label3D(double x, double y, double z, String text, int color, int bgColor) {
    }

    /**
     * A label already mapped to normalised device coordinates. It keeps its squared camera
     * distance for sorting and text scaling.
     */
    private record ProjectedLabel(float ndcX, float ndcY, double distSq, String text, int color, int bgColor) {
    }

    /**
     * Builds a view-projection matrix from the event's projection matrix, the camera pitch, the
     * yaw plus 180 degrees and the negated camera position. It then maps each label to normalised
     * device coordinates.
     */
    private static void projectLabels(RenderLevelStageEvent event, List<Label3D> labels) {
        if (labels.isEmpty()) {
            projectedLabels = List.of();
            projectedLabelsNano = 0L;
            return;
        }
        Camera cam = event.getCamera();
        Vec3 camPos = cam.m_90583_();
        float pitchRad = (float) Math.toRadians(cam.m_90589_());
        float yawRad = (float) Math.toRadians(cam.m_90590_() + 180f);
        Matrix4f viewProj = new Matrix4f(event.getProjectionMatrix())
                .rotateX(pitchRad)
                .rotateY(yawRad)
                .translate((float) -camPos.f_82479_, (float) -camPos.f_82480_, (float) -camPos.f_82481_);
        List<ProjectedLabel> out = new ArrayList<>(labels.size());
        Vector4f clip = new Vector4f();
        for (Label3D lbl : labels) {
            double distSq = camPos.m_82531_(lbl.x, lbl.y, lbl.z);
            // Labels more than 48 blocks from the camera are skipped.
            if (distSq > 48.0 * 48.0) continue;
            clip.set((float) lbl.x, (float) lbl.y, (float) lbl.z, 1f);
            viewProj.transform(clip);
            // A w at or below 0.05 means the point is behind or almost at the camera, where
            // dividing by w would flip or blow up the position.
            if (clip.w <= 0.05f) continue;
            float ndcX = clip.x / clip.w;
            float ndcY = clip.y / clip.w;
            float ndcZ = clip.z / clip.w;
            if (ndcZ < -1f || ndcZ > 1f) continue;
            // A 1.15 margin past the ±1 screen edge keeps labels whose anchor is just off screen,
            // since their text can still overlap the view.
            if (ndcX < -1.15f || ndcX > 1.15f || ndcY < -1.15f || ndcY > 1.15f) continue;
            out.add(new ProjectedLabel(ndcX, ndcY, distSq, lbl.text, lbl.color, lbl.bgColor));
        }
        // Sorting from farthest to nearest makes renderHud draw near labels last, on top of far
        // ones.
        out.sort((a, b) -> Double.compare(b.distSq, a.distSq));
        projectedLabels = out;
        projectedLabelsNano = System.nanoTime();
    }

    /**
     * Draws the projected world labels, then a mode card on the left edge, then a bottom warning
     * or edit-status banner. Nothing is drawn while mc.f_91080_ is set or without a held tool.
     */
    public static void renderHud(GuiGraphics g, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (!TrialTool.allowed(mc.f_91074_)) return;
        ItemStack stack = heldTool(mc);
        if (stack.m_41619_()) return;
        Font font = mc.f_91062_;
        BlockPos bound = TrialTool.boundPos(stack);
        if (bound != null && !projectedLabels.isEmpty()
                && System.nanoTime() - projectedLabelsNano < 250_000_000L) {
            double guiScale = mc.m_91268_().m_85449_();
            // Positions use the real window size divided by the GUI scale instead of the rounded
            // screenW and screenH, so labels line up with the world. Y is flipped: ndc (0, 0) maps
            // to the centre and (1, 1) to the top-right corner.
            double exactW = guiScale > 0 ? mc.m_91268_().m_85441_() / guiScale : screenW;
            double exactH = guiScale > 0 ? mc.m_91268_().m_85442_() / guiScale : screenH;
            PoseStack pose = g.m_280168_();
            for (ProjectedLabel pl : projectedLabels) {
                float sx = (float) ((pl.ndcX * 0.5 + 0.5) * exactW);
                float sy = (float) ((0.5 - pl.ndcY * 0.5) * exactH);
                // Labels beyond 12 blocks are drawn at 0.72 scale, nearer ones at 0.8.
                float sc = pl.distSq > 12.0 * 12.0 ? 0.72f : 0.8f;
                pose.m_85836_();
                pose.m_252880_(sx, sy, 0f);
                pose.m_85841_(sc, sc, 1f);
                int tw = font.m_92895_(pl.text);
                // Text is centred on the anchor and sits 9 units above it, over a padded
                // background with a one-unit top strip in the text colour.
                int lx = -tw / 2;
                int ly = -9;
                g.m_280509_(lx - 3, ly - 2, lx + tw + 3, ly + 10, pl.bgColor);
                g.m_280509_(lx - 3, ly - 2, lx + tw + 3, ly - 1, pl.color);
                g.m_280056_(font, pl.text, lx, ly, pl.color, false);
                pose.m_85849_();
            }
        }
        String mode = TrialTool.mode(stack);
        // An unknown mode gives indexOf -1, clamped to 0, so it borrows the first mode's name and
        // colour slot.
        int idx = Math.max(0, TrialTool.MODES.indexOf(mode));
        String modeName = idx < TrialTool.NAMES.size() ? TrialTool.NAMES.get(idx) : mode;
        int accent = idx < MODE_COLORS.length ? MODE_COLORS[idx] : 0xFFC87CFF;
        String radialKey = ModKeyMappings.TOOL_RADIAL_KEY.m_90863_().getString();
        String menuKey = ModKeyMappings.TOOL_MENU_KEY.m_90863_().getString();
        String badge = "";
        int badgeColor = 0xFF94A3B8;
        String coordSub = "";
        // Badge priority: duel mode, then an active draft, then the bound core's coordinates on
        // their own line, and otherwise an "unanchored" badge.
        if ("duel".equals(mode)) {
            badge = "独立";
            badgeColor = 0xFF94A3B8;
        } else if (isEditingBox()) {
            badge = "编辑中";
            badgeColor = 0xFF86EFAC;
        } else if (bound != null) {
            coordSub = bound.m_123341_() + "," + bound.m_123342_() + "," + bound.m_123343_();
        } else {
            badge = "未锚定";
            badgeColor = 0xFFFCA5A5;
        }
        String line1;
        String line2;
        switch (mode) {
            case "duel" -> {
                line1 = "右键两怪 互为目标";
                line2 = "潜行右键 停止交战";
            }
            case "bind" -> {
                line1 = "右键核心 锚定绑定";
                line2 = "即刻显示世界标框";
            }
            case "arena" -> {
                // During a draft the hint names the last hovered face, so the player can see which
                // face the wheel will move.
                if (isEditingBox() && lastHoveredFace >= 0) {
                    line1 = "滚轮缩放 " + WORLD_FACE_NAMES[lastHoveredFace];
                    line2 = "Shift平移 · 右键保存";
                } else {
                    line1 = "右键 启停3×3×3框";
                    line2 = "滚轮缩放 · Shift平移";
                }
            }
            case "trigger" -> {
                if (isEditingBox() && lastHoveredFace >= 0) {
                    line1 = "滚轮缩放 " + WORLD_FACE_NAMES[lastHoveredFace];
                    line2 = "Shift平移 · 右键保存";
                } else {
                    line1 = "右键 启停触发区框";
                    line2 = "滚轮缩放 · Shift平移";
                }
            }
            case "spawn" -> {
                line1 = "右键顶面 增刷怪点";
                line2 = "潜行右键 移除黄框";
            }
            case "capture" -> {
                line1 = "右键生物 精简采集";
                line2 = "潜行右键 完整NBT";
            }
            case "reward" -> {
                line1 = "右键顶面 设奖励点";
                line2 = "须位于战斗区内";
            }
            case "altar" -> {
                line1 = "右键方块 设远祭坛";
                line2 = "核心 64 格内可用";
            }
            default -> {
                line1 = "";
                line2 = "";
            }
        }
        // The card's inner width follows a quarter of the screen width but is clamped to 76..102,
        // e.g. screenW 480 gives 120 and is clamped to 102.
        int maxInnerW = Math.min(102, Math.max(76, screenW / 4));
        List<FormattedCharSequence> l1 = font.m_92923_(Component.m_237113_(line1), maxInnerW);
        List<FormattedCharSequence> l2 = font.m_92923_(Component.m_237113_(line2), maxInnerW);
        List<FormattedCharSequence> keyLines = new ArrayList<>();
        if ("duel".equals(mode)) {
            keyLines.addAll(font.m_92923_(Component.m_237113_("按住 " + radialKey + " 切模式"), maxInnerW));
        } else {
            String oneLine = radialKey + " 切模式 · " + menuKey + " 配置";
            // The key hint stays on one line if it fits, otherwise it splits into separate radial
            // and menu lines.
            if (font.m_92895_(oneLine) <= maxInnerW) keyLines.addAll(font.m_92923_(Component.m_237113_(oneLine), maxInnerW));
            else {
                keyLines.addAll(font.m_92923_(Component.m_237113_("按住 " + radialKey + " 切模式"), maxInnerW));
                keyLines.addAll(font.m_92923_(Component.m_237113_("按 " + menuKey + " 开配置"), maxInnerW));
            }
        }
        int measuredW = font.m_92895_(modeName) + (badge.isEmpty() ? 0 : 6 + font.m_92895_(badge));
        if (!coordSub.isEmpty()) measuredW = Math.max(measuredW, font.m_92895_(coordSub));
        for (FormattedCharSequence s : l1) measuredW = Math.max(measuredW, font.m_92724_(s));
        for (FormattedCharSequence s : l2) measuredW = Math.max(measuredW, font.m_92724_(s));
        for (FormattedCharSequence s : keyLines) measuredW = Math.max(measuredW, font.m_92724_(s));
        // The card is as wide as its widest line plus 10, but never under 76 or over maxInnerW +
        // 10.
        int cardW = Math.min(maxInnerW + 10, Math.max(76, measuredW + 10));
        int coordH = coordSub.isEmpty() ? 0 : 10;
        // Height is a 16 header, 10 for the coordinate line, 10 per wrapped hint line, 5 for the
        // divider, 10 per key line and 4 of padding. With no coordinates, one line of each hint
        // and one key line, that gives 16 + 20 + 5 + 10 + 4 = 55.
        int cardH = 16 + coordH + (l1.size() + l2.size()) * 10 + 5 + keyLines.size() * 10 + 4;
        int x = 0;
        // Vertically centred, but kept at least 10 from the top.
        int y = Math.max(10, (screenH - cardH) / 2);
        g.m_280509_(x, y, x + cardW, y + cardH, 0xBD06070B);
        g.m_280509_(x, y, x + 2, y + cardH, accent);
        g.m_280056_(font, modeName, x + 5, y + 5, accent, false);
        if (!badge.isEmpty()) g.m_280056_(font, badge, x + cardW - font.m_92895_(badge) - 4, y + 5, badgeColor, false);
        int cy = y + 16;
        if (!coordSub.isEmpty()) {
            g.m_280056_(font, coordSub, x + 5, cy, 0xFFA8A0D8, false);
            cy += 10;
        }
        for (FormattedCharSequence s : l1) {
            g.m_280649_(font, s, x + 5, cy, 0xFFE6E8F4, false);
            cy += 10;
        }
        for (FormattedCharSequence s : l2) {
            g.m_280649_(font, s, x + 5, cy, 0xFFB0B4C8, false);
            cy += 10;
        }
        g.m_280509_(x + 4, cy + 1, x + cardW - 4, cy + 2, 0x26FFFFFF);
        cy += 4;
        for (FormattedCharSequence s : keyLines) {
            g.m_280649_(font, s, x + 5, cy, 0xFFFFCA66, false);
            cy += 10;
        }
        // A conflict warning takes the bottom banner before the edit status. Both sit 56 above the
        // screen's bottom edge.
        if (!liveConflictText.isEmpty() && bound != null) {
            String warn = "⚠ " + liveConflictText;
            int ww = font.m_92895_(warn);
            int bx = (screenW - ww) / 2;
            int by = screenH - 56;
            g.m_280509_(bx - 6, by - 3, bx + ww + 6, by + 11, 0xDD4C0D16);
            g.m_280509_(bx - 6, by - 3, bx - 4, by + 11, 0xFFF87171);
            g.m_280056_(font, warn, bx, by, 0xFFFECACA, true);
        } else if (isEditingBox()) {
            // Sizes are inclusive block counts, so corners at x = 3 and x = 5 give 3.
            int dx = draftWorldMax.m_123341_() - draftWorldMin.m_123341_() + 1;
            int dy = draftWorldMax.m_123342_() - draftWorldMin.m_123342_() + 1;
            int dz = draftWorldMax.m_123343_() - draftWorldMin.m_123343_() + 1;
            String info = "● 选框编辑中 (" + dx + "×" + dy + "×" + dz + ")  |  右键确认保存 · 潜行左键放弃";
            int iw = font.m_92895_(info);
            int bx = (screenW - iw) / 2;
            int by = screenH - 56;
            g.m_280509_(bx - 6, by - 3, bx + iw + 6, by + 11, 0xCC0A0F1A);
            g.m_280056_(font, info, bx, by, 0xFFBBF7D0, true);
        }
    }

    /**
     * Emits one quad lying in the chosen face plane of q, using face numbers 0..5 as in
     * WORLD_FACE_NAMES. Any index above 4 falls to the default case and draws face 5.
     */
    private static void renderFaceQuad(BufferBuilder b, AABB q, int face, float r, float g, float blue, float a) {
        switch (face) {
            case 0 -> {
                hv(b, q.f_82288_, q.f_82289_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82292_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82292_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82289_, q.f_82293_, r, g, blue, a);
            }
            case 1 -> {
                hv(b, q.f_82291_, q.f_82289_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82292_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82292_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82289_, q.f_82290_, r, g, blue, a);
            }
            case 2 -> {
                hv(b, q.f_82288_, q.f_82289_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82289_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82289_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82289_, q.f_82290_, r, g, blue, a);
            }
            case 3 -> {
                hv(b, q.f_82288_, q.f_82292_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82292_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82292_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82292_, q.f_82293_, r, g, blue, a);
            }
            case 4 -> {
                hv(b, q.f_82291_, q.f_82289_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82292_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82292_, q.f_82290_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82289_, q.f_82290_, r, g, blue, a);
            }
            default -> {
                hv(b, q.f_82288_, q.f_82289_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82288_, q.f_82292_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82292_, q.f_82293_, r, g, blue, a);
                hv(b, q.f_82291_, q.f_82289_, q.f_82293_, r, g, blue, a);
            }
        }
    }

    /**
     * Returns the centre of the chosen face pushed 0.15 outward along its normal, so the face
     * label sits just off the surface.
     */
    private static Vec3 faceCenter(AABB q, int face) {
        double cx = (q.f_82288_ + q.f_82291_) * 0.5;
        double cy = (q.f_82289_ + q.f_82292_) * 0.5;
        double cz = (q.f_82290_ + q.f_82293_) * 0.5;
        return switch (face) {
            case 0 -> new Vec3(q.f_82288_ - 0.15, cy, cz);
            case 1 -> new Vec3(q.f_82291_ + 0.15, cy, cz);
            case 2 -> new Vec3(cx, q.f_82289_ - 0.15, cz);
            case 3 -> new Vec3(cx, q.f_82292_ + 0.15, cz);
            case 4 -> new Vec3(cx, cy, q.f_82290_ - 0.15);
            default -> new Vec3(cx, cy, q.f_82293_ + 0.15);
        };
    }

    /**
     * Draws a ring of 40 segments at y0 and another at y1, two vertex pairs per segment. Every
     * fifth segment adds a vertical line between the rings at alpha × 0.65, giving 8 verticals.
     */
    private static void renderCylinderOutline(BufferBuilder b, double cx, double cz, double y0, double y1,
                                              double radius, float r, float g, float blue, float a) {
        int segs = 40;
        for (int i = 0; i < segs; i++) {
            double a0 = (double) i / segs * Math.PI * 2;
            double a1 = (double) (i + 1) / segs * Math.PI * 2;
            double x0 = cx + Math.cos(a0) * radius, z0 = cz + Math.sin(a0) * radius;
            double x1 = cx + Math.cos(a1) * radius, z1 = cz + Math.sin(a1) * radius;
            hv(b, x0, y0, z0, r, g, blue, a);
            hv(b, x1, y0, z1, r, g, blue, a);
            hv(b, x0, y1, z0, r, g, blue, a);
            hv(b, x1, y1, z1, r, g, blue, a);
            if (i % 5 == 0) {
                hv(b, x0, y0, z0, r, g, blue, a * 0.65f);
                hv(b, x0, y1, z0, r, g, blue, a * 0.65f);
            }
        }
    }

    /**
     * Writes one position-and-colour vertex; callers supply vertices in the grouping the active
     * mode expects, four per quad or two per line.
     */
    private static void hv(BufferBuilder b, double x, double y, double z, float r, float g, float blue, float a) {
        b.m_5483_(x, y, z).m_85950_(r, g, blue, a).m_5752_();
    }

    /**
     * Prefers the main hand, then the off hand, and returns the shared empty stack if neither
     * holds the tool.
     */
    private static ItemStack heldTool(Minecraft mc) {
        if (mc.f_91074_ == null) return ItemStack.f_41583_;
        if (TrialTool.tool(mc.f_91074_.m_21205_())) return mc.f_91074_.m_21205_();
        if (TrialTool.tool(mc.f_91074_.m_21206_())) return mc.f_91074_.m_21206_();
        return ItemStack.f_41583_;
    }

    /**
     * Maps a local box to world space by offsetting both corners from the core through
     * TrialSpace.offset. It takes the minimum and maximum per axis and adds 1 to the maximum, so
     * inclusive block corners cover whole blocks. A box with min equal to max becomes a 1×1×1
     * AABB.
     */
    private static AABB boxToWorld(BlockPos corePos, BlockState coreState, TrialDefinition.Box box) {
        BlockPos a = corePos.m_121955_(TrialSpace.offset(coreState, box.min()));
        BlockPos b = corePos.m_121955_(TrialSpace.offset(coreState, box.max()));
        return new AABB(
                Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()) + 1, Math.max(a.m_123342_(), b.m_123342_()) + 1, Math.max(a.m_123343_(), b.m_123343_()) + 1);
    }
}
