/*
 * Sends text through FontEffectParser so hit-testing and line wrapping work on the parsed form.
 * Each wrapped line is turned back with prepared.restore before it reaches the caller. A
 * thread-local flag stops splitLines from handling calls made while it is already running.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.function.BiConsumer;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class FontEffectWrapping {
    /**
     * While set, any nested splitLines call on the same thread returns false at once.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    public static FormattedCharSequence forHitTesting(FormattedCharSequence content) {
        FontEffectParser.Parsed parsed = FontEffectParser.parse(content);
        return parsed.hasEffects() ? parsed.sequence() : content;
    }

    public static boolean splitLines(
            StringSplitter splitter,
            FormattedText content,
            int maxWidth,
            Style baseStyle,
            BiConsumer<FormattedText, Boolean> splitifier
    ) {
        // False means nothing was handled, either because of nesting or because the text has no
        // effects.
        if (ACTIVE.get()) return false;
        FontEffectParser.Prepared prepared = FontEffectParser.prepareForWrapping(content);
        if (!prepared.hasEffects()) return false;
        ACTIVE.set(true);
        try {
            splitter.m_92393_(prepared.text(), maxWidth, baseStyle,
                    (line, continuation) -> splitifier.accept(prepared.restore(line), continuation));
        } finally {
            // Runs even if the splitter throws, so the flag never stays set on this thread.
            ACTIVE.remove();
        }
        return true;
    }

    private FontEffectWrapping() {}
}
