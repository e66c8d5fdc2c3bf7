// Stand-in for net.minecraft.network.chat.FormattedText (host/library type; only what the mod uses).
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    FormattedText f_130760_ = new FormattedText() {
        @Override
        public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** Feeds each piece of text in order; stops at the first piece for which the consumer returns a value. */
    <T> Optional<T> m_5651_(ContentConsumer<T> consumer);

    /** As visit(ContentConsumer), with each piece's style applied over {@code style}. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder builder = new StringBuilder();
        m_5651_(text -> {
            builder.append(text);
            return Optional.empty();
        });
        return builder.toString();
    }

    static FormattedText m_130775_(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }
        };
    }

    static FormattedText m_130762_(String text, Style ownStyle) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(ownStyle.m_131146_(style), text);
            }
        };
    }

    static FormattedText m_130773_(FormattedText... parts) {
        return m_130768_(List.of(parts));
    }

    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        List<FormattedText> copy = List.copyOf(parts);
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                for (FormattedText part : copy) {
                    Optional<T> result = part.m_5651_(consumer);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : copy) {
                    Optional<T> result = part.m_7451_(consumer, style);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
