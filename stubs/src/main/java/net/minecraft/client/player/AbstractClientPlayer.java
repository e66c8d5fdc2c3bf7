// Stand-in for net.minecraft.client.player.AbstractClientPlayer (host/library type; only what the mod uses).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

/** A player as the client sees it; without downloaded skin data it wears the default skin. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientLevel f_108545_;
    private ResourceLocation skinTexture;
    private ResourceLocation cloakTexture;
    private int modelCustomisation;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Minecraft starts it at the level's shared spawn position and angle, not block zero.
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }

    public void setTextures(ResourceLocation skin, ResourceLocation cloak) {
        this.skinTexture = skin;
        this.cloakTexture = cloak;
    }

    /**
     * Always false, since modelCustomisation is never set; Minecraft reads the synced
     * customisation data.
     */
    public boolean m_36170_(PlayerModelPart part) {
        int mask = 1 << part.ordinal();
        return (modelCustomisation & mask) == mask;
    }

    public boolean m_108555_() {
        return cloakTexture != null;
    }

    public ResourceLocation m_108560_() {
        return skinTexture != null ? skinTexture : DefaultPlayerSkin.m_118627_(m_20148_());
    }

    public ResourceLocation m_108561_() {
        return cloakTexture;
    }

    public String m_108564_() {
        return DefaultPlayerSkin.m_118629_(m_20148_());
    }
}
