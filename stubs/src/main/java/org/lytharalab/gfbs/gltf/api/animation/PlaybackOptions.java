// Stand-in for org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.animation;

public class PlaybackOptions {
}
