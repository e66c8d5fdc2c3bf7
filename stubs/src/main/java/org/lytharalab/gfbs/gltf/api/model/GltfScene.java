// Stand-in for org.lytharalab.gfbs.gltf.api.model.GltfScene (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

public class GltfScene {
}
