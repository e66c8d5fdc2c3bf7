/*
 * Lets a permitted player pair two mobs for a debug duel with two clicks: select stores the first
 * mob's UUID in the stack's tag through DebugDuelSelection, then a second, different mob triggers
 * a fresh UUID lookup of the first and a call to EntityDuelDebugService.start. With m_6144_ true,
 * clicking a mob stops its duel, and m_7203_ clears the selection without a target. The selection
 * is bound to the player, the dimension and the game time, so m_6883_ reads it for player holders
 * and lets stale entries drop.
 */
package com.renvivel.goeticlegacy.common.item.debug;

import com.renvivel.goeticlegacy.common.entity.debug.EntityDuelDebugService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EntityDuelDebugStickItem extends Item {
    public EntityDuelDebugStickItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean m_5812_(final ItemStack stack) {
        return true;
    }

    /**
     * Each failing check sends one message key and returns FAIL, while selecting, pairing and
     * stopping return CONSUME.
     */
    public InteractionResult select(
            final ItemStack stack,
            final Player player,
            final Entity entity) {
        // With f_46443_ set on the player's level, this returns SUCCESS without reading or writing
        // the tag, and the ServerLevel cast further down is reached only past this return.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!allowed(player)) {
            message(player, "permission");
            return InteractionResult.FAIL;
        }
        // This check comes before the m_6144_ branch, so stopping also needs a Mob that passes
        // m_6084_ and fails m_213877_, while the m_21525_ test below applies only to selecting.
        if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()) {
            message(player, "invalid");
            return InteractionResult.FAIL;
        }
        if (player.m_6144_()) {
            EntityDuelDebugService.stop(mob);
            // clear and read accept a null tag, so the m_41783_ result is passed directly, and
            // only write gets m_41784_.
            DebugDuelSelection.clear(stack.m_41783_());
            message(player, "stopped", mob.m_5446_());
            return InteractionResult.CONSUME;
        }
        if (mob.m_21525_()) {
            message(player, "invalid");
            return InteractionResult.FAIL;
        }
        ServerLevel level = (ServerLevel) player.m_9236_();
        // A selection from another player or another dimension, or one older than its lifetime, is
        // dropped here, which makes this click a fresh selection.
        Optional<UUID> selected = DebugDuelSelection.read(
                stack.m_41783_(),
                player.m_20148_(),
                level.m_46472_().m_135782_().toString(),
                level.m_46467_());
        if (selected.isEmpty()) {
            DebugDuelSelection.write(
                    stack.m_41784_(),
                    mob.m_20148_(),
                    player.m_20148_(),
                    level.m_46472_().m_135782_().toString(),
                    level.m_46467_());
            message(player, "selected", mob.m_5446_());
            return InteractionResult.CONSUME;
        }
        // Because clear has not run yet, clicking the selected mob again keeps the selection.
        if (selected.get().equals(mob.m_20148_())) {
            message(player, "same");
            return InteractionResult.FAIL;
        }
        // The selection is cleared before the lookup and the start call, so a missing first mob or
        // a rejected duel still leaves the stick empty for a new pair.
        DebugDuelSelection.clear(stack.m_41783_());
        if (!(level.m_8791_(selected.get()) instanceof Mob first)
                || !first.m_6084_()
                || first.m_213877_()) {
            message(player, "missing");
            return InteractionResult.FAIL;
        }
        if (!EntityDuelDebugService.start(first, mob)) {
            message(player, "rejected");
            return InteractionResult.FAIL;
        }
        message(player, "started", first.m_5446_(), mob.m_5446_());
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            final Level level,
            final Player player,
            final InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!player.m_6144_()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!level.f_46443_) {
            if (!allowed(player)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            DebugDuelSelection.clear(stack.m_41783_());
            message(player, "cleared");
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_6883_(
            final ItemStack stack,
            final Level level,
            final Entity entity,
            final int slot,
            final boolean selected) {
        if (!level.f_46443_ && entity instanceof Player player) {
            // Reading drops an expired or mismatched selection.
            DebugDuelSelection.read(
                    stack.m_41783_(),
                    player.m_20148_(),
                    level.m_46472_().m_135782_().toString(),
                    level.m_46467_());
        }
    }

    @Override
    public void m_7373_(
            final ItemStack stack,
            final @Nullable Level level,
            final List<Component> lines,
            final TooltipFlag flag) {
        lines.add(Component.m_237115_("item.goeticlegacy.entity_duel_debug_stick.usage")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("item.goeticlegacy.entity_duel_debug_stick.stop")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("item.goeticlegacy.entity_duel_debug_stick.clear")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static boolean allowed(final Player player) {
        // Either condition grants use, and a refusal in m_7203_ returns m_19100_ without sending a
        // message.
        return player.m_150110_().f_35937_ || player.m_20310_(2);
    }

    private static void message(final Player player, final String key, final Object... args) {
        // A key such as "started" becomes "debug.goeticlegacy.duel.started", with args passed as
        // its arguments.
        player.m_5661_(
                Component.m_237110_("debug.goeticlegacy.duel." + key, args),
                false);
    }
}
