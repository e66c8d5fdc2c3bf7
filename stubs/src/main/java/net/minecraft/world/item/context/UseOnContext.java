// Stand-in for net.minecraft.world.item.context.UseOnContext (host/library type; only what the mod uses).
package net.minecraft.world.item.context;

public class UseOnContext {
}
