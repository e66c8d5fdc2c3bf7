// Stand-in for net.minecraft.commands.arguments.ResourceLocationArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    public static ResourceLocation m_107011_(CommandContext<?> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        // Uppercase letters and '+' are read into the ID here and then fail as 'Invalid ID';
        // Minecraft stops reading before them.
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid ID"), reader.getString(), start);
        }
        return id;
    }
}
