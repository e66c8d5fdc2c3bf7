// Stand-in for org.lytharalab.gfbs.gltf.api.io.GltfLoader (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.io;

public class GltfLoader {
}
