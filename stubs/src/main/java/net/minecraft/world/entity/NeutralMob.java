// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public interface NeutralMob {
    UUID m_6120_();

    default boolean m_21674_(Player player) {
        return player.m_20148_().equals(m_6120_());
    }
}
