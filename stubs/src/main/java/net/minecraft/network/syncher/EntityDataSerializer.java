// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (host/library type; how one kind of synced entity value is sent).
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buffer, T value);

    T m_6709_(FriendlyByteBuf buffer);

    default T m_7020_(T value) {
        return value;
    }
}
