// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (host type; only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private int destroyProgressStart;
    private BlockPos destroyPos = BlockPos.f_121853_;
    private boolean hasDelayedDestroy;
    private BlockPos delayedDestroyPos = BlockPos.f_121853_;
    private int delayedTickStart;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    /**
     * Host: switches the player's game mode after Forge's PlayerChangeGameModeEvent (cancelled: unchanged; the
     * event's new mode is the one set), and the player's abilities with it. True when it changed.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        PlayerEvent.PlayerChangeGameModeEvent event = new PlayerEvent.PlayerChangeGameModeEvent(f_9245_, gameModeForPlayer, gameType);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getNewGameMode() == gameModeForPlayer) return false;
        gameType = event.getNewGameMode();
        gameModeForPlayer = gameType;
        gameType.updatePlayerAbilities(f_9245_.m_150110_());
        return true;
    }

    /** Host: sets the player's game mode as it is, without the change event (a respawned player keeps the old one's). */
    void setGameModeForPlayer(GameType gameType) {
        gameModeForPlayer = gameType;
        gameType.updatePlayerAbilities(f_9245_.m_150110_());
    }

    /** tick: a dig the client stopped early goes on until the block is dug, then it is destroyed; a dug-out block ends the dig. */
    public void m_7712_() {
        gameTicks++;
        Level level = f_9245_.m_9236_();
        if (hasDelayedDestroy) {
            BlockState state = level.m_8055_(delayedDestroyPos);
            if (state.m_60795_() || dug(state, delayedDestroyPos, delayedTickStart) >= 1.0F) {
                hasDelayedDestroy = false;
                if (!state.m_60795_()) m_9280_(delayedDestroyPos);
            }
        } else if (isDestroyingBlock && level.m_8055_(destroyPos).m_60795_()) {
            isDestroyingBlock = false;
        }
    }

    /** The share of the block dug from the start tick through this one, at the player's dig speed now. */
    private float dug(BlockState state, BlockPos pos, int start) {
        return state.m_60625_(f_9245_, f_9245_.m_9236_(), pos) * (gameTicks - start + 1);
    }

    /** A spectator, and an adventure player (who may not build), break no block. */
    private boolean restricted() {
        return gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE;
    }

    /**
     * handleBlockBreakAction: a dig action of the player's client, for a block within its reach and under
     * the build height. START: Forge posts LeftClickBlock (cancelled: no digging); a creative player destroys
     * the block at once; otherwise a block dug out in one tick is destroyed, else the dig starts. STOP: the
     * dig of that block ends in its destruction once 70% of it is dug, else the game mode's tick goes on
     * with it until it is dug. ABORT: the dig stops.
     */
    public void m_214168_(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        if (!f_9245_.canReach(pos, 1) || pos.m_123342_() >= maxBuildHeight) return;
        BlockState state = f_9245_.m_9236_().m_8055_(pos);
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(f_9245_, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START))) {
                return;
            }
            if (gameModeForPlayer == GameType.CREATIVE) {
                m_9280_(pos);
                return;
            }
            if (restricted()) return;
            destroyProgressStart = gameTicks;
            if (!state.m_60795_() && dug(state, pos, gameTicks) >= 1.0F) {
                m_9280_(pos);
            } else {
                isDestroyingBlock = true;
                destroyPos = pos.m_7949_();
            }
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            if (pos.equals(destroyPos) && !state.m_60795_()) {
                if (dug(state, pos, destroyProgressStart) >= 0.7F) {
                    isDestroyingBlock = false;
                    m_9280_(pos);
                } else if (!hasDelayedDestroy) {
                    isDestroyingBlock = false;
                    hasDelayedDestroy = true;
                    delayedDestroyPos = pos;
                    delayedTickStart = destroyProgressStart;
                }
            }
        } else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            isDestroyingBlock = false;
        }
    }

    /**
     * destroyBlock: Forge's BreakEvent first (cancelled: the block stays), and none for a spectator or an
     * adventure player; then the block is removed by the player (its onDestroyedByPlayer) and, for a
     * survival player with the right tool, harvested (its playerDestroy drops its loot). True when it broke.
     */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (ForgeHooks.onBlockBreakEvent(level, gameModeForPlayer, f_9245_, pos) == -1 || restricted()) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        boolean harvest = gameModeForPlayer != GameType.CREATIVE && f_9245_.m_36298_(state);
        if (state.m_60734_().onDestroyedByPlayer(state, level, pos, f_9245_, harvest, level.m_6425_(pos)) && harvest) {
            state.m_60734_().m_6240_(level, f_9245_, pos, state, blockEntity, f_9245_.m_21205_().m_41777_());
        }
        return true;
    }

    /**
     * useItem: the server's part of a right-click with the stack in the hand. A spectator or an item on
     * cooldown does nothing; Forge posts RightClickItem (cancelled: its result); then the stack is used,
     * and the hand takes the stack the use hands back (a creative player's count and damage are kept).
     */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        int count = stack.m_41613_();
        int damage = stack.m_41773_();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        ItemStack held = result.m_19095_();
        if (held == stack && held.m_41613_() == count && held.m_41779_() <= 0 && held.m_41773_() == damage) {
            return result.m_19089_();
        }
        if (result.m_19089_() == InteractionResult.FAIL && held.m_41779_() > 0 && !player.m_6117_()) {
            return result.m_19089_();
        }
        if (stack != held) {
            player.m_21008_(hand, held);
        }
        if (gameModeForPlayer == GameType.CREATIVE && held != ItemStack.f_41583_) {
            held.m_41764_(count);
            if (held.m_41763_() && held.m_41773_() != damage) {
                held.m_41721_(damage);
            }
        }
        if (held.m_41619_()) {
            player.m_21008_(hand, ItemStack.f_41583_);
        }
        if (!player.m_6117_()) {
            player.f_36095_.sendAllDataToRemote();
        }
        return result.m_19089_();
    }

    /**
     * useItemOn: the server's part of a right-click on a block with the stack in the hand. Forge posts
     * RightClickBlock (cancelled: its result); a spectator does nothing more. Unless the event denies the item,
     * the stack's onItemUseFirst answers first; the block's use runs unless the player sneaks with something in
     * a hand that does not let the sneak through (the event's use-block ALLOW forces it, DENY skips it), and a consuming result ends the click;
     * then, unless the event denies the item, a stack not on cooldown is used on the block (a creative player's
     * count is kept).
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit.m_82434_());
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        if (event.getUseItem() != Event.Result.DENY) {
            InteractionResult first = stack.onItemUseFirst(new UseOnContext(player, hand, hit));
            if (first != InteractionResult.PASS) {
                return first;
            }
        }
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        boolean sneaking = player.m_6144_() && (!main.m_41619_() || !off.m_41619_())
                && !(bypassesSneak(main, level, pos, player) && bypassesSneak(off, level, pos, player));
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !sneaking) {
            InteractionResult used = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (used.m_19077_()) {
                return used;
            }
        }
        if (event.getUseItem() == Event.Result.DENY
                || event.getUseItem() != Event.Result.ALLOW && (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_()))) {
            return InteractionResult.PASS;
        }
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41661_(new UseOnContext(player, hand, hit));
        if (gameModeForPlayer == GameType.CREATIVE) {
            stack.m_41764_(count);
        }
        return result;
    }

    /** Forge: an empty hand, or an item that lets a sneaking player use the block anyway. */
    private static boolean bypassesSneak(ItemStack stack, Level level, BlockPos pos, ServerPlayer player) {
        return stack.m_41619_() || stack.m_41720_().doesSneakBypassUse(stack, level, pos, player);
    }
}
