// Stand-in for net.minecraft.util.FormattedCharSink (host/library type; receives styled code points).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint);
}
