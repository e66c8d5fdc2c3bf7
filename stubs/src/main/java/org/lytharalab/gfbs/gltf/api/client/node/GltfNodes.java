// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.node.GltfNodes (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client.node;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;

/** The node states of an instance by path: node names from the root joined with '/'. */
public class GltfNodes {
    private final Map<String, GltfNodeState> byPath = new LinkedHashMap<>();

    public GltfNodes(List<GltfNode> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            String path = path(nodes, i);
            byPath.putIfAbsent(path, new GltfNodeState(path));
        }
    }

    private static String path(List<GltfNode> nodes, int index) {
        StringBuilder path = new StringBuilder(String.valueOf(nodes.get(index).name()));
        int parent = nodes.get(index).parent();
        for (int depth = 0; parent >= 0 && parent < nodes.size() && depth < nodes.size(); depth++) {
            path.insert(0, nodes.get(parent).name() + "/");
            parent = nodes.get(parent).parent();
        }
        return path.toString();
    }

    /** The node at the path; throws when there is none. */
    public GltfNodeState requirePath(String path) {
        GltfNodeState state = byPath.get(path);
        if (state == null) throw new IllegalArgumentException("No glTF node at path " + path);
        return state;
    }
}
