/*
 * Defines a passive book item that implements the IPassiveBook hooks for ticking, removal and
 * target changes, and adds its own description text to the tooltip. The static hasSpiderBook lets
 * other code ask whether a player carries this book. That check compares against the instance
 * registered in ModItems and leaves the search itself to InventoryQueryUtils.
 */
package com.renvivel.goeticlegacy.content.item.book;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class SpiderSpecimenBookItem extends Item implements IPassiveBook {

    public SpiderSpecimenBookItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE)
                .m_41486_());
    }

    /**
     * Passes the registered item from ModItems.SPIDER_SPECIMEN_BOOK rather than this instance, and
     * resolves that registry object on every call.
     */
    public static boolean hasSpiderBook(Player player) {
        return InventoryQueryUtils.hasBook(player, ModItems.SPIDER_SPECIMEN_BOOK.get());
    }

    @Override
    public void onPassiveTick(Player player, ItemStack bookStack) {
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack bookStack) {
    }

    @Override
    public void onChangeTarget(Player player, ItemStack bookStack, LivingChangeTargetEvent event) {
    }

    /**
     * Client-only tooltip text. With Shift held it adds a heading and three lines: spider-type
     * mobs become neutral, attacking a spider draws no counterattack, and the book works once
     * placed in the inventory or a book bag. Without Shift it adds one line telling the player to
     * hold Shift.
     */
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        if (Screen.m_96638_()) {
            pTooltipComponents.add(Component.m_237113_("被动效果").m_130940_(ChatFormatting.LIGHT_PURPLE));
            pTooltipComponents.add(Component.m_237113_("使蜘蛛类生物对你中立").m_130940_(ChatFormatting.DARK_PURPLE));
            pTooltipComponents.add(Component.m_237113_("攻击蜘蛛也不会引起反击").m_130940_(ChatFormatting.DARK_PURPLE));
            pTooltipComponents.add(Component.m_237113_("放入背包或书袋后").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("自动生效").m_130940_(ChatFormatting.DARK_PURPLE)));
        } else {
            pTooltipComponents.add(Component.m_237113_("按住 ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("Shift").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237113_(" 查看被动效果").m_130940_(ChatFormatting.DARK_PURPLE)));
        }
    }
}
