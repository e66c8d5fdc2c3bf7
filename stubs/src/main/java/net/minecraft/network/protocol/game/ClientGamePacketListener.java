// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (host/library type; only what the mod uses).
// A client's side of the game connection: what it does with the packets the stand-in acts on.
package net.minecraft.network.protocol.game;

/**
 * This stub declares only the handlers its packets call from m_5797_. Minecraft's listener has a
 * handler for every clientbound game packet.
 */
public interface ClientGamePacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleChunksBiomes(ClientboundChunksBiomesPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleAddPlayer(ClientboundAddPlayerPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleRotateMob(ClientboundRotateHeadPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleSetEquipment(ClientboundSetEquipmentPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void handleBossUpdate(ClientboundBossEventPacket packet);

    void handleItemCooldown(ClientboundCooldownPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleSoundEntityEvent(ClientboundSoundEntityPacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);
}
