/*
 * On every player tick end where the level's f_46443_ flag is false, it looks for a Witches Brew
 * guide book through ItemEffectQuery.book, ignoring copies whose passive is toggled off. When one
 * is found, it keeps Insight at amplifier 0 topped up. When the context also enables the
 * CORRECTION id, it keeps Bottling at amplifier 2 topped up as well. refresh reapplies an effect
 * only when it is missing, weaker, or at the same level with little time left.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "goeticlegacy",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class WitchesBrewPassiveHandler {

    private static final ResourceLocation GUIDE_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_WITCH_BREW = "goety:witches_brew";
    /**
     * Same text as GOETY_WITCH_BREW, parsed as a ResourceLocation because correctionEnabled takes
     * an id, not a string.
     */
    private static final ResourceLocation CORRECTION = ResourceLocation.parse("goety:witches_brew");

    // The Witches Brew is a Patchouli guide book, told apart only by its book id NBT field.
    private static boolean isWitchBrew(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The item's registry key must be exactly patchouli:guide_book, so any other book with the
        // same NBT is rejected.
        if (id == null || !id.equals(GUIDE_BOOK_ID)) return false;

        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;

        return GOETY_WITCH_BREW.equals(tag.m_128461_(PATCHOULI_BOOK_TAG));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        Optional<ItemEffectContext> passive = ItemEffectQuery.book(player, stack ->
                isWitchBrew(stack) && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack)
        );
        if (passive.isEmpty()) return;

        // Insight lasts 100 ticks and is renewed once under 40 remain. For example, at 39 ticks
        // left it is replaced by a fresh 100-tick instance, so it never runs out while the book is
        // held.
        refresh(player, GoetyEffects.INSIGHT.get(), 0, 100, 40);
        if (passive.get().correctionEnabled(CORRECTION)) {
            // Bottling is only added; when correction is later turned off, the running effect
            // simply expires.
            refresh(player, GoetyEffects.BOTTLING.get(), 2, 400, 100);
        }
    }

    private static void refresh(
            Player player,
            MobEffect effect,
            int amplifier,
            int duration,
            int refreshThreshold
    ) {
        MobEffectInstance current = player.m_21124_(effect);
        // A stronger existing effect is never overwritten. An equal one is renewed only when
        // m_267577_() is false and the remaining ticks fall below refreshThreshold.
        if (current == null
                || current.m_19564_() < amplifier
                || (current.m_19564_() == amplifier
                && !current.m_267577_()
                && current.m_19557_() < refreshThreshold)) {
            // The constructor flags mean not ambient, no particles, and icon shown.
            player.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false, true));
        }
    }
}
