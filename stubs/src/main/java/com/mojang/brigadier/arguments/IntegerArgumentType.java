// Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType (host/library type; only what the mod uses).
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
