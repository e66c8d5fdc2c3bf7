// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder (host/library type; only what the mod uses).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
