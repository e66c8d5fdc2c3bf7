// Stand-in for net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase (host/library type; only what the mod uses).
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase {
}
