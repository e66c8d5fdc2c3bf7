// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.radial.IRadialMenuHost (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.radial;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** The screen a radial menu lives in. */
public interface IRadialMenuHost {
    void renderTooltip(GuiGraphics graphics, ItemStack stack, int mouseX, int mouseY);

    Screen getScreen();

    Font getFontRenderer();

    default void onClickOutside() {
    }
}
