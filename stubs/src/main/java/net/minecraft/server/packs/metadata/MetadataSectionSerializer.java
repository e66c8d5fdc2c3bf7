// Stand-in for net.minecraft.server.packs.metadata.MetadataSectionSerializer (host/library type; only what the mod uses).
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String m_7991_();

    T m_6322_(JsonObject json);
}
