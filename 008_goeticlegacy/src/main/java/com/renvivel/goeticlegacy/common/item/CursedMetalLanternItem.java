/*
 * A rare, unstackable lantern item whose display name, use behaviour and re-equip animation are
 * all delegated to shared helpers. Using it in the air or on a block goes through the
 * PhylacteryItem vessel methods, so its behaviour on use matches those vessels. Its model on the
 * client is drawn by a custom renderer created on first request.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.render.CursedMetalLanternItemRenderer;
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

public class CursedMetalLanternItem extends Item {
    /**
     * Shared by every instance and typed as Object; it is cast back to the renderer type when
     * returned.
     */
    private static Object isterRenderer;

    public CursedMetalLanternItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name comes from LanternSoulData, which is given the default name and this lantern's
        // translation key to work from.
        return LanternSoulData.itemName(stack, super.m_7626_(stack),
                "item.goeticlegacy.cursed_metal_soul_lantern");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return PhylacteryItem.useVessel(level, player, hand);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return PhylacteryItem.useVesselOn(context);
    }

    /**
     * No use animation and a zero use duration, so nothing is held or charged while using it.
     */
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    @Override public int m_8105_(ItemStack stack) { return 0; }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Whether the hand animation replays when the stack changes is left to
        // LanternStackProjection, which sees both stacks and whether the slot changed.
        return LanternStackProjection.shouldReequip(oldStack, newStack, slotChanged);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built only once, on the first call, from the client's block entity dispatcher
                // and entity model set; later calls return the same object.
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
