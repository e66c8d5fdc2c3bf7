// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (host/library type; only what the mod uses).
// The key's format is the game's language entry for it (the key itself without one): %s and %n$s in it
// are filled with the arguments (components keep their style), %% is a percent sign.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public Object[] m_237523_() {
        return args;
    }

    private interface PartVisitor<T> {
        Optional<T> text(String text);

        Optional<T> arg(Object arg);
    }

    private <T> Optional<T> walk(PartVisitor<T> visitor) {
        String format = Language.getInstance().getOrDefault(key);
        int next = 0;
        int start = 0;
        for (int i = 0; i < format.length(); i++) {
            if (format.charAt(i) != '%' || i + 1 >= format.length()) continue;
            int end = i + 1;
            int index = -1;
            if (format.charAt(end) == '%') {
                Optional<T> result = visitor.text(format.substring(start, i + 1));
                if (result.isPresent()) return result;
                start = i + 2;
                i++;
                continue;
            }
            int digits = end;
            while (digits < format.length() && Character.isDigit(format.charAt(digits))) digits++;
            if (digits > end && digits + 1 < format.length() && format.charAt(digits) == '$' && format.charAt(digits + 1) == 's') {
                index = Integer.parseInt(format.substring(end, digits)) - 1;
                end = digits + 2;
            } else if (format.charAt(end) == 's') {
                index = next++;
                end = end + 1;
            } else {
                // A % followed by anything other than %, s or a digits-dollar-s index stays as
                // plain text in this stub. Minecraft rejects such a format and shows the
                // translated text unfilled.
                continue;
            }
            Optional<T> result = visitor.text(format.substring(start, i));
            if (result.isPresent()) return result;
            // An index outside the arguments just drops the placeholder here (for example %3$s
            // with two arguments). Minecraft treats it as a format error and shows the translated
            // text as it stands.
            if (index >= 0 && index < args.length) {
                result = visitor.arg(args[index]);
                if (result.isPresent()) return result;
            }
            start = end;
            i = end - 1;
        }
        return visitor.text(format.substring(start));
    }

    @Override
    public <T> Optional<T> m_5651_(FormattedText.ContentConsumer<T> consumer) {
        return walk(new PartVisitor<>() {
            @Override
            public Optional<T> text(String text) {
                return text.isEmpty() ? Optional.empty() : consumer.accept(text);
            }

            @Override
            public Optional<T> arg(Object arg) {
                return arg instanceof Component component ? component.m_5651_(consumer) : consumer.accept(String.valueOf(arg));
            }
        });
    }

    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return walk(new PartVisitor<>() {
            @Override
            public Optional<T> text(String text) {
                return text.isEmpty() ? Optional.empty() : consumer.accept(style, text);
            }

            @Override
            public Optional<T> arg(Object arg) {
                return arg instanceof Component component ? component.m_7451_(consumer, style) : consumer.accept(style, String.valueOf(arg));
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && other.key.equals(key) && Arrays.equals(other.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
