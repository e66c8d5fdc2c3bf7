/*
 * On the end of each player tick, this looks for a Patchouli guide book tagged as the Goety black
 * book that has not been toggled off, and then sets two additive attribute modifiers to match.
 * Soul regen gets its configured amount whenever such a book is found. Soul regen ratio gets its
 * amount only when that book's context also has the black book correction enabled. When no book
 * qualifies, both amounts become zero, and reconcile then removes any modifier added on earlier
 * ticks.
 */
package com.renvivel.goeticlegacy.event.passive;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.Optional;
import java.util.UUID;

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
     * The kind of book is kept in a string tag, so a stack must match both this item id and that
     * tag value.
     */
    private static final ResourceLocation BLACK_BOOK_ID =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String PATCHOULI_BOOK_TAG = "patchouli:book";
    private static final String GOETY_BLACK_BOOK = "goety:black_book";

    /**
     * reconcile finds its own modifier only by these ids, so a modifier added under any other id
     * would never be found, replaced or removed.
     */
    private static final UUID BLACK_BOOK_SOUL_REGEN_UUID =
            UUID.fromString("8eb9fa9d-1116-42f4-8bdf-580cb7bb7fd9");
    private static final UUID BLACK_BOOK_SOUL_RATIO_UUID =
            UUID.fromString("760ec3b0-770d-468c-bce1-07dd4d2f973d");
    private static final ResourceLocation CORRECTION =
            ResourceLocation.parse("goety:black_book");

    private static boolean isGoetyBlackBook(ItemStack stack) {
        // These early returns guard the tag read below, which runs only after both checks pass.
        if (stack.m_41619_() || !stack.m_41782_()) return false;
        if (!BLACK_BOOK_ID.equals(stack.m_41720_().m_204114_().m_205785_().m_135782_())) return false;
        return GOETY_BLACK_BOOK.equals(stack.m_41783_().m_128461_(PATCHOULI_BOOK_TAG));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The player tick event fires in both phases, so acting only on END applies the modifiers
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // Returns when the level's f_46443_ flag is set, so modifiers are changed only on the
        // other side.
        if (player.m_9236_().f_46443_) return;

        // With the option off, candidate stays empty and both reconcile calls get zero, so turning
        // the option off clears the modifiers on the next tick instead of leaving them in place.
        boolean books = Config.read(Config.BOOKS.blackBookEnablePassive);

        Optional<ItemEffectContext> candidate = books
                ? ItemEffectQuery.book(player, stack -> isGoetyBlackBook(stack)
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                : Optional.empty();

        AttributeInstance soulRegen = player.m_21051_(ModAttributes.SOUL_REGEN.get());
        reconcile(soulRegen, BLACK_BOOK_SOUL_REGEN_UUID, "black_book_passive_soul_regen",
                candidate.isPresent() ? Config.read(Config.BOOKS.blackBookPassiveSoulRegen) : 0D);

        // An empty candidate filters to empty, so the ratio modifier never applies without the
        // soul regen one.
        boolean corrected = candidate.filter(c -> c.correctionEnabled(CORRECTION)).isPresent();

        AttributeInstance soulRegenRatio = player.m_21051_(ModAttributes.SOUL_REGEN_RATIO.get());
        reconcile(soulRegenRatio, BLACK_BOOK_SOUL_RATIO_UUID, "goeticlegacy:black_book/soul_regen_ratio",
                corrected ? Config.read(Config.BOOKS.blackBookSoulRegenRatio) : 0D);
    }

    // Keeps a single modifier with the given id at the given amount; an amount of zero removes it.
    private static void reconcile(AttributeInstance instance, UUID uuid, String name, double value) {
        // A player without this attribute gets nothing.
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        // The exact double comparison means a changed config value takes effect: an existing 2.0
        // with a new value of 3.0 is removed and then added again at 3.0, and a value of 0 removes
        // it without adding it back.
        if (existing != null && (value == 0D || existing.m_22218_() != value)) {
            instance.m_22120_(uuid);
            existing = null;
        }
        // existing is non-null here only when it already equals value, so an unchanged modifier is
        // left alone.
        if (value != 0D && existing == null) {
            instance.m_22118_(new AttributeModifier(
                    uuid, name, value, AttributeModifier.Operation.ADDITION));
        }
    }
}
