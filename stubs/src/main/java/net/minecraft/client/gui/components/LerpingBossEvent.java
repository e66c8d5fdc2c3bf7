// Stand-in for net.minecraft.client.gui.components.LerpingBossEvent (host type; a boss bar the client shows).
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A bar as the server sent it; its drawn progress goes straight to a new value (no easing is kept). */
public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                            BossEvent.BossBarOverlay overlay, boolean darkenScreen) {
        super(id, name, color, overlay);
        m_142711_(progress);
        m_7003_(darkenScreen);
    }
}
