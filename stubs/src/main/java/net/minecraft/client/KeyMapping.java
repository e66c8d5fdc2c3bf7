// Stand-in for net.minecraft.client.KeyMapping (host/library type; only what the mod uses).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/** A named key binding: its key, category, held state and count of clicks not yet consumed. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext keyConflictContext;
    private final KeyModifier keyModifier;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, null, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        this(name, keyConflictContext, null, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, KeyModifier keyModifier,
                      InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        this.category = category;
        this.keyConflictContext = keyConflictContext;
        this.keyModifier = keyModifier;
        ALL.put(name, this);
    }

    /**
     * Host input: a press of the key counts one click on every mapping bound to it with the held
     * modifier (Ctrl, Shift, Alt); when there is none, on those bound to it without a modifier.
     */
    public static void click(InputConstants.Key key) {
        boolean modified = false;
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key) && mapping.hasModifier() && mapping.modifierActive()) {
                mapping.clickCount++;
                modified = true;
            }
        }
        if (modified) {
            return;
        }
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key) && !mapping.hasModifier()) {
                mapping.clickCount++;
            }
        }
    }

    private boolean hasModifier() {
        return keyModifier != null && keyModifier != KeyModifier.NONE;
    }

    /** Whether this mapping's modifier key is held (always, for a mapping without one). */
    private boolean modifierActive() {
        return switch (keyModifier == null ? KeyModifier.NONE : keyModifier) {
            case CONTROL -> InputConstants.m_84830_(0L, 341) || InputConstants.m_84830_(0L, 345);
            case SHIFT -> InputConstants.m_84830_(0L, 340) || InputConstants.m_84830_(0L, 344);
            case ALT -> InputConstants.m_84830_(0L, 342) || InputConstants.m_84830_(0L, 346);
            case NONE -> true;
        };
    }

    /** Host input: sets the held state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                mapping.m_7249_(held);
            }
        }
    }

    /** Host: lets go of every mapping (a screen opened): none is held, and its clicks not yet handled are dropped. */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.isDown = false;
            mapping.clickCount = 0;
        }
    }

    public static Supplier<Component> m_90842_(String name) {
        return () -> {
            KeyMapping mapping = ALL.get(name);
            return mapping == null ? Component.m_237115_(name) : mapping.m_90863_();
        };
    }

    /** Held, and its modifier too (a Ctrl+G mapping is not down while G alone is held). */
    public boolean m_90857_() {
        return isDown && modifierActive();
    }

    public boolean isDown() {
        return m_90857_();
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    public void setDown(boolean down) {
        m_7249_(down);
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean m_90862_() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isUnbound() {
        return m_90862_();
    }

    public Component m_90863_() {
        return Component.m_237115_(key.m_84874_());
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.m_84873_()) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public boolean isActiveAndMatches(InputConstants.Key input) {
        return input != InputConstants.UNKNOWN && input.equals(key) && modifierActive();
    }
}
