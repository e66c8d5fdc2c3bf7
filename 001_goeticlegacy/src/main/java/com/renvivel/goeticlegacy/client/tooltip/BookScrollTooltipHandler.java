/*
 * Rewrites the tooltips of this mod's book and scroll items after every other listener has run,
 * because it runs at lowest priority. Items without a layout, illager scrolls and the two
 * research-overlay scrolls are left alone. For other "_scrow" items except unholy ones it builds
 * the base body text, replaces placeholder lines with live values, and inserts the body through
 * the layout helper. It then adds correction text when that state is active and refreshes the
 * golden scroll's looting line.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollItem;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipLayout;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;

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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class BookScrollTooltipHandler {

    private BookScrollTooltipHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only items registered in the "goeticlegacy" namespace are handled; unregistered items
        // give a null key and are skipped.
        if (itemId == null || !itemId.m_135827_().equals("goeticlegacy")) {
            return;
        }
        String path = itemId.m_135815_();
        BookScrollTooltipText.Layout layout = BookScrollTooltipText.layout(path);
        if (layout == null || stack.m_41720_() instanceof IllagerScrollItem) {
            return;
        }

        List<Component> lines = event.getToolTip();
        boolean scroll = path.endsWith("_scrow");
        boolean researchOverlay = path.equals("geometry_scroll") || path.equals("geomancy_research_scroll");
        if (researchOverlay) {
            return;
        }
        // Body text goes into a separate list first so the placeholder lines can be swapped before
        // the layout helper places it among the existing lines.
        if (scroll && !(stack.m_41720_() instanceof UnholyScrollItem)) {
            List<Component> inner = new ArrayList<>();
            BookScrollTooltipText.appendBase(path, inner);
            if (path.equals("golden_scrow")) {
                Player localPlayer = event.getEntity();
                // NaN marks the case where no player is available, such as tooltips built before a
                // player exists, and is shown as the "unknown" state.
                double chance = localPlayer == null ? Double.NaN
                        : GoldenScrollItem.extraRollChance(localPlayer.m_21133_(Attributes.f_22286_));
                // The chance is shown as a percentage rounded half-up to two places with trailing
                // zeros dropped: 0.12345 gives "12.35%", 0.1 gives "10%" (toPlainString avoids
                // "1E+1"), and 0.05 gives "5%".
                Component state = Double.isFinite(chance)
                        ? Component.m_237113_(BigDecimal.valueOf(chance * 100)
                                .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%")
                        : Component.m_237115_("tooltip.goeticlegacy.tooltip_state.unknown");
                for (int i = 0; i < inner.size(); i++) {
                    if (inner.get(i).m_214077_() instanceof TranslatableContents c
                            && c.m_237508_().equals("tooltip.goeticlegacy.golden_scrow.default_5")) {
                        // The translation key is kept and the gold-styled state becomes its only
                        // argument, so the language file decides where the value appears.
                        inner.set(i, Component.m_237110_(
                                c.m_237508_(), state.m_6881_().m_130940_(ChatFormatting.GOLD)));
                    }
                }
            }
            // The knot scroll's first default line is replaced by a "pursuit off" line only while
            // pursuit is disabled on this stack.
            if (stack.m_41720_() instanceof KnotScrollItem
                    && !KnotScrollItem.pursuitEnabled(stack)) {
                for (int i = 0; i < inner.size(); i++) {
                    if (inner.get(i).m_214077_() instanceof TranslatableContents c
                            && c.m_237508_().equals("tooltip.goeticlegacy.knot_scrow.default_1")) {
                        inner.set(i, Component.m_237115_("tooltip.goeticlegacy.knot_scrow.pursuit_off"));
                    }
                }
            }
            BookScrollTooltipLayout.insertBody(lines, inner);
        }

        if (TooltipCorrectionState.active(itemId)) {
            BookScrollTooltipLayout.appendCorrection(path, lines, TooltipCorrectionState.issuedArmor());
        }
        // Unlike the body, this gets the raw attribute value, or NaN without a player, and leaves
        // the conversion to the layout helper.
        if (path.equals("golden_scrow")) {
            BookScrollTooltipLayout.updateGoldenLooting(lines,
                    event.getEntity() == null ? Double.NaN
                            : event.getEntity().m_21133_(Attributes.f_22286_));
        }
    }
}
