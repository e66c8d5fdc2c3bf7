// Stand-in for com.mojang.brigadier.context.CommandContext (host/library type; only what the mod uses).
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = type.isPrimitive() ? box(type) : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }

    /**
     * Maps only int, float, double, long and boolean; Brigadier also boxes byte, short and char,
     * so lookups with those classes throw here but not there.
     */
    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }
}
