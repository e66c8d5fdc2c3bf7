// Stand-in for net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
