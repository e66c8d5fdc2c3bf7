// Stand-in for net.minecraft.util.StringDecomposer (host/library type; only what the mod uses).
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private static final char FORMATTING_CODE = '\u00a7';

    private StringDecomposer() {
    }

    /** Feeds the code points of every piece of {@code text} to the sink, § codes applied as formatting. */
    public static boolean m_14328_(FormattedText text, Style style, FormattedCharSink sink) {
        return text.m_7451_((partStyle, part) -> iterateFormatted(part, partStyle, sink) ? Optional.empty() : Optional.of(Boolean.FALSE), style).isEmpty();
    }

    /** Feeds the code points of {@code text} to the sink; § codes change the style (RESET returns to {@code base}) and are not fed. */
    private static boolean iterateFormatted(String text, Style base, FormattedCharSink sink) {
        Style style = base;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == FORMATTING_CODE) {
                if (i + 1 >= text.length()) break;
                ChatFormatting formatting = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (formatting != null) style = formatting == ChatFormatting.RESET ? base : style.m_131164_(formatting);
                i += 2;
                continue;
            }
            int codePoint = text.codePointAt(i);
            if (!sink.m_6411_(i, style, codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
