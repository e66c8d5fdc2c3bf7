// Stand-in for net.minecraft.commands.arguments.UuidArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument m_113850_() {
        return new UuidArgument();
    }

    public static UUID m_113853_(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads the whole unquoted word, any letters included; Minecraft reads only hex digits and
        // dashes before parsing.
        String text = reader.readUnquotedString();
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid UUID"), reader.getString(), start);
        }
    }
}
