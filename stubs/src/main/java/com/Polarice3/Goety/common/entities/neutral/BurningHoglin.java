// Stand-in for com.Polarice3.Goety.common.entities.neutral.BurningHoglin (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.neutral;

public class BurningHoglin {
    public static class BHChargeGoal {
    }
}
