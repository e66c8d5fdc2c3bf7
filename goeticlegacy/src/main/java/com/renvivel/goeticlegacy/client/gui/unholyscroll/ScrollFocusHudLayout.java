/*
 * Pure layout math for a focus HUD of at most five cards on one axis. offsets turns ranks into
 * signed ring offsets from the selected card, following the configured active placement.
 * axisPosition and cardScale turn a possibly fractional offset into a distance along the axis and
 * a card scale, stepping through fixed per-distance values. visualBounds runs those same functions
 * over every offset a placement can produce to size the HUD box for an orientation.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.renvivel.goeticlegacy.client.hud.HudLayout;
import com.renvivel.goeticlegacy.config.ClientConfig;

import net.minecraft.util.Mth;

final class ScrollFocusHudLayout {
    /**
     * Caps card count; offsets of magnitude MAX_CARDS - 1 or more are treated as the farthest
     * card.
     */
    static final int MAX_CARDS = 5;
    static final int FRAME_SIZE = 20;
    static final int BG_SIZE = 28;
    static final float ACTIVE_SCALE = 1.2F;
    static final float NEAR_SCALE = 1.0F;
    static final float FAR_SCALE = 0.8F;
    static final float DEEP_SCALE = 0.6F;
    static final float DEEPEST_SCALE = 0.45F;
    static final float CARD_OVERLAP = 4.0F;

    private ScrollFocusHudLayout() {
    }

    /**
     * Count is clamped to 0..5 and the selected rank to a valid index, so out-of-range input never
     * throws; count 0 gives an empty array.
     */
    static int[] offsets(int count, int selectedRank, ClientConfig.FocusHudActivePlacement placement) {
        int safeCount = Math.max(0, Math.min(MAX_CARDS, count));
        int[] result = new int[safeCount];
        if (safeCount == 0) {
            return result;
        }
        int selected = Mth.m_14045_(selectedRank, 0, safeCount - 1);
        for (int rank = 0; rank < safeCount; rank++) {
            result[rank] = offset(rank, selected, safeCount, placement);
        }
        return result;
    }

    /**
     * The selected card and any single card sit at offset 0.
     */
    static int offset(int rank, int selectedRank, int count, ClientConfig.FocusHudActivePlacement placement) {
        if (count <= 1 || rank == selectedRank) {
            return 0;
        }

        return switch (placement) {
            // LEADING gives only offsets 0..count-1 and TRAILING only -(count-1)..0; with count 5
            // and selected rank 1, rank 0 gets 4 under LEADING and -1 under TRAILING.
            case LEADING -> Math.floorMod(rank - selectedRank, count);
            case TRAILING -> -Math.floorMod(selectedRank - rank, count);
            case CENTER -> centeredOffset(rank, selectedRank, count);
        };
    }

    // Shortest signed distance around the ring, preferring the forward side on ties
    private static int centeredOffset(int rank, int selectedRank, int count) {
        // With count 5 and selected rank 1, rank 0 has forward 4 and backward 1, giving -1; with
        // count 4, selected 0 and rank 2, the tie gives 2.
        int forward = Math.floorMod(rank - selectedRank, count);
        int backward = Math.floorMod(selectedRank - rank, count);
        return forward <= backward ? forward : -backward;
    }

    /**
     * The position comes from the two whole distances around the magnitude by its fractional part;
     * the sign of the offset both picks the negative-side steps and sets the result's sign.
     */
    static float axisPosition(float visualOffset, float spread) {
        float magnitude = Math.abs(visualOffset);
        int lowerDistance = Math.min(MAX_CARDS - 1, Mth.m_14143_(magnitude));
        // At or beyond the last distance the fraction is zeroed, so positions stop growing past
        // offset 4.
        float fraction = lowerDistance >= MAX_CARDS - 1 ? 0.0F : magnitude - lowerDistance;
        float lower = axisDistance(lowerDistance, visualOffset < 0.0F, spread);
        float upper = axisDistance(Math.min(MAX_CARDS - 1, lowerDistance + 1), visualOffset < 0.0F, spread);
        return Math.signum(visualOffset) * Mth.m_14179_(fraction, lower, upper);
    }

    /**
     * Distance is capped at 4, and each unit band moves between two neighbouring scale constants,
     * from ACTIVE_SCALE at 0 to DEEPEST_SCALE at 4.
     */
    static float cardScale(float visualOffset) {
        float distance = Math.min(MAX_CARDS - 1, Math.abs(visualOffset));
        if (distance <= 1.0F) {
            return Mth.m_14179_(distance, ACTIVE_SCALE, NEAR_SCALE);
        }
        if (distance <= 2.0F) {
            return Mth.m_14179_(distance - 1.0F, NEAR_SCALE, FAR_SCALE);
        }
        if (distance <= 3.0F) {
            return Mth.m_14179_(distance - 2.0F, FAR_SCALE, DEEP_SCALE);
        }
        return Mth.m_14179_(distance - 3.0F, DEEP_SCALE, DEEPEST_SCALE);
    }

    /**
     * Distance 0 is 0, distance 1 is the spread-dependent near step, distance 2 adds a fixed
     * second step, and beyond that each step adds the scaled frame of the previous card minus the
     * overlap.
     */
    private static float axisDistance(int distance, boolean negative, float spread) {
        if (distance <= 0) {
            return 0.0F;
        }
        float nearStep = negative ? Mth.m_14179_(spread, 16.0F, 26.0F) : Mth.m_14179_(spread, 20.0F, 28.0F);
        if (distance == 1) {
            return nearStep;
        }

        // Positive side: 20 - 4 = 16; negative side: 16 - 4 = 12.
        float secondStep = (negative ? 16.0F : 20.0F) - CARD_OVERLAP;
        if (distance == 2) {
            return nearStep + secondStep;
        }
        // Recursion depth is at most distance - 2, and callers cap distance at 4.
        return axisDistance(distance - 1, negative, spread)
            + FRAME_SIZE * cardScale(distance - 1) - CARD_OVERLAP;
    }

    /**
     * Distance 0 gives tier 5 and distance 4 or more gives tier 1; negative distances also give 5.
     */
    static int tierForDistance(int distance) {
        return Math.max(1, MAX_CARDS - Math.max(0, Math.min(MAX_CARDS - 1, distance)));
    }

    static HudLayout.Bounds visualBounds(
        ClientConfig.FocusHudOrientation orientation,
        ClientConfig.FocusHudActivePlacement placement
    ) {
        // Vertical centered layout uses a fixed box instead of the measured one.
        if (orientation == ClientConfig.FocusHudOrientation.VERTICAL
            && placement == ClientConfig.FocusHudActivePlacement.CENTER) {
            return new HudLayout.Bounds(0.0D, -52.0D, BG_SIZE, 128.0D);
        }

        // Starts from one frame plus 4 so the box always covers at least the active card.
        float min = 0.0F;
        float max = FRAME_SIZE + 4.0F;
        // CENTER measures only offsets -2..2, while LEADING spans 0..4 and TRAILING -4..0.
        int maxDistance = placement == ClientConfig.FocusHudActivePlacement.CENTER ? 2 : MAX_CARDS - 1;
        int first = switch (placement) {
            case LEADING -> 0;
            case CENTER -> -maxDistance;
            case TRAILING -> -maxDistance;
        };
        int last = switch (placement) {
            case LEADING -> maxDistance;
            case CENTER -> maxDistance;
            case TRAILING -> 0;
        };

        // Measured at spread 1.0, so the box fits the spread that gives the widest near step.
        for (int offset = first; offset <= last; offset++) {
            float start = axisPosition(offset, 1.0F);
            float end = start + FRAME_SIZE * cardScale(offset);
            min = Math.min(min, start);
            max = Math.max(max, end);
        }

        // Span lies along x for horizontal and along y for vertical, with BG_SIZE as the cross
        // size.
        if (orientation == ClientConfig.FocusHudOrientation.HORIZONTAL) {
            return new HudLayout.Bounds(min, 0.0D, max - min, BG_SIZE);
        }
        return new HudLayout.Bounds(0.0D, min, BG_SIZE, max - min);
    }
}
