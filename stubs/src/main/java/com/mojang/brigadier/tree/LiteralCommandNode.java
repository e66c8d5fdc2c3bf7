// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (library type; a node matching one fixed word).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        // Brigadier throws a syntax error when the literal does not match; this stub returns false
        // instead.
        if (!reader.canRead(literal.length())) return false;
        int end = start + literal.length();
        if (!reader.getString().startsWith(literal, start)) return false;
        if (end < reader.getString().length() && reader.getString().charAt(end) != ' ') return false;
        reader.setCursor(end);
        return true;
    }
}
