// Stand-in for com.mojang.brigadier.tree.CommandNode (library type; one node of the command tree).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds the node, or merges it into the child of the same name (its command and children). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    /** Reads this node's part of the input; false (cursor unchanged) when the input does not fit. */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}
