// Stand-in for net.minecraft.nbt.CompoundTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keeps keys in insertion order, so write and toString follow it; the game's compound uses
        // a hash map with no set order.
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    // ---- writing ----

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag put(String key, Tag value) {
        return m_128365_(key, value);
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void m_128376_(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.m_128679_(value));
    }

    public void putInt(String key, int value) {
        m_128405_(key, value);
    }

    public void m_128356_(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    public void m_128350_(String key, float value) {
        tags.put(key, FloatTag.m_128566_(value));
    }

    public void putFloat(String key, float value) {
        m_128350_(key, value);
    }

    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.m_128500_(value));
    }

    public void putDouble(String key, double value) {
        m_128347_(key, value);
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void putString(String key, String value) {
        m_128359_(key, value);
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    public void m_128362_(String key, UUID value) {
        tags.put(key, NbtUtils.m_129226_(value));
    }

    public void putUUID(String key, UUID value) {
        m_128362_(key, value);
    }

    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        m_128385_(key, value);
    }

    public void m_128408_(String key, java.util.List<Integer> value) {
        int[] data = new int[value.size()];
        for (int i = 0; i < data.length; i++) data[i] = value.get(i);
        m_128385_(key, data);
    }

    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    /** Merges the other compound into this one (nested compounds merge, everything else is replaced by a copy). */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag incoming && tags.get(entry.getKey()) instanceof CompoundTag existing) {
                existing.m_128391_(incoming);
            } else {
                tags.put(entry.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    // ---- reading ----

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public Tag get(String key) {
        return m_128423_(key);
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public Set<String> getAllKeys() {
        return m_128431_();
    }

    public int m_128440_() {
        return tags.size();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public boolean isEmpty() {
        return m_128456_();
    }

    private byte typeOf(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key) {
        return m_128441_(key);
    }

    public boolean m_128425_(String key, int type) {
        int actual = typeOf(key);
        if (actual == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public boolean contains(String key, int type) {
        return m_128425_(key, type);
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag : null;
    }

    public byte m_128445_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0 : tag.m_7063_();
    }

    public short m_128448_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0 : tag.m_7053_();
    }

    public int m_128451_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0 : tag.m_7047_();
    }

    public int getInt(String key) {
        return m_128451_(key);
    }

    public long m_128454_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0L : tag.m_7046_();
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    public float m_128457_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0.0F : tag.m_7057_();
    }

    public float getFloat(String key) {
        return m_128457_(key);
    }

    public double m_128459_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0.0D : tag.m_7061_();
    }

    public double getDouble(String key) {
        return m_128459_(key);
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public boolean getBoolean(String key) {
        return m_128471_(key);
    }

    public String m_128461_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof StringTag ? tag.m_7916_() : "";
    }

    public String getString(String key) {
        return m_128461_(key);
    }

    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.m_128227_() : new byte[0];
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.m_128648_() : new int[0];
    }

    public int[] getIntArray(String key) {
        return m_128465_(key);
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag tag ? tag.m_128851_() : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public CompoundTag getCompound(String key) {
        return m_128469_(key);
    }

    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    public ListTag getList(String key, int type) {
        return m_128437_(key, type);
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.size() == 4;
    }

    public boolean hasUUID(String key) {
        return m_128403_(key);
    }

    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(tags.get(key));
    }

    public UUID getUUID(String key) {
        return m_128342_(key);
    }

    // ---- Tag ----

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((key, value) -> copy.put(key, value.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override
    public CompoundTag copy() {
        return m_6426_();
    }

    @Override
    public int m_263179_() {
        // Counts 1 byte plus, per entry, 5, the key's UTF-8 length and the value's size; the game
        // starts at 48 and adds more per entry, so an empty compound gives 1 here and 48 there.
        int size = 1;
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            size += 1 + 4 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + entry.getValue().m_263179_();
        }
        return size;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().m_7060_());
            NbtIo.writeString(out, entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        // Entries holding ByteTags, booleans included, compare by identity here, since this stub's
        // ByteTag defines no equals.
        return o instanceof CompoundTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        // Prints keys in insertion order, where the game sorts them: {b:1b,a:1b} here prints as
        // {a:1b,b:1b} in the game.
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            String key = entry.getKey();
            b.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return b.append('}').toString();
    }
}
