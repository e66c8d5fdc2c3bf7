// Stand-in for net.minecraft.world.item.UseAnim (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class UseAnim {
}
