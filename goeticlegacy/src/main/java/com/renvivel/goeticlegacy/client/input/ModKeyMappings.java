/*
 * Declares the mod's key binding category, the translation-key strings and the KeyMapping
 * instances with their default keys. The tool menu, tool radial and echoes-pack mappings are the
 * ones GoeticLegacyKeyRouter tests on each press. The others are public constants for code that
 * reads them elsewhere.
 */
package com.renvivel.goeticlegacy.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

public class ModKeyMappings {

    /**
     * Every mapping below shares this category, so they are grouped together in the controls list.
     */
    public static final String KEY_CATEGORY_GOETIC_LEGACY = "key.category.goeticlegacy";

    /**
     * KeyMapping uses its name as a translation key, so each string here needs a matching language
     * entry.
     */
    public static final String KEY_NIGHT_CUBE_MENU = "key.goeticlegacy.night_cube_menu";
    public static final String KEY_NIGHT_CUBE_ACTIVE = "key.goeticlegacy.night_cube_active";

    public static final String KEY_UNHOLY_SCROLL_CAST = "key.goeticlegacy.unholy_scrow_cast";
    public static final String KEY_UNHOLY_SCROLL_CYCLE = "key.goeticlegacy.unholy_scrow_cycle";

    public static final String KEY_HOLY_DOT_TOGGLE = "key.goeticlegacy.holy_dot_toggle";

    public static final String KEY_SCULK_HEART_ACTIVE = "key.goeticlegacy.sculk_heart_active";
    
    public static final String KEY_PHYLACTERY_PROJECTION = "key.goeticlegacy.phylactery_projection";
    public static final String KEY_OPEN_SETTINGS = "key.goeticlegacy.open_settings";
    public static final String KEY_TOOL_MENU = "key.goeticlegacy.tool_menu";
    public static final String KEY_TOOL_RADIAL = "key.goeticlegacy.tool_radial";
    public static final String KEY_ECHOES_PACK = "key.goeticlegacy.echoes_pack";

    /**
     * Z, X and C by default. All three are IN_GAME, and the router also refuses to route while
     * f_91080_ is set.
     */
    public static final KeyMapping TOOL_MENU_KEY = new KeyMapping(KEY_TOOL_MENU, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping TOOL_RADIAL_KEY = new KeyMapping(KEY_TOOL_RADIAL, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping ECHOES_PACK_KEY = new KeyMapping(KEY_ECHOES_PACK, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, KEY_CATEGORY_GOETIC_LEGACY);

    /**
     * Ctrl+G by default.
     */
    public static final KeyMapping OPEN_SETTINGS_KEY = new KeyMapping(KEY_OPEN_SETTINGS, KeyConflictContext.IN_GAME,
            KeyModifier.CONTROL, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, KEY_CATEGORY_GOETIC_LEGACY);

    /**
     * Shares G with OPEN_SETTINGS_KEY. Only the modifier tells them apart: Ctrl+G opens settings
     * and plain G triggers the projection.
     */
    public static final KeyMapping PHYLACTERY_PROJECTION_KEY = new KeyMapping(KEY_PHYLACTERY_PROJECTION, KeyConflictContext.IN_GAME,
            KeyModifier.NONE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, KEY_CATEGORY_GOETIC_LEGACY);

    /**
     * No KeyConflictContext is passed, so these mappings use whatever default the KeyMapping
     * constructor applies, unlike the IN_GAME ones above.
     */
    public static final KeyMapping SCULK_HEART_ACTIVE_KEY = new KeyMapping(KEY_SCULK_HEART_ACTIVE, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K, KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping NIGHT_CUBE_MENU_KEY = new KeyMapping(KEY_NIGHT_CUBE_MENU, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, KEY_CATEGORY_GOETIC_LEGACY);
    public static final KeyMapping NIGHT_CUBE_ACTIVE_KEY = new KeyMapping(KEY_NIGHT_CUBE_ACTIVE, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping UNHOLY_SCROLL_CAST_KEY = new KeyMapping(KEY_UNHOLY_SCROLL_CAST, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R, KEY_CATEGORY_GOETIC_LEGACY);
    /**
     * Bound to left Alt by default, which is itself a modifier key, with an IN_GAME context.
     */
    public static final KeyMapping UNHOLY_SCROLL_CYCLE_KEY = new KeyMapping(KEY_UNHOLY_SCROLL_CYCLE, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, KEY_CATEGORY_GOETIC_LEGACY);

    public static final KeyMapping HOLY_DOT_TOGGLE_KEY = new KeyMapping(KEY_HOLY_DOT_TOGGLE, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, KEY_CATEGORY_GOETIC_LEGACY);
}
