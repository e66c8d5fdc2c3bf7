/*
 * Book item that hands its passive behaviour to SpiderSpecimenEffects. The passive tick and
 * removal hooks pass the player to tick and remove. The servant-school hook passes the effect
 * context to servantEffects. SpiderSpecimenEffects.neutralTo calls the static hasSpiderBook check.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolBookEffectProvider;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class SpiderSpecimenBookItem extends Item implements IPassiveBook, SchoolBookEffectProvider {

    public SpiderSpecimenBookItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE)
                .m_41486_());
    }

    /**
     * True when ItemEffectQuery.book finds a stack matching the registered spider specimen item.
     * The predicate checks only the item and does not consult GuideBookPassiveToggleHandler,
     * unlike the vizier and peeping lookups.
     */
    public static boolean hasSpiderBook(Player player) {
        return ItemEffectQuery.book(player, stack -> stack.m_150930_(ModItems.SPIDER_SPECIMEN_BOOK.get()))
                .isPresent();
    }

    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
        SpiderSpecimenEffects.tick(player);
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
        SpiderSpecimenEffects.remove(player);
    }

    @Override
    public java.util.List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
        return SpiderSpecimenEffects.servantEffects(context);
    }

    /**
     * Leaves the event as it is. Spider neutrality is decided through
     * SpiderSpecimenEffects.neutralTo.
     */
    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
    }

    /**
     * The tooltip comes only from the shared base key spider_specimen_book. The level and flag
     * arguments play no part.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("spider_specimen_book", lines);
    }

}
