// Stand-in for org.lytharalab.gfbs.gltf.api.model.GltfPrimitive (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

public class GltfPrimitive {
}
