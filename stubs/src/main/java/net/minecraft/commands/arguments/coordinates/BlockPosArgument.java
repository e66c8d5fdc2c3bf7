// Stand-in for net.minecraft.commands.arguments.coordinates.BlockPosArgument (host/library type; only what the mod uses).
// Reads "x y z"; each part an integer or "~" / "~n" relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).m_119568_(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] value = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw new CommandSyntaxException(new LiteralMessage("Incomplete (expected 3 coordinates)"), reader.getString(), start);
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                value[i] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
            } else {
                value[i] = reader.readInt();
            }
        }
        return new Coordinates(value[0], relative[0], value[1], relative[1], value[2], relative[2]);
    }
}
