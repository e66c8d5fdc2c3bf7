// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.PrimitiveMode (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

public enum PrimitiveMode {
    TRIANGLES
}
