// Stand-in for net.minecraft.commands.arguments.UuidArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

public class UuidArgument {
}
