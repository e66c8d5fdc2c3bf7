/*
 * Handles the client's main-hand use key when the player holds an item that the statue decoration
 * check accepts, no screen is open, and the other player checks pass. It casts its own ray from
 * the eye over block reach and looks for the nearest cavalry statue block owned by the player that
 * is hit no farther than the default hit result. A found statue is sent to the game-mode
 * use-on-block call; if that result consumes the action, the event is cancelled and its swing is
 * turned off, and the hand is swung by hand only when the result asks for it.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueDecoration;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets the owner use a decoration item on a cavalry statue within reach. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StatueBlockInteraction {
    private StatueBlockInteraction() {}

    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91072_ == null
                || mc.f_91080_ != null || mc.f_91074_.m_5833_() || mc.f_91074_.m_6117_()
                || !StatueDecoration.accepts(mc.f_91074_, InteractionHand.MAIN_HAND)) return;

        Vec3 eye = mc.f_91074_.m_146892_();
        double reach = mc.f_91074_.getBlockReach();
        // A zero or negative reach would give an empty ray, so the method stops here.
        if (reach <= 0.0) return;
        Vec3 end = eye.m_82549_(mc.f_91074_.m_20154_().m_82490_(reach));
        BlockHitResult hit = pick(mc.f_91073_, mc.f_91074_, eye, end, mc.f_91077_);
        if (hit == null) return;

        InteractionResult result = mc.f_91072_.m_233732_(
                mc.f_91074_, InteractionHand.MAIN_HAND, hit);
        if (!result.m_19077_()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        if (result.m_19080_()) mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    public static BlockHitResult pick(Level level, Player player, Vec3 eye, Vec3 end,
                                      HitResult vanilla) {
        // Distances are squared; the default hit, when not a miss, caps the search, with 1.0E-7
        // added so a statue at the same distance still wins.
        double closest = eye.m_82557_(end);
        if (vanilla != null && vanilla.m_6662_() != HitResult.Type.MISS) {
            closest = Math.min(closest, eye.m_82557_(
                    vanilla.m_82450_()) + 1.0E-7);
        }
        BlockHitResult selected = null;
        // The scan box is the ray's bounds widened by 2 in x and z and extended 3 below, with
        // nothing added above.
        BlockPos first = BlockPos.m_274561_(
                Math.min(eye.f_82479_, end.f_82479_) - 2.0,
                Math.min(eye.f_82480_, end.f_82480_) - 3.0,
                Math.min(eye.f_82481_, end.f_82481_) - 2.0);
        BlockPos last = BlockPos.m_274561_(
                Math.max(eye.f_82479_, end.f_82479_) + 2.0,
                Math.max(eye.f_82480_, end.f_82480_),
                Math.max(eye.f_82481_, end.f_82481_) + 2.0);

        for (BlockPos pos : BlockPos.m_121940_(first, last)) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof StatueBlock block)
                    || block.role() != StatueRole.CAVALRY
                    || !player.canReach(pos, 1.5)) {
                continue;
            }
            // Ownership is stored on the lower half, so an upper-half hit looks one block down.
            BlockPos lower = state.m_61143_(StatueBlock.HALF) == DoubleBlockHalf.UPPER
                    ? pos.m_7495_() : pos;
            if (!(level.m_7702_(lower) instanceof StatueBlockEntity statue)
                    || !player.m_20148_().equals(statue.owner())) {
                continue;
            }

            BlockHitResult hidden = state.m_60651_(level, pos, CollisionContext.m_82750_(player))
                    .m_83220_(eye, end, pos);
            // Only hits strictly closer than the best so far replace it, so the first of two equal
            // hits is kept.
            if (hidden == null || eye.m_82557_(hidden.m_82450_()) >= closest) {
                continue;
            }
            closest = eye.m_82557_(hidden.m_82450_());
            // The returned hit sits at the block centre with the clipped face, is marked not
            // inside, and stays null when nothing qualifies.
            selected = new BlockHitResult(Vec3.m_82512_(pos),
                    hidden.m_82434_(), pos.m_7949_(), false);
        }
        return selected;
    }
}
