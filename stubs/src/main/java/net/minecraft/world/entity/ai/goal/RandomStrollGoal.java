// Stand-in for net.minecraft.world.entity.ai.goal.RandomStrollGoal (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal {
}
