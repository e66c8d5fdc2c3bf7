/*
 * Turns the item into a debug tool whose "duel" mode pairs two mobs into a fight through
 * EntityDuelDebugService, while every other mode is handed to TrialTool. The first mob picked is
 * stored in the stack's tag by DebugDuelSelection, along with the player's UUID, dimension id and
 * game time. A second pick reads it back, clears it and asks the service to start the duel.
 * Sneak-clicking a mob stops its duel, and sneak-using the item in the air wipes a pending pick.
 * Duel actions run on the server and need creative instabuild or permission level 2.
 */
package com.renvivel.goeticlegacy.common.item.debug;

import com.renvivel.goeticlegacy.common.entity.debug.EntityDuelDebugService;
import com.renvivel.goeticlegacy.common.trial.TrialTool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
        // Always returns true, so the stack always renders with the enchantment glint.
        return true;
    }

    /**
     * Handles a click on an entity. Each state change returns CONSUME, and each rejection returns
     * FAIL with a chat message.
     */
    public InteractionResult select(ItemStack stack, Player player, Entity entity) {
        if (!TrialTool.mode(stack).equals("duel"))
            return TrialTool.entity(stack, player, entity);
        // On the client no checks run and SUCCESS is reported, because the server pass below
        // decides the real outcome.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!allowed(player)) {
            message(player, "permission");
            return InteractionResult.FAIL;
        }
        // Only live, non-removed Mob instances qualify, so players and other non-Mob entities get
        // "invalid".
        if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()) {
            message(player, "invalid");
            return InteractionResult.FAIL;
        }
        // Sneaking stops the clicked mob's duel and drops any pending pick. This works even on a
        // mob without AI, because the no-AI check comes later.
        if (player.m_6144_()) {
            EntityDuelDebugService.stop(mob);
            DebugDuelSelection.clear(stack.m_41783_());
            message(player, "stopped", mob.m_5446_());
            return InteractionResult.CONSUME;
        }
        // Mobs with AI disabled can be neither picked nor paired.
        if (mob.m_21525_()) {
            message(player, "invalid");
            return InteractionResult.FAIL;
        }
        ServerLevel level = (ServerLevel) player.m_9236_();
        // getTag may give null on a fresh stack, whereas the write below uses getOrCreateTag, so a
        // first pick always has a tag to land in.
        var selected = DebugDuelSelection.read(stack.m_41783_(), player.m_20148_(),
                level.m_46472_().m_135782_().toString(), level.m_46467_());
        // With no pending pick, this mob becomes the first half of the pair.
        if (selected.isEmpty()) {
            DebugDuelSelection.write(stack.m_41784_(), mob.m_20148_(), player.m_20148_(),
                    level.m_46472_().m_135782_().toString(), level.m_46467_());
            message(player, "selected", mob.m_5446_());
            return InteractionResult.CONSUME;
        }
        // Clicking the same mob twice is refused and leaves the pick stored.
        if (selected.get().equals(mob.m_20148_())) {
            message(player, "same");
            return InteractionResult.FAIL;
        }
        // The pick is cleared before the first mob is looked up, so a missing, dead or rejected
        // first pick never lingers and the next click starts a new pair.
        DebugDuelSelection.clear(stack.m_41783_());
        // The first pick is searched for by UUID in this ServerLevel only, so a mob that is
        // elsewhere or not loaded reports "missing".
        if (level.m_8791_(selected.get()) instanceof Mob first
                && first.m_6084_() && !first.m_213877_()) {
            // If start returns false, the service refused the pair, and it is reported as
            // "rejected".
            if (EntityDuelDebugService.start(first, mob)) {
                message(player, "started", first.m_5446_(), mob.m_5446_());
                return InteractionResult.CONSUME;
            }
            message(player, "rejected");
            return InteractionResult.FAIL;
        }
        message(player, "missing");
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!TrialTool.mode(stack).equals("duel"))
            return InteractionResultHolder.m_19098_(stack);
        if (player.m_6144_()) {
            if (!level.f_46443_) {
                // A player without permission gets a fail result with no message, unlike in
                // select.
                if (!allowed(player)) return InteractionResultHolder.m_19100_(stack);
                DebugDuelSelection.clear(stack.m_41783_());
                message(player, "cleared");
            }
            // Returns sidedSuccess with the client flag, so both sides report the use as a
            // success.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Block clicks go to TrialTool in every mode, duel included.
        return TrialTool.block(context);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // On the server, each tick the stack sits in a player's inventory, it gets its id ensured
        // and its pick read against the holder. The read result is unused, so only what read does
        // to the tag matters here.
        if (!level.f_46443_ && entity instanceof Player player) {
            TrialTool.ensureId(stack);
            DebugDuelSelection.read(stack.m_41783_(), player.m_20148_(),
                    level.m_46472_().m_135782_().toString(), level.m_46467_());
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
            TooltipFlag flag) {
        String mode = TrialTool.mode(stack);
        int idx = TrialTool.MODES.indexOf(mode);
        // A mode missing from TrialTool.MODES is shown by its raw string.
        String name = idx >= 0 ? TrialTool.NAMES.get(idx) : mode;
        BlockPos bound = TrialTool.boundPos(stack);
        // Modes other than duel and bind need a bound position. Without one, the tooltip shows
        // only the mode line and a dark red warning.
        boolean needs_bind = !mode.equals("duel")
                && !mode.equals("bind");

        if (mode.equals("duel")) {
            lines.add(darkPurple("正处于 ").m_7220_(gold(name)));
            lines.add(darkPurple("手持 ").m_7220_(gold("右键"))
                    .m_7220_(darkPurple(" 依次选定两只生物交战")));
            lines.add(darkPurple("潜行 ").m_7220_(gold("右键"))
                    .m_7220_(darkPurple(" 生物停战，空挥清除")));
        } else if (needs_bind && bound == null) {
            lines.add(darkPurple("正处于 ").m_7220_(gold(name)));
            lines.add(Component.m_237113_("尚未锚定任何试炼刷怪笼")
                    .m_130940_(ChatFormatting.DARK_RED));
        } else {
            MutableComponent head = darkPurple("正处于 ").m_7220_(gold(name));
            if (bound != null) {
                // Appends the bound position in short x, y, z form.
                head.m_7220_(darkPurple("，已锚定 ")).m_7220_(gold(bound.m_123344_()));
            }
            lines.add(head);
            switch (mode) {
                case "bind" -> lines.add(darkPurple("对着试炼核心 ").m_7220_(gold("右键"))
                        .m_7220_(darkPurple(" 即可锚定")));
                case "arena" -> {
                    lines.add(darkPurple("手持 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 启停编辑，")).m_7220_(gold("滚轮"))
                            .m_7220_(darkPurple(" 推拉六面")));
                    lines.add(darkPurple("按住 ").m_7220_(gold("Shift"))
                            .m_7220_(darkPurple(" 滚轮可整体平移方框")));
                }
                case "trigger" -> {
                    lines.add(darkPurple("手持 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 启停编辑，")).m_7220_(gold("滚轮"))
                            .m_7220_(darkPurple(" 推拉触发区")));
                    lines.add(darkPurple("按住 ").m_7220_(gold("Shift"))
                            .m_7220_(darkPurple(" 滚轮可整体平移方框")));
                }
                case "spawn" -> {
                    lines.add(darkPurple("对着地面 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 标记新的刷怪点")));
                    lines.add(darkPurple("潜行 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 已有黄框即可移除")));
                }
                case "capture" -> {
                    lines.add(darkPurple("对着生物 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 精简录入模板")));
                    lines.add(darkPurple("潜行 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 可保留完整 NBT")));
                }
                case "reward" ->
                    lines.add(darkPurple("对着地面 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 设定奖励落点")));
                case "altar" ->
                    lines.add(darkPurple("对着方块 ").m_7220_(gold("右键"))
                            .m_7220_(darkPurple(" 设为远端祭坛")));
                // Unknown modes add no instruction lines.
                default -> { }
            }
        }

        lines.add(Component.m_237119_());
        lines.add(darkPurple("按住 ")
                .m_7220_(Component.m_237117_("key.goeticlegacy.tool_radial")
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(darkPurple(" 打开模式轮盘")));
        // The config-key hint appears only outside duel mode, and only when a position is bound or
        // the mode is bind.
        if (!mode.equals("duel") && (bound != null || mode.equals("bind"))) {
            lines.add(darkPurple("按下 ")
                    .m_7220_(Component.m_237117_("key.goeticlegacy.tool_menu")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_7220_(darkPurple(" 打开试炼配置")));
        }
    }

    private static MutableComponent darkPurple(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.DARK_PURPLE);
    }

    private static MutableComponent gold(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
    }

    private static boolean allowed(Player player) {
        // Either the creative instabuild ability or permission level 2 grants access.
        return player.m_150110_().f_35937_ || player.m_20310_(2);
    }

    private static void message(Player player, String key, Object... args) {
        // The key gets a prefix, so "stopped" becomes "debug.goeticlegacy.duel.stopped", and args
        // fill its placeholders. Passing false sends the message to chat rather than the action
        // bar.
        player.m_5661_(Component.m_237110_(
                "debug.goeticlegacy.duel." + key, args), false);
    }
}
