// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (host/library type; only what the mod uses).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
