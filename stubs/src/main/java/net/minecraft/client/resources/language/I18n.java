// Stand-in for net.minecraft.client.resources.language.I18n (host/library type; only what the mod uses).
package net.minecraft.client.resources.language;

public class I18n {
}
