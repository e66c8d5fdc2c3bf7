// Stand-in for net.minecraft.commands.arguments.EntityArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No entity was found"));
        return entities;
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            text = "@" + reader.readUnquotedString();
            // Only @s, @p and @a are known here; Minecraft also knows @e and @r and bracketed
            // options such as @a[distance=..5].
            if (!text.equals("@s") && !text.equals("@p") && !text.equals("@a")) {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Unknown selector type '" + text + "'"), reader.getString(), start);
            }
            if (single && text.equals("@a")) {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"), reader.getString(), start);
            }
        } else {
            text = reader.readUnquotedString();
            if (text.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), reader.getString(), start);
        }
        return new EntitySelector(text, playersOnly);
    }
}
