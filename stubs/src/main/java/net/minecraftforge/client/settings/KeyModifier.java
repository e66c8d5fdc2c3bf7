// Stand-in for Forge's net.minecraftforge.client.settings.KeyModifier (host type; only what the mod uses).
package net.minecraftforge.client.settings;

public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE
}
