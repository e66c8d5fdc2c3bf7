/*
 * Defines the wind book item, a rare book whose use on the server tries to start wind flight
 * through WindFlightService and reports success or failure for that hand. As a passive book, it
 * cancels fall events while WindBookEffects finds a qualifying book. It also accepts potency and
 * radius enchantments at the table, on top of whatever the base item allows, and fills its tooltip
 * from the shared book tooltip text.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.renvivel.goeticlegacy.api.passive.IPassiveBook;
import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public class WindBookItem extends Item implements IPassiveBook {
    public static final int FLIGHT_DURATION_TICKS = 100;
    public static final int FLIGHT_COOLDOWN_TICKS = 200;

    public WindBookItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_());
    }

    /**
     * The client returns a success holder at once without activating anything; the server result
     * depends on WindFlightService.tryActivate, and only a ServerPlayer can succeed.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        return player instanceof ServerPlayer serverPlayer && WindFlightService.tryActivate(serverPlayer, hand)
                ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    /**
     * Finds the hand holding this exact stack by reference, not by equality, and activates flight
     * for that hand. It returns false for a player that is not a server player, or when neither
     * hand holds the stack.
     */
    public boolean requestInertialFlight(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand) == stack) {
                return WindFlightService.tryActivate(serverPlayer, hand);
            }
        }
        return false;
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
    public void onLivingFall(Player player, ItemStack stack, LivingFallEvent event) {
        // Falls are cancelled only while the wind book context resolves, so switching the passive
        // off through the guide-book toggle brings fall events back; correction is not required
        // here.
        if (WindBookEffects.context(player).isPresent()) {
            event.setCanceled(true);
        }
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment == ModEnchantments.POTENCY.get()
                || enchantment == ModEnchantments.RADIUS.get()
                || super.canApplyAtEnchantingTable(stack, enchantment);
    }

    public int getEnchantmentValue(ItemStack stack) {
        return 5;
    }

    /**
     * Only a stack whose m_41613_() value is exactly 1 qualifies.
     */
    public boolean m_8120_(ItemStack stack) {
        return stack.m_41613_() == 1;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        BookScrollTooltipText.appendBase("gale_tome", lines);
    }
}
