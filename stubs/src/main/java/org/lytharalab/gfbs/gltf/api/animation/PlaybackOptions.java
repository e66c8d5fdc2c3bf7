// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.animation;

public record PlaybackOptions(float speed, LoopMode loopMode, float transitionSeconds, float initialTimeSeconds) {
}
