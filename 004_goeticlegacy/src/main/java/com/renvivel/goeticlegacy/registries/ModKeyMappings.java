/*
 * Defines the mod's default key bindings as static KeyMapping constants, each built from a
 * translation-key name, a default GLFW key and the shared "key.category.goeticlegacy" group. The
 * mappings are created once, when the class initializes. The class holds no method of its own that
 * adds them to the game's controls list.
 */
package com.renvivel.goeticlegacy.registries;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

public class ModKeyMappings {
    /**
     * Each string is used as a mapping's name, which the game treats as a translation key and also
     * as the name a player's custom binding is saved under. Renaming one therefore also drops any
     * custom binding saved for it.
     */
    public static final String KEY_CATEGORY_GOETIC_LEGACY = "key.category.goeticlegacy";
    public static final String KEY_NIGHT_CUBE_MENU = "key.goeticlegacy.night_cube_menu";
    public static final String KEY_NIGHT_CUBE_ACTIVE = "key.goeticlegacy.night_cube_active";
    public static final String KEY_UNHOLY_SCROLL_CAST = "key.goeticlegacy.unholy_scroll_cast";
    public static final String KEY_UNHOLY_SCROLL_CYCLE = "key.goeticlegacy.unholy_scroll_cycle";
    public static final String KEY_HOLY_DOT_TOGGLE = "key.goeticlegacy.holy_dot_toggle";
    public static final String KEY_SCULK_HEART_ACTIVE = "key.goeticlegacy.sculk_heart_active";
    public static final String KEY_PHYLACTERY_PROJECTION = "key.goeticlegacy.phylactery_projection";
    public static final String KEY_OPEN_SETTINGS = "key.goeticlegacy.open_settings";
    public static final String KEY_TOOL_MENU = "key.goeticlegacy.tool_menu";
    public static final String KEY_TOOL_RADIAL = "key.goeticlegacy.tool_radial";
    public static final String KEY_ECHOES_PACK = "key.goeticlegacy.echoes_pack";
    /**
     * The Z, X and C mappings are limited to the in-game context, so they stay inactive while a
     * screen is open.
     */
    public static final KeyMapping TOOL_MENU_KEY = new KeyMapping(KEY_TOOL_MENU, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping TOOL_RADIAL_KEY = new KeyMapping(KEY_TOOL_RADIAL, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping ECHOES_PACK_KEY = new KeyMapping(KEY_ECHOES_PACK, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, KEY_CATEGORY_GOETIC_LEGACY);

    /**
     * Settings defaults to Control+G, while PHYLACTERY_PROJECTION_KEY below defaults to plain G.
     * Only the Control modifier keeps these two defaults apart.
     */
    public static final KeyMapping OPEN_SETTINGS_KEY = new KeyMapping(KEY_OPEN_SETTINGS, KeyConflictContext.IN_GAME,
            KeyModifier.CONTROL, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, KEY_CATEGORY_GOETIC_LEGACY);

    /**
     * Mappings built without a conflict-context argument keep the constructor's default context,
     * unlike the IN_GAME mappings above.
     */
    public static final KeyMapping PHYLACTERY_PROJECTION_KEY = new KeyMapping(KEY_PHYLACTERY_PROJECTION, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping SCULK_HEART_ACTIVE_KEY = new KeyMapping(KEY_SCULK_HEART_ACTIVE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping NIGHT_CUBE_MENU_KEY = new KeyMapping(KEY_NIGHT_CUBE_MENU, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping NIGHT_CUBE_ACTIVE_KEY = new KeyMapping(KEY_NIGHT_CUBE_ACTIVE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping UNHOLY_SCROLL_CAST_KEY = new KeyMapping(KEY_UNHOLY_SCROLL_CAST, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, KEY_CATEGORY_GOETIC_LEGACY);
    /**
     * Unlike its neighbours, the cycle key is restricted to the in-game context, and its default
     * is a modifier key, Left Alt.
     */
    public static final KeyMapping UNHOLY_SCROLL_CYCLE_KEY = new KeyMapping(KEY_UNHOLY_SCROLL_CYCLE, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping HOLY_DOT_TOGGLE_KEY = new KeyMapping(KEY_HOLY_DOT_TOGGLE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, KEY_CATEGORY_GOETIC_LEGACY);
}
