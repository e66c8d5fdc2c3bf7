// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client's connection to the server: the recipes and registries it received, what it does with
 * the world the server sends (into the client's level), and the menu contents the server sends, put
 * into the player's menu of that id (0 is the player's own inventory menu).
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final RecipeManager recipeManager = new RecipeManager();
    private final Connection connection = new Connection(true);
    private final RegistryAccess registryAccess;
    private final GameProfile localGameProfile;

    /**
     * A connection to the server in this process, playing as the profile: it holds the registries the login's
     * sync gives, the server's damage types and biomes over the built-in registries (those alone with no server).
     */
    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        this.registryAccess = server == null ? new RegistryAccess() : new RegistryAccess(Stream.of(Registries.f_268580_,
                Registries.f_256952_).flatMap(key -> server.m_206579_().m_6632_(key).stream()).toArray(Registry[]::new));
    }

    public RecipeManager m_105141_() {
        return recipeManager;
    }

    public RegistryAccess m_105152_() {
        return registryAccess;
    }

    /**
     * The server's login of this client's player: a game mode, the client level of the player's dimension
     * (the client's level now), the local player of this connection's profile in it under the server's id,
     * the client's player (its camera entity too), who takes the game mode the packet gives him and its abilities, and connection; then Forge's LoggingIn, and the client's own
     * commands made anew (Forge's RegisterClientCommandsEvent), as the server's command tree reaches the client.
     */
    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.gameMode = minecraft.f_91072_ = new MultiPlayerGameMode();
        ClientLevel level = new ClientLevel(this, packet.dimension(), packet.dimensionType());
        minecraft.setLevel(level);
        LocalPlayer player = new LocalPlayer(level, localGameProfile);
        player.m_20234_(packet.playerId());
        level.addEntity(player);
        minecraft.player = minecraft.f_91074_ = player;
        minecraft.m_91118_(player);
        minecraft.f_91072_.setLocalMode(packet.gameType());
        minecraft.connection = this;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.f_91072_, player, connection));
        net.minecraftforge.client.ClientCommandHandler.join();
    }

    /**
     * The server respawned the player: the client's new player (same id and profile) replaces the old one, in a
     * new client level when the dimension changed, and is the camera entity; the client's game mode takes the game
     * mode the packet gives him and sets his abilities by it, as at the login; then Forge's Clone with both.
     */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer old = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;
        old.m_142467_(Entity.RemovalReason.DISCARDED);
        level.removeEntity(old);
        if (level.m_46472_() != packet.dimension()) {
            level = new ClientLevel(this, packet.dimension(), packet.dimensionType());
            minecraft.setLevel(level);
        }
        LocalPlayer player = new LocalPlayer(level, localGameProfile);
        player.m_20234_(old.m_19879_());
        level.addEntity(player);
        minecraft.player = minecraft.f_91074_ = player;
        minecraft.m_91118_(player);
        minecraft.f_91072_.setLocalMode(packet.playerGameType());
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(minecraft.f_91072_, old, player, connection));
    }

    private static AbstractContainerMenu menu(LocalPlayer player, int containerId) {
        if (containerId == 0) return player.f_36095_;
        return containerId == player.f_36096_.f_38840_ ? player.f_36096_ : null;
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        AbstractContainerMenu menu = player == null ? null : menu(player, packet.getContainerId());
        if (menu != null) menu.m_182410_(packet.getStateId(), packet.getItems(), packet.getCarriedItem());
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        if (packet.getContainerId() == ClientboundContainerSetSlotPacket.CARRIED_ITEM) {
            player.f_36096_.m_142503_(packet.getItem());
            return;
        }
        AbstractContainerMenu menu = menu(player, packet.getContainerId());
        if (menu != null) menu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_.f_38840_ == packet.getContainerId()) {
            player.f_36096_.setData(packet.getId(), packet.getValue());
        }
    }

    /** The server opened a menu: its type's screen opens over a new menu of that type. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.getType(), Minecraft.m_91087_(), packet.getContainerId(), packet.getTitle());
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        Minecraft.m_91087_().f_91074_.clientSideCloseContainer();
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        Minecraft.m_91087_().getChatListener().handleSystemMessage(packet.content(), packet.overlay());
    }

    /** The server's recipes replace this connection's. */
    @Override
    public void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
        recipeManager.m_44024_(packet.getRecipes());
    }

    /** The level's clock takes the server's game time and day time. */
    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        level().setGameTime(packet.getGameTime());
        level().setDayTime(packet.getDayTime());
    }

    /** A sound the server played nearby: played at its place through the client's sound manager, by its seed. */
    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        Minecraft.m_91087_().m_91106_().m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                packet.getSound().m_203334_(), packet.getSource(), packet.getVolume(), packet.getPitch(),
                net.minecraft.util.RandomSource.m_216335_(packet.getSeed()), packet.getX(), packet.getY(), packet.getZ()));
    }

    /** A sound the server played at an entity: played at this level's copy of it (none: not heard), following it. */
    @Override
    public void handleSoundEntityEvent(net.minecraft.network.protocol.game.ClientboundSoundEntityPacket packet) {
        net.minecraft.world.entity.Entity entity = level().m_6815_(packet.getId());
        if (entity != null) {
            Minecraft.m_91087_().m_91106_().m_120367_(new net.minecraft.client.resources.sounds.EntityBoundSoundInstance(
                    packet.getSound().m_203334_(), packet.getSource(), packet.getVolume(), packet.getPitch(), entity,
                    packet.getSeed()));
        }
    }

    /** A boss bar shown, changed or taken off: the HUD's boss bars take it. */
    @Override
    public void handleBossUpdate(ClientboundBossEventPacket packet) {
        Minecraft.m_91087_().f_91065_.m_93090_().update(packet);
    }

    /** The server started an item's cooldown on this client's player for its ticks, or ended it (0 ticks). */
    @Override
    public void handleItemCooldown(ClientboundCooldownPacket packet) {
        if (packet.duration() == 0) {
            Minecraft.m_91087_().f_91074_.m_36335_().removeCooldown(packet.item());
        } else {
            Minecraft.m_91087_().f_91074_.m_36335_().m_41524_(packet.item(), packet.duration());
        }
    }

    /** A game event of this client's player: a change of game mode is the client's game mode now (setLocalMode). */
    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        if (packet.event() == ClientboundGameEventPacket.CHANGE_GAME_MODE) {
            Minecraft.m_91087_().f_91072_.setLocalMode(GameType.values()[(int) packet.param()]);
        }
    }

    /** The server's abilities of this client's player: his client's player takes them. */
    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        Abilities abilities = Minecraft.m_91087_().f_91074_.m_150110_();
        abilities.f_35934_ = packet.invulnerable();
        abilities.f_35935_ = packet.flying();
        abilities.f_35936_ = packet.canFly();
        abilities.f_35937_ = abilities.instabuild = packet.instabuild();
    }

    /**
     * A packet to the server. The server runs in this process (the loopback): the connection there of
     * the server player this client plays as handles it, on the server's thread.
     */
    @SuppressWarnings("unchecked")
    public void m_104955_(Packet<?> packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null || player == null ? null : server.m_6846_().m_11259_(player.m_20148_());
        if (sender != null && sender.connection != null) {
            server.execute(() -> ((Packet<ServerGamePacketListener>) packet).m_5797_(sender.connection));
        }
    }

    public void send(Packet<?> packet) {
        m_104955_(packet);
    }

    /** A command the player sent from the chat: a client command runs here first (Forge), any other goes to the server. */
    public void sendCommand(String command) {
        if (!net.minecraftforge.client.ClientCommandHandler.runCommand(command)) {
            send(new net.minecraft.network.protocol.game.ServerboundChatCommandPacket(command));
        }
    }

    public Connection m_104910_() {
        return connection;
    }

    private ClientLevel level() {
        return Minecraft.m_91087_().f_91073_;
    }

    /** The chunk's sections replace the client's, and its block entities take their update tags. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        LevelChunk chunk = level().m_6325_(packet.getPos().f_45578_, packet.getPos().f_45579_);
        LevelChunkSection[] sections = chunk.m_7103_();
        packet.getSections().forEach((section, states) -> {
            if (section >= sections.length) return;
            for (int index = 0; index < states.length; index++) {
                sections[section].m_62986_(index & 15, index >> 8, index >> 4 & 15, states[index]);
            }
        });
        packet.getBiomes().applyTo(chunk);
        packet.getBlockEntities().forEach((pos, tag) -> {
            BlockEntity blockEntity = chunk.m_5685_(pos, LevelChunk.EntityCreationType.IMMEDIATE);
            if (blockEntity != null) {
                blockEntity.handleUpdateTag(tag);
            }
        });
    }

    /** The server changed the biomes of chunks this client has: each takes the biomes sent. */
    @Override
    public void handleChunksBiomes(ClientboundChunksBiomesPacket packet) {
        for (ClientboundChunksBiomesPacket.ChunkBiomeData data : packet.chunkBiomeData()) {
            data.applyTo(level().m_6325_(data.pos().f_45578_, data.pos().f_45579_));
        }
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level().m_7731_(packet.pos(), packet.blockState(), 19);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level().m_7702_(packet.getPos());
        if (blockEntity != null) {
            blockEntity.onDataPacket(connection, packet);
        }
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity = packet.type().m_20615_(level());
        if (entity != null) {
            entity.m_141965_(packet);
            putEntity(entity);
        }
    }

    @Override
    public void handleAddPlayer(ClientboundAddPlayerPacket packet) {
        RemotePlayer player = new RemotePlayer(level(), packet.profile());
        player.m_20234_(packet.id());
        player.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        putEntity(player);
    }

    /** putNonPlayerEntity: the entity takes the place of any the client had under its id. */
    public void putEntity(Entity entity) {
        Entity previous = level().m_6815_(entity.m_19879_());
        if (previous != null) {
            level().removeEntity(previous);
        }
        level().addEntity(entity);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level().m_6815_(packet.id());
        if (entity != null) {
            entity.m_20088_().m_135356_(packet.packedItems());
        }
    }

    /** The entity's event is handled by its copy here (its handleEntityEvent). */
    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Entity entity = level().m_6815_(packet.entityId());
        if (entity != null) {
            entity.m_7822_(packet.eventId());
        }
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level().m_6815_(packet.id());
        if (entity != null) {
            entity.m_6453_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot(), 3, true);
            entity.m_6853_(packet.onGround());
        }
    }

    /** The server put this client's player there (a teleport or its join): it stands there facing that way. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        Minecraft.m_91087_().f_91074_.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    @Override
    public void handleRotateMob(ClientboundRotateHeadPacket packet) {
        Entity entity = level().m_6815_(packet.id());
        if (entity != null) {
            entity.m_5616_(packet.yHeadRot());
        }
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = level().m_6815_(packet.id());
        if (entity != null) {
            entity.m_6001_(packet.motion().f_82479_, packet.motion().f_82480_, packet.motion().f_82481_);
        }
    }

    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        if (level().m_6815_(packet.entity()) instanceof LivingEntity entity) {
            packet.slots().forEach(slot -> entity.m_8061_(slot.getFirst(), slot.getSecond()));
        }
    }

    @Override
    public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        if (level().m_6815_(packet.getEntityId()) instanceof LivingEntity entity) {
            entity.m_147215_(packet.getEffect(), null);
        }
    }

    /** The entity's attributes take the server's base values and modifiers. */
    @Override
    public void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
        if (level().m_6815_(packet.entity()) instanceof LivingEntity entity) {
            for (ClientboundUpdateAttributesPacket.AttributeSnapshot value : packet.values()) {
                AttributeInstance instance = entity.m_21204_().m_22146_(value.attribute());
                if (instance != null) {
                    instance.m_22100_(value.base());
                    instance.removeModifiers();
                    value.modifiers().forEach(instance::m_22118_);
                }
            }
        }
    }

    @Override
    public void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
        if (level().m_6815_(packet.getEntityId()) instanceof LivingEntity entity) {
            entity.m_6234_(packet.getEffect());
        }
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.entityIds()) {
            Entity entity = level().m_6815_(id);
            if (entity != null) {
                entity.m_142467_(Entity.RemovalReason.DISCARDED);
                level().removeEntity(entity);
            }
        }
    }
}
