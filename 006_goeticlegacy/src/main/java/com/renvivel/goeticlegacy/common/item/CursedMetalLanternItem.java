/*
 * Sets the item's properties in the constructor and adds four fixed tooltip lines. It gives the
 * client a renderer that is built on the first request and cached in a static field shared by
 * every instance.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.render.CursedMetalLanternItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed Metal Lantern — a single-stack lantern item with hotbar effects described
 * in its tooltip and a custom item renderer.
 */
public class CursedMetalLanternItem extends Item {

    /**
     * Builds fresh Properties with m_41487_(1) and RARE rarity.
     */
    public CursedMetalLanternItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * Does not call the parent, so these four lines are the whole tooltip. They never depend on
     * the stack, the level or the flag.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.cursed_metal_lantern.section_hotbar"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.cursed_metal_lantern.line_hotbar1"));
        tooltip.add(Component.m_237115_(
                "tooltip.goeticlegacy.cursed_metal_lantern.line_hotbar2"));
    }

    /* ================================= CLIENT ================================= */

    private static Object isterRenderer;

    /**
     * Registers a client extension whose only override supplies the custom renderer.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request, using the dispatcher and model set
                // that ClientDistUtil hands back at that moment, and is reused afterwards.
                if (isterRenderer == null) {
                    isterRenderer = new CursedMetalLanternItemRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }
}
