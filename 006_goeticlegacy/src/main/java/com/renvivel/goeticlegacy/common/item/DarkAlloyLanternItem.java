/*
 * Reads an integer "SoulBuffer" value from the stack's tag and uses it to drive both the item bar
 * and the tooltip. A stack with no tag counts as 0. The capacity is looked up on every call, from
 * the local player through NeroticLanternPassiveHandler when one exists and otherwise from the
 * config default. The tooltip also shows the config's low and high buffer thresholds. The client
 * renderer is created lazily and shared through a static field.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.DarkAlloyLanternItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.event.passive.NeroticLanternPassiveHandler;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Dark Alloy Lantern — a single-stack lantern that keeps a soul buffer in its
 * "SoulBuffer" tag, shown as the item bar and in the tooltip. The buffer
 * capacity comes from {@link NeroticLanternPassiveHandler}.
 */
public class DarkAlloyLanternItem extends Item {

    public DarkAlloyLanternItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /* ============================== BUFFER BAR ============================== */

    @Override
    public boolean m_142522_(ItemStack stack) {
        // A stack without a tag never shows the bar, and neither does one whose buffer reads 0 or
        // less.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128451_("SoulBuffer") > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // The same null-tag guard as in the bar-visibility check: a missing tag counts as an empty
        // buffer.
        CompoundTag tag = stack.m_41783_();
        int n = tag != null ? tag.m_128451_("SoulBuffer") : 0;
        int cap = getCurrentBufferCapacity();
        // Guards the division below, so a zero or negative capacity gives an empty bar instead of
        // dividing by zero.
        if (cap <= 0) return 0;
        // Scales the buffer to a 0–13 width and rounds to the nearest step. For example, n=50 and
        // cap=200 gives 50*13/200 = 3.25, which rounds to 3; n == cap gives 13.
        return Math.round(n * 13f / cap);
    }

    /**
     * Buffer capacity of the local player, or the configured default when there
     * is no local player.
     */
    private static int getCurrentBufferCapacity() {
        // The capacity follows the local player, so the bar and the tooltip change with that
        // player's state rather than with anything stored on the stack.
        Player p = ClientDistUtil.getClientPlayer();
        if (p != null) {
            return NeroticLanternPassiveHandler.getBufferCapacity(p);
        }
        // Used when ClientDistUtil reports no client player.
        return Config.NEROTIC_LANTERN.bufferCapacity.get();
    }

    /**
     * The colour is the same whatever the fill level.
     */
    @Override
    public int m_142159_(ItemStack stack) {
        // Blue bar colour.
        return 0x4488FF;
    }

    /**
     * Does not call the parent. Lines are added in order: the three hotbar keys, the live count
     * line, two threshold lines, the component from Component.m_237119_, then the four off-hand
     * keys.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.section_hotbar"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_hotbar1"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_hotbar2"));

        // Live buffer count and capacity, in gold.
        CompoundTag tag = stack.m_41783_();
        int n = tag != null ? tag.m_128451_("SoulBuffer") : 0;
        // Looked up again here rather than shared with the bar, so both use the same source but
        // each call reads it fresh.
        int cap = getCurrentBufferCapacity();
        tooltip.add(Component.m_237110_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_hotbar3",
                Component.m_237113_(String.valueOf(n)).m_130940_(ChatFormatting.GOLD),
                Component.m_237113_(String.valueOf(cap)).m_130940_(ChatFormatting.GOLD)));

        // Low and high buffer thresholds as percentages.
        int aPct = (int) (Config.NEROTIC_LANTERN.bufferThresholdLow.get() * 100);
        // The thresholds are stored as fractions. Multiplying by 100 and casting to int truncates,
        // so 0.755 becomes 75.5 and then 75.
        int bPct = (int) (Config.NEROTIC_LANTERN.bufferThresholdHigh.get() * 100);
        tooltip.add(Component.m_237110_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_hotbar4",
                Component.m_237113_(aPct + "%").m_130940_(ChatFormatting.GOLD)));
        tooltip.add(Component.m_237110_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_hotbar5",
                Component.m_237113_(bPct + "%").m_130940_(ChatFormatting.GOLD)));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.section_offhand"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_offhand1"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_offhand2"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.dark_alloy_lantern.line_offhand3"));
    }

    /* ================================= CLIENT ================================= */

    private static Object isterRenderer;

    /**
     * Same pattern as the other lanterns: the renderer is built from ClientDistUtil's dispatcher
     * and model set on the first request, and kept in the static field.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (isterRenderer == null) {
                    isterRenderer = new DarkAlloyLanternItemRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }
}
