/*
 * In the "duel" mode, a player who passes allowed picks two mobs in turn, and
 * EntityDuelDebugService.start sets them on each other; other modes hand entity and block use to
 * TrialTool. DebugDuelSelection keeps the first pick in the stack tag. It is written with the
 * player's UUID, the dimension id and the game time, and read back with the same three, and the
 * second pick consumes it. With player.m_6144_() true, using the stick on a mob stops that mob's
 * duel, and using it on nothing clears the pending pick.
 */
package com.renvivel.goeticlegacy.common.item.debug;

import com.renvivel.goeticlegacy.common.entity.debug.EntityDuelDebugService;
import com.renvivel.goeticlegacy.common.trial.TrialTool;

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
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EntityDuelDebugStickItem extends Item {
    public EntityDuelDebugStickItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /**
     * The order of checks matters: mode dispatch, then the client early return, then permission,
     * then target validity. A first call stores the mob and returns CONSUME. A second call with a
     * different mob clears the stored pick before it checks that the first mob still exists, so a
     * missing or rejected pair means starting over. Example: pick zombie A, then skeleton B, and
     * start(A, B) runs with A as the first argument.
     */
    public InteractionResult select(ItemStack stack, Player player, Entity entity) {
        if (!TrialTool.mode(stack).equals("duel")) return TrialTool.entity(stack, player, entity);
        // On the client nothing changes; SUCCESS lets the use go through while the server side
        // does the work.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!allowed(player)) {
            message(player, "permission");
            return InteractionResult.FAIL;
        }
        if (!(entity instanceof Mob target) || !target.m_6084_() || target.m_213877_()) {
            message(player, "invalid");
            return InteractionResult.FAIL;
        }
        // The stop branch comes before the m_21525_ rejection, so that check never blocks stopping
        // a duel, and stopping also drops any pending pick.
        if (player.m_6144_()) {
            EntityDuelDebugService.stop(target);
            DebugDuelSelection.clear(stack.m_41783_());
            message(player, "stopped", target.m_5446_());
            return InteractionResult.CONSUME;
        }
        if (target.m_21525_()) {
            message(player, "invalid");
            return InteractionResult.FAIL;
        }
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The player UUID, dimension id and game time passed here are the same three that write
        // stores below; an empty result means there is no usable first pick.
        Optional<UUID> first = DebugDuelSelection.read(stack.m_41783_(), player.m_20148_(), level.m_46472_().m_135782_().toString(), level.m_46467_());
        if (first.isEmpty()) {
            DebugDuelSelection.write(stack.m_41784_(), target.m_20148_(), player.m_20148_(), level.m_46472_().m_135782_().toString(), level.m_46467_());
            message(player, "selected", target.m_5446_());
            return InteractionResult.CONSUME;
        }
        // Choosing the same mob twice fails but keeps the stored first pick, because clear runs
        // only after this check.
        if (first.get().equals(target.m_20148_())) {
            message(player, "same");
            return InteractionResult.FAIL;
        }
        // Clearing happens before the first mob is looked up, so both failure paths below also
        // discard the selection.
        DebugDuelSelection.clear(stack.m_41783_());
        // The first pick is resolved by UUID in this level only; if it is gone, not alive, removed
        // or not a Mob, the pair is abandoned.
        if (!(level.m_8791_(first.get()) instanceof Mob firstTarget) || !firstTarget.m_6084_() || firstTarget.m_213877_()) {
            message(player, "missing");
            return InteractionResult.FAIL;
        }
        if (!EntityDuelDebugService.start(firstTarget, target)) {
            message(player, "rejected");
            return InteractionResult.FAIL;
        }
        message(player, "started", firstTarget.m_5446_(), target.m_5446_());
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!TrialTool.mode(stack).equals("duel")) return InteractionResultHolder.m_19098_(stack);
        if (!player.m_6144_()) return InteractionResultHolder.m_19098_(stack);
        if (!level.f_46443_) {
            if (!allowed(player)) return InteractionResultHolder.m_19100_(stack);
            DebugDuelSelection.clear(stack.m_41783_());
            message(player, "cleared");
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return TrialTool.block(context);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.f_46443_ && entity instanceof Player player) {
            TrialTool.ensureId(stack);
            DebugDuelSelection.read(stack.m_41783_(), player.m_20148_(), level.m_46472_().m_135782_().toString(), level.m_46467_());
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.goeticlegacy.entity_duel_debug_stick.usage").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.goeticlegacy.entity_duel_debug_stick.stop").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.goeticlegacy.entity_duel_debug_stick.clear").m_130940_(ChatFormatting.DARK_GRAY));
        String mode = TrialTool.mode(stack);
        // The display name is taken from NAMES at the index of the mode in MODES, so the two lists
        // must stay aligned and the mode must be one of MODES.
        tooltip.add(Component.m_237113_("\u5de5\u5177\u6a21\u5f0f\uff1a" + TrialTool.NAMES.get(TrialTool.MODES.indexOf(mode))).m_130940_(ChatFormatting.GRAY));
    }

    private static boolean allowed(Player player) {
        // Permission passes on either the abilities flag or m_20310_(2).
        return player.m_150110_().f_35937_ || player.m_20310_(2);
    }

    private static void message(Player player, String key, Object... args) {
        // Every message is a translation key under debug.goeticlegacy.duel., and keys such as
        // "started" receive the mob names as arguments.
        player.m_5661_(Component.m_237110_("debug.goeticlegacy.duel." + key, args), false);
    }
}
