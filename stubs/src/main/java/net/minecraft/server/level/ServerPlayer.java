// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host type; only what the mod uses).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private boolean isChangingDimension;
    private boolean disconnected;
    private int spawnInvulnerableTime;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** The permission level the server's op list gives this player's profile. */
    @Override
    public boolean m_20310_(int permissionLevel) {
        return f_8924_ != null && f_8924_.m_6846_().permissionLevel(m_36316_()) >= permissionLevel;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        if (level != m_9236_()) {
            m_284535_(level);
        }
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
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

    public void m_6915_() {
        this.f_36096_ = this.f_36095_;
        this.containerMenu = this.inventoryMenu;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public void m_213846_(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * Sends the player's client a system message, shown above the hotbar when it is an overlay, else
     * in the chat. A client runs in this process only when FMLEnvironment.dist is CLIENT (as for the
     * loopback of the stand-in network); it then shows the message.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (FMLEnvironment.dist.isClient()) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> minecraft.getChatListener().handleSystemMessage(message, overlay));
        }
    }
}
