/*
 * Adds a forge-level line to any item whose NBT holds a positive OminousForgeCount. The line is a
 * purple prefix followed by the count as a gold Roman numeral, plus a gold "maxed" suffix once the
 * count reaches 3. It is inserted before the first later tooltip line whose text looks like an
 * attribute line, or appended at the end if there is none.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class OminousCrystalForgeTooltipHandler {

    /**
     * Indexed directly by the forge count; entry 0 is never read because counts of 0 or less
     * return early.
     */
    private static final String[] ROMAN_NUMERALS = {"", "I", "II", "III"};

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        CompoundTag tag = stack.m_41783_();

        if (tag == null) {
            return;
        }

        // Without the key the count would read as a default value, so stacks that were never
        // forged stop here.
        if (!tag.m_128441_("OminousForgeCount")) {
            return;
        }

        int forgeCount = tag.m_128451_("OminousForgeCount");

        if (forgeCount <= 0) {
            return;
        }

        MutableComponent line = Component.m_237115_("tooltip.goeticlegacy.ominous_forge.prefix")
                .m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237113_(" " + ROMAN_NUMERALS[forgeCount]).m_130940_(ChatFormatting.GOLD));

        // From a count of 3 the line also gets a space and the maxed text, both in gold.
        if (forgeCount >= 3) {
            line.m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.ominous_forge.maxed").m_130940_(ChatFormatting.GOLD)));
        }

        // Defaults to the end of the list, so add appends when no attribute-like line is found.
        int insertIndex = event.getToolTip().size();

        // Insert before the first attribute line
        for (int i = 1; i < event.getToolTip().size(); i++) {
            String str = event.getToolTip().get(i).getString();
            // The match is on the rendered text, so any line containing "+" or "-" counts, such as
            // a line that begins "+7".
            if (str.contains("Attack Damage") || str.contains("攻击伤害") ||
                    str.contains("Attack Speed") || str.contains("攻击速度") ||
                    str.contains("+") || str.contains("-")) {
                insertIndex = i;
                break;
            }
        }

        event.getToolTip().add(insertIndex, line);
    }
}
