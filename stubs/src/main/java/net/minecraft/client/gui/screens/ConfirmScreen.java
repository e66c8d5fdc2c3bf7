// Stand-in for net.minecraft.client.gui.screens.ConfirmScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

/** A yes/no question; the answer goes to the callback. */
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer f_95649_;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
