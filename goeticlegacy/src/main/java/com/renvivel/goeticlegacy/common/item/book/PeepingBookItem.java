/*
 * Rare-rarity Peeping book with no use action and empty passive hooks, found by PeepingBookEffects
 * through an instanceof check; its tooltip comes from the "the_peeper" text base.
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

public final class PeepingBookItem extends Item implements IPassiveBook {
    public PeepingBookItem() { super(new Properties().m_41487_(1).m_41497_(Rarity.RARE)); }
    /**
     * Does nothing; the correction acts only when damage is dealt.
     */
    @Override public void onPassiveTick(Player p, ItemStack s) {}
    @Override public void onPassiveRemove(Player p, ItemStack s) {}
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("the_peeper", tooltip);
    }
}
