/*
 * Item for the divination book. Its passive tick forwards to DivinationBookEffects.tick, which
 * does its own server-side, interval and book checks. onPassiveRemove is empty, so nothing is
 * undone when the passive stops. The tooltip shows the shared base text for its key.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DivinationBookItem extends Item implements IPassiveBook {
    public DivinationBookItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE)
                .m_41486_());
    }

    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
        // Called for any Player; tick filters out non-server players.
        DivinationBookEffects.tick(player);
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents,
                        TooltipFlag tooltipFlag) {
        BookScrollTooltipText.appendBase("the_seer_almanack", tooltipComponents);
    }
}
