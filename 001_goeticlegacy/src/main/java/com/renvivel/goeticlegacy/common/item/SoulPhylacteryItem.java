/*
 * Item whose stack carries a soul energy buffer as an int under the SoulBuffer tag. Its methods
 * read that buffer and scale it against a capacity. The capacity comes from
 * NeroticLanternPassiveHandler for the client player, or from the configured base capacity when
 * there is no client player. The tooltip lists buffer and capacity, plus the lantern's low and
 * high thresholds from Config as whole percentages.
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
            .m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only for a positive buffer. A stack with no tag reads as 0, so it reports false.
        return getBuffer(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int capacity = getCurrentBufferCapacity();
        // A zero or negative capacity returns 0 before the division below, so it never divides by
        // zero.
        if (capacity <= 0) return 0;
        // Scales the buffer into 0..13 with rounding. For example, 500 of 1000 gives round(6.5) =
        // 7. A buffer above capacity gives more than 13.
        return Math.round(getBuffer(stack) * 13.0F / (float) capacity);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Fixed colour value, the same for every stack.
        return 0x4488FF;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        // Shows the buffer over the capacity, both in gold. The capacity uses the same
        // player-dependent lookup as the scaled value above.
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.soul_energy", Component.m_237113_(String.valueOf(getBuffer(stack))).m_130940_(ChatFormatting.GOLD), Component.m_237113_(String.valueOf(getCurrentBufferCapacity())).m_130940_(ChatFormatting.GOLD)));
        // The thresholds are config fractions run through percent, so 0.25 shows as 25%.
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.low_threshold", Component.m_237113_(percent(Config.NEROTIC_LANTERN.bufferThresholdLow.get())).m_130940_(ChatFormatting.GOLD)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.high_threshold", Component.m_237113_(percent(Config.NEROTIC_LANTERN.bufferThresholdHigh.get())).m_130940_(ChatFormatting.GOLD)));
    }

    private static int getBuffer(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without any tag counts as an empty buffer.
        return tag == null ? 0 : tag.m_128451_("SoulBuffer");
    }

    private static int getCurrentBufferCapacity() {
        // Prefers the capacity computed for the client player. When ClientDistUtil gives no
        // player, the configured bufferCapacity is used unchanged.
        Player player = ClientDistUtil.getClientPlayer();
        return player != null
            ? NeroticLanternPassiveHandler.getBufferCapacity(player)
            : Config.NEROTIC_LANTERN.bufferCapacity.get();
    }

    private static String percent(double value) {
        // Truncates instead of rounding. For example, 0.255 gives 25.5, which becomes 25%, and 1.5
        // gives 150%.
        return ((int) (value * 100.0D)) + "%";
    }
}
