// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host type; only what the mod uses).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

// The server side of a player's connection: packets reach the game client when one runs in this
// process (FMLEnvironment.dist is CLIENT, as for the stand-in network) and this is its connection.
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private net.minecraft.world.phys.Vec3 firstGood;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
        player.connection = this;
    }

    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        if (!net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) {
            return;
        }
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (minecraft.player != null && minecraft.connection != null && minecraft.f_91073_ != null
                && f_9742_ == minecraft.connection.m_104910_()) {
            minecraft.execute(() -> ((Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet)
                    .m_5797_(minecraft.connection));
        }
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }

    /**
     * A click in the player's open menu, from its client: run on the server's menu (a spectator's
     * is refused and the client gets the menu again). What the client's own run of the click
     * changed is taken as what the client shows, then what differs from it is sent back; a client
     * behind the server's state gets the whole menu.
     */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = f_9743_.f_36096_;
        if (f_9743_.m_5833_()) {
            menu.sendAllDataToRemote();
            return;
        }
        int slot = packet.getSlotNum();
        if (menu.f_38840_ != packet.getContainerId() || !menu.m_6875_(f_9743_)
                || slot != -999 && slot != -1 && (slot < 0 || slot >= menu.f_38839_.size())) {
            return;
        }
        boolean sameState = packet.getStateId() == menu.m_182424_();
        menu.suppressRemoteUpdates();
        menu.m_150399_(slot, packet.getButtonNum(), packet.getClickType(), f_9743_);
        packet.getChangedSlots().forEach((changed, stack) -> menu.setRemoteSlot(changed, stack));
        menu.setRemoteCarried(packet.getCarriedItem());
        menu.resumeRemoteUpdates();
        if (sameState) {
            menu.m_38946_();
        } else {
            menu.broadcastFullState();
        }
    }

    /** The client closed its menu: the player's menu is closed on the server too. */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        f_9743_.doCloseContainer();
    }

    /** A button of the open menu's screen, from the client: a menu still valid runs it, and what it changed is sent back (a spectator's is refused). */
    @Override
    public void handleContainerButtonClick(net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket packet) {
        AbstractContainerMenu menu = f_9743_.f_36096_;
        if (menu.f_38840_ == packet.getContainerId() && !f_9743_.m_5833_() && menu.stillValid(f_9743_)
                && menu.m_6366_(f_9743_, packet.getButtonId())) {
            menu.broadcastChanges();
        }
    }

    /**
     * An attack or right-click from the client: the sneak key as the client had it, then the target,
     * found by its id in the player's level and within the player's entity reach with three blocks'
     * leeway, is right-clicked at a point (Forge's EntityInteractSpecific, cancelled: its result; else
     * the entity's interaction at it), right-clicked (the player's interactOn) or attacked; items,
     * experience orbs, arrows and the player itself are refused an attack.
     */
    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        f_9743_.m_20260_(packet.isUsingSecondaryAction());
        Entity target = f_9743_.m_284548_().m_6815_(packet.getEntityId());
        if (target == null || !f_9743_.canReach(target, 3.0D)) {
            return;
        }
        if (packet.getHand() != null) {
            if (packet.getLocation() == null) {
                f_9743_.m_36157_(target, packet.getHand());
            } else if (net.minecraftforge.common.ForgeHooks.onInteractEntityAt(f_9743_, target, packet.getLocation(),
                    packet.getHand()) == null) {
                target.m_7111_(f_9743_, packet.getLocation(), packet.getHand());
            }
            return;
        }
        if (target instanceof ItemEntity || target instanceof ExperienceOrb || target instanceof AbstractArrow || target == f_9743_) {
            return;
        }
        f_9743_.m_5706_(target);
    }

    /**
     * A dig, drop or release action from the client: the drop key throws one of the selected stack (or all of it,
     * a spectator's nothing); a release lets go of the held use; a dig action goes to the player's game mode
     * under the level's build height.
     */
    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                if (!f_9743_.m_5833_()) f_9743_.drop(packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS);
            }
            case RELEASE_USE_ITEM -> f_9743_.m_21253_();
            default -> f_9743_.f_8941_.m_214168_(packet.getPos(), packet.getAction(), packet.getDirection(),
                    f_9743_.m_9236_().m_151558_(), packet.getSequence());
        }
    }

    /** A change of the player's state from its client: the sneak key pressed or let go sets the player's sneaking. */
    @Override
    public void handlePlayerCommand(net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket packet) {
        f_9743_.m_20260_(packet.getAction() == net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY);
    }

    /** The hotbar slot the client selected, if it is one: a use of the main hand's item stops when it changes. */
    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        int slot = packet.getSlot();
        if (slot < 0 || slot >= net.minecraft.world.entity.player.Inventory.m_36059_()) {
            return;
        }
        if (f_9743_.m_150109_().f_35977_ != slot && f_9743_.m_7655_() == net.minecraft.world.InteractionHand.MAIN_HAND) {
            f_9743_.m_5810_();
        }
        f_9743_.m_150109_().f_35977_ = f_9743_.m_150109_().selected = slot;
    }

    /**
     * Where the client moved its player: the server moves the player there as far as the blocks let it, then
     * checks its fall by that move with the client's on-ground (in the air a fall gathers, on the ground it
     * lands) and sets the player's on-ground from it.
     */
    @Override
    public void handleMovePlayer(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet) {
        double y = f_9743_.m_20186_();
        f_9743_.m_6478_(net.minecraft.world.entity.MoverType.PLAYER, new net.minecraft.world.phys.Vec3(
                packet.getX() - f_9743_.m_20185_(), packet.getY() - y, packet.getZ() - f_9743_.m_20189_()));
        f_9743_.doCheckFallDamage(f_9743_.m_20186_() - y, packet.isOnGround());
        f_9743_.m_6853_(packet.isOnGround());
    }

    /**
     * A command the player sent from the chat: the server runs it through its command tree as the player, at the
     * op level its op list gives, its messages and an error (in red) going to the player.
     */
    @Override
    public void handleChatCommand(net.minecraft.network.protocol.game.ServerboundChatCommandPacket packet) {
        ServerPlayer player = f_9743_;
        net.minecraft.commands.CommandSource messages = new net.minecraft.commands.CommandSource() {
            @Override
            public void m_213846_(net.minecraft.network.chat.Component message) {
                player.m_213846_(message);
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }
        };
        net.minecraft.commands.CommandSourceStack source = new net.minecraft.commands.CommandSourceStack(messages,
                player.m_20182_(), player.m_284548_(), server.m_6846_().permissionLevel(player.m_36316_()), server, player);
        try {
            server.getCommands().getDispatcher().execute(packet.command(), source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
        }
    }

    /** The client used the item in a hand: the server's game mode uses the stack that hand holds here. */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        f_9743_.f_8941_.m_6261_(f_9743_, f_9743_.m_284548_(), f_9743_.m_21120_(packet.getHand()), packet.getHand());
    }

    /**
     * The client right-clicked a block with a hand: for a block within the player's block reach (a block's
     * leeway), the server's game mode uses the stack that hand holds here on it.
     */
    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        BlockHitResult hit = packet.getHitResult();
        if (f_9743_.canReach(hit.m_82425_(), 1.0D)) {
            f_9743_.f_8941_.m_7179_(f_9743_, f_9743_.m_284548_(), f_9743_.m_21120_(packet.getHand()), packet.getHand(), hit);
        }
    }

    /**
     * The connection's tick: the player's own tick (doTick), then he is put back where it found him (or where a
     * teleport in it sent him, as his client takes it), his place being what his client sent.
     */
    public void tick() {
        firstGood = f_9743_.m_20182_();
        f_9743_.doTick();
        f_9743_.m_146884_(firstGood);
    }

    /** teleport: the player is put there facing that way, and its client is sent its new place (ClientboundPlayerPositionPacket). */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        firstGood = f_9743_.m_20182_();
        m_9829_(new net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }
}
