// Stand-in for Forge's net.minecraftforge.client.settings.IKeyConflictContext (host type; where a key mapping is active).
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
}
