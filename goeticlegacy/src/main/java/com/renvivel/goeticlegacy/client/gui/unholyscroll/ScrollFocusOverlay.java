/*
 * Keeps a client-side snapshot of a five-slot deck of focus stacks, the selected slot and the
 * spell charge state in static fields, and draws it as a layered row or column of cards on the
 * HUD. updateDeck replaces the snapshot, drops any update older than the revision it holds, and
 * starts wall-clock animations: a 180 ms slide of cards to new offsets and a peek that spreads the
 * deck apart. Rendering samples these timers each frame, and visualOffsets and expansion end their
 * own animations when they run out. Card offsets, sizes and tiers come from ScrollFocusHudLayout,
 * steered by the orientation and placement settings in ClientConfig.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.hud.HudElements;
import com.renvivel.goeticlegacy.client.hud.HudLayout;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ScrollFocusOverlay {
    /**
     * The frame texture is a 20 px square; BG_SIZE is the 28 px band across the deck axis that
     * each scaled frame is centred in.
     */
    private static final int FRAME_SIZE = 20;
    public static final int BG_SIZE = 28;
    public static final int ICON_SIZE = 16;
    private static final float CARD_OVERLAP = 4.0F;
    /**
     * Each tier adds 200 to a card's depth, so cards of different tiers stack in a fixed order.
     */
    private static final int CARD_DEPTH_STEP = 200;
    public static final int DECK_TOP = -52;
    public static final int DECK_HEIGHT = 128;

    private static final ResourceLocation ACTIVE_FRAME = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_focus_card_active.png");
    private static final ResourceLocation INACTIVE_FRAME = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_focus_card_far.png");

    /**
     * Serves as the focus only until the first deck snapshot; after that getFocusStack reads the
     * deck.
     */
    private static ItemStack focusStack = ItemStack.f_41583_;
    private static final ItemStack[] deck = new ItemStack[5];
    private static int selectedSlot = -1;
    private static boolean hasDeckSnapshot = false;
    private static int sourceSlot = -1;
    /**
     * deckRevision orders whole updates, while sourceSlot and sourceRevision together mark where
     * the deck came from; only an unchanged pair lets a selection change animate and keeps
     * charging going.
     */
    private static long sourceRevision = 0;
    private static long deckRevision = 0;

    private static final long SLIDE_DURATION_MS = 180;
    private static final float[] slideFrom = new float[deck.length];
    private static final int[] slideTo = new int[deck.length];
    private static long slideStartedMs = 0;
    private static boolean sliding = false;
    private static long expansionStartedMs = -1;
    private static float expansionFrom = 0;
    private static boolean cycleKeyHeld = false;
    private static long holdChangedMs = 0;
    private static float holdFrom = 0;
    
    private static String spellName = "";
    private static boolean isCharging = false;
    private static int chargeDuration = 0; // in ticks
    /**
     * Wall-clock start of the current charge, set only when setCharging turns charging on.
     */
    private static long chargeStartMs = 0;
    
    /**
     * Update the focus item and spell name from the player's context.
     */
    public static void updateFocus(ItemStack stack, String name) {
        updateFocus(stack, name, 0);
    }
    
    /**
     * Replaces the charge length in ticks that getChargeProgress divides by; the two-argument form
     * passes 0, so progress then reads 0.
     */
    public static void updateFocus(ItemStack stack, String name, int chargeTime) {
        focusStack = stack.m_41777_();
        spellName = name;
        chargeDuration = chargeTime;
    }

    public static void updateDeck(List<ItemStack> slots, int selected, int source, long newSourceRevision,
            long revision) {
        // Only strictly older revisions are dropped, and only once a snapshot exists; an equal
        // revision is applied again.
        if (hasDeckSnapshot && revision < deckRevision) return;

        long now = System.currentTimeMillis();
        boolean sameSource = hasDeckSnapshot && source >= 0 && source == sourceSlot
                && newSourceRevision == sourceRevision;

        int oldSelection = selectedSlot;
        // Positions and spread are sampled before the deck changes, so a new slide starts where
        // the cards were last drawn, even mid-animation.
        float[] oldPositions = visualOffsets(now);
        float oldExpansion = expansion(now);

        boolean[] oldOccupied = new boolean[deck.length];
        for (int i = 0; i < deck.length; i++) {
            oldOccupied[i] = deck[i] != null && !deck[i].m_41619_();
        }

        if (!sameSource) {
            stopCharging();
        }

        for (int i = 0; i < deck.length; i++) {
            deck[i] = i < slots.size() ? slots.get(i).m_41777_() : ItemStack.f_41583_;
        }

        // A selection that is out of range or points at an empty slot becomes -1.
        selectedSlot = selected >= 0 && selected < deck.length && !deck[selected].m_41619_()
                ? selected : -1;
        hasDeckSnapshot = true;
        sourceSlot = source;
        sourceRevision = newSourceRevision;
        deckRevision = revision;

        int[] targets = deckOffsets();
        // Slides only when the same source moves from one valid selection to another; selection 1
        // becoming 3 with the same source and revision slides for 180 ms and restarts the peek
        // from its current spread.
        sliding = sameSource && oldSelection >= 0 && selectedSlot >= 0 && oldSelection != selectedSlot;
        if (sliding) {
            for (int i = 0; i < deck.length; i++) {
                // Slots that were empty before start at their target, so newly filled cards appear
                // in place instead of sliding in from offset 0.
                slideFrom[i] = oldOccupied[i] ? oldPositions[i] : targets[i];
                slideTo[i] = targets[i];
            }
            slideStartedMs = now;
            expansionFrom = oldExpansion;
            expansionStartedMs = now;
        } else if (!sameSource || selectedSlot < 0) {
            expansionStartedMs = -1;
        }
        if (selectedSlot < 0) stopCharging();
    }

    public static void clearFocus() {
        focusStack = ItemStack.f_41583_;
        for (int i = 0; i < deck.length; i++) deck[i] = ItemStack.f_41583_;
        selectedSlot = -1;
        hasDeckSnapshot = false;
        sourceSlot = -1;
        sourceRevision = 0;
        deckRevision = 0;
        sliding = false;
        expansionStartedMs = -1;
        cycleKeyHeld = false;
        holdFrom = 0;
        spellName = "";
        chargeDuration = 0;
    }

    public static boolean hasFocus() {
        return !getFocusStack().m_41619_();
    }

    /**
     * Cycling needs a snapshot with a valid source and selection and at least two non-empty slots.
     */
    public static boolean canCycleFocus() {
        if (!hasDeckSnapshot || sourceSlot < 0 || selectedSlot < 0) return false;
        int occupied = 0;
        for (ItemStack stack : deck) {
            if (!stack.m_41619_()) occupied++;
        }
        return occupied > 1;
    }

    public static void setCycleKeyHeld(boolean held) {
        if (cycleKeyHeld == held) return;
        long now = System.currentTimeMillis();
        // The new ease starts from the spread shown now, so a quick press and release reverses
        // without a jump; a release also cancels the selection-change peek.
        holdFrom = heldExpansion(now);
        cycleKeyHeld = held;
        holdChangedMs = now;
        if (!held) expansionStartedMs = -1;
    }

    public static int sourceSlot() {
        return sourceSlot;
    }

    public static long deckRevision() {
        return deckRevision;
    }

    public static ItemStack getFocusStack() {
        // Once a snapshot exists, the focus is the selected deck stack, or empty when nothing is
        // selected; focusStack is ignored until clearFocus.
        return hasDeckSnapshot
                ? (selectedSlot < 0 ? ItemStack.f_41583_ : deck[selectedSlot]) : focusStack;
    }
    
    public static void setCharging(boolean charging) {
        if (charging && !isCharging) {
            // Just started charging
            chargeStartMs = System.currentTimeMillis();
        }
        isCharging = charging;
    }
    
    public static void stopCharging() {
        isCharging = false;
        chargeDuration = 0;
    }
    
    public static float getChargeProgress() {
        if (!isCharging || chargeDuration <= 0) return 0;
        long elapsed = System.currentTimeMillis() - chargeStartMs;
        // At 50 ms per tick a 20-tick charge fills in 1000 ms, so 500 ms in reads 0.5; the result
        // is capped at 1.
        float progress = elapsed / (chargeDuration * 50f); // 50ms per tick
        return Math.min(1.0f, progress);
    }

    public static final IGuiOverlay OVERLAY = ScrollFocusOverlay::render;

    @SubscribeEvent
    public static void registerOverlay(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("scroll_focus", OVERLAY);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        HudElements.renderOverlay(HudElements.FOCUS, graphics, partialTick, screenWidth, screenHeight);
    }

    /** Renders the focus deck or card without advancing selection state. */
    public static void renderAt(GuiGraphics graphics, boolean preview, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        // The live deck is drawn when a selection exists, a sample deck when previewing, and
        // otherwise a single card at offset 0, which may hold an empty stack.
        if (hasDeckSnapshot && selectedSlot >= 0) {
            renderDeck(graphics, player);
        } else if (preview) {
            renderPreviewDeck(graphics, player);
        } else {
            ItemStack stack = getFocusStack();
            renderCard(graphics, player, stack, 0, 0, ScrollFocusHudLayout.tierForDistance(0), true);
        }
    }

    private static void renderPreviewDeck(GuiGraphics graphics, LocalPlayer player) {
        ItemStack sample = new ItemStack(Items.f_151049_);
        ClientConfig.FocusHudActivePlacement placement = activePlacement();
        // The preview always shows five sample cards, with the selected one first, last or in the
        // middle to match the configured placement.
        int selectedRank = switch (placement) {
            case LEADING -> 0;
            case TRAILING -> 4;
            case CENTER -> 2;
        };
        int[] offsets = ScrollFocusHudLayout.offsets(5, selectedRank,
                placement);
        int maxDistance = maxDistance(offsets);
        // Cards are drawn from the farthest distance down to 0, so nearer cards land over farther
        // ones; spread 1 shows the preview fully opened.
        for (int distance = maxDistance; distance >= 0; distance--) {
            for (int rank = 0; rank < offsets.length; rank++) {
                if (Math.abs(offsets[rank]) == distance) {
                    renderCard(graphics, player, sample, offsets[rank], 1, ScrollFocusHudLayout.tierForDistance(distance),
                            distance == 0);
                }
            }
        }
    }

    private static void renderDeck(GuiGraphics graphics, LocalPlayer player) {
        List<Integer> occupied = new ArrayList<>(deck.length);
        for (int i = 0; i < deck.length; i++) if (!deck[i].m_41619_()) occupied.add(i);
        int[] offsets = deckOffsets();
        long now = System.currentTimeMillis();
        float[] positions = visualOffsets(now);
        // The deck opens to whichever peek is larger, the one after a selection change or the one
        // while the cycle key is held.
        float spread = Math.max(expansion(now), heldExpansion(now));
        int maxDistance = maxDistance(offsets);
        // The selected card is drawn last, even mid-slide; tiers come from the target offsets, not
        // from the animated positions.
        for (int distance = maxDistance; distance >= 1; distance--) {
            for (int slot : occupied) {
                if (Math.abs(offsets[slot]) == distance) {
                    renderCard(graphics, player, deck[slot], positions[slot], spread,
                            ScrollFocusHudLayout.tierForDistance(distance), false);
                }
            }
        }
        renderCard(graphics, player, deck[selectedSlot], positions[selectedSlot], spread,
                ScrollFocusHudLayout.tierForDistance(0), true);
    }

    private static int maxDistance(int[] offsets) {
        int max = 0;
        for (int offset : offsets) max = Math.max(max, Math.abs(offset));
        return max;
    }

    private static int[] deckOffsets() {
        int[] offsets = new int[deck.length];
        List<Integer> occupied = new ArrayList<>(deck.length);
        for (int i = 0; i < deck.length; i++) {
            if (deck[i] != null && !deck[i].m_41619_()) occupied.add(i);
        }
        // Offsets are worked out over occupied ranks and then written back by slot; with slots 0,
        // 2 and 4 filled and slot 2 selected, the layout gets count 3 and rank 1. Empty slots keep
        // 0, and so does every slot when the selection is not occupied.
        int selectedRank = occupied.indexOf(selectedSlot);
        if (selectedRank < 0) return offsets;
        int[] compact = ScrollFocusHudLayout.offsets(occupied.size(), selectedRank, activePlacement());
        for (int rank = 0; rank < occupied.size(); rank++) {
            offsets[occupied.get(rank)] = compact[rank];
        }
        return offsets;
    }

    private static float[] visualOffsets(long now) {
        float[] positions = new float[deck.length];
        if (!sliding) {
            int[] offsets = deckOffsets();
            for (int i = 0; i < deck.length; i++) positions[i] = offsets[i];
            return positions;
        }
        // Smoothstep easing: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5, with zero slope at both
        // ends.
        float t = Mth.m_14036_((now - slideStartedMs) / (float) SLIDE_DURATION_MS, 0, 1);
        float eased = t * t * (3 - 2 * t);
        for (int i = 0; i < deck.length; i++) {
            positions[i] = Mth.m_14179_(eased, slideFrom[i], slideTo[i]);
        }
        // The slide ends here, during rendering, once 180 ms have passed; positions then come
        // straight from deckOffsets.
        if (t >= 1) sliding = false;
        return positions;
    }

    /** Returns 0 (focused) through 1 (peek) and back while a selection changes. */
    private static float expansion(long now) {
        // From the start: ease from expansionFrom up to 1 over 0–180 ms, hold at 1 until 800 ms,
        // ease down to 0 by 980 ms, then reset to -1.
        if (expansionStartedMs < 0) return 0;
        long elapsed = now - expansionStartedMs;
        if (elapsed < SLIDE_DURATION_MS) {
            float t = Mth.m_14036_(elapsed / (float) SLIDE_DURATION_MS, 0, 1);
            return Mth.m_14179_(t * t * (3 - 2 * t), expansionFrom, 1);
        }
        if (elapsed < SLIDE_DURATION_MS + 620) return 1;
        float t = Mth.m_14036_((elapsed - SLIDE_DURATION_MS - 620) / (float) SLIDE_DURATION_MS, 0, 1);
        if (t >= 1) {
            expansionStartedMs = -1;
            return 0;
        }
        return 1 - t * t * (3 - 2 * t);
    }

    /** Eased 0 (focused) to 1 (peek) following whether the cycle key is held. */
    private static float heldExpansion(long now) {
        float t = Mth.m_14036_((now - holdChangedMs) / (float) SLIDE_DURATION_MS, 0, 1);
        float eased = t * t * (3 - 2 * t);
        // After 180 ms this settles at 1 while the key is held and at 0 once it is released.
        return Mth.m_14179_(eased, holdFrom, cycleKeyHeld ? 1 : 0);
    }

    private static void renderCard(GuiGraphics graphics, LocalPlayer player, ItemStack stack,
            float visualOffset, float spread, int tier, boolean focused) {
        float scale = ScrollFocusHudLayout.cardScale(visualOffset);
        // Centres the scaled 20 px frame in the 28 px band: scale 1 gives round(4) = 4 and scale
        // 0.5 gives round(9) = 9.
        int cross = Math.round((BG_SIZE - FRAME_SIZE * scale) / 2f);
        int axis = Math.round(ScrollFocusHudLayout.axisPosition(visualOffset, spread));
        boolean horizontal = orientation() == ClientConfig.FocusHudOrientation.HORIZONTAL;
        int x = horizontal ? axis : cross;
        int y = horizontal ? cross : axis;
        ResourceLocation frame = focused ? ACTIVE_FRAME : INACTIVE_FRAME;

        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // The finally block restores the pose even if a draw throws, so later HUD drawing is not
        // left moved or scaled.
        try {
            graphics.m_280168_().m_252880_(x, y, tier * CARD_DEPTH_STEP);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            graphics.m_280163_(frame, 0, 0, 0, 0, FRAME_SIZE, FRAME_SIZE, FRAME_SIZE, FRAME_SIZE);
            graphics.m_280262_();
            graphics.m_280168_().m_252880_(0, 0, 30);
            // The 16 px item sits 2 px inside the 20 px frame, with the item and its overlays
            // placed higher in depth than the frame.
            graphics.m_280203_(stack, 2, 2);
            graphics.m_280262_();
            graphics.m_280168_().m_252880_(0, 0, 160);
            if (focused && !stack.m_41619_()) {
                float coolPercent = SEHelper.getCooldownPercent(player, stack);
                if (coolPercent > 0) renderCooldownOverlay(graphics, 2, 2, coolPercent);
                if (isCharging) renderChargingOverlay(graphics, 2, 2);
            }
            graphics.m_280262_();
            // The frame border is drawn again over the item and overlays, so they never hide the
            // card's edge.
            renderFrameEdges(graphics, frame);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    private static void renderFrameEdges(GuiGraphics g, ResourceLocation frame) {
        final int thickness = 3;
        // Four 3 px strips taken from the same spots in the texture: full-width top and bottom,
        // plus left and right strips for the 14 px between them, which leaves the inner 14 by 14
        // area untouched.
        g.m_280163_(frame, 0, 0, 0, 0, FRAME_SIZE, thickness, FRAME_SIZE, FRAME_SIZE);
        g.m_280163_(frame, 0, FRAME_SIZE - thickness, 0, FRAME_SIZE - thickness,
                FRAME_SIZE, thickness, FRAME_SIZE, FRAME_SIZE);
        g.m_280163_(frame, 0, thickness, 0, thickness,
                thickness, FRAME_SIZE - 2 * thickness,
                FRAME_SIZE, FRAME_SIZE);
        g.m_280163_(frame, FRAME_SIZE - thickness, thickness,
                FRAME_SIZE - thickness, thickness,
                thickness, FRAME_SIZE - 2 * thickness,
                FRAME_SIZE, FRAME_SIZE);

    }

    private static void renderCooldownOverlay(GuiGraphics graphics, int x, int y, float coolPercent) {
        // Covers the icon from the bottom up; a cooldown of 0.5 gives 8 px, and anything below
        // 1/32 rounds to 0 and draws nothing.
        int maskHeight = Math.round(ICON_SIZE * coolPercent);
        if (maskHeight <= 0) return;
        RenderSystem.enableBlend();
        graphics.m_280509_(x, y + ICON_SIZE - maskHeight, x + ICON_SIZE, y + ICON_SIZE, 0xC0FFFFFF);
        RenderSystem.disableBlend();
    }

    private static void renderChargingOverlay(GuiGraphics graphics, int x, int y) {
        float progress = getChargeProgress();
        double pulse = (Math.sin(System.currentTimeMillis() / 200.0) + 1) / 2;
        // Alpha pulses between 0x60 and 0xC0 over a period of 400π ms, about 1.26 s.
        int alpha = (int) (0x60 + pulse * 0x60);
        int color = (alpha << 24) | 0xBA2738;
        RenderSystem.enableBlend();
        // With a known charge length the tint fills from the bottom, so progress 0.25 gives 4 px;
        // otherwise the whole icon is tinted.
        if (chargeDuration > 0 && progress > 0) {
            int fillHeight = Math.round(ICON_SIZE * progress);
            graphics.m_280509_(x, y + ICON_SIZE - fillHeight, x + ICON_SIZE, y + ICON_SIZE, color);
        } else {
            graphics.m_280509_(x, y, x + ICON_SIZE, y + ICON_SIZE, color);
        }
        RenderSystem.disableBlend();
    }

    /** Placement input for focus HUD visual bounds. */
    public static HudLayout.Bounds visualBounds(boolean preview) {
        // The preview flag does not change the bounds.
        return ScrollFocusHudLayout.visualBounds(orientation(), activePlacement());
    }

    static ClientConfig.FocusHudOrientation orientation() {
        return ClientConfig.FOCUS_HUD_ORIENTATION.get();
    }

    static ClientConfig.FocusHudActivePlacement activePlacement() {
        return ClientConfig.FOCUS_HUD_ACTIVE_PLACEMENT.get();
    }
}
