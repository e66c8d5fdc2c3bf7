// Stand-in for Minecraft's net.minecraft.world.item.Vanishable (host type; marker for items that take Curse of Vanishing).
package net.minecraft.world.item;

public interface Vanishable {
}
