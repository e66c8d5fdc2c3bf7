/*
 * Base class for the three jade curios. curioTick runs only on Player wearers, and only when
 * player.f_19797_ is a multiple of the configured interval. It then asks JadeAttunement whether
 * this item's kind wins the worn-set priority and calls the subclass's sync if so, clear if not;
 * onUnequip calls clear. Subclasses supply kind, sync and clear. The static helpers build tooltip
 * lines, and appendExclusiveFooter colours two footer lines by the same isActive check. Both hooks
 * return early when player.m_9236_().f_46443_ is true.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * 翡翠系护符的公共基类：
 * <p>
 * - 提供同槽互斥逻辑（同时只有1颗翡翠生效，互斥规则：聚合 > 光明 > 暗影；空槽不触发）
 * <p>
 * - 统一工具方法（颜色、百分比、数字、净空、Shift 提示等）
 * <p>
 * - 统一「互斥状态」底部描述（金=已生效；暗红=未生效）
 */
public abstract class AbstractJadeItem extends Item implements ICurioItem {
    protected AbstractJadeItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    /**
     * Identifies this item to JadeAttunement.isActive, where the fixed priority CONFLUENT > LUMEN
     * > UMBRA decides which worn jade gets to sync.
     */
    protected abstract JadeAttunement.Kind kind();

    /**
     * Reached from curioTick only when this kind is the active one, so it runs once per interval
     * while the jade wins the priority.
     */
    protected abstract void sync(Player player);

    /**
     * Reached from curioTick when another worn kind outranks this one (or none resolves to it),
     * and from onUnequip.
     */
    protected abstract void clear(Player player);

    /**
     * 使用物品装备时允许放入
     *
     * @param slotContext 上下文
     * @param stack       物品
     * @return 是否允许
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /**
     * 佩戴时的tick，用于同步数据
     *
     * @param slotContext 上下文
     * @param stack       物品
     */
    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        LivingEntity wearer = slotContext.entity();
        if (!(wearer instanceof Player player)) {
            return;
        }
        // The same player.m_9236_().f_46443_ guard appears in onUnequip, so sync and clear run
        // only when it is false.
        if (player.m_9236_().f_46443_) {
            return;
        }

        // The interval must be positive. With 20, only f_19797_ values 0, 20, 40 and so on pass;
        // with 0 the modulo throws ArithmeticException.
        int interval = Config.JADE_ATTUNEMENT.syncIntervalTicks.get();
        if (player.f_19797_ % interval != 0) {
            return;
        }

        // A lower-priority jade worn beside a higher one lands here every interval and keeps
        // calling its own clear.
        if (!JadeAttunement.isActive(player, kind())) {
            clear(player);
        } else {
            sync(player);
        }
    }

    /**
     * 脱下时清理数据
     *
     * @param slotContext 上下文
     * @param newStack    新物品
     * @param stack       物品
     */
    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (!(slotContext.entity() instanceof Player player) ||
                player.m_9236_().f_46443_) {
            return;
        }
        // Runs whether or not this kind was active at the time.
        clear(player);
    }

    // ==================== tooltip 工具方法 ====================
    protected static Component gold(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
    }

    protected static void voidLine(List<Component> tooltip) {
        tooltip.add(Component.m_237119_());
    }

    /**
     * Expects a value already in percent units: 12.36 becomes "12.4%". String.format uses the
     * default locale, so the decimal separator follows it.
     */
    protected static String percent(double value) {
        return String.format("%.1f", value) + "%";
    }

    protected static String amount(double value) {
        return String.format("%.1f", value);
    }

    /**
     * The dist check comes first, so ClientDistUtil is reached only on a client dist; elsewhere
     * this returns false.
     */
    protected static boolean hasShiftDown() {
        return FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
    }

    /**
     * 统一底部展示：
     * <p>
     * - 互斥状态：金=已生效；暗红=未生效（无客户端玩家时视为未生效）
     */
    protected void appendExclusiveFooter(List<Component> tooltip, @Nullable Player player) {
        // A null player (no client player) gives DARK_RED. Otherwise GOLD is used only if this
        // kind wins the priority, not merely if it is worn.
        ChatFormatting status = player != null && JadeAttunement.isActive(player, kind())
                ? ChatFormatting.GOLD
                : ChatFormatting.DARK_RED;
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.exclusive1").m_130940_(status));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.exclusive2").m_130940_(status));
    }

    protected static void appendShiftHint(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.holdShift"));
    }

    @Nullable
    protected static Player getClientPlayerOrNull() {
        // Returning null off the client dist lets tooltip code treat that case exactly like having
        // no player.
        if (!FMLEnvironment.dist.isClient()) {
            return null;
        }
        return ClientDistUtil.getClientPlayer();
    }
}
