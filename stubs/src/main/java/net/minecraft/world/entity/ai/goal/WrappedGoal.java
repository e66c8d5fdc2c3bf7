// Stand-in for net.minecraft.world.entity.ai.goal.WrappedGoal (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
}
