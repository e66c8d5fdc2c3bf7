// Stand-in for net.minecraft.world.entity.ai.goal.FloatGoal (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
