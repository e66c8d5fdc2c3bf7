// Stand-in for com.mojang.brigadier.exceptions.DynamicCommandExceptionType (library type; makes one kind of command error about a value).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, String> message;

    public DynamicCommandExceptionType(Function<Object, String> message) {
        this.message = message;
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object value) {
        return new CommandSyntaxException(new LiteralMessage(message.apply(value)), reader.getString(), reader.getCursor());
    }
}
