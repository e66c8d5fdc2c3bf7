// Stand-in for net.minecraft.network.chat.TextColor (host/library type; only what the mod uses).
package net.minecraft.network.chat;

public class TextColor {
}
