/*
 * Lantern item matching the dark alloy lantern except for its translation key and renderer:
 * LanternSoulData supplies the display name, both use paths run through PhylacteryItem's vessel
 * helpers, and it reports UseAnim.NONE with 0 from m_8105_. The client gets one
 * CursedMetalLanternItemRenderer created on first request and shared.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.render.CursedMetalLanternItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class CursedMetalLanternItem extends Item {
    /**
     * Static Object shared across instances; assigned lazily in getCustomRenderer and cast on
     * return.
     */
    private static Object isterRenderer;

    public CursedMetalLanternItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Passes the stack, super's default name and the cursed metal translation key to
        // LanternSoulData.itemName.
        return LanternSoulData.itemName(stack, super.m_7626_(stack), "item.goeticlegacy.cursed_metal_soul_lantern");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // Delegates entirely to PhylacteryItem.useVessel, returning its holder unchanged.
        return PhylacteryItem.useVessel(world, player, hand);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // UseOnContext use likewise returns PhylacteryItem.useVesselOn's result.
        return PhylacteryItem.useVesselOn(context);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 0;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The first call builds the renderer from ClientDistUtil's block entity render
                // dispatcher and entity model set; later calls reuse it.
                if (isterRenderer == null) {
                    isterRenderer = new CursedMetalLanternItemRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet()
                    );
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }
}
