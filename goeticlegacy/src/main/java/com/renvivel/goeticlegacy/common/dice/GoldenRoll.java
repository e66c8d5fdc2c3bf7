/*
 * Rolls relic dice and defines the die kinds used by rolls and upgrades. Each Die turns a
 * zero-based index from the caller's dice function into a face, marks low faces with a severity,
 * and names its upgrade and which dice may be offered toward one. relic clamps doom, picks a
 * reroll mode from doom or luck, rolls once or twice, and returns the kept face with the updated
 * doom.
 */
package com.renvivel.goeticlegacy.common.dice;

import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

@SuppressWarnings("all")
public final class GoldenRoll {
    public static final int MAX_DOOM = 8;

    /**
     * Arguments are sides, first face, face step, highest low face and severity; D00 yields 0, 10,
     * ..., 90, and the coin's low face of -1 is below every face.
     */
    public enum Die {
        COIN(2, 0, 1, -1, 0), D4(4, 1, 1, 0, 0),
        D6(6, 1, 1, 0, 0), D8(8, 1, 1, 1, 1), D10(10, 0, 1, 0, 1),
        D12(12, 1, 1, 2, 1), D20(20, 1, 1, 4, 1),
        D00(10, 0, 10, 0, 0);

        private final int sides, firstFace, step, low, severity;

        Die(int sides, int firstFace, int step, int lowFace, int severity) {
            this.sides = sides;
            this.firstFace = firstFace;
            this.step = step;
            low = lowFace;
            this.severity = severity;
        }

        public int sides() {
            return sides;
        }

        public int face(int index) {
            return firstFace + step * index;
        }

        boolean containsFace(int face) {
            // A face counts only if it lies between the first and last face and sits on the step,
            // so for D00 30 passes and 35 fails.
            return face >= firstFace && face <= face(sides - 1) && (face - firstFace) % step == 0;
        }

        public int severity(int face) {
            return face <= low ? severity : 0;
        }

        public boolean relicAllowed() {
            return this != D00;
        }

        public Die upgrade() {
            return switch (this) {
                case COIN -> D4;
                case D4 -> D6;
                case D6 -> D8;
                case D8, D10 -> D12;
                case D12 -> D20;
                default -> null;
            };
        }

        public boolean offeringFor(Die main) {
            return main != null && main != D00 && this != D00 && ritualTier() < main.ritualTier();
        }

        // A D10 ranks alongside the D8 for offerings.
        private int ritualTier() {
            return this == D10 ? D8.sides : sides;
        }

    }

    public enum Reroll {NONE, ADVANTAGE, DISADVANTAGE}

    public record Result(Die die, int first, int second, Reroll reroll, int value, int severity, int remainingDoom) {}

    private GoldenRoll() {}

    /**
     * Grows with the size of luck and shrinks with more sides: luck 4 on a D20 gives 4 / 24, about
     * 0.17, and NaN or infinite luck gives 0.
     */
    public static double rerollChance(Die die, double luck) {
        if (!Double.isFinite(luck))
            return 0;
        double magnitude = Math.abs(luck);
        return magnitude / (magnitude + die.sides());
    }

    public static Result relic(Die die, double luck, int doom, IntUnaryOperator dice, DoubleSupplier reroll) {
        Objects.requireNonNull(die);
        if (!die.relicAllowed())
            throw new IllegalArgumentException("Invalid relic die");
        doom = Math.max(0, Math.min(doom, MAX_DOOM));
        // Any doom forces disadvantage on every die but the coin, and then the reroll supplier is
        // never called.
        var mode = die != Die.COIN && doom > 0 ? Reroll.DISADVANTAGE : Reroll.NONE;
        if (mode == Reroll.NONE && luck != 0 && reroll.getAsDouble() < rerollChance(die, luck))
            mode = luck > 0 ? Reroll.ADVANTAGE : Reroll.DISADVANTAGE;
        // dice gets the side count and must return an index from 0 to sides - 1; a second roll
        // happens only when a reroll mode is set, otherwise second is -1.
        int first = die.face(dice.applyAsInt(die.sides)), second = mode == Reroll.NONE ? -1 : die.face(dice.applyAsInt(die.sides));
        // Doom rises by one, capped at MAX_DOOM, when the kept face is low, and otherwise falls by
        // one toward zero, while the coin leaves it as is; a D20 with doom 3 rolling faces 3 and
        // 11 keeps 3, which is at most 4, so doom becomes 4.
        int value = switch (mode) {
            case NONE -> first;
            case ADVANTAGE -> Math.max(first, second);
            case DISADVANTAGE -> Math.min(first, second);
        }, severity = die.severity(value),
                remainingDoom = die == Die.COIN ? doom : severity > 0 ? Math.min(MAX_DOOM, doom + 1)
                        : Math.max(0, doom - 1);
        return new Result(die, first, second, mode, value, severity, remainingDoom);
    }

}
