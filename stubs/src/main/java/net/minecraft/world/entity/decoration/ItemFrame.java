// Stand-in for net.minecraft.world.entity.decoration.ItemFrame (host/library type; only what the mod uses).
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
