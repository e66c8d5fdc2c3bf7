// Stand-in for net.minecraft.server.players.PlayerList (host/library type; the players on the server).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    /** Makes the server's players, a login's and a respawn's: a plain ServerPlayer unless the host sets its own. */
    private java.util.function.BiFunction<ServerLevel, GameProfile, ServerPlayer> playerFactory =
            (level, profile) -> new ServerPlayer(level.m_7654_(), level, profile);

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer m_7873_() {
        return server;
    }

    /**
     * placeNewPlayer: a player joins through its connection. What the world saved of it is read into it, its
     * connection is made and sent what a join sends ({@link #connect}), it goes on the list and into its level,
     * then Forge posts PlayerLoggedInEvent.
     */
    public void m_11261_(Connection connection, ServerPlayer player) {
        load(player);
        connect(connection, player);
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * The server's side of the player's connection is made and sends its client what a join sends: the server's
     * recipes (then Forge posts OnDatapackSyncEvent for the player), its op level, its place (teleport), its level's clock, the
     * chunks in its view and the entities it sees, and its inventory. Host: also a client logging in again as a
     * player that stays on the server (the game makes that player anew from what it saved).
     */
    public void connect(Connection connection, ServerPlayer player) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player);
        listener.m_9829_(new ClientboundUpdateRecipesPacket(server.m_129894_().m_44051_()));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
        sendPermissionLevel(listener, player);
        listener.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        ServerLevel level = player.m_284548_();
        listener.m_9829_(new ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(), level.m_46469_().m_46207_(GameRules.f_46140_)));
        level.m_7726_().f_8325_.addPlayer(player);
        player.initMenu(player.f_36095_);
    }

    /** remove: a player leaves. Forge posts PlayerLoggedOutEvent, the player is saved, then it leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /** Host: how the server's players are made (the game's own ServerPlayer, with what it has beyond the plain one). */
    public void setPlayerFactory(java.util.function.BiFunction<ServerLevel, GameProfile, ServerPlayer> factory) {
        this.playerFactory = factory;
    }

    /** A new player of the profile in the level, as the server makes its players. */
    public ServerPlayer newPlayer(ServerLevel level, GameProfile profile) {
        return playerFactory.apply(level, profile);
    }

    /**
     * respawn: a new player replaces the (dead) one in its respawn level (the overworld when that level is gone),
     * at the level's spawn, with the same entity id and connection. The old one leaves the list and its level; the
     * new one takes from it what the game keeps (restoreFrom, which posts Forge's PlayerEvent.Clone), its client
     * is sent its new player (ClientboundRespawnPacket, with his game mode) and his place (teleport), it goes on the
     * list and into the level, its client is sent its inventory (its inventory menu's contents), then Forge posts
     * PlayerRespawnEvent. keepEverything: back from the End, not a death.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        player.m_284548_().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129880_(player.m_8963_());
        if (level == null) level = server.m_129783_();
        ServerPlayer respawned = newPlayer(level, player.m_36316_());
        respawned.m_20234_(player.m_19879_());
        respawned.f_8906_ = respawned.connection = player.f_8906_;
        respawned.f_8906_.f_9743_ = respawned;
        respawned.m_9015_(player, keepEverything);
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        respawned.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        respawned.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(level.m_46472_(), level.m_6042_(),
                respawned.f_8941_.m_9290_()));
        respawned.f_8906_.m_9774_(respawned.m_20185_(), respawned.m_20186_(), respawned.m_20189_(), respawned.m_146908_(), respawned.m_146909_());
        players.add(respawned);
        level.m_7967_(respawned);
        respawned.f_36095_.sendAllDataToRemote();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, keepEverything));
        return respawned;
    }

    /** reloadResources: after a data reload every player is sent the new recipes, then Forge posts OnDatapackSyncEvent for all. */
    public void reloadResources() {
        ClientboundUpdateRecipesPacket recipes = new ClientboundUpdateRecipesPacket(server.m_129894_().m_44051_());
        for (ServerPlayer player : players) player.f_8906_.m_9829_(recipes);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, null));
    }

    /** The player's file under the world's playerdata folder, read into it if there is one. */
    private void load(ServerPlayer player) {
        java.nio.file.Path folder = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_);
        if (folder == null) return;
        java.io.File file = folder.resolve(player.m_20149_() + ".dat").toFile();
        if (!file.isFile()) return;
        try {
            player.m_20258_(net.minecraft.nbt.NbtIo.m_128937_(file));
        } catch (java.io.IOException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Failed to load player data for {}", player.m_20149_(), e);
        }
    }

    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    public List<ServerPlayer> getPlayers() {
        return m_11314_();
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) return player;
        }
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        return m_11259_(id);
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /**
     * Host: the op list's entry for the profile, at the given permission level (0 takes it off the list), as the
     * game's op and deop; a player of the profile on the server is sent his new level.
     */
    public void setPermissionLevel(GameProfile profile, int level) {
        if (level > 0) ops.put(profile.getId(), level);
        else ops.remove(profile.getId());
        ServerPlayer player = m_11259_(profile.getId());
        if (player != null && player.f_8906_ != null) sendPermissionLevel(player.f_8906_, player);
    }

    /** sendPlayerPermissionLevel: the player's client is told his op level (0 to 4) as his entity's event 24 plus it. */
    private void sendPermissionLevel(ServerGamePacketListenerImpl listener, ServerPlayer player) {
        int level = Math.max(0, Math.min(4, permissionLevel(player.m_36316_())));
        listener.m_9829_(new ClientboundEntityEventPacket(player.m_19879_(), (byte) (24 + level)));
    }

    /** The permission level the op list gives the profile; 0 when it is not on the list. */
    public int permissionLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    /** Saves every player's data to its file under the world's playerdata folder. */
    public void m_11302_() {
        for (ServerPlayer player : m_11314_()) {
            save(player);
        }
    }

    /** Saves the player's data to its file under the world's playerdata folder. */
    private void save(ServerPlayer player) {
        java.nio.file.Path folder = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_);
        if (folder == null) return;
        try {
            java.nio.file.Files.createDirectories(folder);
            net.minecraft.nbt.NbtIo.m_128944_(player.m_20240_(new net.minecraft.nbt.CompoundTag()),
                    folder.resolve(player.m_20149_() + ".dat").toFile());
        } catch (java.io.IOException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Failed to save player data for {}", player.m_20149_(), e);
        }
    }
}
