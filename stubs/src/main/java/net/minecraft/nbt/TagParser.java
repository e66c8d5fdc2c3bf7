// Stand-in for net.minecraft.nbt.TagParser (host/library type; only what the mod uses).
// A small parser of the text form of NBT: {key:value,...}, [a,b], [I;1,2], [L;..], [B;..],
// quoted/unquoted strings, numbers with b/s/l/f/d suffixes, true/false.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readCompound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(new LiteralMessage(message), reader.getString(), reader.getCursor());
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw error("Expected '" + c + "'");
        reader.skip();
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        char c = reader.peek();
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.m_129297_(reader.readQuotedString());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private String readUnquoted() {
        int start = reader.getCursor();
        while (reader.canRead() && isUnquotedChar(reader.peek())) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isUnquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static Tag typed(String word) {
        if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        try {
            // Suffixed words go through Java's parse methods, which accept forms the library's
            // patterns reject, such as 08b or NaNd, so these become numbers here rather than
            // strings.
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(body));
                case 'd': return DoubleTag.m_128500_(Double.parseDouble(body));
                default: break;
            }
            if (word.matches("[-+]?(0|[1-9][0-9]*)")) return IntTag.m_128679_(Integer.parseInt(word));
            // This pattern is case-sensitive, so 1E5 stays a string here, while the library
            // matches e in either case and gives a double.
            if (word.matches("[-+]?([0-9]+\\.?|[0-9]*\\.[0-9]+)(e[-+]?[0-9]+)?")) return DoubleTag.m_128500_(Double.parseDouble(word));
        } catch (NumberFormatException ignored) {
            // not a number: falls through to a string
        }
        return StringTag.m_129297_(word);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'') ? reader.readQuotedString() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, readValue());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        // Whitespace may come between [ and the type letter here, which the library does not
        // allow. Elements may also be any number, converted to the array type, where the library
        // takes only that exact type, so [L;1,2] parses here but fails there.
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            List<Tag> values = readElements();
            if (kind == 'B') {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = number(values.get(i)).m_7063_();
                return new ByteArrayTag(data);
            }
            if (kind == 'I') {
                int[] data = new int[values.size()];
                for (int i = 0; i < data.length; i++) data[i] = number(values.get(i)).m_7047_();
                return new IntArrayTag(data);
            }
            long[] data = new long[values.size()];
            for (int i = 0; i < data.length; i++) data[i] = number(values.get(i)).m_7046_();
            return new LongArrayTag(data);
        }
        ListTag list = new ListTag();
        for (Tag value : readElements()) {
            if (!list.isEmpty() && list.m_7264_() != value.m_7060_()) throw error("Mixed element types in list");
            list.add(value);
        }
        return list;
    }

    private List<Tag> readElements() throws CommandSyntaxException {
        List<Tag> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            values.add(readValue());
            if (!separator()) break;
        }
        expect(']');
        return values;
    }

    private NumericTag number(Tag tag) throws CommandSyntaxException {
        if (tag instanceof NumericTag numeric) return numeric;
        throw error("Expected a number in array");
    }
}
