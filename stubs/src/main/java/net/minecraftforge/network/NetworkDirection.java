// Stand-in for Forge's net.minecraftforge.network.NetworkDirection (host type; only what the mod uses).
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    /** The side that handles a message going this way. */
    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
