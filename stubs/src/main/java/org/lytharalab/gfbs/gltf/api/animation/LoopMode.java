// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.animation.LoopMode (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.animation;

public enum LoopMode {
    ONCE,
    LOOP,
    HOLD
}
