// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (host type; only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    /** Host: switches the player's game mode (creative also grants instant building); true when it changed. */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        // The abilities carry the flag under both of its names.
        f_9245_.m_150110_().f_35937_ = gameType == GameType.CREATIVE;
        f_9245_.m_150110_().instabuild = gameType == GameType.CREATIVE;
        return true;
    }

}
