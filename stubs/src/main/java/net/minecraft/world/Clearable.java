// Stand-in for Minecraft's net.minecraft.world.Clearable (host type; only what the mod uses).
package net.minecraft.world;

public interface Clearable {
    void m_6211_();

    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) clearable.m_6211_();
    }
}
