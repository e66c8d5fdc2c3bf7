/*
 * Gives a player Goety's Insight effect while they carry an enabled witches' brew guide book. It
 * runs on the server at the end of each player tick. The predicate passed to InventoryQueryUtils
 * combines the book check in isWitchBrew with GuideBookPassiveToggleHandler, so a book whose
 * passive is switched off does not count. Insight is reapplied only when it is missing or running
 * low, so it is topped up rather than re-created every tick.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WitchesBrewPassiveHandler {

    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    /**
     * Duration in ticks of each Insight application; it also sets the refresh threshold below.
     */
    private static final int EFFECT_DURATION = 100;

    /**
     * Matches only a non-empty patchouli:guide_book stack that has NBT and whose "patchouli:book"
     * string equals "goety:witches_brew". If that key is missing, the read string does not match.
     */
    private static boolean isWitchBrew(ItemStack stack) {
        if (stack.m_41619_()) return false;

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return false;

        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;

        return GOETY_WITCH_BREW.equals(tag.m_128461_(PATCHOULI_BOOK_TAG));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // A player tick fires in both START and END phases, so filtering to END makes the check
        // run once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        // Skips the client-side player, so only the server applies the effect.
        if (player.m_9236_().f_46443_) return;

        boolean hasBrew = !InventoryQueryUtils.collectItemsFromInventoryAndBookBag(player,
                stack -> isWitchBrew(stack) && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack)).isEmpty();

        if (hasBrew) {
            // Refresh the effect once its remaining duration drops below 40 ticks
            MobEffectInstance current = player.m_21124_(GoetyEffects.INSIGHT.get());
            // Integer math multiplies first, so 100 * 2 / 5 = 40. With 39 ticks left the effect is
            // reapplied; with 40 it is kept.
            if (current == null || current.m_19557_() < EFFECT_DURATION * 2 / 5) {
                // The flags are ambient false, particles hidden and icon shown, at the configured
                // amplifier.
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.INSIGHT.get(), EFFECT_DURATION,
                        Config.WITCHES_BREW_PASSIVE.bottlingAmplifier.get(), false, false, true));
            }
        }
    }
}
