// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client side of player actions, which it sends to the server. There is no server connection
 * here: actions are not sent; a block use runs the block's own use on the client level, as the
 * client does before telling the server.
 */
public class MultiPlayerGameMode {
    private int lastButtonContainer = -1;
    private int lastButton = -1;

    public void m_105208_(int containerId, int buttonId) {
        this.lastButtonContainer = containerId;
        this.lastButton = buttonId;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        m_105208_(containerId, buttonId);
    }

    public void m_105276_() {
    }

    /** Use on a block: the block's use, skipped while sneaking with an item in hand; PASS when it takes no action. */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        Level level = player.m_9236_();
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        boolean bypass = player.m_6144_() && (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_());
        if (!bypass) {
            InteractionResult result = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        return InteractionResult.PASS;
    }
}
