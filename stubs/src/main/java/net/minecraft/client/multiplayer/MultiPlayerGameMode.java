// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * The client side of player actions, which it sends to the server through the client's connection: a
 * click in a menu, an attack, a dig (its start, stop or abort), a right-click on an entity or a block, an
 * item's use and the selected hotbar slot. A right-click runs on the client first, as the client does
 * before telling the server.
 */
public class MultiPlayerGameMode {
    private int carriedIndex;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private ItemStack destroyingItem = ItemStack.f_41583_;
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;
    private GameType localPlayerMode = GameType.SURVIVAL;

    /** setLocalMode: the client player's game mode, as the server tells it, and his abilities with it. */
    public void setLocalMode(GameType gameType) {
        this.localPlayerMode = gameType;
        gameType.updatePlayerAbilities(Minecraft.m_91087_().f_91074_.m_150110_());
    }

    /** Whether the client player's game mode has infinite items (creative). */
    public boolean hasInfiniteItems() {
        return localPlayerMode == GameType.CREATIVE;
    }

    /** A button of the open menu's screen clicked: sent to the server, which runs it on its menu. */
    public void m_105208_(int containerId, int buttonId) {
        Minecraft.m_91087_().m_91403_().m_104955_(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        m_105208_(containerId, buttonId);
    }

    /**
     * A click in the open menu: run on the client's menu first, then sent to the server with the
     * slots that run changed and the carried stack, with the menu's state id.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (containerId != menu.f_38840_) {
            return;
        }
        List<ItemStack> before = new ArrayList<>();
        for (var slot : menu.f_38839_) before.add(slot.m_7993_().m_41777_());
        menu.m_150399_(slotId, button, clickType, player);
        Int2ObjectMap<ItemStack> changed = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < before.size(); i++) {
            ItemStack after = menu.m_38853_(i).m_7993_();
            if (!ItemStack.m_41728_(before.get(i), after)) changed.put(i, after.m_41777_());
        }
        ServerboundContainerClickPacket packet = new ServerboundContainerClickPacket(containerId, menu.m_182424_(), slotId,
                button, clickType, menu.m_142621_(), changed);
        Minecraft.m_91087_().m_91403_().m_104955_(packet);
    }

    /**
     * A left-click on an entity: the attack is sent to the server through the client's connection
     * (with the sneak key), then, unless the player is a spectator, run on the client too and its
     * attack strength reset.
     */
    public void m_105223_(Player player, Entity target) {
        Minecraft.m_91087_().m_91403_().m_104955_(ServerboundInteractPacket.createAttackPacket(target, player.m_6144_()));
        if (!player.m_5833_()) {
            player.m_5706_(target);
            player.m_36334_();
        }
    }

    /**
     * The game mode's tick: the hotbar slot the player selected is sent to the server when it changed
     * (the connection hands its packets over as they are sent, so it has nothing queued).
     */
    public void m_105287_() {
        int selected = Minecraft.m_91087_().f_91074_.m_150109_().f_35977_;
        if (selected != carriedIndex) {
            carriedIndex = selected;
            Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(selected));
        }
    }

    /** releaseUsingItem: the server is told the player lets go of the held use (RELEASE_USE_ITEM), then he releases it here. */
    public void m_105277_(Player player) {
        send(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.f_121853_, Direction.DOWN);
        player.m_21253_();
    }

    /** stopDestroyBlock: a dig under way is given up, and the server told so (ABORT_DESTROY_BLOCK). */
    public void m_105276_() {
        if (isDestroying) {
            send(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN);
            isDestroying = false;
            destroyProgress = 0.0F;
            Minecraft.m_91087_().f_91074_.m_36334_();
        }
    }

