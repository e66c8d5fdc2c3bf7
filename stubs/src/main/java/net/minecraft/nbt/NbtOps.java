// Stand-in for net.minecraft.nbt.NbtOps (host/library type; only what the mod uses).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag by boxed type, so an Integer gives an int tag; the game always makes a
        // double tag here.
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.m_128679_(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.m_128566_(f);
        return DoubleTag.m_128500_(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        // Always builds a list tag; the game turns a stream of byte, int or long tags into the
        // matching array tag and skips end tags.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::m_128365_);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.m_8103_()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.m_7063_() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag ? DataResult.success(input.m_7916_()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof CollectionTag<?> collection) return DataResult.success(collection.stream().map(tag -> (Tag) tag));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.m_128431_()) map.put(key, compound.m_128423_(key));
        return DataResult.success(map);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
