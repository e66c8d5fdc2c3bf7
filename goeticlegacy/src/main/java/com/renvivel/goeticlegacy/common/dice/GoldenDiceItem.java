/*
 * Right-click and tooltip behaviour for one golden die, with its DiceKind fixed at construction.
 * All of the right-click work is on the server. When player.m_6144_() is true, a ThrownGoldenDice
 * is spawned through launch and the held stack loses one unless f_35937_ is set. Otherwise a
 * PacketGoldenDiceRoll carrying the kind's ordinal and a random result is sent to the
 * ServerPlayer. doesSneakBypassUse lets most kinds pass a m_6144_ use through to a
 * DarkAltarBlockEntity.
 */
package com.renvivel.goeticlegacy.common.dice;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceRoll;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public final class GoldenDiceItem extends Item {
    /**
     * Sets the sides used for a roll, and its ordinal identifies the die in the roll packet, so
     * reordering DiceKind changes the ids that are sent.
     */
    private final DiceKind kind;

    public GoldenDiceItem(DiceKind kind) {
        super(new Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON));
        this.kind = kind;
    }

    public DiceKind kind() { return kind; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.golden_dice.roll")
                .m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.golden_dice.throw")
                .m_130940_(ChatFormatting.DARK_PURPLE));
        // The doom line is shown only when doom is positive and the kind is neither D00 nor
        // D20_VARIANT_1, after an empty m_237119_ line.
        int doom = GoldenDiceStacks.doom(stack);
        if (doom > 0 && kind != DiceKind.D00 && kind != DiceKind.D20_VARIANT_1) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.golden_dice.doom", doom)
                    .m_130940_(ChatFormatting.RED));
        }
    }

    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        // D20_VARIANT_1 never returns true here, and the other kinds return true only when the
        // block entity at pos is a DarkAltarBlockEntity.
        return kind != DiceKind.D20_VARIANT_1 && level.m_7702_(pos) instanceof DarkAltarBlockEntity;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The client skips straight to the return, so the spawn, the packet, the m_41774_ call and
        // the stat happen only on the server.
        if (!level.f_46443_) {
            if (!held.m_150930_(this) || player.m_5833_() || player.m_36335_().m_41519_(this)) {
                return InteractionResultHolder.m_19100_(held);
            }

            if (player.m_6144_()) {
                ThrownGoldenDice die = ModEntities.THROWN_GOLDEN_DICE.get().m_20615_(level);
                if (die == null) return InteractionResultHolder.m_19100_(held);
                // The entity gets a one-item copy of the held stack. The last argument is true
                // exactly when the held die is used up below.
                die.launch(player, held.m_255036_(1), kind, !player.m_150110_().f_35937_);
                // If the space check or the spawn fails, the method fails before m_41774_, so the
                // die stays in hand.
                if (!level.m_45756_(die, die.m_20191_()) || !level.m_7967_(die)) {
                    return InteractionResultHolder.m_19100_(held);
                }
                if (!player.m_150110_().f_35937_) held.m_41774_(1);
            } else {
                // Unlike the coin, this path has no count check. A roll needs a ServerPlayer to
                // send the receipt to, so other players fail.
                if (!(player instanceof ServerPlayer owner)) return InteractionResultHolder.m_19100_(held);
                // The result is 1 plus m_188503_(kind.sides()), and kind.ordinal() identifies the
                // die. Each receipt gets a fresh random UUID.
                PacketGoldenDiceRoll receipt = new PacketGoldenDiceRoll(level.m_46472_().m_135782_(),
                        player.m_20148_(), UUID.randomUUID(), hand, player.m_150109_().f_35977_,
                        level.m_46467_(), kind.ordinal(), 1 + player.m_217043_().m_188503_(kind.sides()),
                        held.m_255036_(1));
                receipt.sendHeld(owner);
            }

            // m_6144_ is read again after the branch, so a throw sets 8 and a roll sets 34.
            int cooldown = player.m_6144_() ? 8 : 34;
            player.m_36335_().m_41524_(this, cooldown);
            player.m_36246_(Stats.f_12982_.m_12902_(this));
        }

        // Both sides compute the result from m_6144_ and level.f_46443_, so client and server
        // return the same kind of holder.
        return player.m_6144_()
                ? InteractionResultHolder.m_19092_(held, level.f_46443_)
                : InteractionResultHolder.m_19096_(held);
    }
}
