/*
 * Describes one golden scroll roll sent to the client: die, faces, reroll kind, extra rolls, doom
 * change and bottle slots. The convenience constructors fill in defaults that the canonical
 * constructor normalises. valid() re-derives the doom and reroll rules and checks that the fields
 * agree with each other. encode packs the three booleans into one flag byte and sends the doom
 * numbers as single bytes. handle checks the direction and validity before calling
 * GoldenDiceNetwork.deliver.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.common.dice.GoldenRoll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * A golden scroll roll sent to the client. Its contents are checked with {@link #valid()} before
 * the packet is delivered.
 */
public record PacketGoldenScrollOpening(
        ResourceLocation dimension,
        UUID owner,
        int menuId,
        UUID receipt,
        long started,
        int points,
        int extraRolls,
        GoldenRoll.Die die,
        int first,
        int second,
        GoldenRoll.Reroll reroll,
        boolean doomForced,
        boolean swallowed,
        boolean warded,
        int doomDelta,
        int doomBefore,
        List<Integer> doomBottleSlots) {
    /**
     * Upper bound on bottle slots, enforced both when decoding the count and in valid().
     */
    public static final int MAX_DOOM_BOTTLE_SLOTS = 108;
    public static final int MAX_EXTRA_ROLLS = 200;
    public static final int MAX_CORRECTED_BONUS_ROUNDS = 20;
    /**
     * The highest slot index valid() accepts for a bottle slot.
     */
    private static final int MAX_SLOT_INDEX = 511;
    /**
     * The three flags occupy distinct bits (1, 2, 4), so encode can OR them into one byte and
     * decode can test each with a mask.
     */
    private static final int FLAG_DOOM_FORCED = 1;
    private static final int FLAG_SWALLOWED = 1 << 1;
    private static final int FLAG_WARDED = 1 << 2;

    public PacketGoldenScrollOpening {
        // A null list becomes empty, and List.copyOf gives an unmodifiable copy that throws
        // NullPointerException on a null element.
        doomBottleSlots = doomBottleSlots == null ? List.of() : List.copyOf(doomBottleSlots);
    }

    /** A plain roll without reroll, with no doom before the spin and no bottle slots. */
    public PacketGoldenScrollOpening(
            ResourceLocation dimension,
            UUID owner,
            int menuId,
            UUID receipt,
            long started,
            int points,
            int extraRolls,
            GoldenRoll.Die die) {
        // first equals points and second is -1 with Reroll.NONE, so the NONE branch of valid()
        // accepts this. The doom delta comes from defaultDoomDelta with doomBefore 0.
        this(dimension, owner, menuId, receipt, started, points, extraRolls, die,
                points, -1, GoldenRoll.Reroll.NONE, false, false, false,
                defaultDoomDelta(die, points), 0, List.of());
    }

    /** Doom before the spin is taken as 1 when doom was forced, otherwise 0; no bottle slots. */
    public PacketGoldenScrollOpening(
            ResourceLocation dimension, UUID owner, int menuId, UUID receipt, long started,
            int points, int extraRolls, GoldenRoll.Die die, int first, int second,
            GoldenRoll.Reroll reroll, boolean doomForced, boolean swallowed,
            boolean warded, int doomDelta) {
        // Setting doomBefore to 1 when doom is forced and to 0 otherwise keeps the rule in valid()
        // that doomForced holds exactly when a non-coin die had doom above 0.
        this(dimension, owner, menuId, receipt, started, points, extraRolls, die, first,
                second, reroll, doomForced, swallowed, warded, doomDelta,
                doomForced ? 1 : 0, List.of());
    }

    /** Same as the canonical constructor, without bottle slots. */
    public PacketGoldenScrollOpening(
            ResourceLocation dimension, UUID owner, int menuId, UUID receipt, long started,
            int points, int extraRolls, GoldenRoll.Die die, int first, int second,
            GoldenRoll.Reroll reroll, boolean doomForced, boolean swallowed,
            boolean warded, int doomDelta, int doomBefore) {
        this(dimension, owner, menuId, receipt, started, points, extraRolls, die, first,
                second, reroll, doomForced, swallowed, warded, doomDelta, doomBefore,
                List.of());
    }

    private static int defaultDoomDelta(GoldenRoll.Die die, int points) {
        // The result is +1 on backlash and 0 otherwise, which is what valid() expects when
        // doomBefore is 0: min(8, 0+1) - 0 = 1, or max(0, 0-1) - 0 = 0. A coin always gives 0.
        return die == null || die == GoldenRoll.Die.COIN ? 0 : die.severity(points) > 0 ? 1 : 0;
    }

    public boolean hasReroll() {
        return reroll != GoldenRoll.Reroll.NONE;
    }

    public boolean backlash() {
        return die != null && die.severity(points) > 0;
    }

    public boolean maxRoll() {
        // A coin never counts as a max roll. For other dice, points must equal the face at the
        // last index.
        return die != null && die != GoldenRoll.Die.COIN && points == die.face(die.sides() - 1);
    }

    /** Whether the value is one of the die's faces. */
    private static boolean validFace(GoldenRoll.Die die, int value) {
        for (int i = 0; i < die.sides(); i++) {
            if (die.face(i) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the fields form a consistent roll: faces, reroll result, extra rolls, doom
     * change and bottle slots.
     */
    public boolean valid() {
        // Bounds menuId to 1..100 and requires a die allowed as a relic, then checks that points
        // and first are both real faces of that die.
        if (dimension == null || owner == null || receipt == null
                || menuId <= 0 || menuId > 100 || die == null || !die.relicAllowed()
                || reroll == null || !validFace(die, points) || !validFace(die, first)) {
            return false;
        }
        int severity = die.severity(points);
        if (extraRolls < 0 || extraRolls > MAX_EXTRA_ROLLS) {
            return false;
        }
        if (severity == 0) {
            // For points 3, the cap is min(200, 3*10 + 20) = 50. For points 18 or more, the 200
            // cap applies.
            int maximumExtra = Math.min(MAX_EXTRA_ROLLS, points * (MAX_CORRECTED_BONUS_ROUNDS / 2) + MAX_CORRECTED_BONUS_ROUNDS);
            if (extraRolls > maximumExtra) {
                return false;
            }
        } else if (!warded) {
            if (extraRolls != 0) {
                return false;
            }
        } else if (extraRolls > MAX_CORRECTED_BONUS_ROUNDS) {
            return false;
        }
        if (doomBefore < 0 || doomBefore > 8) {
            return false;
        }
        if (swallowed && warded) {
            return false;
        }
        // A non-coin die with doom above 0 must be marked forced. Because NONE and ADVANTAGE both
        // reject doomForced, such a roll can only pass with DISADVANTAGE.
        if (doomForced != (die != GoldenRoll.Die.COIN && doomBefore > 0)) {
            return false;
        }
        switch (reroll) {
            case NONE -> {
                // Without a reroll there is no second face (-1), and the result is the first face.
                if (second != -1 || points != first || doomForced) {
                    return false;
                }
            }
            case ADVANTAGE -> {
                if (!validFace(die, second) || points != Math.max(first, second)
                        || doomForced) {
                    return false;
                }
            }
            case DISADVANTAGE -> {
                if (!validFace(die, second) || points != Math.min(first, second)) {
                    return false;
                }
                if (doomForced && die == GoldenRoll.Die.COIN) {
                    return false;
                }
            }
        }
        // Coin rolls carry no doom and can be neither swallowed nor warded.
        if (die == GoldenRoll.Die.COIN && (doomBefore != 0 || swallowed || warded)) {
            return false;
        }
        if (severity == 0 && (swallowed || warded)) {
            return false;
        }
        // Doom rises by one on backlash (capped at 8) and otherwise falls by one (floored at 0).
        int expectedDoomAfter = die == GoldenRoll.Die.COIN ? 0
                : severity > 0 ? Math.min(8, doomBefore + 1) : Math.max(0, doomBefore - 1);
        // For example, doomBefore 3 with backlash expects 4, so the delta is +1. doomBefore 8 with
        // backlash stays at 8, so the delta is 0. doomBefore 0 without backlash gives a delta of
        // 0.
        if (doomDelta != expectedDoomAfter - doomBefore) {
            return false;
        }
        if (doomBottleSlots == null || doomBottleSlots.size() > MAX_DOOM_BOTTLE_SLOTS) {
            return false;
        }
        // Bottle slots only make sense when the doom was swallowed.
        if (!swallowed && !doomBottleSlots.isEmpty()) {
            return false;
        }
        if (!doomBottleSlots.isEmpty()) {
            var unique = new HashSet<Integer>(doomBottleSlots.size());
            for (var slot : doomBottleSlots) {
                // Each slot must be non-null, within 0..511 and unique. HashSet.add returns false
                // for a repeat, which rejects it.
                if (slot == null || slot < 0 || slot > MAX_SLOT_INDEX || !unique.add(slot)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void encode(PacketGoldenScrollOpening packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.dimension);
        buf.m_130077_(packet.owner);
        buf.m_130130_(packet.menuId);
        buf.m_130077_(packet.receipt);
        buf.writeLong(packet.started);
        buf.m_130130_(packet.points);
        buf.m_130130_(packet.extraRolls);
        buf.m_130068_(packet.die);
        buf.m_130130_(packet.first);
        buf.m_130130_(packet.second);
        buf.m_130068_(packet.reroll);
        int flags = (packet.doomForced ? FLAG_DOOM_FORCED : 0)
                | (packet.swallowed ? FLAG_SWALLOWED : 0)
                | (packet.warded ? FLAG_WARDED : 0);
        // Only the low 8 bits are written. The three flags fit in bits 0 to 2.
        buf.writeByte(flags);
        // A doom delta of -1, 0 or 1 and a doomBefore of 0..8 fit in one byte. readByte
        // sign-extends on decode, so -1 comes back as -1.
        buf.writeByte(packet.doomDelta);
        buf.writeByte(packet.doomBefore);
        buf.m_130130_(packet.doomBottleSlots.size());
        for (int slot : packet.doomBottleSlots) {
            buf.m_130130_(slot);
        }
    }

    public static PacketGoldenScrollOpening decode(FriendlyByteBuf buf) {
        var dimension = buf.m_130281_();
        var owner = buf.m_130259_();
        int menuId = buf.m_130242_();
        var receipt = buf.m_130259_();
        long started = buf.readLong();
        int points = buf.m_130242_();
        int extraRolls = buf.m_130242_();
        GoldenRoll.Die die = buf.m_130066_(GoldenRoll.Die.class);
        int first = buf.m_130242_();
        int second = buf.m_130242_();
        GoldenRoll.Reroll reroll = buf.m_130066_(GoldenRoll.Reroll.class);
        int flags = buf.readByte();
        int doomDelta = buf.readByte();
        int doomBefore = buf.readByte();
        // The count is bounded before any list is allocated, so an out-of-range count never sizes
        // the ArrayList.
        int slotCount = buf.m_130242_();
        List<Integer> bottleSlots;
        if (slotCount < 0 || slotCount > MAX_DOOM_BOTTLE_SLOTS) {
            bottleSlots = List.of(-1); // invalid sentinel; valid() rejects the whole payload
        } else if (slotCount == 0) {
            bottleSlots = List.of();
        } else {
            var parsed = new ArrayList<Integer>(slotCount);
            for (int i = 0; i < slotCount; i++) {
                parsed.add(buf.m_130242_());
            }
            bottleSlots = List.copyOf(parsed);
        }
        return new PacketGoldenScrollOpening(
                dimension, owner, menuId, receipt, started, points, extraRolls,
                die, first, second, reroll,
                (flags & FLAG_DOOM_FORCED) != 0,
                (flags & FLAG_SWALLOWED) != 0,
                (flags & FLAG_WARDED) != 0,
                doomDelta,
                doomBefore,
                bottleSlots);
    }

    public static void handle(PacketGoldenScrollOpening packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        // Packets arriving in any other direction return at once, without being marked handled.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            return;
        }
        // Invalid rolls are marked handled and dropped without being delivered.
        if (packet.valid()) {
            GoldenDiceNetwork.deliver(packet, context);
        } else {
            ctx.setPacketHandled(true);
        }
    }
}
