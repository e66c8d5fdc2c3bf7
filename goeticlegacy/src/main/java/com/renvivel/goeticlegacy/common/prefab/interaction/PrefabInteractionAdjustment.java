/*
 * The nine edits that PrefabInteractionSession.adjust can apply: moves, a quarter-turn and two
 * mirror toggles.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

public enum PrefabInteractionAdjustment {
    NORTH,
    SOUTH,
    WEST,
    EAST,
    UP,
    DOWN,
    ROTATE_CLOCKWISE,
    MIRROR_WORLD_X,
    MIRROR_WORLD_Z
}
