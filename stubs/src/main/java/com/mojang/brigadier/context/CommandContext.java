// Stand-in for com.mojang.brigadier.context.CommandContext (host/library type; only what the mod uses).
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
