// Stand-in for net.minecraft.client.animation.Keyframe (host/library type; only what the mod uses).
package net.minecraft.client.animation;

public class Keyframe {
}
