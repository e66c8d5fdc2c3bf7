// Stand-in for net.minecraft.client.resources.metadata.animation.FrameSize (host/library type; only what the mod uses).
package net.minecraft.client.resources.metadata.animation;

/** Width and height of one animation frame. */
public record FrameSize(int f_244129_, int f_244503_) {
}
