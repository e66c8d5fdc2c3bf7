// Stand-in for net.minecraft.world.item.crafting.Ingredient (host/library type; only what the mod uses).
package net.minecraft.world.item.crafting;

public class Ingredient {
    public static class ItemValue {
    }
    public static class Value {
    }
}
