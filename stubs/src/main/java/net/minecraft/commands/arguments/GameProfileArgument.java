// Stand-in for net.minecraft.commands.arguments.GameProfileArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

public class GameProfileArgument {
}
