/*
 * Inserts the Dionysus goblet's lines directly after the item name, advancing one cursor so they
 * appear in call order. While Shift is held, it shows effect rules derived from the holder's
 * equipped score and the configured maximum effect level; otherwise it shows a Shift hint. Then
 * come a blank line, two keybind hints, another blank line and the curse line.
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

/** Contextual rules card, tutorial keys and curse text for the Dionysus goblet. */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class GobletTooltipHandler {
	private static final String PREFIX = "tooltip.goeticlegacy.goblet.";

	private GobletTooltipHandler() {
	}

	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		if (!(event.getItemStack().m_41720_() instanceof DionysusGobletItem)) return;
		List<Component> tooltip = event.getToolTip();
		// A negative cursor only comes from an empty tooltip, and in that case nothing is added.
		int cursor = afterName(tooltip, event.getItemStack().m_41786_());
		if (cursor < 0) return;

		Player player = event.getEntity();
		// Without a player the score is 0, so the Shift view falls back to the resonance line.
		int score = player == null ? 0 : GobletDrinking.equippedScore(player);
		int cap = Config.read(Config.DIONYSUS_GOBLET.maxEffectLevel);
		if (Screen.m_96638_()) {
			if (score >= 2) {
				tooltip.add(cursor++, line("effects.title").m_130940_(ChatFormatting.LIGHT_PURPLE));
				// The keep chance is the complement of the consumption chance; for example, 0.25
				// consumption gives "75.0%".
				tooltip.add(cursor++, line("effects.keep", gold(percent(1.0 - GobletRules.consumptionChance(score)))));
				// A score of 4 or more selects the all-effects boost text; 2 or 3 selects the
				// single-effect text.
				tooltip.add(cursor++, line(score >= 4 ? "effects.boost.all" : "effects.boost.one",
						term("effects.term.brew"), gold(roman(cap))));
			} else {
				tooltip.add(cursor++, line("effects.resonance").m_130940_(ChatFormatting.DARK_RED));
			}
		} else {
			tooltip.add(cursor++, line("hint.shift", gold("Shift")));
		}

		tooltip.add(cursor++, Component.m_237119_());
		tooltip.add(cursor++, line("hint.menu", keybind("key.goeticlegacy.tool_menu")));
		tooltip.add(cursor++, line("hint.radial", keybind("key.goeticlegacy.tool_radial")));
		tooltip.add(cursor++, Component.m_237119_());
		// The final insert does not advance the cursor, since nothing follows it.
		tooltip.add(cursor, line("curse").m_130940_(ChatFormatting.DARK_RED));
	}

	/** Index just after the name among the first three lines; 1 if it is not found. */
	private static int afterName(List<Component> tooltip, Component displayName) {
		if (tooltip.isEmpty()) return -1;
		String expected = displayName.getString();
		// Plain strings are compared so that styling differences do not matter; only the first
		// three lines are searched.
		for (int i = 0; i < Math.min(3, tooltip.size()); i++) {
			if (tooltip.get(i).getString().equals(expected)) return i + 1;
		}
		return 1;
	}

	private static MutableComponent line(String key, Object... arguments) {
		// The arguments become translation arguments; callers that restyle the result change its
		// color from dark purple.
		return Component.m_237110_("tooltip.goeticlegacy.goblet." + key, arguments).m_130940_(ChatFormatting.DARK_PURPLE);
	}

	private static Component term(String key) {
		return Component.m_237115_("tooltip.goeticlegacy.goblet." + key).m_130940_(ChatFormatting.GOLD);
	}

	private static Component keybind(String action) {
		// A keybind component shows the key currently bound to the action, not the action name.
		return Component.m_237117_(action).m_130940_(ChatFormatting.GOLD);
	}

	private static Component gold(String text) {
		return Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
	}

	private static String percent(double value) {
		// Locale.ROOT keeps a dot as the decimal mark; for example, 0.75 gives "75.0%".
		return String.format(Locale.ROOT, "%.1f%%", value * 100.0);
	}

	private static String roman(int level) {
		// Levels above XVI are written as plain digits.
		if (level > 16) return Integer.toString(level);
		// Levels below 1 are shown as I; 16 reaches the default branch and is shown as XVI.
		return switch (Math.max(1, level)) {
			case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
			case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII"; case 9 -> "IX"; case 10 -> "X";
			case 11 -> "XI"; case 12 -> "XII"; case 13 -> "XIII"; case 14 -> "XIV";
			case 15 -> "XV"; default -> "XVI";
		};
	}
}
