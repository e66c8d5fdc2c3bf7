// Stand-in for net.minecraft.client.player.LocalPlayer (host/library type; only what the mod uses).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The player this client controls, with its movement input from the movement keys. Unlike other players
 * here, it moves itself; after each tick it tells the server where it is, and whether on the ground, when that changed.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new KeyboardInput(Minecraft.m_91087_().f_91066_);
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean lastOnGround;
    private boolean wasShiftKeyDown;
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.lastX = m_20185_();
        this.lastY = m_20186_();
        this.lastZ = m_20189_();
    }

    @Override
    public boolean m_6109_() {
        return true;
    }

    /** hasPermissions: the op level the server last told this client (0 until it does). */
    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** handleEntityEvent: events 24 to 28 are the op level (0 to 4) the server gives this player. */
    @Override
    public void m_7822_(byte eventId) {
        if (eventId >= 24 && eventId <= 28) {
            permissionLevel = eventId - 24;
        } else {
            super.m_7822_(eventId);
        }
    }

    /**
     * The tick, then a change of the sneak key goes to the server (ServerboundPlayerCommandPacket), and the
     * position and on-ground state when either differs from the one last sent.
     */
    @Override
    public void tick() {
        super.tick();
        if (m_6144_() != wasShiftKeyDown) {
            wasShiftKeyDown = m_6144_();
            Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundPlayerCommandPacket(this, wasShiftKeyDown
                    ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
        }
        if (m_20185_() != lastX || m_20186_() != lastY || m_20189_() != lastZ || m_20096_() != lastOnGround) {
            lastX = m_20185_();
            lastY = m_20186_();
            lastZ = m_20189_();
            lastOnGround = m_20096_();
            Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundMovePlayerPacket(lastX, lastY, lastZ, lastOnGround));
        }
    }

    /**
     * The living step: the input is read from the movement keys, Forge's MovementInputUpdateEvent is posted
     * with it (listeners may change it), the player sneaks as the input says and then moves by it.
     */
    @Override
    public void m_8107_() {
        if (f_108618_ instanceof KeyboardInput keys) {
            keys.tick(m_108635_());
        }
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        m_20260_(f_108618_.f_108573_);
        super.m_8107_();
    }

    /** The input's impulses drive the player's walk, and its jump its jumping. */
    @Override
    protected void m_6140_() {
        this.f_20900_ = f_108618_.f_108566_;
        this.f_20902_ = f_108618_.f_108567_;
        this.f_20899_ = f_108618_.f_108572_;
    }

    /**
     * The server's living flags for this player: while they say he uses an item and he does not here, he starts
     * using the one in the hand they name; once they say he does not, he stops.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (f_20909_.equals(accessor)) {
            byte flags = f_19804_.m_135370_(f_20909_);
            if ((flags & 1) != 0 && !m_6117_()) {
                m_6672_((flags & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            } else if ((flags & 1) == 0 && m_6117_()) {
                m_5810_();
            }
        }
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
