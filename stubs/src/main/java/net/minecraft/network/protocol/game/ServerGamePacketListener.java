// Stand-in for net.minecraft.network.protocol.game.ServerGamePacketListener (host type; only what the stand-in's client sends).
// The server's side of a player's game connection: what it does with the packets the client sends.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);
}
