// Stand-in for net.minecraft.client.StringSplitter (host/library type; only what the mod uses).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a width function and breaks it into lines (at spaces where it can). */
public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float m_92353_(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += widthProvider.getWidth(codePoint, Style.f_131099_);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public float m_92384_(FormattedText text) {
        return m_92353_(text.getString());
    }

    public float m_92336_(FormattedCharSequence text) {
        float[] width = {0.0F};
        text.m_13731_((index, style, codePoint) -> {
            width[0] += widthProvider.getWidth(codePoint, style);
            return true;
        });
        return width[0];
    }

    /** Longest start of the text not wider than maxWidth. */
    public String m_92365_(String text, int maxWidth, Style style) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += widthProvider.getWidth(codePoint, style);
            if (width > maxWidth) {
                return text.substring(0, i);
            }
            i += Character.charCount(codePoint);
        }
        return text;
    }

    /** Splits the text into lines no wider than maxWidth; the flag tells a wrapped continuation line. */
    public void m_92393_(FormattedText text, int maxWidth, Style style, BiConsumer<FormattedText, Boolean> output) {
        for (Line line : lines(text.getString(), maxWidth, style)) {
            output.accept(FormattedText.m_130762_(line.text, style), line.continuation);
        }
    }

    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> result = new ArrayList<>();
        m_92393_(text, maxWidth, style, (line, continuation) -> result.add(line));
        return result;
    }

    private record Line(String text, boolean continuation) {
    }

    private List<Line> lines(String text, int maxWidth, Style style) {
        List<Line> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            boolean continuation = false;
            String rest = paragraph;
            do {
                String head = m_92365_(rest, Math.max(maxWidth, 0), style);
                if (head.length() < rest.length()) {
                    int space = head.lastIndexOf(' ');
                    if (space > 0) {
                        head = head.substring(0, space);
                    } else if (head.isEmpty()) {
                        head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    }
                }
                out.add(new Line(head, continuation));
                rest = rest.substring(head.length());
                if (rest.startsWith(" ")) {
                    rest = rest.substring(1);
                }
                continuation = true;
            } while (!rest.isEmpty());
        }
        return out;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
