// Stand-in for net.minecraft.world.InteractionHand (host/library type; only what the mod uses).
package net.minecraft.world;

public class InteractionHand {
}
