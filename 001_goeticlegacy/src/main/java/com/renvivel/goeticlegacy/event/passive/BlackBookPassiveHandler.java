/*
 * Keeps two soul-regeneration attribute modifiers on each server-side player in step with whether
 * a Goety black book counts as held, and re-checks this at the end of every player tick. The tick
 * handler asks ItemEffectQuery.book for a matching stack. The filter combines the config switch,
 * the item check in isGoetyBlackBook and the per-stack toggle in GuideBookPassiveToggleHandler.
 * The handler then passes a target amount for each attribute to reconcile, which adds, replaces or
 * removes the modifier so the attribute ends up carrying that amount, or no modifier when the
 * amount is zero.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BlackBookPassiveHandler {
    /**
     * The stack must be this Patchouli guide-book item; which book it shows is decided by the NBT
     * string stored under PATCHOULI_BOOK_TAG.
     */
    private static final ResourceLocation BLACK_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";
    /**
     * Fixed modifier ids let reconcile find and replace its own modifiers on later ticks instead
     * of stacking duplicates.
     */
    private static final UUID BLACK_BOOK_SOUL_REGEN_UUID = UUID.fromString("8eb9fa9d-1116-42f4-8bdf-580cb7bb7fd9");
    private static final UUID BLACK_BOOK_SOUL_RATIO_UUID = UUID.fromString("760ec3b0-770d-468c-bce1-07dd4d2f973d");
    /**
     * Key passed to the book context to ask whether correction is on; only the ratio modifier
     * depends on it.
     */
    private static final ResourceLocation CORRECTION = ResourceLocation.parse(GOETY_BLACK_BOOK);

    /**
     * True only for a non-empty guide book whose tag names goety:black_book; a stack with no tag
     * is rejected before the string is read.
     */
    private static boolean isGoetyBlackBook(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(BLACK_BOOK_ID)) {
            return false;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return false;
        }

        String book = tag.m_128461_(PATCHOULI_BOOK_TAG);
        return GOETY_BLACK_BOOK.equals(book);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        // Modifiers are only changed on the server side.
        if (player.m_9236_().f_46443_) return;

        // Read once per tick outside the predicate; when it is false no stack matches, book is
        // empty and both modifiers get amount 0 and are removed.
        boolean enabled = Config.BLACK_BOOK_PASSIVE.enablePassive.get();
        Optional<ItemEffectContext> book = ItemEffectQuery.book(
                player,
                stack -> enabled && isGoetyBlackBook(stack) && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));

        reconcile(player.m_21051_(ModAttributes.SOUL_REGEN.get()), BLACK_BOOK_SOUL_REGEN_UUID,
                "black_book_passive_soul_regen",
                book.isPresent() ? Config.BLACK_BOOK_PASSIVE.passiveSoulRegen.get() : 0.0D);

        // The ratio bonus needs both a matching book and correction enabled for it, so the regen
        // bonus can be present without the ratio bonus.
        boolean corrected = book.filter(context -> context.correctionEnabled(CORRECTION)).isPresent();
        reconcile(player.m_21051_(ModAttributes.SOUL_REGEN_RATIO.get()), BLACK_BOOK_SOUL_RATIO_UUID,
                "goeticlegacy:black_book/soul_regen_ratio",
                corrected ? Config.BLACK_BOOK.soulRegenRatio.get() : 0.0D);
    }

    /**
     * Brings one attribute to a single ADDITION modifier of the given amount under id. Example:
     * existing 2.0 and amount 3.0 means it is removed and re-added at 3.0; amount 0.0 means it is
     * removed and nothing is added; an equal existing amount is left untouched.
     */
    private static void reconcile(
            AttributeInstance attribute,
            UUID id,
            String name,
            double amount
    ) {
        if (attribute == null) {
            return;
        }

        AttributeModifier existing = attribute.m_22111_(id);
        // Compared exactly, so a config change of any size causes a replace on the next tick.
        if (existing != null && (amount == 0.0D || existing.m_22218_() != amount)) {
            attribute.m_22120_(id);
            existing = null;
        }

        if (amount != 0.0D && existing == null) {
            attribute.m_22118_(new AttributeModifier(
                    id,
                    name,
                    amount,
                    AttributeModifier.Operation.ADDITION));
        }
    }
}
