// Stand-in for net.minecraft.commands.SharedSuggestionProvider (host/library type; only what the mod uses).
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
