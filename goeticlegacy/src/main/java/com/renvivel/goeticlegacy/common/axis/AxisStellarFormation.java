/*
 * Fixed timing and placement for five stellar slots that fire in the order 0, 3, 1, 4, 2.
 * slotForCastTime maps a cast tick to the slot firing on it, firstBirth and birthAt give a slot's
 * birth tick within the 40-tick cycle, and anchor places a slot around the caster from the
 * caster's yaw.
 */
package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.world.phys.Vec3;

public final class AxisStellarFormation {
    public static final int SLOT_COUNT = 5;
    public static final int FIRST_SHOT_TICKS = 30;
    public static final int SHOT_INTERVAL_TICKS = 8;
    public static final int CYCLE_TICKS = SLOT_COUNT * SHOT_INTERVAL_TICKS;
    private static final int[] ORDER = {0, 3, 1, 4, 2};
    private static final Vec3[] OFFSETS = {
            new Vec3(-1.40D, 0.80D, 1.05D),
            new Vec3(-0.85D, 1.85D, 1.45D),
            new Vec3(0.15D, 2.30D, 1.70D),
            new Vec3(1.35D, 1.05D, 1.20D),
            new Vec3(0.95D, 1.95D, 1.55D)
    };

    private AxisStellarFormation() {
    }

    /**
     * The first shot is at tick 30 and later shots follow every 8 ticks. For example, 30 gives
     * slot 0, 38 gives slot 3, 70 wraps back to slot 0, and 31 gives -1 because no shot falls on
     * that tick.
     */
    public static int slotForCastTime(int castTicks) {
        if (castTicks < FIRST_SHOT_TICKS
                || (castTicks - FIRST_SHOT_TICKS) % SHOT_INTERVAL_TICKS != 0) {
            return -1;
        }
        return ORDER[((castTicks - FIRST_SHOT_TICKS) / SHOT_INTERVAL_TICKS) % SLOT_COUNT];
    }

    /**
     * Returns the slot's position in ORDER times 8, without adding FIRST_SHOT_TICKS; slot 4 sits
     * at index 3, so it gives 24. Any slot outside 0 to 4 throws.
     */
    public static int firstBirth(int slot) {
        for (int index = 0; index < SLOT_COUNT; index++) {
            if (ORDER[index] == slot) {
                return index * SHOT_INTERVAL_TICKS;
            }
        }
        throw new IllegalArgumentException("Invalid stellar slot");
    }

    public static int birthAt(int castTicks, int slot) {
        int first = firstBirth(slot);
        // Before the first birth this returns the first birth; after it, it returns the latest
        // cycle start. For example, slot 4 with castTicks 100 gives 24 + (76 / 40) * 40 = 64.
        return castTicks < first ? first : first + ((castTicks - first) / CYCLE_TICKS) * CYCLE_TICKS;
    }

    public static float flowClock(float ageTicks) {
        // Stays at 0 up to age 4 and ramps to 3.40 at age 26; age 15 gives 0.5 * 3.40 = 1.70.
        float progress = Math.max(0.0F, Math.min(1.0F, (ageTicks - 4.0F) / 22.0F));
        return progress * 3.40F;
    }

    public static boolean canComplete(int birth, int durationTicks) {
        // The 30L literal makes the addition run in long, so a birth near Integer.MAX_VALUE cannot
        // wrap.
        return birth >= 0 && birth + 30L < durationTicks;
    }

    public static Vec3 anchor(Vec3 feet, double bodyHeight, float yawDegrees, int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid stellar slot: " + slot);
        }
        double yaw = Math.toRadians(yawDegrees);
        // At yaw 0, right is (-1, 0, 0) and backward is (0, 0, -1). Slot 0 then lands at feet plus
        // (1.40, 0.45 * bodyHeight + 0.80, -1.05).
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        Vec3 backward = new Vec3(Math.sin(yaw), 0.0D, -Math.cos(yaw));
        Vec3 offset = OFFSETS[slot];
        return feet.m_82520_(0.0D, bodyHeight * 0.45D, 0.0D)
                .m_82549_(right.m_82490_(offset.f_82479_))
                .m_82520_(0.0D, offset.f_82480_, 0.0D)
                .m_82549_(backward.m_82490_(offset.f_82481_));
    }
}
