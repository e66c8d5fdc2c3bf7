// Stand-in for net.minecraft.client.animation.Keyframe (host/library type; only what the mod uses).
package net.minecraft.client.animation;

import org.joml.Vector3f;

/** A value at a time, and how to interpolate towards it. */
public record Keyframe(float f_232283_, Vector3f f_232284_, AnimationChannel.Interpolation f_232285_) {
}
