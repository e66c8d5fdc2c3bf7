// Stand-in for net.minecraft.commands.Commands (host/library type; only what the mod uses).
package net.minecraft.commands;

public class Commands {
}
