// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (host type; only what the mod uses).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.relativePos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        this.replaceClicked = level.m_8055_(hitResult.m_82425_()).m_60629_(this);
    }

    @Override
    public BlockPos m_8083_() {
        return this.replaceClicked ? super.m_8083_() : this.relativePos;
    }

    /** Whether the block goes into the clicked block's place (which takes it) rather than the one beside it. */
    public boolean m_7058_() {
        return this.replaceClicked;
    }

    public boolean m_7059_() {
        return this.replaceClicked || m_43725_().m_8055_(m_8083_()).m_60629_(this);
    }
}
