/*
 * Adds the scroll-specific part of client item tooltips, running at the lowest priority so that
 * other handlers' lines are already present. Only goeticlegacy items that have a layout and are
 * not illager scrolls get through. Slot-consumable ids are handed to SlotTooltipView and nothing
 * else runs for them. For other "_scrow" ids the base text is built, the golden-scroll chance and
 * the knot-scroll pursuit line are swapped in, and the result is inserted into the tooltip.
 * Correction text and the golden looting line are then added to the event's list.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollItem;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipLayout;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.item.tooltip.SlotConsumableTooltip;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Client-only tooltip order shared by ordinary book, knot, and unholy scrolls. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class BookScrollTooltipHandler {
	private BookScrollTooltipHandler() {
	}

	/**
	 * Forge calls LOWEST-priority subscribers last, so the lines edited here already include those
	 * added by other handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		// A null registry key or any namespace other than goeticlegacy leaves the tooltip
		// untouched.
		if (key == null || !key.m_135827_().equals("goeticlegacy")) return;
		String id = key.m_135815_();
		BookScrollTooltipText.Layout layout = BookScrollTooltipText.layout(id);
		// A null layout means the id has no book-scroll tooltip; illager scrolls are skipped even
		// when a layout exists.
		if (layout == null || stack.m_41720_() instanceof IllagerScrollItem) return;
		List<Component> lines = event.getToolTip();
		// Slot consumables return here, so they never reach the correction or golden looting steps
		// below.
		if (SlotConsumableTooltip.supports(id)) {
			SlotTooltipView.decorate(id, lines);
			return;
		}
		boolean scroll = id.endsWith("_scrow");
		boolean geometryScroll = id.equals("geometry_scroll") || id.equals("geomancy_research_scroll");
		// Both geometry ids return before the correction step, unlike other non-scroll ids.
		if (geometryScroll) return;
		// Unholy scrolls skip the body but still fall through to the correction step.
		if (scroll && !(stack.m_41720_() instanceof UnholyScrollItem)) {
			ArrayList<Component> text = new ArrayList<>();
			BookScrollTooltipText.appendBase(id, text);
			if (id.equals("golden_scrow")) {
				Player player = event.getEntity();
				// With no player the luck is NaN, so the chance shows the unknown state. For
				// example, a chance of 0.1 becomes 10.00 after scaling and then prints as "10%"
				// once trailing zeros are stripped.
				double luck = player == null ? Double.NaN : GoldenScrollItem.extraRollChance(player.m_21133_(Attributes.f_22286_));
				Component chance = Double.isFinite(luck)
						? Component.m_237113_(BigDecimal.valueOf(luck * 100.0).setScale(2, RoundingMode.HALF_UP)
						.stripTrailingZeros().toPlainString() + "%")
						: Component.m_237115_("tooltip.goeticlegacy.tooltip_state.unknown");
				// Each line keyed default_5 is rebuilt with the same key and the gold chance as
				// its only argument.
				for (int i = 0; i < text.size(); i++) {
					if (text.get(i).m_214077_() instanceof TranslatableContents content
							&& content.m_237508_().equals("tooltip.goeticlegacy.golden_scrow.default_5")) {
						text.set(i, Component.m_237110_(content.m_237508_(),
								chance.m_6881_().m_130940_(ChatFormatting.GOLD)));
					}
				}
			}
			// When pursuit is off for this knot scroll, the default_1 line is replaced by the
			// pursuit_off text.
			if (stack.m_41720_() instanceof KnotScrollItem && !KnotScrollItem.pursuitEnabled(stack)) {
				for (int i = 0; i < text.size(); i++) {
					if (text.get(i).m_214077_() instanceof TranslatableContents content
							&& content.m_237508_().equals("tooltip.goeticlegacy.knot_scrow.default_1")) {
						text.set(i, Component.m_237115_("tooltip.goeticlegacy.knot_scrow.pursuit_off"));
					}
				}
			}
			BookScrollTooltipLayout.insertBody(lines, text);
		}
		// Correction text is added only while TooltipCorrectionState is active for this item's
		// key.
		if (TooltipCorrectionState.active(key)) {
			BookScrollTooltipLayout.appendCorrection(id, lines, TooltipCorrectionState.issuedArmor());
		}
		// Runs for the golden scroll even though its body was already edited above; luck is NaN
		// when there is no player.
		if (id.equals("golden_scrow")) BookScrollTooltipLayout.updateGoldenLooting(lines,
				event.getEntity() == null ? Double.NaN : event.getEntity().m_21133_(Attributes.f_22286_));
	}
}
