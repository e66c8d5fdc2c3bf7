/*
 * Soul lantern item that hands its behavior to shared helpers. Right-click in the air and on a
 * block both go through the PhylacteryItem vessel logic, and the display name comes from
 * LanternSoulData. Whether a stack change replays the equip animation is decided by
 * LanternStackProjection. A zero use duration with no animation means the item is never held
 * charging, and rendering uses one lazily built custom renderer.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.render.DarkAlloyLanternItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.lantern.LanternStackProjection;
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

public class DarkAlloyLanternItem extends Item {
    private static Object isterRenderer;

    public DarkAlloyLanternItem() {
        // Unstackable with rare rarity. Unlike the tesseract, it is not fire resistant.
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The soul data may replace the default name using the soul-lantern translation key.
        // Otherwise the name passed in is used.
        return LanternSoulData.itemName(stack, super.m_7626_(stack), "item.goeticlegacy.dark_alloy_soul_lantern");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return PhylacteryItem.useVessel(level, player, hand);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return PhylacteryItem.useVesselOn(context);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // Paired with the zero duration below, use acts at once and no hold pose is shown.
        return UseAnim.NONE;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 0;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The projection helper compares the old and new stacks, so NBT updates alone need not
        // replay the equip animation.
        return LanternStackProjection.shouldReequip(oldStack, newStack, slotChanged);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on first request from the client's block entity dispatcher
                // and entity model set, and is then reused for every stack.
                if (isterRenderer == null) {
                    isterRenderer = new DarkAlloyLanternItemRenderer(ClientDistUtil.getBlockEntityRenderDispatcher(), ClientDistUtil.getEntityModelSet());
                }
                return (DarkAlloyLanternItemRenderer) isterRenderer;
            }
        });
    }

}
