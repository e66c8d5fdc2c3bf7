// Stand-in for net.minecraft.ChatFormatting (host/library type; only what the mod uses).
package net.minecraft;

public class ChatFormatting {
}
