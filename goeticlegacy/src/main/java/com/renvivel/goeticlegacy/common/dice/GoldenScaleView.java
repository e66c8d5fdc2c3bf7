/*
 * Holds one snapshot of an upgrade ritual that can be written to a compound tag and read back.
 * Time runs in ticks: each INTERVAL reveals one more offering's points, and the main die's face is
 * set MAIN_REVEAL_LEAD ticks before the end. decode checks every field against these timing rules
 * and the dice rules in GoldenRoll and GoldenUpgrade, and returns null on any mismatch instead of
 * throwing.
 */
package com.renvivel.goeticlegacy.common.dice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

@SuppressWarnings("all")
public record GoldenScaleView(UUID instance, int ticks, GoldenRoll.Die main, List<GoldenScaleView.Offering> offerings,
                              GoldenScaleView.End end, int mainFace) {
    public static final int INTERVAL = 60, SYNC_INTERVAL = 5, END_TICKS = 60, MAIN_REVEAL_LEAD = 25, MAIN_FLIGHT = 8,
            UNROLLED = -1;
    public static final String NETWORK_KEY = "GoeticScaleView";

    public interface Host {
        void goeticlegacy$finishScale(GoldenScaleView view);

        End goeticlegacy$terminalEnd();
    }

    public enum End {ACTIVE, SUCCESS, FAILURE, INTERRUPTED}

    public record Offering(BlockPos pos, GoldenRoll.Die kind, int points) {}

    public GoldenScaleView {
        // An unmodifiable copy keeps the list fixed; List.copyOf rejects a null list or null
        // elements.
        offerings = List.copyOf(offerings);
    }

    public static int duration(int total) {
        // One interval per offering plus one for the main die, so three offerings last 240 ticks.
        return (total + 1) * INTERVAL;
    }

    public int spentOfferings() {
        return spentOfferings(ticks, offerings.size());
    }

    private static int spentOfferings(int ticks, int total) {
        // One offering is spent per full interval, capped at the total: tick 130 with three
        // offerings gives 2.
        return Math.min(total, ticks / INTERVAL);
    }

    public CompoundTag encode() {
        var tag = new CompoundTag();
        tag.m_128362_("Id", instance);
        tag.m_128405_("Ticks", ticks);
        // Dice and end state are stored by constant name, which decode maps back with valueOf.
        tag.m_128359_("Main", main.name());
        tag.m_128359_("End", end.name());
        tag.m_128405_("Face", mainFace);
        var list = new ListTag();
        for (var offering : offerings) {
            var entry = new CompoundTag();
            entry.m_128356_("Pos", offering.pos.m_121878_());
            entry.m_128359_("Die", offering.kind.name());
            entry.m_128405_("Points", offering.points);
            list.add(entry);
        }
        tag.m_128365_("Offerings", list);
        return tag;
    }

    public static GoldenScaleView decode(CompoundTag tag) {
        // 10 is the compound tag type id
        var list = tag.m_128437_("Offerings", 10);
        int ticks = tag.m_128451_("Ticks");
        // Rejects a failed Id check, an empty or oversized offering list, and ticks outside 0 to
        // the full duration.
        if (!tag.m_128403_("Id") || list.isEmpty() || list.size() > GoldenUpgrade.MAX_OFFERINGS || ticks < 0
                || ticks > duration(list.size()))
            return null;
        try {
            var main = GoldenRoll.Die.valueOf(tag.m_128461_("Main"));
            var end = End.valueOf(tag.m_128461_("End"));
            // D20 and D00 have no upgrade, so neither can be the main die.
            if (main.upgrade() == null)
                return null;
            List<Offering> offerings = new ArrayList<>();
            int spentOfferings = spentOfferings(ticks, list.size());
            for (int i = 0; i < list.size(); i++) {
                var entry = list.m_128728_(i);
                var kind = GoldenRoll.Die.valueOf(entry.m_128461_("Die"));
                // 3 is the int tag type id
                if (!entry.m_128425_("Points", 3) || !kind.offeringFor(main.upgrade()))
                    return null;
                int points = entry.m_128451_("Points");
                // Spent offerings must hold points their die can show, and later ones must still
                // be 0.
                if (i < spentOfferings ? !GoldenUpgrade.validOfferingPoints(kind, points) : points != 0)
                    return null;
                offerings.add(new Offering(BlockPos.m_122022_(entry.m_128454_("Pos")), kind, points));
            }
            if (!tag.m_128425_("Face", 3))
                return null;
            int face = tag.m_128451_("Face");
            // From MAIN_REVEAL_LEAD ticks before the end the face must belong to the main die, and
            // earlier it must be UNROLLED; with two offerings the cutoff is tick 155 of 180.
            if (ticks >= duration(list.size()) - MAIN_REVEAL_LEAD ? !main.containsFace(face) : face != UNROLLED)
                return null;
            // SUCCESS and FAILURE are accepted only at the final tick, while ACTIVE and
            // INTERRUPTED may appear at any tick.
            if ((end == End.SUCCESS || end == End.FAILURE) && ticks != duration(list.size()))
                return null;
            return new GoldenScaleView(tag.m_128342_("Id"), ticks, main, offerings, end, face);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
