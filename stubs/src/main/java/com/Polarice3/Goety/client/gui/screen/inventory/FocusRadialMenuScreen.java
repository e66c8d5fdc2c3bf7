// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.screen.inventory.FocusRadialMenuScreen (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.screen.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The wand's focus wheel; drawing is not done by the stand-in. */
public class FocusRadialMenuScreen extends Screen {
    public FocusRadialMenuScreen() {
        super(Component.m_237115_("gui.goety.focus_wheel"));
    }
}
