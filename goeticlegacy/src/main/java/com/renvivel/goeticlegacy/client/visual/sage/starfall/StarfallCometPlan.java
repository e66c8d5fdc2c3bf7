/*
 * Builds a reproducible schedule of comet events from a seed: two waves, each with hero, prelude
 * and echo fields. Any field not filled stays disabled with birth -1. The first wave starts 7 to 8
 * s in. For a finale, a second wave starts 1.5 s after the first wave's last cut.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import java.util.List;
import java.util.SplittableRandom;

public record StarfallCometPlan(Event hero, Event prelude, Event echo,
                                  Event secondHero, Event secondPrelude, Event secondEcho) {
    public static final double ARC_START = -0.10515223191274603;
    public static final double ARC_SPAN = 3.258434394637661;
    public static final double ANGULAR_SPEED = 0.11;
    public static final double SOURCE_ZERO = 0.2507963267948965;
    private static final double ARC_SECONDS = 29.622130860342374;

    public List<Event> events() {
        return List.of(hero, prelude, echo, secondHero, secondPrelude, secondEcho);
    }

    public record Style(boolean strong, double width, double history, double gain, double phase) {
    }

    public record Event(double birth, double cut, double routeOffset, double lateral, double entry, double end,
                        Style style) {
        public boolean enabled() { return birth >= 0; }
    }

    public static StarfallCometPlan create(long seed) {
        return create(seed, false);
    }

    public static StarfallCometPlan create(long seed, boolean finale) {
        SplittableRandom random = new SplittableRandom(seed);
        // True about 60% of the time. It forces the first wave's hero slot into the fixed-arc
        // timing in event, and it is drawn even when finale is false.
        boolean secondSpellIsHero = random.nextDouble() < 0.60;
        Event[] events = {disabled(), disabled(), disabled(), disabled(), disabled(), disabled()};

        double cast = 7 + random.nextDouble();
        double castEnd = wave(events, 0, random, cast, finale, secondSpellIsHero);
        if (finale) {
            wave(events, 3, random, castEnd + 1.50, true, false);
        }

        return new StarfallCometPlan(events[0], events[1], events[2],
                events[3], events[4], events[5]);
    }

    private static double wave(Event[] out, int first, SplittableRandom r, double firstBorn,
                               boolean cast, boolean forceHero) {
        boolean echoFirst = r.nextDouble() >= 0.30;
        // With cast set, a wave has two events, index 1 first. Otherwise it has three (1, 0, 2) or
        // two (1, 2). Index 0 fills the hero field at lane 0, index 1 the prelude field and index
        // 2 the echo field, while heroSlot separately picks which one gets hero styling.
        int[] order = cast
                ? echoFirst ? new int[]{1, 0} : new int[]{1, 2}
                : echoFirst ? new int[]{1, 0, 2} : new int[]{1, 2};
        int heroSlot = r.nextInt(order.length);
        double second = r.nextBoolean() ? 1 : -1;
        double laneLeft = (second * (1.0 + 0.08 * r.nextDouble()));
        double laneRight = (-second * (1.0 + 0.08 * r.nextDouble()));
        double born = firstBorn;
        Event last = null;
        for (int slot = 0; slot < order.length; ++slot) {
            int index = order[slot];
            double lane = index == 0 ? 0.0 : index == 1 ? laneLeft : laneRight;
            last = event(r, born, lane, slot == heroSlot, forceHero && slot == heroSlot, cast);
            out[first + index] = last;
            // Cast waves start each next event 6 s before the previous cut, so the events overlap.
            // Other waves wait 2 to 3 s after the cut.
            born = last.cut() + (cast ? -6 : 2 + r.nextDouble());
        }
        return last.cut();
    }

    private static Event event(SplittableRandom r, double born, double lane,
                               boolean hero, boolean cast, boolean fullArc) {
        // Trail length in seconds: heroes get 14 to 15 on a full arc and 14 to 19 otherwise. Other
        // events get 11.5 to 12 or 11.5 to 14.
        double trail = hero ? fullArc ? 14 + r.nextDouble() : 14 + 5 * r.nextDouble()
                : fullArc ? 11.5 + 0.5 * r.nextDouble() : 11.5 + 2.5 * r.nextDouble();
        boolean front = hero || r.nextBoolean();
        double entry;
        double end;
        if (cast) {
            entry = 0.20 + 0.05 * r.nextDouble();
            end = 1.02 + 0.04 * r.nextDouble();
            // A forced hero spans about 0.20 to 1.04 of the arc, and its trail is recomputed from
            // that span. For example, entry 0.20 and end 1.02 give 0.82 × 29.62 ≈ 24.3 s.
            trail = (end - entry) * ARC_SECONDS;
        } else {
            double span = trail / ARC_SECONDS, latest = Math.min(1.06, 0.6666666666666666 + span);
            // Front events end past 1.01 and the others by 0.99. A 14 s trail gives a span near
            // 0.47, so a front end falls in [1.01, 1.06) and a back end in [0.67, 0.99).
            end = front ? 1.01 + r.nextDouble() * (latest - 1.01) : 0.20 + span + r.nextDouble() * (0.99 - (0.20 + span));
            entry = end - span;
        }
        // Maps the entry fraction onto the arc constants and divides by ANGULAR_SPEED. Event
        // stores the result relative to birth.
        double routeStart = (ARC_START + entry * ARC_SPAN - SOURCE_ZERO) / ANGULAR_SPEED;
        return new Event(born, born + trail, routeStart - born, lane, entry, end, new Style(hero,
                hero ? 0.92 + 0.12 * r.nextDouble() : 0.58 + 0.18 * r.nextDouble(),
                hero ? 34 + 5 * r.nextDouble() : 20 + 6 * r.nextDouble(),
                hero ? 0.94 + 0.14 * r.nextDouble() : 0.46 + 0.16 * r.nextDouble(),
                100 * r.nextDouble()));
    }

    private static Event disabled() { return new Event(-1, -1, 0, 0, 0, 0, new Style(false, 0, 0, 0, 0)); }
}
