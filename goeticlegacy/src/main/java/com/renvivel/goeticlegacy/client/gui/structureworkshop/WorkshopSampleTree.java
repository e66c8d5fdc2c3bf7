/*
 * Turns a flat list of placement selections into the rows of a collapsible tree, in depth-first
 * order. build keys each compound by its PlacementIndex, files it under its ParentPlacementIndex,
 * and starts append at every root. append adds one Node per row, recording its parent's row and
 * its depth, then recurses into the children. A visited set shared across all calls keeps each
 * index to one row, and entries that no root reaches are added at the end as roots flagged
 * invalid.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class WorkshopSampleTree {
    /**
     * Rows stop expanding at this depth: a row at depth 128 is still listed, but its subtree is
     * hidden as if collapsed.
     */
    static final int MAX_DEPTH = 128;

    record Node(
            int index,
            int parentRow,
            int depth,
            CompoundTag selection,
            boolean expandable,
            boolean invalidParent
    ) {}

    static List<Node> build(ListTag selections, Set<Integer> collapsed) {
        Map<Integer, CompoundTag> byIndex = new HashMap<>();
        Map<Integer, List<Integer>> childrenByParent = new HashMap<>();
        List<Integer> roots = new ArrayList<>();

        for (int i = 0; i < selections.size(); i++) {
            CompoundTag selection = selections.m_128728_(i);
            int index = selection.m_128441_("PlacementIndex")
                    ? selection.m_128451_("PlacementIndex")
                    : -1;
            // Entries without a usable PlacementIndex read as -1 and are left out entirely. When
            // two entries share an index, the later one overwrites the earlier in byIndex.
            if (index >= 0) {
                byIndex.put(index, selection);
            }
        }

        for (int i = 0; i < selections.size(); i++) {
            CompoundTag selection = selections.m_128728_(i);
            int index = selection.m_128441_("PlacementIndex") ? selection.m_128451_("PlacementIndex") : -1;
            // The identity check skips the overwritten duplicate, so only the entry kept in
            // byIndex is linked to a parent.
            if (index < 0 || byIndex.get(index) != selection) {
                continue;
            }
            int parent = selection.m_128451_("ParentPlacementIndex");
            // A missing parent makes the entry a root. For example, a ParentPlacementIndex of 7
            // with no entry 7 yields a root that the loop below flags invalidParent, because 7 is
            // not negative, while -1 gives an ordinary root.
            if (parent < 0 || !byIndex.containsKey(parent)) {
                roots.add(index);
            } else {
                childrenByParent.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(index);
            }
        }

        List<Node> nodes = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        for (int root : roots) {
            int parent = byIndex.get(root).m_128451_("ParentPlacementIndex");
            append(root, -1, 0, byIndex, childrenByParent, collapsed, visited, nodes, parent >= 0);
        }
        // Entries not reached from any root (e.g. parent cycles) are listed as invalid roots.
        for (int i = 0; i < selections.size(); i++) {
            int index = selections.m_128728_(i).m_128451_("PlacementIndex");
            if (byIndex.containsKey(index) && !visited.contains(index)) {
                append(index, -1, 0, byIndex, childrenByParent, collapsed, visited, nodes, true);
            }
        }
        return List.copyOf(nodes);
    }

    private static void append(
            int index,
            int parentRow,
            int depth,
            Map<Integer, CompoundTag> byIndex,
            Map<Integer, List<Integer>> childrenByParent,
            Set<Integer> collapsed,
            Set<Integer> visited,
            List<Node> nodes,
            boolean invalidParent
    ) {
        if (!visited.add(index)) {
            return;
        }
        List<Integer> children = childrenByParent.getOrDefault(index, List.of());
        // row is this node's position in the result list, and it is handed to each child as its
        // parentRow.
        int row = nodes.size();
        nodes.add(new Node(index, parentRow, depth, byIndex.get(index), !children.isEmpty(), invalidParent));
        if (collapsed.contains(index) || depth >= MAX_DEPTH) {
            // Mark hidden descendants as visited so they are not listed again as orphans.
            ArrayDeque<Integer> hidden = new ArrayDeque<>(children);
            while (!hidden.isEmpty()) {
                int hiddenIndex = hidden.removeFirst();
                if (visited.add(hiddenIndex)) {
                    hidden.addAll(childrenByParent.getOrDefault(hiddenIndex, List.of()));
                }
            }
            return;
        }
        for (int child : children) {
            append(child, row, depth + 1, byIndex, childrenByParent, collapsed, visited, nodes, false);
        }
    }
}
