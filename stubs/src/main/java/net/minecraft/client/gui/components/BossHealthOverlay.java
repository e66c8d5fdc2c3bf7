// Stand-in for net.minecraft.client.gui.components.BossHealthOverlay (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

/** The boss bars on the HUD; the host says whether one asks for world fog. */
public class BossHealthOverlay {
    private boolean createWorldFog;

    public void setCreateWorldFog(boolean createWorldFog) {
        this.createWorldFog = createWorldFog;
    }

    public boolean m_93715_() {
        return createWorldFog;
    }
}
