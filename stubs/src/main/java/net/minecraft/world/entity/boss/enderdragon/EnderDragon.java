// Stand-in for net.minecraft.world.entity.boss.enderdragon.EnderDragon (host/library type; only what the mod uses).
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
