// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (host/library type; only what the mod uses).
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
