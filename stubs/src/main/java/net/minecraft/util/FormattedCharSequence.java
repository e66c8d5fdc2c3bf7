// Stand-in for net.minecraft.util.FormattedCharSequence (host/library type; only what the mod uses).
package net.minecraft.util;

public class FormattedCharSequence {
}
