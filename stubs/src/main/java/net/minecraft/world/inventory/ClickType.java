// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType (host type; only what the mod uses).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
