/*
 * Mirrors CursedMetalLanternItem line for line apart from the translation key and the
 * LanternItemExtensions constant. A behaviour change made in one lantern class is therefore not
 * picked up by the other.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.render.LanternItemExtensions;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.lantern.LanternStackProjection;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;

import java.util.function.Consumer;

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

/**
 * Dark Alloy soul lantern. Uses {@link LanternSoulData} for its name, the
 * {@link LanternStackProjection} reequip rule, and routes use through
 * {@link PhylacteryItem}.
 */
public class DarkAlloyLanternItem extends Item {
    public DarkAlloyLanternItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * Delegates naming to {@link LanternSoulData}.
     */
    @Override
    public Component m_7626_(ItemStack lantern) {
        // LanternSoulData gets the superclass name together with this item's own key and returns
        // the name shown for the stack.
        return LanternSoulData.itemName(lantern, super.m_7626_(lantern),
                "item.goeticlegacy.dark_alloy_soul_lantern");
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        // Right-click in the air returns PhylacteryItem's result holder unchanged, so this item
        // adds no changes of its own.
        return PhylacteryItem.useVessel(level, user, hand);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        // Use on a block likewise hands the whole context to PhylacteryItem.
        return PhylacteryItem.useVesselOn(context);
    }

    /**
     * No use animation, paired with a zero use duration.
     */
    @Override
    public UseAnim m_6164_(ItemStack lantern) {
        return UseAnim.NONE;
    }

    @Override
    public int m_8105_(ItemStack lantern) {
        return 0;
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // LanternStackProjection decides whether swapping stacks replays the equip animation, from
        // the two stacks and the slot-change flag.
        return LanternStackProjection.shouldReequip(oldStack, newStack, slotChanged);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        // The DARK_ALLOY renderer is registered after whatever the superclass supplies.
        consumer.accept(LanternItemExtensions.DARK_ALLOY);
    }
}
