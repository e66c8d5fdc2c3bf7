// Stand-in for com.mojang.brigadier.CommandDispatcher (host/library type; only what the mod uses).
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
