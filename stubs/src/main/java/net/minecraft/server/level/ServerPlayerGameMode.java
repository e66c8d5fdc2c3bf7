// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (host type; only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private final GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

}
