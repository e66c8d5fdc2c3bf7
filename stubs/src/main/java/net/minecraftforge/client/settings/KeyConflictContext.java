// Stand-in for Forge's net.minecraftforge.client.settings.KeyConflictContext (host type; only what the mod uses).
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME
}
