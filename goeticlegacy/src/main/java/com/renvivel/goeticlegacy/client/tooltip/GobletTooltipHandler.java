/*
 * Adds explanatory lines to the Dionysus goblet's tooltip, placed directly under the item name.
 * The level of detail depends on the viewing player's equipped score: from 2 up it shows the keep
 * chance and the brew-level boost, below 2 a resonance warning. Without the detail condition only
 * a hint naming Shift appears. Key-binding hints and a curse line always follow. Each line is a
 * translation key under a shared prefix, styled dark purple, with gold arguments.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.common.item.goblet.GobletDrinking;
import com.renvivel.goeticlegacy.common.item.goblet.GobletRules;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class GobletTooltipHandler {
    private static final String PREFIX = "tooltip.goeticlegacy.goblet.";

    private GobletTooltipHandler() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!(event.getItemStack().m_41720_() instanceof DionysusGobletItem)) return;
        List<Component> tooltip = event.getToolTip();
        // Inserting at the index after the name keeps these lines above those other listeners
        // added later in the list.
        int insertAt = afterName(tooltip, event.getItemStack().m_41786_());
        if (insertAt < 0) return;
        Player player = event.getEntity();
        // No player, as in tooltips built outside a world, counts as score 0 and so shows the
        // resonance line.
        int score = player == null ? 0 : GobletDrinking.equippedScore(player);
        int cap = Config.DIONYSUS_GOBLET.maxEffectLevel.get();
        if (Screen.m_96638_()) {
            if (score >= 2) {
                tooltip.add(insertAt++, line("effects.title").m_130940_(ChatFormatting.LIGHT_PURPLE));
                // Shows the chance the brew is not consumed; a consumption chance of 0.25 is shown
                // as "75.0%".
                tooltip.add(insertAt++, line("effects.keep", gold(percent(1.0D - GobletRules.consumptionChance(score)))));
                // A score of 4 or more boosts all brew effects, 2 or 3 boosts one, in both cases
                // up to the configured cap.
                tooltip.add(insertAt++, line(score >= 4 ? "effects.boost.all" : "effects.boost.one",
                        term("effects.term.brew"), gold(roman(cap))));
            } else {
                tooltip.add(insertAt++, line("effects.resonance").m_130940_(ChatFormatting.DARK_RED));
            }
        } else {
            tooltip.add(insertAt++, line("hint.shift", gold("Shift")));
        }
        tooltip.add(insertAt++, Component.m_237119_());
        tooltip.add(insertAt++, line("hint.menu", keybind("key.goeticlegacy.tool_menu")));
        tooltip.add(insertAt++, line("hint.radial", keybind("key.goeticlegacy.tool_radial")));
        tooltip.add(insertAt++, Component.m_237119_());
        // The last insertion does not advance insertAt because nothing is added after it.
        tooltip.add(insertAt, line("curse").m_130940_(ChatFormatting.DARK_RED));
    }

    /**
     * Looks for the item's name only in the first three lines and returns the index after it; if
     * it is not found, it falls back to 1, directly after the usual title line. An empty tooltip
     * returns -1 and the handler adds nothing.
     */
    private static int afterName(List<Component> tooltip, Component name) {
        if (tooltip.isEmpty()) return -1;
        String target = name.getString();
        for (int i = 0; i < Math.min(3, tooltip.size()); i++) {
            if (tooltip.get(i).getString().equals(target)) return i + 1;
        }
        return 1;
    }

    private static MutableComponent line(String key, Object... args) {
        return Component.m_237110_(PREFIX + key, args).m_130940_(ChatFormatting.DARK_PURPLE);
    }

    private static Component term(String key) {
        return Component.m_237115_(PREFIX + key).m_130940_(ChatFormatting.GOLD);
    }

    private static Component keybind(String mapping) {
        return Component.m_237117_(mapping).m_130940_(ChatFormatting.GOLD);
    }

    private static Component gold(String value) {
        return Component.m_237113_(value).m_130940_(ChatFormatting.GOLD);
    }

    private static String percent(double chance) {
        // Locale.ROOT keeps a dot as the decimal separator in every client language, and one
        // decimal place shows 0.333 as "33.3%".
        return String.format(Locale.ROOT, "%.1f%%", chance * 100.0D);
    }

    /**
     * Levels 1 to 16 become Roman numerals; values of 0 or below are raised to 1 and show "I", and
     * anything above 16 is shown in decimal, so a cap of 20 reads "20".
     */
    private static String roman(int level) {
        if (level > 16) return Integer.toString(level);
        return switch (Math.max(1, level)) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV";
            case 5 -> "V"; case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII";
            case 9 -> "IX"; case 10 -> "X"; case 11 -> "XI"; case 12 -> "XII";
            case 13 -> "XIII"; case 14 -> "XIV"; case 15 -> "XV"; default -> "XVI";
        };
    }
}
