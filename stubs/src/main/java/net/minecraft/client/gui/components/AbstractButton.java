// Stand-in for net.minecraft.client.gui.components.AbstractButton (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget that is pressed by a click or by Enter/Space while focused. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (isActive() && isVisible() && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            m_5691_();
            return true;
        }
        return false;
    }
}
