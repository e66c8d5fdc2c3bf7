// Stand-in for net.minecraft.commands.arguments.blocks.BlockStateParser (host/library type; only what the mod uses).
// Reads "namespace:block[property=value,...]{nbt}".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    private static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(new LiteralMessage(message), reader.getString(), reader.getCursor());
    }

    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(text.substring(start, reader.getCursor()));
        if (id == null) throw error("Invalid ID", reader);
        Optional<Holder.Reference<Block>> holder = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (holder.isEmpty()) throw error("Unknown block type '" + id + "'", reader);
        Block block = holder.get().m_203334_();
        BlockState state = block.m_49966_();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String name = reader.readUnquotedString();
                Property<?> property = block.m_49965_().m_61081_(name);
                if (property == null) throw error("Block " + id + " does not have property '" + name + "'", reader);
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readUnquotedString();
                // A property given twice is accepted here, the later value winning; Minecraft
                // rejects a property set more than once.
                state = withValue(state, property, value, reader);
                reader.skipWhitespace();
                // Without a comma the loop still reads the next property; Minecraft expects ',' or
                // ']' after each value.
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') {
            nbt = TagParser.m_129359_(reader.getRemaining());
            reader.setCursor(text.length());
        }
        if (reader.canRead()) throw error("Unexpected trailing data", reader);
        return new BlockResult(state, nbt);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value, StringReader reader) throws CommandSyntaxException {
        Optional<T> parsed = property.m_6215_(value);
        if (parsed.isEmpty()) throw error("Block property '" + property.m_61708_() + "' does not accept '" + value + "'", reader);
        return state.m_61124_(property, parsed.get());
    }

    public record BlockResult(BlockState f_234748_, CompoundTag f_234750_) {
    }
}
