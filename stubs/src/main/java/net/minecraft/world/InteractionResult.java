// Stand-in for net.minecraft.world.InteractionResult (host/library type; only what the mod uses).
package net.minecraft.world;

public class InteractionResult {
}
