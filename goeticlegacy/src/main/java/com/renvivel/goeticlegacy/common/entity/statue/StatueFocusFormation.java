/*
 * Lays out formation slots for summoned statues. Each slot is a role with a side offset and a
 * forward offset. The staff level sets how many units appear and whether their roles are fixed or
 * random.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

public final class StatueFocusFormation {
    private StatueFocusFormation() {
    }

    public record Slot(StatueRole role, double side, double forward) {
    }

    /**
     * Staff level 2 or higher gives 3 or 4 cavalry, level 1 gives 2, and lower levels give 1.
     */
    public static int cavalryCount(int staffLevel, RandomSource random) {
        return staffLevel >= 2
                ? 3 + random.m_188503_(2)
                : staffLevel == 1 ? 2 : 1;
    }

    public static List<Slot> cavalry(int count) {
        List<Slot> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Slots are centred on zero and spaced 2.4 apart. For example, a count of 3 gives side
            // offsets −2.4, 0 and 2.4.
            result.add(new Slot(StatueRole.CAVALRY,
                    (index - (count - 1) * 0.5D) * 2.4D, 4.0D));
        }
        return List.copyOf(result);
    }

    public static List<Slot> guards(int staffLevel, RandomSource random) {
        // From level 2 the layout is fixed at six slots: two shields in front, two spears behind
        // them, and two archers at the back and wider apart.
        if (staffLevel >= 2) {
            return List.of(
                    new Slot(StatueRole.SHIELD_GUARD, -0.9D, 5.5D),
                    new Slot(StatueRole.SHIELD_GUARD, 0.9D, 5.5D),
                    new Slot(StatueRole.SPEARMAN, -0.9D, 3.5D),
                    new Slot(StatueRole.SPEARMAN, 0.9D, 3.5D),
                    new Slot(StatueRole.ARCHER, -2.2D, 1.5D),
                    new Slot(StatueRole.ARCHER, 2.2D, 1.5D));
        }
        StatueRole[] roles = {StatueRole.SHIELD_GUARD, StatueRole.SPEARMAN, StatueRole.ARCHER};
        // At level 1, one slot is made for each role in order. Below level 1 there are 1 to 3
        // slots with random roles, so the same role can repeat.
        int count = staffLevel == 1 ? roles.length : 1 + random.m_188503_(roles.length);
        List<Slot> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            StatueRole role = staffLevel == 1 ? roles[index] : roles[random.m_188503_(roles.length)];
            // Side spacing is 1.6. Forward distance is 3.5 at level 1, and otherwise random in
            // [3.0, 4.0).
            result.add(new Slot(role, (index - (count - 1) * 0.5D) * 1.6D,
                    staffLevel == 1 ? 3.5D : 3.0D + random.m_188500_()));
        }
        return List.copyOf(result);
    }
}
