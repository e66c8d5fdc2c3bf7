// Stand-in for net.minecraftforge.client.settings.KeyModifier (host/library type; only what the mod uses).
package net.minecraftforge.client.settings;

public class KeyModifier {
}
