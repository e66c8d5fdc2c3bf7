// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (host/library type; only what the mod uses).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The game's class also registers every serializer under a numeric id, which packets use to name a
 * value's serializer; this stub registers nothing, so none of these serializers has an id or can
 * be looked up by one.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = simple((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> f_135028_ = simple(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final EntityDataSerializer<Long> f_244073_ = simple(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);
    public static final EntityDataSerializer<Float> f_135029_ = simple(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<String> f_135030_ = simple(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    public static final EntityDataSerializer<Boolean> f_135035_ = simple(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final EntityDataSerializer<ItemStack> f_135033_ = copying(FriendlyByteBuf::m_130055_, FriendlyByteBuf::m_130267_, ItemStack::m_41777_);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = simple(FriendlyByteBuf::m_130064_, FriendlyByteBuf::m_130135_);
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = simple(
            (b, v) -> {
                b.writeBoolean(v.isPresent());
                v.ifPresent(b::m_130077_);
            },
            b -> b.readBoolean() ? Optional.of(b.m_130259_()) : Optional.empty());
    public static final EntityDataSerializer<CompoundTag> f_135042_ = copying(FriendlyByteBuf::m_130079_, FriendlyByteBuf::m_130260_, CompoundTag::m_6426_);
    public static final EntityDataSerializer<Vector3f> f_268676_ = copying(
            (b, v) -> {
                b.writeFloat(v.x());
                b.writeFloat(v.y());
                b.writeFloat(v.z());
            },
            b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()),
            Vector3f::new);
    public static final EntityDataSerializer<Quaternionf> f_268624_ = copying(
            (b, v) -> {
                b.writeFloat(v.x());
                b.writeFloat(v.y());
                b.writeFloat(v.z());
                b.writeFloat(v.w());
            },
            b -> new Quaternionf(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()),
            Quaternionf::new);

    public static final EntityDataSerializer<Integer> INT = f_135028_;
    public static final EntityDataSerializer<Long> LONG = f_244073_;
    public static final EntityDataSerializer<Float> FLOAT = f_135029_;
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = f_135041_;
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = f_135042_;
    public static final EntityDataSerializer<Vector3f> VECTOR3 = f_268676_;

    private static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return copying(writer, reader, UnaryOperator.identity());
    }

    private static <T> EntityDataSerializer<T> copying(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader, Function<T, T> copier) {
        return new EntityDataSerializer<>() {
            @Override
            public void m_6856_(FriendlyByteBuf buffer, T value) {
                writer.accept(buffer, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public T m_7020_(T value) {
                return copier.apply(value);
            }
        };
    }
}
