// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
