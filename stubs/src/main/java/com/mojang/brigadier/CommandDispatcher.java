// Stand-in for com.mojang.brigadier.CommandDispatcher (host/library type; only what the mod uses).
// Holds the command tree; execute() walks it word by word (literals before arguments, only
// nodes whose requirement the source meets) and runs the command of the node reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        CommandSyntaxException lastError = null;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw fail("Expected whitespace to end one argument, but found trailing data", reader);
                reader.skip();
            }
            List<CommandNode<S>> candidates = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode<S>) candidates.add(child);
            for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode<S>)) candidates.add(child);
            CommandNode<S> next = null;
            // Takes the first usable child that parses, literals first; Brigadier tries every
            // relevant child, keeps the best parse and follows redirects, which this stub lacks.
            for (CommandNode<S> child : candidates) {
                if (!child.canUse(source)) continue;
                int start = reader.getCursor();
                Map<String, Object> attempt = new HashMap<>(arguments);
                try {
                    if (child.parse(reader, attempt) && (!reader.canRead() || reader.peek() == ' ')) {
                        arguments = attempt;
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    lastError = e;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                // Rethrows the last child error even if several failed; Brigadier rethrows one
                // only when exactly one child failed.
                if (lastError != null) throw lastError;
                throw fail(node == root ? "Unknown command" : "Incorrect argument for command", reader);
            }
            node = next;
        }
        if (node.getCommand() == null) throw fail("Unknown or incomplete command", reader);
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private static CommandSyntaxException fail(String message, StringReader reader) {
        return new CommandSyntaxException(new LiteralMessage(message), reader.getString(), reader.getCursor());
    }
}
