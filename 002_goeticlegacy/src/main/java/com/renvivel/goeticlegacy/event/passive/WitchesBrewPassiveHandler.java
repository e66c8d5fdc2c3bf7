/*
 * On the end of each player tick, this finds a Patchouli guide book tagged as the Goety witches
 * brew that has not been toggled off, and keeps Insight topped up at amplifier 0. When that book's
 * context has the witches brew correction enabled, it also keeps Bottling at amplifier 2. Nothing
 * is removed when no book qualifies, so the effects simply run out after their last duration.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WitchesBrewPassiveHandler {

    /**
     * The book kind is kept in a string tag, so a stack must match both this item id and that tag
     * value.
     */
    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    private static final ResourceLocation CORRECTION =
            ResourceLocation.parse("goety:witches_brew");

    private static boolean isWitchBrew(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return false;
        if (!GUIDE_BOOK_ID.equals(stack.m_41720_().m_204114_().m_205785_().m_135782_())) return false;
        return GOETY_WITCH_BREW.equals(stack.m_41783_().m_128461_(PATCHOULI_BOOK_TAG));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acting only on the END phase keeps the refresh to one run per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        Optional<ItemEffectContext> candidate = ItemEffectQuery.book(player,
                stack -> isWitchBrew(stack) && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
        // Returning here leaves any effect already applied to run down on its own.
        if (candidate.isEmpty()) return;

        // Insight is reapplied at 100 ticks once fewer than 40 remain, so with 39 left it is
        // renewed and with 60 left it is left alone. That renews it about every 60 ticks.
        refresh(player, GoetyEffects.INSIGHT.get(), 0, 100, 40);
        if (candidate.get().correctionEnabled(CORRECTION)) {
            // Bottling uses a longer 400-tick duration with a 100-tick threshold, so it is renewed
            // about every 300 ticks.
            refresh(player, GoetyEffects.BOTTLING.get(), 2, 400, 100);
        }
    }

    // Reapplies the effect when it is missing, weaker, or a finite same-level effect is about to run out.
    private static void refresh(Player player, MobEffect effect, int amplifier, int duration, int threshold) {
        MobEffectInstance current = player.m_21124_(effect);
        // An effect above the given amplifier never matches, so a stronger effect from elsewhere
        // is not replaced by this weaker one.
        if (current == null
                || current.m_19564_() < amplifier
                || (current.m_19564_() == amplifier && !current.m_267577_()
                && current.m_19557_() < threshold)) {
            // The flags give a non-ambient effect with particles hidden and its icon shown.
            player.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false, true));
        }
    }
}
