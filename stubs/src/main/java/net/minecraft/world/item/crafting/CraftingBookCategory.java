// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory (host type; only what the mod uses).
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
