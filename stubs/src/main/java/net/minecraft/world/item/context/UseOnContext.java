// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext (host type; only what the mod uses).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Bundles the level, player, hand, held stack and hit result of using an item on a block; the
 * block position, face and click point all come from the hit result.
 */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hitResult);
    }

    protected UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = itemStack;
        this.level = level;
    }

    protected final BlockHitResult m_43718_() {
        return this.hitResult;
    }

    public BlockPos m_8083_() {
        return this.hitResult.m_82425_();
    }

    /** Where on the block the player clicked. */
    public net.minecraft.world.phys.Vec3 m_43720_() {
        return this.hitResult.m_82450_();
    }

    public Direction m_43719_() {
        return this.hitResult.m_82434_();
    }

    public ItemStack m_43722_() {
        return this.itemStack;
    }

    public Player m_43723_() {
        return this.player;
    }

    public InteractionHand m_43724_() {
        return this.hand;
    }

    public Level m_43725_() {
        return this.level;
    }

    public Direction m_8125_() {
        return this.player == null ? Direction.NORTH : Direction.m_122364_(this.player.m_146908_());
    }

    public boolean m_7078_() {
        return this.player != null && this.player.m_6144_();
    }
}
