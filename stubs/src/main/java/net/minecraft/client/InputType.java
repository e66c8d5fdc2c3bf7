// Stand-in for net.minecraft.client.InputType (host/library type; only what the mod uses).
package net.minecraft.client;

/** How the player last gave input to a screen. */
public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean isKeyboard() {
        return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
    }
}
