/*
 * Replaces the whole tooltip of a research scroll that carries a substitute id with a plain name
 * line, a hint line and, when a reroll limit is configured, a reroll counter. The substitute id
 * and the reroll count come from ResearchScrollHelper, and the limit comes from Config.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.ResearchScrollHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class ResearchScrollTooltipHandler {
    
    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        
        // Only scrolls that have a substitute
        if (stack.m_41619_()) return;
        
        String subId = ResearchScrollHelper.getSubstituteId(stack);
        // A null id means the stack is not a substitute scroll, so its normal tooltip is left as
        // it is.
        if (subId == null) return;
        
        List<Component> tooltip = event.getToolTip();
        // An empty tooltip is left empty rather than rebuilt.
        if (!tooltip.isEmpty()) {
            // Rebuild the tooltip, starting with the plain name
            tooltip.clear();
            // Uses a copy of the hover name with two style flags turned off, so the stack's own
            // name component is not restyled.
            tooltip.add(stack.m_41786_().m_6881_().m_130938_(style -> style.m_131155_(false).m_131136_(false)));
            // Hint line
            tooltip.add(Component.m_237115_("nightcube.tooltip.substitute.hint"));
            
            // Show rerolls against the maximum
            int rerolls = ResearchScrollHelper.getRerolls(stack);
            int maxRerolls = Config.SUBSTITUTE_CONFIG.maxRerolls.get();
            // A limit of 0 or less hides the counter. For example, 2 rerolls with a limit of 5
            // fill the key's two arguments with 2 and 5.
            if (maxRerolls > 0) {
                tooltip.add(Component.m_237110_("nightcube.tooltip.substitute.rerolls", rerolls, maxRerolls)
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }
}
