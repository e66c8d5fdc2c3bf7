/*
 * Right-click handling for the golden coin. It does nothing unless the hand holds exactly one
 * coin. On the server, owner.m_6144_() picks the path: true spawns a ThrownGoldenDice through
 * launchCoin, false sends a PacketGoldenDiceRoll with a random face and a copy of the coin. Both
 * paths then set a value of 8 or 34 through m_36335_ and record a stat. The tooltip adds two fixed
 * translated lines.
 */
package com.renvivel.goeticlegacy.common.dice;

import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceRoll;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class GoldenCoinItem extends Item {
    public GoldenCoinItem() {
        super(new Properties().m_41487_(64));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.golden_coin.flip")
                .m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.golden_coin.throw")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // This guard runs on both sides, so the client fails in the same cases as the server.
        if (!held.m_150930_(this) || player.m_5833_() || player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(held);
        }

        // Only a count of exactly one can proceed. Larger stacks are refused, and the message is
        // sent only when this runs on the server.
        if (held.m_41613_() != 1) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_5661_(Component.m_237115_("message.goeticlegacy.golden_coin.single"), true);
            }
            return InteractionResultHolder.m_19100_(held);
        }

        // A client-side player skips this block and only reaches the return below, so only the
        // server spawns entities or sends packets.
        if (player instanceof ServerPlayer owner) {
            if (owner.m_6144_()) {
                ThrownGoldenDice coin = ModEntities.THROWN_GOLDEN_DICE.get().m_20615_(level);
                if (coin == null) return InteractionResultHolder.m_19100_(held);

                // The same flag decides whether the thrown coin can be recovered and whether the
                // held coin is used up below.
                boolean recoverable = !owner.m_150110_().f_35937_;
                coin.launchCoin(owner, held, recoverable);
                // If the space check or the spawn fails, the method fails before m_41774_, so
                // nothing is used up.
                if (!level.m_45756_(coin, coin.m_20191_()) || !level.m_7967_(coin)) {
                    return InteractionResultHolder.m_19100_(held);
                }
                if (recoverable) held.m_41774_(1);
            } else {
                // KIND_ID marks this roll as a coin, and the face is 1 plus
                // m_188503_(COIN.sides()), drawn here on the server.
                new PacketGoldenDiceRoll(
                        level.m_46472_().m_135782_(), owner.m_20148_(), UUID.randomUUID(), hand,
                        owner.m_150109_().f_35977_, level.m_46467_(), GoldenCoinFlip.KIND_ID,
                        1 + owner.m_217043_().m_188503_(GoldenRoll.Die.COIN.sides()), held.m_255036_(1)
                ).sendHeld(owner);
            }
            // m_6144_ is read again here, so a throw sets 8 and a flip sets 34.
            owner.m_36335_().m_41524_(this, owner.m_6144_() ? 8 : 34);
            owner.m_36246_(Stats.f_12982_.m_12902_(this));
        }

        // The result depends only on m_6144_, and its second argument is level.f_46443_, so both
        // sides return the same kind of holder.
        return player.m_6144_()
                ? InteractionResultHolder.m_19092_(held, level.f_46443_)
                : InteractionResultHolder.m_19096_(held);
    }
}
