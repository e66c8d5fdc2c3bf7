// Stand-in for com.mojang.brigadier.exceptions.BuiltInExceptionProvider (library type; the reader's own errors).
package com.mojang.brigadier.exceptions;

public class BuiltInExceptionProvider {
    private static final DynamicCommandExceptionType READER_INVALID_DOUBLE = new DynamicCommandExceptionType(value -> "Invalid double '" + value + "'");

    public DynamicCommandExceptionType readerInvalidDouble() {
        return READER_INVALID_DOUBLE;
    }
}
