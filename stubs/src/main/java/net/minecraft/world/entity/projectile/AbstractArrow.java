// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
    public static class Pickup {
    }
}
