// Stand-in for net.minecraft.world.InteractionResultHolder (host/library type; only what the mod uses).
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
