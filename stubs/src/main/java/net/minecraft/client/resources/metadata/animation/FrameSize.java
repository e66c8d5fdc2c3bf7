// Stand-in for net.minecraft.client.resources.metadata.animation.FrameSize (host/library type; only what the mod uses).
package net.minecraft.client.resources.metadata.animation;

public class FrameSize {
}
