// Stand-in for net.minecraft.client.gui.Gui (host/library type; only what the mod uses).
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

/** The in-game HUD. */
public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }
}
