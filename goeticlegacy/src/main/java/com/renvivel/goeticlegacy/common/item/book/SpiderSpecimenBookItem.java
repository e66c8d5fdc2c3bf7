/*
 * Opens a client-side spider specimen screen when used, and offers a static check, hasSpiderBook,
 * for whether a player carries the book. Its passive hooks do nothing. The tooltip shows the full
 * description only while shift is held on the client.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * A Goetic book that opens the spider specimen screen when used.
 */
public class SpiderSpecimenBookItem extends Item implements IPassiveBook {
    public SpiderSpecimenBookItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE)
                .m_41486_()
        );
    }

    public static boolean hasSpiderBook(Player player) {
        return InventoryQueryUtils.hasBook(player, ModItems.SPIDER_SPECIMEN_BOOK.get());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The screen opens only on the client side, where the stack is passed along; the server
        // side does nothing.
        if (level.f_46443_) {
            ClientDistUtil.openSpiderSpecimenScreen(stack);
        }

        // Reports success on the client and a non-swinging result on the server.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void onPassiveTick(Player player, ItemStack stack) {
    }

    @Override
    public void onPassiveRemove(Player player, ItemStack stack) {
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // The dist check comes first, so the client-only shift query is never reached on a
        // dedicated server, where the short hint is always shown.
        boolean shiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
        if (shiftDown) {
            list.add(Component.m_237115_("tooltip.spider_specimen_book.title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            list.add(Component.m_237115_("tooltip.spider_specimen_book.line1").m_130940_(ChatFormatting.DARK_PURPLE));
            list.add(Component.m_237115_("tooltip.spider_specimen_book.line2").m_130940_(ChatFormatting.DARK_PURPLE));
            list.add(Component.m_237115_("tooltip.spider_specimen_book.line3").m_130940_(ChatFormatting.DARK_PURPLE));
        } else {
            list.add(Component.m_237115_("tooltip.hold_shift").m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }
}
