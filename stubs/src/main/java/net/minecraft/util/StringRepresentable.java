// Stand-in for net.minecraft.util.StringRepresentable (host/library type; only what the mod uses).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Supplier;

public interface StringRepresentable {
    String m_7912_();

    /** A codec of the enum's constants by their serialized names. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> m_216439_(Supplier<E[]> values) {
        E[] constants = values.get();
        return Codec.STRING.flatXmap(name -> {
            for (E constant : constants) {
                if (constant.m_7912_().equals(name)) return DataResult.success(constant);
            }
            return DataResult.error(() -> "Unknown element name: " + name);
        }, constant -> DataResult.success(constant.m_7912_()));
    }
}
