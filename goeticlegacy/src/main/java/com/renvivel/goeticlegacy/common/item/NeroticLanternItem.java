/*
 * Defines a lantern item that keeps an integer "SoulBuffer" in its stack tag and shows it as a
 * blue durability-style bar. The bar is hidden while the buffer is empty or the tag is absent. The
 * bar and the tooltip both scale against a capacity taken from NeroticLanternPassiveHandler for
 * the local client player, falling back to the configured base capacity. The tooltip also shows
 * buffer over capacity and the configured low and high thresholds as whole percentages. A custom
 * renderer is built lazily on first request.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.NeroticLanternItemRenderer;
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

public class NeroticLanternItem extends Item {

    /**
     * Shared by every lantern stack and built the first time a renderer is requested.
     */
    private static Object isterRenderer;

    public NeroticLanternItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /** The bar is shown only while the soul buffer holds something. */
    @Override
    public boolean m_142522_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128451_("SoulBuffer") > 0;
    }

    /** Vanilla durability-style bar: represents the internal buffer as a fraction (0..13) of the buffer capacity. */
    @Override
    public int m_142158_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        int buffer = tag != null ? tag.m_128451_("SoulBuffer") : 0;
        int capacity = getCurrentBufferCapacity();
        // A zero or negative capacity returns an empty bar instead of dividing by zero.
        if (capacity <= 0) {
            return 0;
        }
        // Math.round rounds halves up: buffer 50 and capacity 100 give 6.5, so the bar is 7 units
        // wide.
        return Math.round(buffer * 13.0f / capacity);
    }

    /**
     * Returns the buffer capacity of the local client player;
     * falls back to the base config value when there is no client player.
     */
    private static int getCurrentBufferCapacity() {
        Player player = ClientDistUtil.getClientPlayer();
        if (player != null) {
            return NeroticLanternPassiveHandler.getBufferCapacity(player);
        }
        return Config.NEROTIC_LANTERN.bufferCapacity.get();
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0x4488FF; // Soul-like blue tint for the bar
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237119_());

        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.section_hotbar"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.line_hotbar1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.line_hotbar2"));

        CompoundTag tag = stack.m_41783_();
        // Same read as the bar: with no tag, the buffer shows as 0.
        int buffer = tag != null ? tag.m_128451_("SoulBuffer") : 0;
        int capacity = getCurrentBufferCapacity();

        tooltip.add(Component.m_237110_(
            "tooltip.goeticlegacy.nerotic_lantern.line_hotbar3",
            Component.m_237113_(String.valueOf(buffer)).m_130940_(ChatFormatting.GOLD),
            Component.m_237113_(String.valueOf(capacity)).m_130940_(ChatFormatting.GOLD)
        ));

        // The fraction is multiplied by 100 and truncated, so 0.25 shows as 25% and 0.339 as 33%.
        int lowPct = (int) (Config.NEROTIC_LANTERN.bufferThresholdLow.get() * 100);
        int highPct= (int) (Config.NEROTIC_LANTERN.bufferThresholdHigh.get() * 100);
        tooltip.add(Component.m_237110_(
            "tooltip.goeticlegacy.nerotic_lantern.line_hotbar4",
            Component.m_237113_(lowPct + "%").m_130940_(ChatFormatting.GOLD)
        ));
        tooltip.add(Component.m_237110_(
            "tooltip.goeticlegacy.nerotic_lantern.line_hotbar5",
            Component.m_237113_(highPct + "%").m_130940_(ChatFormatting.GOLD)
        ));

        tooltip.add(Component.m_237119_());

        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.section_offhand"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.line_offhand1"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.line_offhand2"));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nerotic_lantern.line_offhand3"));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The dispatcher and model set are fetched only when the renderer is first built,
                // so later calls reuse whatever existed at that moment.
                if (isterRenderer == null) {
                    isterRenderer = new NeroticLanternItemRenderer(
                        ClientDistUtil.getBlockEntityRenderDispatcher(),
                        ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }
}
