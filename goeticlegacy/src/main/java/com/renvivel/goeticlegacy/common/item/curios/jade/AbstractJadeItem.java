/*
 * Base for single-stack Jade curio items. On the server, every 20 ticks of a wearing player, it
 * applies the subclass's bonuses through sync if JadeAttunement reports this kind active, or
 * removes them through clear otherwise. Unequipping also calls clear. Subclasses supply kind, sync
 * and clear. The static helpers format tooltip text and read client-only state, returning null or
 * false on a dedicated server.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;
import java.util.function.DoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Shared base for Jade curios. Subclasses define attunement identity, live bonus sync, and tooltip copy.
 */
public abstract class AbstractJadeItem extends Item implements ICurioItem {

    /**
     * Period counted on the player's own tick count. For example, ticks 40 and 60 run the check,
     * and ticks 41 to 59 skip it.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;

    protected AbstractJadeItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    protected abstract JadeAttunement.Kind kind();

    /**
     * Apply this Jade's current stat influence to owned servants and self attributes.
     */
    protected abstract void sync(Player player);

    /**
     * Remove transient modifiers and servant-side temporary values when Jade is inactive or unequipped.
     */
    protected abstract void clear(Player player);

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Only players are handled, and only on the server. Any other wearer gets no effect.
        if (!(slotContext.entity() instanceof Player player) || player.m_9236_().f_46443_) return;
        if (player.f_19797_ % SYNC_INTERVAL_TICKS != 0) return;
        // An inactive Jade is cleared at every interval, not just once, so stale bonuses are
        // removed within 20 ticks.
        if (!JadeAttunement.isActive(player, kind())) {
            clear(player);
            return;
        }
        sync(player);
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (slotContext.entity() instanceof Player player && !player.m_9236_().f_46443_) {
            clear(player);
        }
    }

    protected static net.minecraft.network.chat.Component gold(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
    }

    protected static void voidLine(List<Component> tooltip) {
        tooltip.add(Component.m_237119_());
    }

    protected static String percent(double value) {
        // One decimal place. For example, 12.345 becomes "12.3%".
        return String.format("%.1f", value) + "%";
    }

    protected static String amount(double value) {
        return String.format("%.1f", value);
    }

    protected static String signed(double value, DoubleFunction<String> formatter) {
        // Only positive values get a "+". Negatives keep the formatter's minus and zero gets no
        // sign, so signed(2.5, amount) gives "+2.5" and signed(-1, amount) gives "-1.0".
        return (value > 0 ? "+" : "") + formatter.apply(value);
    }

    protected static boolean hasShiftDown() {
        // The dist check comes first so ClientDistUtil is never reached on a dedicated server.
        return FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
    }

    protected void appendExclusiveFooter(List<Component> tooltip, @Nullable Player player) {
        // Gold when the given player has this kind active. Dark red otherwise, including when
        // player is null.
        ChatFormatting format = player != null && JadeAttunement.isActive(player, kind()) ? ChatFormatting.GOLD : ChatFormatting.DARK_RED;
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.exclusive1").m_130940_(format));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.exclusive2").m_130940_(format));
    }

    protected static void appendShiftHint(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.holdShift"));
    }

    @Nullable
    protected static Player getClientPlayerOrNull() {
        // A dedicated server has no client player, so it returns null.
        if (!FMLEnvironment.dist.isClient()) return null;
        return ClientDistUtil.getClientPlayer();
    }
}
