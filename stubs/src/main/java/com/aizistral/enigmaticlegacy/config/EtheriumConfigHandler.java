// Stand-in for com.aizistral.enigmaticlegacy.config.EtheriumConfigHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.config;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.entity.player.Player;

public class EtheriumConfigHandler {
    private static final EtheriumConfigHandler INSTANCE = new EtheriumConfigHandler();

    private final Omniconfig.Perhaps shieldThreshold = new Omniconfig.Perhaps(0);

    public static EtheriumConfigHandler instance() {
        return INSTANCE;
    }

    /** The health fraction below which the etherium shield acts. */
    public Omniconfig.Perhaps getShieldThreshold(Player player) {
        return shieldThreshold;
    }
}
