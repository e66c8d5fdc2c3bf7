/*
 * Holds the twelve fixed golden house shelf slots, built once in two rows of six and published as
 * an unmodifiable list.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class GoldenHouseLayout {
    public static final int SLOT_COUNT = 12;
    public static final double SHELF_SCALE = 0.55;
    public static final List<GoldenBookShelfSlot> SLOTS = slots();

    private GoldenHouseLayout() {
    }

    private static List<GoldenBookShelfSlot> slots() {
        List<GoldenBookShelfSlot> result = new ArrayList<>(SLOT_COUNT);
        double[] xs = {-10, -3, 4, 12, 19, 26};
        for (int row = 0; row < 2; row++) {
            for (double x : xs) {
                double y = row == 0 ? 18 : -1;
                // Coordinates are shifted by 9 and 8 and divided by 16: x=-10 in the top row gives
                // (-1.1875, 0.625, -0.328125); indices run 0-5 on top and 6-11 below.
                Vec3 pos = new Vec3((x - 9) / 16, (y - 8) / 16, -0.328125);
                result.add(new GoldenBookShelfSlot(result.size(), pos));
            }
        }
        return List.copyOf(result);
    }
}
