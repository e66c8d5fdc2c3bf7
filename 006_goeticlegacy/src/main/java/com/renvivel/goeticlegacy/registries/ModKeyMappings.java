/*
 * Defines the mod's client key bindings: a shared category name, one translation-key string per
 * action, and a KeyMapping per action with a default GLFW key. The mappings are created when the
 * class initialises, and nothing in this class registers them with the game's controls list.
 * Because KeyMapping is a client class, loading this class on a dedicated server would fail.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public class ModKeyMappings {
    /**
     * All seven mappings share this category key, which groups them under one heading in the
     * controls screen.
     */
    public static final String KEY_CATEGORY_GOETIC_LEGACY = "key.category.goeticlegacy";

    /**
     * These strings are both the mappings' names and translation keys, so each needs a matching
     * language-file entry to show readable text.
     */
    public static final String KEY_NIGHT_CUBE_MENU = "key.goeticlegacy.night_cube_menu";
    public static final String KEY_NIGHT_CUBE_ACTIVE = "key.goeticlegacy.night_cube_active";
    public static final String KEY_UNHOLY_SCROLL_CAST = "key.goeticlegacy.unholy_scroll_cast";
    public static final String KEY_UNHOLY_SCROLL_FOCUS = "key.goeticlegacy.unholy_scroll_focus";
    public static final String KEY_HOLY_DOT_TOGGLE = "key.goeticlegacy.holy_dot_toggle";
    public static final String KEY_SCULK_HEART_ACTIVE = "key.goeticlegacy.sculk_heart_active";
    public static final String KEY_PHYLACTERY_PROJECTION = "key.goeticlegacy.phylactery_projection";

    /**
     * KEYSYM means the default is matched by GLFW key code. The keys G, K, N, J, R, O and H are
     * only defaults that players can rebind, and no two of the seven share one.
     */
    public static final KeyMapping PHYLACTERY_PROJECTION_KEY = new KeyMapping(
            KEY_PHYLACTERY_PROJECTION,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping SCULK_HEART_ACTIVE_KEY = new KeyMapping(
            KEY_SCULK_HEART_ACTIVE,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping NIGHT_CUBE_MENU_KEY = new KeyMapping(
            KEY_NIGHT_CUBE_MENU,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping NIGHT_CUBE_ACTIVE_KEY = new KeyMapping(
            KEY_NIGHT_CUBE_ACTIVE,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping UNHOLY_SCROLL_CAST_KEY = new KeyMapping(
            KEY_UNHOLY_SCROLL_CAST,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping UNHOLY_SCROLL_FOCUS_KEY = new KeyMapping(
            KEY_UNHOLY_SCROLL_FOCUS,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping HOLY_DOT_TOGGLE_KEY = new KeyMapping(
            KEY_HOLY_DOT_TOGGLE,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            KEY_CATEGORY_GOETIC_LEGACY);
}
