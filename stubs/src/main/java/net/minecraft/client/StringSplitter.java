// Stand-in for net.minecraft.client.StringSplitter (host/library type; only what the mod uses).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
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

    /**
     * Each code point is measured with the empty style, so § formatting codes add width here,
     * while the game's StringSplitter skips them and applies their styles.
     */
    public float m_92353_(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += widthProvider.getWidth(codePoint, Style.f_131099_);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    /**
     * Only the plain string is measured, so the pieces' own styles (bold, for example) never reach
     * the width function, unlike the game, which passes each piece's style.
     */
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

    /**
     * Splits the text into lines no wider than maxWidth; each line keeps the styles of the pieces it
     * holds, and the flag tells a wrapped continuation line.
     */
    public void m_92393_(FormattedText text, int maxWidth, Style style, BiConsumer<FormattedText, Boolean> output) {
        List<Piece> pieces = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        text.m_7451_((pieceStyle, contents) -> {
            pieces.add(new Piece(all.length(), contents, pieceStyle));
            all.append(contents);
            return Optional.empty();
        }, style);
        for (Line line : lines(all.toString(), maxWidth, style)) {
            List<FormattedText> parts = new ArrayList<>();
            for (Piece piece : pieces) {
                int from = Math.max(line.start, piece.start);
                int to = Math.min(line.start + line.text.length(), piece.start + piece.text.length());
                if (from < to) {
                    parts.add(FormattedText.m_130762_(piece.text.substring(from - piece.start, to - piece.start), piece.style));
                }
            }
            output.accept(parts.size() == 1 ? parts.get(0) : FormattedText.m_130768_(parts), line.continuation);
        }
    }

    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> result = new ArrayList<>();
        m_92393_(text, maxWidth, style, (line, continuation) -> result.add(line));
        return result;
    }

    private record Line(int start, String text, boolean continuation) {
    }

    private record Piece(int start, String text, Style style) {
    }

    private List<Line> lines(String text, int maxWidth, Style style) {
        List<Line> out = new ArrayList<>();
        int offset = 0;
        for (String paragraph : text.split("\n", -1)) {
            boolean continuation = false;
            String rest = paragraph;
            int start = offset;
            offset += paragraph.length() + 1;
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
                out.add(new Line(start, head, continuation));
                rest = rest.substring(head.length());
                start += head.length();
                if (rest.startsWith(" ")) {
                    rest = rest.substring(1);
                    start++;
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
