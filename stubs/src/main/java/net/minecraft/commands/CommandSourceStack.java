// Stand-in for net.minecraft.commands.CommandSourceStack (host/library type; only what the mod uses).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Entity m_81373_() {
        return entity;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Entity m_81374_() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw new CommandSyntaxException(new LiteralMessage("An entity is required to run this command here"));
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /**
     * broadcastToAdmins is ignored in this stub; when it is true, Minecraft also passes the
     * message on to other online operators and the server log.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.m_6999_()) source.m_213846_(message.get());
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        m_288197_(message, broadcastToAdmins);
    }

    public void m_81352_(Component message) {
        if (source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
