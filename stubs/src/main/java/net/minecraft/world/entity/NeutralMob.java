// Stand-in for net.minecraft.world.entity.NeutralMob (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class NeutralMob {
}
