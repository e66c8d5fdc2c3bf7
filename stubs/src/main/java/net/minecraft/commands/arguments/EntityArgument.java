// Stand-in for net.minecraft.commands.arguments.EntityArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments;

public class EntityArgument {
}
