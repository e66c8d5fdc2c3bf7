// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host type; only what the mod uses).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private boolean isChangingDimension;
    private boolean disconnected;
    private int spawnInvulnerableTime;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        initMenu(this.f_36095_);
    }

    /** Sends the player's menus to its client, each change as the packet the game sends. */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            toClient(new ClientboundContainerSetContentPacket(menu.f_38840_, menu.m_182423_(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            toClient(new ClientboundContainerSetSlotPacket(menu.f_38840_, menu.m_182423_(), slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            toClient(new ClientboundContainerSetSlotPacket(ClientboundContainerSetSlotPacket.CARRIED_ITEM, menu.m_182423_(), -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            toClient(new ClientboundContainerSetDataPacket(menu.f_38840_, id, value));
        }
    };

    /** A packet to this player's client, through the player's connection (a player with none has no client). */
    private void toClient(net.minecraft.network.protocol.Packet<?> packet) {
        if (f_8906_ != null) f_8906_.m_9829_(packet);
    }

    /** An effect the player gets, or a change of one he has, goes to his client (ClientboundUpdateMobEffectPacket). */
    @Override
    protected void m_147190_(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
        super.m_147190_(instance, source);
        toClient(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(m_19879_(), instance));
    }

    @Override
    protected void m_141973_(net.minecraft.world.effect.MobEffectInstance instance, boolean reapply, net.minecraft.world.entity.Entity source) {
        super.m_141973_(instance, reapply, source);
        toClient(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(m_19879_(), instance));
    }

    /** An effect the player loses is taken off on his client (ClientboundRemoveMobEffectPacket). */
    @Override
    protected void m_7285_(net.minecraft.world.effect.MobEffectInstance instance) {
        super.m_7285_(instance);
        toClient(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(m_19879_(), instance.m_19544_()));
    }

    /** The menu's changes go to this player's client from now on, starting with all of it. */
    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(this.containerSynchronizer);
    }

    @Override
    protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() {
        return new net.minecraft.world.item.ServerItemCooldowns(this);
    }

    /**
     * The level's tick of the player: the game mode ticks (a dig under way goes on); an open menu no longer valid
     * for the player (stillValid) is closed; the open menu's changes are sent to the client every tick. His own
     * tick (doTick) is his connection's.
     */
    @Override
    public void tick() {
        f_8941_.m_7712_();
        if (!this.f_36096_.m_6875_(this)) m_6915_();
        this.f_36096_.m_38946_();
    }

    /** doTick: the player's own tick (a player's, a living entity's: his travel among it), run by his connection's tick. */
    public void doTick() {
        super.tick();
    }

    /** The server checks its player's fall after each move its client reports (doCheckFallDamage), not in the move. */
    @Override
    protected void checkFallDamage(double dy, boolean onGround) {
    }

    public void doCheckFallDamage(double dy, boolean onGround) {
        super.checkFallDamage(dy, onGround);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    /**
     * setGameMode: the player's own switch of game mode, through its game mode's change; once it changed, his client
     * is told his game mode (ClientboundGameEventPacket, CHANGE_GAME_MODE) and his abilities
     * (ClientboundPlayerAbilitiesPacket). True when it changed.
     */
    public boolean m_143403_(GameType gameType) {
        if (!f_8941_.changeGameModeForPlayer(gameType)) return false;
        toClient(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, f_8941_.m_9290_().ordinal()));
        toClient(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(m_150110_()));
        return true;
    }

    /** onUpdateAbilities: the player's abilities go to his client (ClientboundPlayerAbilitiesPacket). */
    @Override
    public void m_6885_() {
        toClient(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(m_150110_()));
    }

    /** drop: the drop key throws one of the selected hotbar stack, or all of it, as the player's drop; true when an item came of it. */
    public boolean drop(boolean all) {
        ItemStack selected = m_150109_().m_36056_();
        return !selected.m_41619_() && m_36176_(m_150109_().m_7407_(m_150109_().f_35977_, all ? selected.m_41613_() : 1), true) != null;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** A spectator's attack only looks through the target (no hit); others attack as players do. */
    @Override
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        if (!m_5833_()) {
            super.m_5706_(target);
        }
    }

    /** The permission level the server's op list gives this player's profile. */
    @Override
    public boolean m_20310_(int permissionLevel) {
        return f_8924_ != null && f_8924_.m_6846_().permissionLevel(m_36316_()) >= permissionLevel;
    }

    /**
     * teleportTo: the player moves to the position and its client is sent its place (ClientboundPlayerPositionPacket).
     * Into another level only after Forge's EntityTravelToDimensionEvent (cancelled: it stays): it leaves its level
     * (CHANGED_DIMENSION), its client is sent the new level (ClientboundRespawnPacket, with his game mode) before its
     * place, it joins the new level at the position and its client is sent its inventory (its inventory menu's
     * contents); then Forge posts PlayerChangedDimensionEvent.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level != from && MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, level.m_46472_()))) {
            return;
        }
        m_8127_();
        if (level != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            toClient(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(level.m_46472_(), level.m_6042_(), f_8941_.m_9290_()));
            m_284535_(level);
        }
        if (f_8906_ != null) f_8906_.m_9774_(x, y, z, yRot, xRot);
        else m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
        if (level != from) {
            level.m_7967_(this);
            f_36095_.sendAllDataToRemote();
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(
                    this, from.m_46472_(), level.m_46472_()));
        }
    }

    /**
     * restoreFrom: a respawned player takes from the one it replaces what the game keeps: its game mode, ender
     * chest and respawn point, and with keepEverything (back from the End) its inventory, health and experience
     * level too; then Forge's persisted data (the PlayerPersisted tag), and Forge posts PlayerEvent.Clone (a
     * death unless keepEverything).
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        f_8941_.setGameModeForPlayer(old.f_8941_.m_9290_());
        for (int slot = 0; slot < m_36327_().m_6643_(); slot++) m_36327_().m_6836_(slot, old.m_36327_().m_8020_(slot));
        respawnPosition = old.respawnPosition;
        respawnDimension = old.respawnDimension;
        if (keepEverything) {
            for (int slot = 0; slot < m_150109_().m_6643_(); slot++) m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot));
            m_21153_(old.m_21223_());
            experienceLevel = old.experienceLevel;
        }
        if (old.getPersistentData().m_128441_(PERSISTED_NBT_TAG)) {
            getPersistentData().m_128365_(PERSISTED_NBT_TAG, old.getPersistentData().m_128423_(PERSISTED_NBT_TAG).m_6426_());
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public boolean m_8958_() {
        return isChangingDimension;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    @Override
    public boolean m_7099_(Player other) {
        return f_8924_ != null && f_8924_.m_129799_() && super.m_7099_(other);
    }

    /** The next menu id, 1 to 100 in turn. */
    public void nextContainerCounter() {
        this.containerCounter = this.containerCounter % 100 + 1;
    }

    public int containerCounter() {
        return containerCounter;
    }

    /**
     * Opens the provider's menu: an open menu other than the inventory is closed first; the client is
     * told to open the menu's screen, then gets its contents; then PlayerContainerEvent.Open. A
     * provider that makes no menu opens nothing.
     */
    @Override
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (this.f_36096_ != this.f_36095_) m_6915_();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        toClient(new ClientboundOpenScreenPacket(menu.f_38840_, menu.m_6772_(), provider.m_5446_()));
        initMenu(menu);
        setContainerMenu(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the player's menu: the client is told to close its screen, then the menu is closed here. */
    public void m_6915_() {
        toClient(new ClientboundContainerClosePacket(this.f_36096_.f_38840_));
        doCloseContainer();
    }

    /** The menu's removal, then PlayerContainerEvent.Close, and the player is back at its inventory menu. */
    public void doCloseContainer() {
        AbstractContainerMenu menu = this.f_36096_;
        menu.m_6877_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        setContainerMenu(this.f_36095_);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public void m_213846_(Component message) {
        sendSystemMessage(message, false);
    }

    /** Sends the player's client a system message, shown above the hotbar when it is an overlay, else in the chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        toClient(new ClientboundSystemChatPacket(message, overlay));
    }
}
