/*
 * Rewrites the output of a finished ritual whose result carries the pending research tag. The
 * result becomes a scroll tagged with a random substitute id, drawn with a preference chosen from
 * the ritual's craft type, or else an empty focus. An activation item that already holds a
 * substitute id may be rerolled for a new id, up to the configured limit, with each new scroll
 * carrying the count so far. Any failure to pick an id leads to the empty focus.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.items.ModItems;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ResearchScrollRitualHandler {
    /**
     * Maps the craft type to the slot type passed to getRandomSubstituteId; any other craft type
     * yields null.
     */
    private static NightCubeTooltip.SlotType getPreferredSlotType(String craftType) {
        return switch (craftType) {
            case "magic" -> NightCubeTooltip.SlotType.BOOK;
            case "expert_nether" -> NightCubeTooltip.SlotType.SCROLL;
            case "end" -> NightCubeTooltip.SlotType.SPELLSTONE;
            default -> null;
        };
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        ItemStack result = event.getItemStack();
        if (result.m_41619_()) return;
        // Rituals whose result is m_41619_ or lacks the pending tag keep their normal output.
        if (!ResearchScrollHelper.hasPendingTag(result)) return;

        ItemStack activation = event.getActivationItem();
        String craftType = event.getCraftType();
        var preferred = getPreferredSlotType(craftType);

        // With an activation stack that reports m_41619_, no scroll can be built, so the result
        // degrades to an empty focus.
        if (activation.m_41619_()) {
            degradeToEmptyFocus(event);
            return;
        }

        String existingSubId = ResearchScrollHelper.getSubstituteId(activation);

        // An activation that already carries a substitute id can only be rerolled; when the reroll
        // is refused, the result is an empty focus and not a fresh id.
        if (existingSubId != null) {
            if (tryReroll(event, result, activation, preferred)) return;
            degradeToEmptyFocus(event);
            return;
        }

        String subId = ResearchScrollHelper.getRandomSubstituteId(preferred);
        if (subId == null) {
            degradeToEmptyFocus(event);
            return;
        }

        // The first tagging starts the reroll count at 0 and reuses the activation stack's item.
        ItemStack tagged = ResearchScrollHelper.createTaggedScroll(activation.m_41720_(), subId, 0);
        event.setResult(tagged);
    }

    private static boolean tryReroll(RitualFinishedEvent event, ItemStack result,
                                     ItemStack activation, NightCubeTooltip.SlotType preferred) {
        // A limit of zero or less turns rerolling off. With a limit of 3, scrolls at counts 0, 1
        // and 2 reroll to 1, 2 and 3, and a scroll at 3 is refused.
        int maxRerolls = Config.SUBSTITUTE_CONFIG.maxRerolls.get();
        if (maxRerolls <= 0) return false;

        int currentRerolls = ResearchScrollHelper.getRerolls(activation);
        if (currentRerolls >= maxRerolls) return false;

        String newSubId = ResearchScrollHelper.getRandomSubstituteId(preferred);
        if (newSubId == null) return false;

        // The new scroll records one more reroll than the activation, which is how the limit is
        // enforced across repeated rituals.
        ItemStack tagged = ResearchScrollHelper.createTaggedScroll(activation.m_41720_(), newSubId, currentRerolls + 1);
        event.setResult(tagged);
        return true;
    }

    private static void degradeToEmptyFocus(RitualFinishedEvent event) {
        event.setResult(new ItemStack(ModItems.EMPTY_FOCUS.get()));
    }
}
