// Stand-in for net.minecraft.commands.arguments.GameProfileArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType f_94580_ = new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** Online players the selector names, or else the cached profile of the given name. */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        EntitySelector selector = context.getArgument(name, EntitySelector.class);
        List<GameProfile> profiles = new ArrayList<>();
        for (ServerPlayer player : selector.m_121166_(context.getSource())) profiles.add(player.m_36316_());
        if (profiles.isEmpty() && !selector.getText().startsWith("@")) {
            context.getSource().m_81377_().m_129927_().m_10996_(selector.getText()).ifPresent(profiles::add);
        }
        // An @ selector that finds no player gives 'That player does not exist' here; Minecraft
        // reports 'No player was found' for it.
        if (profiles.isEmpty()) throw f_94580_.create();
        return profiles;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        return EntityArgument.m_91470_().parse(reader);
    }
}
