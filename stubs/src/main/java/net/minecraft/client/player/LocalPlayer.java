// Stand-in for net.minecraft.client.player.LocalPlayer (host/library type; only what the mod uses).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** The player this client controls, with its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public boolean m_108635_() {
        return m_6047_();
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    public boolean isMovingSlowly() {
        return m_108635_();
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    public HumanoidArm getMainArm() {
        return m_5737_();
    }

    public int getUseItemRemainingTicks() {
        return m_21212_();
    }

    /** Tells the server the open menu is closed, then closes it here. */
    public void m_6915_() {
        Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundContainerClosePacket(this.f_36096_.f_38840_));
        clientSideCloseContainer();
    }

    /** Back to the player's own inventory menu, and the open screen is closed. */
    public void clientSideCloseContainer() {
        setContainerMenu(this.f_36095_);
        Minecraft.m_91087_().m_91152_(null);
    }

    /** A message for this player: above the hotbar (action bar) or in the chat. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.m_91087_().f_91065_.setOverlayMessage(message, false);
        } else {
            Minecraft.m_91087_().f_91065_.getChat().addMessage(message);
        }
    }

    @Override
    public void m_213846_(Component message) {
        Minecraft.m_91087_().f_91065_.getChat().addMessage(message);
    }
}
