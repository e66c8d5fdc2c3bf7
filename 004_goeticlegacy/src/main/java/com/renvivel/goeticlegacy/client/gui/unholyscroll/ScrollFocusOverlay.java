/*
 * Draws the unholy-scroll focus as a small stack of cards, and keeps all of its state in static
 * fields that outside callers set. updateDeck installs a synced snapshot of up to five slots,
 * updateFocus supplies a fallback single stack, and setCharging and setCycleKeyHeld drive the
 * charge and spread feedback. The registered overlay passes drawing to HudElements with the FOCUS
 * element, while renderAt paints the stack at the current pose, ordering cards by their ring
 * distance from the selected slot. Every animation is timed with System.currentTimeMillis: a slide
 * plus a spread pulse when the selection moves within one source, and a spread that follows the
 * hold key.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.hud.HudElements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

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
    private static final int FRAME_SIZE = 20;
    private static final float ACTIVE_SCALE = 1.2F;
    private static final float NEAR_SCALE = 1.0F;
    private static final float FAR_SCALE = 0.8F;
    /**
     * The background slot is the frame plus 4 px on each side, so 20 + 8 = 28.
     */
    public static final int BG_SIZE = FRAME_SIZE + 8;
    public static final int ICON_SIZE = 16;
    /**
     * The overlap is subtracted from the far step, giving 16 − 4 = 12 px above the focus and 20 −
     * 4 = 16 px below it.
     */
    private static final float CARD_OVERLAP = 4.0F;

    /**
     * Tiers 0 to 2 sit at z 0, 200 and 400. Inside a card, the item layer adds 30 and the overlay
     * layer adds 160 more, so a card reaches z + 190 and stays within its band.
     */
    private static final int CARD_DEPTH_STEP = 200;

    public static final int DECK_TOP = -52;
    public static final int DECK_HEIGHT = 128;

    /** Screen anchors for the focus card. */
    public enum Preset {
        /**
         * On a 427×240 screen this resolves to x = 427 − 4 − 28 = 395 and y = 240 − 15 − 28 = 197.
         */
        RIGHT_BOTTOM("unholy.preset.right_bottom",
                (sw, sh) -> sw - 4 - BG_SIZE, (sw, sh) -> sh - 15 - BG_SIZE),
        RIGHT_MID("unholy.preset.right_mid",
                (sw, sh) -> sw - 4 - BG_SIZE, (sw, sh) -> sh / 2 - BG_SIZE / 2),
        LEFT_BOTTOM("unholy.preset.left_bottom",
                (sw, sh) -> 4, (sw, sh) -> sh - 15 - BG_SIZE),
        LEFT_MID("unholy.preset.left_mid",
                (sw, sh) -> 4, (sw, sh) -> sh / 2 - BG_SIZE / 2),
        /** Just right of screen centre, vertically centred. */
        CENTER_RIGHT("unholy.preset.center_right",
                (sw, sh) -> (int) (sw * 0.55) - BG_SIZE / 2, (sw, sh) -> sh / 2 - BG_SIZE / 2),
        /** Left of the hotbar, near its bottom edge. */
        HOTBAR_LEFT("unholy.preset.hotbar_left",
                (sw, sh) -> sw / 2 - 91 - BG_SIZE - 29, (sw, sh) -> sh - 11 - BG_SIZE / 2),
        /**
         * The x position is 2 px past the point 91 px right of screen centre. The y position
         * matches HOTBAR_LEFT, which is 240 − 11 − 14 = 215 on a 240-high screen.
         */
        HOTBAR_RIGHT("unholy.preset.hotbar_right",
                (sw, sh) -> sw / 2 + 91 + 2, (sw, sh) -> sh - 11 - BG_SIZE / 2);

        /**
         * A translation key for the preset's name.
         */
        final String label;
        /**
         * Both functions take (screen width, screen height) and return a pixel coordinate.
         */
        final BiFunction<Integer, Integer, Integer> xPos;
        final BiFunction<Integer, Integer, Integer> yPos;

        Preset(String label,
               BiFunction<Integer, Integer, Integer> xPos,
               BiFunction<Integer, Integer, Integer> yPos) {
            this.label = label;
            this.xPos = xPos;
            this.yPos = yPos;
        }
    }

    private static final ResourceLocation ACTIVE_FRAME =
            ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy", "textures/gui/unholy_scroll_focus_card_active.png");
    private static final ResourceLocation INACTIVE_FRAME =
            ResourceLocation.fromNamespaceAndPath(
                    "goeticlegacy", "textures/gui/unholy_scroll_focus_card_far.png");

    /** Fallback for direct preview calls when no synced deck snapshot is available yet. */
    private static ItemStack focusStack = ItemStack.f_41583_;
    /**
     * The entries stay null until the first updateDeck or clearFocus, which is why deckOffsets
     * checks for null.
     */
    private static final ItemStack[] deck = new ItemStack[5];
    /**
     * The value −1 means no valid selection. It is only ever a slot index whose stack is
     * non-empty.
     */
    private static int selectedSlot = -1;
    private static boolean hasDeckSnapshot = false;
    /**
     * The source slot and its revision together identify which held scroll the snapshot came from.
     * A change in either means a different source.
     */
    private static int sourceSlot = -1;
    private static long sourceRevision = 0;
    /**
     * Snapshots older than this revision are dropped.
     */
    private static long deckRevision = 0;
    private static final long SLIDE_DURATION_MS = 180;
    /**
     * These are float offsets, because a slide can start from the middle of a previous slide.
     * slideTo holds the integer targets.
     */
    private static final float[] slideFrom = new float[deck.length];
    private static final int[] slideTo = new int[deck.length];
    private static long slideStartedMs = 0;
    private static boolean sliding = false;
    /**
     * The value −1 means no spread pulse is running.
     */
    private static long expansionStartedMs = -1;
    private static float expansionFrom = 0.0F;
    private static boolean cycleKeyHeld = false;
    /** Start time and starting value of the current key-hold blend. */
    private static long holdChangedMs = 0;
    private static float holdFrom = 0.0F;

    private static String spellName = "";
    private static boolean isCharging = false;
    /**
     * Measured in ticks. getChargeProgress converts it at 50 ms per tick.
     */
    private static int chargeDuration = 0;
    private static long chargeStartMs = 0;

    public static void updateFocus(ItemStack stack, String name) {
        // A charge time of 0 makes getChargeProgress return 0, so the charging overlay shows its
        // full pulsing fill instead of a rising bar.
        updateFocus(stack, name, 0);
    }

    public static void updateFocus(ItemStack stack, String name, int chargeTime) {
        focusStack = stack.m_41777_();
        spellName = name;
        chargeDuration = chargeTime;
    }

    /** Accept a new deck snapshot and, if the selection moved within the same source, animate to it. */
    public static void updateDeck(List<ItemStack> slots, int selected, int source,
                                  long newSourceRevision, long revision) {
        // An equal revision is still applied. With deckRevision at 7, a snapshot with revision 6
        // is ignored and one with revision 7 replaces the deck.
        if (hasDeckSnapshot && revision < deckRevision) return;

        long now = System.currentTimeMillis();
        // The source only counts as the same when a snapshot already exists, the source is
        // non-negative, and both the slot and its revision match.
        boolean sameSource = hasDeckSnapshot && source >= 0
                && source == sourceSlot && newSourceRevision == sourceRevision;
        int oldSelection = selectedSlot;
        // The old positions are captured before the deck changes, so a new slide starts from where
        // each card currently appears, even mid-slide.
        float[] oldPositions = visualOffsets(now);
        float oldExpansion = expansion(now);
        boolean[] oldOccupied = new boolean[deck.length];
        for (int i = 0; i < deck.length; i++) {
            oldOccupied[i] = deck[i] != null && !deck[i].m_41619_();
        }
        // A new source invalidates both the item snapshot and any active charge.
        if (!sameSource) stopCharging();

        for (int i = 0; i < deck.length; i++) {
            deck[i] = i < slots.size() ? slots.get(i).m_41777_() : ItemStack.f_41583_;
        }
        // The selection is kept only if it is in range and its slot is non-empty. An index of 5,
        // or one pointing at an empty slot, becomes −1.
        selectedSlot = selected >= 0 && selected < deck.length && !deck[selected].m_41619_()
                ? selected : -1;
        hasDeckSnapshot = true;
        sourceSlot = source;
        sourceRevision = newSourceRevision;
        deckRevision = revision;

        int[] targets = deckOffsets();
        // A slide needs the same source, a valid old and new selection, and an actual change
        // between them.
        sliding = sameSource && oldSelection >= 0 && selectedSlot >= 0
                && oldSelection != selectedSlot;
        if (sliding) {
            // Cards that were not shown before start at their target position.
            for (int i = 0; i < deck.length; i++) {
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

    /**
     * Leaves every deck entry as the empty stack, not null, and sets the focus back to the
     * pre-snapshot fallback.
     */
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
        holdFrom = 0.0F;
        spellName = "";
        chargeDuration = 0;
    }

    public static boolean hasFocus() {
        // Once a snapshot exists, this reflects the selected deck slot, not focusStack.
        return !getFocusStack().m_41619_();
    }

    /** The key-hold pulse only applies to a multi-scroll deck from a held source scroll. */
    public static boolean canCycleFocus() {
        if (!hasDeckSnapshot || sourceSlot < 0 || selectedSlot < 0) return false;

        int occupied = 0;
        for (ItemStack stack : deck) {
            if (!stack.m_41619_()) occupied++;
        }
        // For example, scrolls in slots 0 and 3 count as 2 occupied slots, so cycling is allowed.
        return occupied > 1;
    }

    public static void setCycleKeyHeld(boolean held) {
        if (cycleKeyHeld == held) return;

        long now = System.currentTimeMillis();
        // The new blend starts from the current held spread, so pressing or releasing midway
        // through a blend does not jump.
        holdFrom = heldExpansion(now);
        cycleKeyHeld = held;
        holdChangedMs = now;
        // Releasing the key also cancels the swap pulse, so the spread settles only through the
        // held blend.
        if (!held) expansionStartedMs = -1;
    }

    public static int sourceSlot() {
        return sourceSlot;
    }

    public static long deckRevision() {
        return deckRevision;
    }

    public static ItemStack getFocusStack() {
        // A snapshot with no selection yields the empty stack. Without any snapshot, the
        // updateFocus fallback is used.
        return hasDeckSnapshot ? selectedSlot < 0 ? ItemStack.f_41583_ : deck[selectedSlot] : focusStack;
    }

    /** Set whether focus is currently being held for charging (for visual feedback) */
    public static void setCharging(boolean charging) {
        // The start time is set only on the change from not charging to charging, so repeated true
        // calls do not restart the progress.
        if (charging && !isCharging) {
            chargeStartMs = System.currentTimeMillis();
        }
        isCharging = charging;
    }

    public static void stopCharging() {
        isCharging = false;
        chargeDuration = 0;
    }

    /** Get the current charge percentage (0.0 to 1.0) based on elapsed time and charge duration */
    public static float getChargeProgress() {
        if (!isCharging || chargeDuration <= 0) return 0.0F;
        // Each tick is 50ms (20 TPS)
        long elapsedMs = System.currentTimeMillis() - chargeStartMs;
        // For example, chargeDuration 20 gives 1000 ms, so 500 ms elapsed is 0.5. Anything past
        // the full time is capped at 1.
        float chargePercent = elapsedMs / (float) (chargeDuration * 50.0F);
        return Math.min(1.0F, chargePercent);
    }

    public static final IGuiOverlay OVERLAY = ScrollFocusOverlay::render;
    @SubscribeEvent
    public static void registerOverlay(RegisterGuiOverlaysEvent event) {
        // Registered under the id "scroll_focus" above every other overlay.
        event.registerAboveAll("scroll_focus", OVERLAY);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        HudElements.renderOverlay(HudElements.FOCUS, graphics, partialTick,
                screenWidth, screenHeight);
    }

    /** Renders the focus card at an absolute position. Used by runtime draggable rendering. */
    public static void renderAt(GuiGraphics graphics, boolean preview, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }

        // The deck path runs only with a snapshot and a valid selection. Anything else falls back
        // to a single card.
        if (hasDeckSnapshot && selectedSlot >= 0) {
            List<Integer> occupied = new ArrayList<>(deck.length);
            for (int i = 0; i < deck.length; i++) {
                if (!deck[i].m_41619_()) occupied.add(i);
            }
            // Paint outermost cards first so every inner one lands on top of them.
            int[] offsets = deckOffsets();
            long now = System.currentTimeMillis();
            float[] positions = visualOffsets(now);
            // The wider of the swap pulse and the key-hold spread sets the spacing, so the two
            // never add together.
            float spread = Math.max(expansion(now), heldExpansion(now));
            // With at most five slots, ring distances stay within ±2. The selected slot has offset
            // 0, so this loop skips it. Depth tiers follow the target offsets, not the sliding
            // positions.
            for (int distance = 2; distance >= 1; distance--) {
                for (int slot : occupied) {
                    if (Math.abs(offsets[slot]) != distance) continue;
                    // distance 2 → depth 0 (back), distance 1 → depth 1 (middle)
                    renderCard(graphics, player, deck[slot], positions[slot], spread, 2 - distance);
                }
            }
            // The focused card is painted last — it is always on top of the stack.
            renderCard(graphics, player, deck[selectedSlot], positions[selectedSlot], spread, 2);
        } else {
            // Without a synced deck, previews show a sample item when there is no focus.
            ItemStack shown = preview && !hasFocus()
                    ? new ItemStack(Items.f_151049_) : getFocusStack();
            // A live single card uses tier 2, the active frame, while a preview uses the back tier
            // and the inactive frame.
            renderCard(graphics, player, shown, 0.0F, 0.0F, preview ? 0 : 2);
        }
    }

    /** Slot → signed distance from the focused card. Empty slots keep offset 0. */
    private static int[] deckOffsets() {
        // Each occupied slot gets its ring distance by rank. For example, with slots 0, 2, 3 and 4
        // occupied and slot 3 selected, the offsets are slot 0 → +2 (tie goes forward), slot 2 →
        // −1, slot 3 → 0 and slot 4 → +1.
        int[] offsets = new int[deck.length];
        List<Integer> occupied = new ArrayList<>(deck.length);
        for (int i = 0; i < deck.length; i++) {
            if (deck[i] != null && !deck[i].m_41619_()) occupied.add(i);
        }
        int selectedRank = occupied.indexOf(selectedSlot);
        if (selectedRank < 0) return offsets;
        for (int rank = 0; rank < occupied.size(); rank++) {
            offsets[occupied.get(rank)] = cardOffset(rank, selectedRank, occupied.size());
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

        // Smoothstep over 180 ms. Reaching t = 1 also clears the sliding flag, so a render call
        // ends the slide.
        float t = Mth.m_14036_((now - slideStartedMs) / (float) SLIDE_DURATION_MS, 0.0F, 1.0F);
        float eased = t * t * (3.0F - 2.0F * t);
        for (int i = 0; i < deck.length; i++) {
            positions[i] = Mth.m_14179_(eased, slideFrom[i], slideTo[i]);
        }
        if (t >= 1.0F) sliding = false;
        return positions;
    }

    /** A brief swipe pulse: the stack spreads out, holds, then settles. */
    private static float expansion(long now) {
        // The pulse grows from expansionFrom to 1 over 180 ms, holds for 620 ms, then shrinks over
        // 180 ms and resets itself to −1. At 900 ms, t is about 0.556, the eased value is about
        // 0.583, and the result is about 0.417.
        if (expansionStartedMs < 0) return 0.0F;
        long elapsed = now - expansionStartedMs;
        long grow = 180;
        long hold = 620;
        long shrink = 180;
        if (elapsed < grow) {
            float t = Mth.m_14036_(elapsed / (float) grow, 0.0F, 1.0F);
            return Mth.m_14179_(t * t * (3.0F - 2.0F * t), expansionFrom, 1.0F);
        }
        if (elapsed < grow + hold) return 1.0F;

        float t = Mth.m_14036_((elapsed - grow - hold) / (float) shrink, 0.0F, 1.0F);
        if (t >= 1.0F) {
            expansionStartedMs = -1;
            return 0.0F;
        }
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    /** Key-held spread: widen on press, settle back on release. */
    private static float heldExpansion(long now) {
        // Before any key change, holdChangedMs is 0, so t is 1 and the result is the released
        // target of 0.
        float t = Mth.m_14036_((now - holdChangedMs) / 180.0F, 0.0F, 1.0F);
        float eased = t * t * (3.0F - 2.0F * t);
        return Mth.m_14179_(eased, holdFrom, cycleKeyHeld ? 1.0F : 0.0F);
    }

    /** Shortest distance to the focused card; ties go forward. */
    private static int cardOffset(int rank, int selectedRank, int count) {
        int forward = Math.floorMod(rank - selectedRank, count);
        int backward = Math.floorMod(selectedRank - rank, count);
        // For example, rank 0 of 4 with rank 2 selected has a forward and backward distance of 2
        // each, and the tie gives +2.
        return forward <= backward ? forward : -backward;
    }

    private static void renderCard(GuiGraphics graphics, LocalPlayer player, ItemStack stack,
                                    float visualOffset, float spread, int tier) {
        boolean focused = tier == 2;
        float distance = Math.min(2.0F, Math.abs(visualOffset));
        // Offset 0 gives scale 1.2, offset 1 gives 1.0 and offset 2 gives 0.8. The offset-2 cap
        // means more distant cards stay at 0.8.
        float scale = distance <= 1.0F
                ? Mth.m_14179_(distance, ACTIVE_SCALE, NEAR_SCALE)
                : Mth.m_14179_(distance - 1.0F, NEAR_SCALE, FAR_SCALE);
        // Centre the scaled frame horizontally in the background slot.
        int x = Math.round((BG_SIZE - FRAME_SIZE * scale) / 2.0F);
        // Only the near step widens with the spread; farther cards overlap by a fixed amount.
        float nearStep = visualOffset < 0.0F ? Mth.m_14179_(spread, 16.0F, 26.0F) : Mth.m_14179_(spread, 20.0F, 28.0F);
        float farStep = (visualOffset < 0.0F ? 16.0F : 20.0F) - CARD_OVERLAP;
        // At spread 0, an offset of +2 gives 20 + 16 = 36, and an offset of −2 gives −(16 + 12) =
        // −28.
        int y = Math.round(Math.signum(visualOffset)
                * (Math.min(1.0F, distance) * nearStep + Math.max(0.0F, distance - 1.0F) * farStep));
        ResourceLocation frame = focused ? ACTIVE_FRAME : INACTIVE_FRAME;

        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // The finally block makes the closing m_85849_ call run even if a draw call throws, which
        // keeps its m_85836_ pairing balanced.
        try {
            // Each deck layer gets its own depth band.
            graphics.m_280168_().m_252880_(x, y, tier * CARD_DEPTH_STEP);
            graphics.m_280168_().m_85841_(scale, scale, 1.0F);
            graphics.m_280163_(frame, 0, 0, 0.0F, 0.0F, FRAME_SIZE, FRAME_SIZE,
                    FRAME_SIZE, FRAME_SIZE);

            // Flush between layers so each one is drawn at its own depth.
            graphics.m_280262_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 30.0F);
            graphics.m_280203_(stack, 2, 2);

            graphics.m_280262_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 160.0F);
            // Only the focused card with a real item shows cooldown and charge. Back cards never
            // do.
            if (focused && !stack.m_41619_()) {
                float coolPercent = SEHelper.getCooldownPercent(player, stack);
                if (coolPercent > 0.0F) {
                    renderCooldownOverlay(graphics, 2, 2, coolPercent);
                }
                if (isCharging) {
                    renderChargingOverlay(graphics, 2, 2);
                }
            }

            graphics.m_280262_();
            // The frame border is redrawn above the item and the overlays, so neither one covers
            // the card's edge.
            renderFrameEdges(graphics, frame);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    private static void renderFrameEdges(GuiGraphics graphics,
                                         ResourceLocation frame) {
        // Draws four 3 px bands: top, bottom, left and right. The top and bottom run the full
        // width and cover the corners, while the sides fill the 14 px between them.
        graphics.m_280163_(frame, 0, 0, 0.0F, 0.0F, FRAME_SIZE, 3, FRAME_SIZE, FRAME_SIZE);
        graphics.m_280163_(frame, 0, FRAME_SIZE - 3, 0.0F, FRAME_SIZE - 3.0F, FRAME_SIZE, 3, FRAME_SIZE, FRAME_SIZE);
        graphics.m_280163_(frame, 0, 3, 0.0F, 3.0F, 3, FRAME_SIZE - 6, FRAME_SIZE, FRAME_SIZE);
        graphics.m_280163_(frame, FRAME_SIZE - 3, 3, FRAME_SIZE - 3.0F, 3.0F,
                3, FRAME_SIZE - 6, FRAME_SIZE, FRAME_SIZE);
    }

    private static void renderCooldownOverlay(GuiGraphics graphics, int x, int y, float coolPercent) {
        // For example, a cooldown of 0.5 masks the bottom 8 of 16 px. A result that rounds to 0
        // draws nothing.
        int maskHeight = Math.round(ICON_SIZE * coolPercent);
        if (maskHeight <= 0) return;

        RenderSystem.enableBlend();
        graphics.m_280509_(x, y + ICON_SIZE - maskHeight, x + ICON_SIZE, y + ICON_SIZE, 0xC0FFFFFF);
        RenderSystem.disableBlend();
    }

    private static void renderChargingOverlay(GuiGraphics graphics, int x, int y) {
        float progress = getChargeProgress();

        // Pulsing effect based on time
        double pulsePhase = (System.currentTimeMillis() / 200.0);
        // The sine period is about 2π × 200 ≈ 1257 ms, so the alpha swings between 96 and 192.
        double pulseIntensity = (Math.sin(pulsePhase) + 1.0) / 2.0; // 0.0 to 1.0
        int alpha = (int) (96 + pulseIntensity * 96); // 96-192 range

        // Dark red/crimson color
        int color = (alpha << 24) | 0xBA2738; // Red with varying alpha

        RenderSystem.enableBlend();

        if (chargeDuration > 0 && progress > 0.0F) {
            // Show charge percentage from bottom up
            int fillHeight = Math.round(ICON_SIZE * progress);
            graphics.m_280509_(x, y + ICON_SIZE - fillHeight, x + ICON_SIZE, y + ICON_SIZE, color);
        } else {
            // Fallback: just show a pulsing fill
            graphics.m_280509_(x, y, x + ICON_SIZE, y + ICON_SIZE, color);
        }

        RenderSystem.disableBlend();
    }
}
