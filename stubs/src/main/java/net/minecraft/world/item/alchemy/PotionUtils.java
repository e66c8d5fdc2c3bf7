// Stand-in for net.minecraft.world.item.alchemy.PotionUtils (host/library type; only what the mod uses).
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}
