// Stand-in for net.minecraft.world.entity.boss.EnderDragonPart (host/library type; only what the mod uses).
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
