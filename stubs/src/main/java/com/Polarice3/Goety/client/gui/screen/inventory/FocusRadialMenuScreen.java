// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.screen.inventory.FocusRadialMenuScreen (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.screen.inventory;

import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.items.IItemHandler;

/** The wand's focus wheel; drawing is not done by the stand-in, which builds no wheel items. */
public class FocusRadialMenuScreen extends Screen {
    private IItemHandler focusBagHandler;
    private final List<ItemStackRadialMenuItem> cachedMenuItems = new ArrayList<>();
    private TextRadialMenuItem insertMenuItem;
    private TextRadialMenuItem extractMenuItem;
    private GenericRadialMenu menu;
    private boolean needsRecheckStacks;

    public FocusRadialMenuScreen() {
        super(Component.m_237115_("gui.goety.focus_wheel"));
    }
}
