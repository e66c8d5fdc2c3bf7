// Stand-in for net.minecraftforge.client.settings.KeyConflictContext (host/library type; only what the mod uses).
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
