/*
 * Single epic item that stores an integer soul buffer in the stack tag under "SoulBuffer" and
 * shows it as a blue bar and tooltip lines. The capacity comes from NeroticLanternPassiveHandler
 * for the client player when one is returned, and otherwise from the configured buffer capacity.
 * The tooltip also shows the configured low and high thresholds as whole percentages.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.event.passive.NeroticLanternPassiveHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SoulPhylacteryItem extends Item {
    public SoulPhylacteryItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar stays hidden while the buffer is zero or negative, including a stack with no
        // tag.
        return getBuffer(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int capacity = getCurrentBufferCapacity();
        int buffer = getBuffer(stack);
        // Scales the buffer to a width from 0 to 13; for example, 50 of 200 gives round(650 / 200)
        // = round(3.25) = 3. A capacity of zero or less yields 0, so the division never runs.
        return capacity <= 0 ? 0 : Math.round((buffer * 13.0F) / capacity);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0x4488FF;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        int buffer = getBuffer(stack);
        int capacity = getCurrentBufferCapacity();
        double low = Config.read(Config.LANTERN_SOULS.bufferThresholdLow);
        double high = Config.read(Config.LANTERN_SOULS.bufferThresholdHigh);
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.soul_energy",
                Component.m_237113_(String.valueOf(buffer)).m_130940_(ChatFormatting.GOLD),
                Component.m_237113_(String.valueOf(capacity)).m_130940_(ChatFormatting.GOLD)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.low_threshold",
                Component.m_237113_(percent(low)).m_130940_(ChatFormatting.GOLD)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.high_threshold",
                Component.m_237113_(percent(high)).m_130940_(ChatFormatting.GOLD)));
    }

    private static int getBuffer(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag counts as an empty buffer.
        return tag == null ? 0 : tag.m_128451_("SoulBuffer");
    }

    private static int getCurrentBufferCapacity() {
        // Falls back to the config value whenever no client player is returned.
        Player player = ClientDistUtil.getClientPlayer();
        if (player != null) {
            return NeroticLanternPassiveHandler.getBufferCapacity(player);
        }
        return Config.read(Config.LANTERN_SOULS.bufferCapacity);
    }

    private static String percent(double ratio) {
        // Truncates toward zero, so a ratio of 0.255 shows as "25%".
        return (int) (ratio * 100.0) + "%";
    }
}
