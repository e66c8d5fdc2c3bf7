// Stand-in for net.minecraft.commands.CommandSourceStack (host/library type; only what the mod uses).
package net.minecraft.commands;

public class CommandSourceStack {
}
