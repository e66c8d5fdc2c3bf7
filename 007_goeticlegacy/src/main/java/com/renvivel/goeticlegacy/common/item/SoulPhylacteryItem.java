/*
 * Shows, for a single-item epic-rarity item, a soul energy count stored as the "SoulBuffer" NBT
 * integer, which this class only reads and never writes. getBuffer reads the count and
 * getCurrentBufferCapacity picks the capacity to compare it against. The overrides turn that pair
 * into a visibility flag, a fill value scaled to 13, a fixed colour and tooltip lines, and the
 * tooltip also prints the low and high thresholds from Config as whole percentages.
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
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class SoulPhylacteryItem extends Item {
    public SoulPhylacteryItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only while the stored buffer is above zero, so an untagged or empty stack returns
        // false.
        return getBuffer(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int capacity = getCurrentBufferCapacity(true);
        // A capacity of zero or below returns 0 instead of being divided by.
        if (capacity <= 0) return 0;
        // Scales the buffer to thirteenths of the capacity, rounding half up: 50 of 100 gives 6.5,
        // which rounds to 7.
        return Math.round((float) getBuffer(stack) * 13.0F / (float) capacity);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0x4488FF;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // A null level, or one with f_46443_ set, lets the capacity come from the client player;
        // otherwise the config capacity is printed.
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.soul_energy", Component.m_237113_(String.valueOf(getBuffer(stack))).m_130940_(ChatFormatting.GOLD), Component.m_237113_(String.valueOf(getCurrentBufferCapacity(level == null || level.f_46443_))).m_130940_(ChatFormatting.GOLD)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.low_threshold", Component.m_237113_(percent(Config.read(Config.LANTERN_SOULS.bufferThresholdLow))).m_130940_(ChatFormatting.GOLD)));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.soul_phylactery.high_threshold", Component.m_237113_(percent(Config.read(Config.LANTERN_SOULS.bufferThresholdHigh))).m_130940_(ChatFormatting.GOLD)));
    }

    private static int getBuffer(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag at all counts as an empty buffer.
        return tag == null ? 0 : tag.m_128451_("SoulBuffer");
    }

    private static int getCurrentBufferCapacity(boolean allowClientProjection) {
        // The player is only looked up on the client distribution when projection is allowed; if
        // the lookup yields null, the config capacity is used instead.
        Player player = allowClientProjection && FMLEnvironment.dist.isClient() ? ClientDistUtil.getClientPlayerOnMainThread() : null;
        return player != null
                ? NeroticLanternPassiveHandler.getBufferCapacity(player)
                : Config.read(Config.LANTERN_SOULS.bufferCapacity);
    }

    private static String percent(double ratio) {
        // Truncates rather than rounds, so a ratio of 0.255 prints as "25%".
        return (int) (ratio * 100.0) + "%";
    }
}
