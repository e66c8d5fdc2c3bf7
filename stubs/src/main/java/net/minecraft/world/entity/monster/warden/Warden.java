// Stand-in for net.minecraft.world.entity.monster.warden.Warden (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
