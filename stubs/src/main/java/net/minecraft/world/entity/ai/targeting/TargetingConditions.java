// Stand-in for net.minecraft.world.entity.ai.targeting.TargetingConditions (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
