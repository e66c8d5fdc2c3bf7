/*
 * Contract for a movable HUD element: id keys its stored layout, size and bounds feed positioning,
 * and renderAt draws at the current translation.
 */
package com.renvivel.goeticlegacy.client.hud;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface EditableHudElement {
    String id();

    Component displayName();

    int size();

    HudLayout.Bounds visualBounds(boolean preview);

    boolean active();

    HudLayout initialLayout(int width, int height, boolean overrideLegacy);

    void renderAt(GuiGraphics graphics, float partialTick, boolean preview, float opacity);
}
