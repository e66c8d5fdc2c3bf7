/*
 * Decides what a finished ritual yields when its output carries the pending flag checked by
 * ResearchScrollHelper.hasPendingTag. The craft type picks a preferred slot type that is passed to
 * the random substitute pick. If the activation item already has a substitute id, the handler
 * rerolls it up to a configured cap and stores an incremented reroll count on the new scroll.
 * Otherwise it tags a fresh scroll with a count of zero. Every path that cannot produce a tagged
 * scroll ends in removePendingAndSetResult, which hands back the original output with the pending
 * key cleared.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ResearchScrollRitualHandler {

    /**
     * Maps the event's craft type to the slot type given to getRandomSubstituteId; any other
     * string, for example "nether", yields null, and that null is passed on unchanged.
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
        if (!ResearchScrollHelper.hasPendingTag(result)) return;

        ItemStack activation = event.getActivationItem();
        String craftType = event.getCraftType();
        NightCubeTooltip.SlotType preferred = getPreferredSlotType(craftType);

        if (activation.m_41619_()) {
            removePendingAndSetResult(event, result);
            return;
        }

        // An existing substitute id means the activation is already a tagged scroll, so this
        // branch only rerolls. A failed reroll falls back to the plain result and never reaches
        // the fresh pick below.
        String existingSubId = ResearchScrollHelper.getSubstituteId(activation);
        if (existingSubId != null) {
            if (tryReroll(event, result, activation, preferred)) {
                return;
            }
            removePendingAndSetResult(event, result);
            return;
        }

        String subId = ResearchScrollHelper.getRandomSubstituteId(preferred);
        if (subId == null) {
            removePendingAndSetResult(event, result);
            return;
        }
        // The new scroll is built from the activation's m_41720_ with a reroll count of 0 and
        // replaces the ritual output entirely.
        ItemStack tagged = ResearchScrollHelper.createTaggedScroll(activation.m_41720_(), subId, 0);
        event.setResult(tagged);
    }

    /**
     * Returns true only when it has set a new result. With maxRerolls 3 and an activation showing
     * 2 rerolls, 2 < 3 passes and the new scroll records 3; the next attempt sees 3 >= 3 and
     * returns false. A configured value of 0 or less turns rerolling off.
     */
    private static boolean tryReroll(RitualFinishedEvent event, ItemStack result,
                                      ItemStack activation, NightCubeTooltip.SlotType preferred) {
        int maxRerolls = Config.SUBSTITUTE_CONFIG.maxRerolls.get();
        if (maxRerolls <= 0) return false;
        int currentRerolls = ResearchScrollHelper.getRerolls(activation);
        if (currentRerolls >= maxRerolls) return false;

        String newSubId = ResearchScrollHelper.getRandomSubstituteId(preferred);
        if (newSubId == null) return false;

        ItemStack tagged = ResearchScrollHelper.createTaggedScroll(activation.m_41720_(), newSubId, currentRerolls + 1);
        event.setResult(tagged);
        return true;
    }

    /**
     * Shared fallback for every path that gives up on substitution: the "GoeticLegacySubPending"
     * key is passed to m_128473_ on the result's tag, and the same stack becomes the event result.
     */
    private static void removePendingAndSetResult(RitualFinishedEvent event, ItemStack result) {
        result.m_41783_().m_128473_("GoeticLegacySubPending");
        if (result.m_41783_().m_128456_()) result.m_41751_(null);
        event.setResult(result);
    }
}
