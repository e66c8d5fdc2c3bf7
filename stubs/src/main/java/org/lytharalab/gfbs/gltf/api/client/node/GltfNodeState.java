// Stand-in for org.lytharalab.gfbs.gltf.api.client.node.GltfNodeState (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client.node;

public class GltfNodeState {
}
