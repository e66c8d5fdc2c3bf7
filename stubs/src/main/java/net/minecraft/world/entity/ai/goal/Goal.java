// Stand-in for net.minecraft.world.entity.ai.goal.Goal (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public static class Flag {
    }
}