    /**
     * The start of breaking the block, on a left-click at it. A creative player: Forge's LeftClickBlock (START;
     * cancelled: the block stays) and the block is destroyed on the client, the start goes to the server, and
     * the next break waits 5 ticks. Otherwise, unless that block is the one being dug: a dig of another block
     * is aborted, Forge's LeftClickBlock (START) on the client (cancelled: nothing more), a block dug out in
     * one tick is destroyed on the client, else its dig starts at no progress; then the dig's start goes to
     * the server, whose game mode digs.
     */
    public boolean m_105269_(BlockPos pos, Direction face) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player.m_7500_()) {
            if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                    PlayerInteractEvent.LeftClickBlock.Action.START))) {
                m_105267_(pos);
            }
            send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            destroyDelay = 5;
            return true;
        }
        if (isDestroying && sameDestroyTarget(pos)) {
            return true;
        }
        if (isDestroying) {
            send(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, face);
            isDestroying = false;
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START))) {
            return false;
        }
        BlockState state = player.m_9236_().m_8055_(pos);
        if (!state.m_60795_() && state.m_60625_(player, player.m_9236_(), pos) >= 1.0F) {
            m_105267_(pos);
        } else {
            isDestroying = true;
            destroyBlockPos = pos.m_7949_();
            destroyingItem = player.m_21205_();
            destroyProgress = 0.0F;
        }
        send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
        return true;
    }

    /**
     * continueDestroyBlock: the attack key held on the block, each client tick. A break waits out its delay;
     * a creative player breaks the block again (as a new start). The block being dug, with the same item in
     * hand: Forge's LeftClickBlock (CLIENT_HOLD) on the client (cancelled: nothing this tick), then the dig
     * grows by the block's destroy progress for the player; once it reaches 1 the block is destroyed on the
     * client, the server is told the dig stopped (STOP_DESTROY_BLOCK) and the next dig waits 5 ticks. A dug-out
     * block ends the dig. Any other block: its dig starts. True while the player acts on the block.
     */
    public boolean m_105283_(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player.m_7500_() || !sameDestroyTarget(pos)) {
            return m_105269_(pos, face);
        }
        BlockState state = player.m_9236_().m_8055_(pos);
        if (state.m_60795_()) {
            isDestroying = false;
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD))) {
            return true;
        }
        destroyProgress += state.m_60625_(player, player.m_9236_(), pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            m_105267_(pos);
            send(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face);
            destroyProgress = 0.0F;
            destroyDelay = 5;
        }
        return true;
    }

    /** The dig under way is of this block, with the item it started with still in the main hand. */
    private boolean sameDestroyTarget(BlockPos pos) {
        return isDestroying && pos.equals(destroyBlockPos)
                && ItemStack.m_150942_(Minecraft.m_91087_().f_91074_.m_21205_(), destroyingItem);
    }

    /** destroyBlock: the block (not air) is removed on the client by the player (its onDestroyedByPlayer, no harvest); true when it went. */
    public boolean m_105267_(BlockPos pos) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_60734_().onDestroyedByPlayer(state, level, pos, player, false, level.m_6425_(pos));
    }

    private static void send(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
        Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundPlayerActionPacket(action, pos, face));
    }

    /**
     * A right-click at the point of the entity that the hit found: Forge's EntityInteractSpecific on the client
     * (cancelled: its result), else the entity's use at that point (a spectator's does nothing); then the
     * click goes to the server.
     */
    public InteractionResult m_105230_(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 point = hit.m_82450_().m_82546_(target.m_20182_());
        InteractionResult result = player.m_5833_() ? InteractionResult.PASS : ForgeHooks.onInteractEntityAt(player, target, point, hand);
        if (result == null) {
            result = target.m_7111_(player, point, hand);
        }
        Minecraft.m_91087_().m_91403_().m_104955_(ServerboundInteractPacket.createInteractionPacket(target, player.m_6144_(), hand, point));
        return result;
    }

    /** A right-click on the entity: the player's interaction with it on the client (interactOn), then the click goes to the server. */
    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        InteractionResult result = player.m_36157_(target, hand);
        Minecraft.m_91087_().m_91403_().m_104955_(ServerboundInteractPacket.createInteractionPacket(target, player.m_6144_(), hand));
        return result;
    }

    /**
     * Use of the item in the hand: a spectator's, or that of an item on cooldown, does nothing; Forge's
     * RightClickItem on the client (cancelled: its result), else the stack's use on the client (the hand
     * takes the stack it hands back); then the use goes to the server, which runs its own.
     */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player.m_5833_() || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        InteractionResult result;
        if (MinecraftForge.EVENT_BUS.post(event)) {
            result = event.getCancellationResult();
        } else {
            InteractionResultHolder<ItemStack> used = stack.m_41682_(player.m_9236_(), player, hand);
            if (used.m_19095_() != stack) {
                player.m_21008_(hand, used.m_19095_());
            }
            result = used.m_19089_();
        }
        Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundUseItemPacket(hand));
        return result;
    }

    /**
     * Use on a block: Forge's RightClickBlock on the client (cancelled: its result), else the block's use
     * (skipped while sneaking with an item in hand unless the event allows it, or when it denies it) and, when
     * that takes no action, the use of the stack in the hand on the block (unless the event denies the item,
     * the stack is empty or on cooldown; a creative player keeps its count); then the click goes to the
     * server, which runs its own.
     */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useItemOn(player, hand, hit);
        Minecraft.m_91087_().m_91403_().m_104955_(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    private InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        Level level = player.m_9236_();
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit.m_82434_());
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        boolean bypass = player.m_6144_() && (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_());
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !bypass) {
            InteractionResult result = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        ItemStack stack = player.m_21120_(hand);
        if (event.getUseItem() == Event.Result.DENY || stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41661_(new UseOnContext(player, hand, hit));
        if (player.m_7500_()) {
            stack.m_41764_(count);
        }
        return result;
    }
}
