/*
 * Decides whether offered dice lift a main die to its upgrade: the offerings' points must reach
 * the main face plus the upgraded die's side count. odds counts this exactly over every outcome,
 * resolve rolls it once, and GoldenScaleView reuses the offering limit and point check.
 */
package com.renvivel.goeticlegacy.common.dice;

import java.util.List;
import java.util.function.IntUnaryOperator;

@SuppressWarnings("all")
public final class GoldenUpgrade {
    public static final int MAX_OFFERINGS = 12;

    public record Odds(long wins, long outcomes) {
        public double fraction() {
            return (double) wins / outcomes;
        }
    }

    private GoldenUpgrade() {}

    public static boolean valid(GoldenRoll.Die main, List<GoldenRoll.Die> offerings) {
        // Offerings must rank strictly below the upgraded die, not the main die.
        return main != null && main.upgrade() != null && !offerings.isEmpty()
                && offerings.size() <= MAX_OFFERINGS && offerings.stream()
                .allMatch(o -> o != null && o.offeringFor(main.upgrade()));
    }

    public static Odds odds(GoldenRoll.Die main, List<GoldenRoll.Die> offerings) {
        if (!valid(main, offerings))
            return new Odds(0, 1);
        // counts[t] holds how many offering roll combinations sum to t points, starting from one
        // way to have 0.
        var counts = new long[]{1};
        long outcomes = main.sides();
        for (var offering : offerings) {
            // A coin always gives 1 point, so it shifts the totals without adding outcomes.
            int sides = offering == GoldenRoll.Die.COIN ? 1 : offering.sides();
            var next = new long[counts.length + offeringPoints(offering, sides - 1)];
            for (int total = 0; total < counts.length; total++)
                for (int index = 0; index < sides; index++)
                    next[total + offeringPoints(offering, index)] += counts[total];
            counts = next;
            outcomes *= sides;
        }
        long wins = 0;
        // Every main face is equally likely, so each total is checked against each face; a COIN
        // main with four coin offerings totals 4, meeting face 0's requirement of 4 but not face
        // 1's 5, so 1 of 2.
        for (int total = 0; total < counts.length; total++)
            if (counts[total] != 0)
                for (int i = 0; i < main.sides(); i++)
                    if (total >= required(main, main.face(i)))
                        wins += counts[total];
        return new Odds(wins, outcomes);
    }

    public static boolean resolve(GoldenRoll.Die main, List<GoldenRoll.Die> offerings, IntUnaryOperator dice) {
        if (!valid(main, offerings))
            throw new IllegalArgumentException("Invalid upgrade offerings");
        // The main die is rolled before the offerings and coins draw nothing, so a scripted dice
        // function sees calls in that order.
        int required = required(main, main.face(dice.applyAsInt(main.sides()))), total = 0;
        for (var offering : offerings)
            total += rollOffering(offering, dice);
        return total >= required;
    }

    static int rollOffering(GoldenRoll.Die die, IntUnaryOperator dice) {
        return offeringPoints(die, die == GoldenRoll.Die.COIN ? 0 : dice.applyAsInt(die.sides()));
    }

    private static int offeringPoints(GoldenRoll.Die die, int index) {
        return die == GoldenRoll.Die.COIN ? 1 : die.face(index);
    }

    static boolean validOfferingPoints(GoldenRoll.Die die, int points) {
        return die == GoldenRoll.Die.COIN ? points == 1 : die.containsFace(points);
    }

    static int required(GoldenRoll.Die main, int face) {
        // Callers validate first, since upgrade() is null for D20 and D00.
        return face + main.upgrade().sides();
    }

}
