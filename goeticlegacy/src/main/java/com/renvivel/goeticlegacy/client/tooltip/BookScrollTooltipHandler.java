/*
 * Adds book and scroll text to tooltips of this mod's items that have a tooltip layout, except
 * illager scrolls, and adds nothing for the two research scrolls. Slot consumables are handed to
 * SlotTooltipView and handled no further here. Books and unholy scrolls get only correction lines,
 * and only while TooltipCorrectionState reports the item as corrected. Other scrolls get a body
 * built first: the golden scroll base plus its die status, or the generic base text. That body is
 * inserted before any correction lines. For the unholy scroll, servant bonus lines are placed
 * after its first correction line.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollItem;
import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollItem;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipLayout;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.item.tooltip.SlotConsumableTooltip;
import com.renvivel.goeticlegacy.common.nightcube.content.scroll.UnholyScrollContent;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Adds book and scroll effect text and correction lines to the tooltips of this mod's items. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class BookScrollTooltipHandler {

    private BookScrollTooltipHandler() {}

    /**
     * Lowest priority makes this listener run after higher-priority ones have already added their
     * lines.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Items with no registry key or from another namespace return before any layout lookup.
        if (item == null || !item.m_135827_().equals("goeticlegacy")) {
            return;
        }
        String id = item.m_135815_();
        BookScrollTooltipText.Layout layout = BookScrollTooltipText.layout(id);
        if (layout == null || stack.m_41720_() instanceof IllagerScrollItem) {
            return;
        }
        List<Component> lines = event.getToolTip();
        // Slot consumable ids return here, so they never receive body or correction lines.
        if (SlotConsumableTooltip.supports(id)) {
            SlotTooltipView.decorate(id, lines);
            return;
        }
        // Scrolls are recognised only by the "_scrow" suffix of the registry path, as in
        // "golden_scrow".
        boolean scroll = id.endsWith("_scrow");
        boolean research = id.equals("geometry_scroll") || id.equals("geomancy_research_scroll");
        if (research) {
            return;
        }
        boolean corrected = TooltipCorrectionState.active(item);
        // Non-null only when the client is running its own local server, so this flag differs
        // between local and remote play.
        boolean authoritativeGoldenRules = Minecraft.m_91087_().m_91092_() != null;
        // Any id without the suffix, and any UnholyScrollItem even with it, skips body building.
        if (!scroll || stack.m_41720_() instanceof UnholyScrollItem) {
            if (corrected) {
                BookScrollTooltipLayout.appendCorrection(id, lines, TooltipCorrectionState.issuedArmor(),
                        authoritativeGoldenRules);
                // Must follow appendCorrection, because the bonus lines are positioned relative to
                // the unholy correction line.
                if (id.equals("unholy_scrow")) appendUnholyServantBonuses(lines);
            }
            return;
        }
        List<Component> body = new ArrayList<>();
        if (id.equals("golden_scrow")) {
            BookScrollTooltipText.appendGoldenScrollBase(body, authoritativeGoldenRules, corrected);
            ItemStack die = GoldenScrollItem.die(stack);
            body.add(Component.m_237119_());
            // An empty die slot shows the empty message; otherwise a doom above zero shows the die
            // name with its number, and zero or less shows the clean variant.
            if (die.m_41619_()) {
                body.add(Component.m_237115_("tooltip.goeticlegacy.golden_scrow.empty"));
            } else {
                int doom = GoldenDiceStacks.doom(die);
                body.add(doom > 0
                        ? Component.m_237110_("tooltip.goeticlegacy.golden_scrow.die",
                                die.m_41786_(), BookScrollTooltipText.number(doom))
                        : Component.m_237110_("tooltip.goeticlegacy.golden_scrow.die_clean",
                                die.m_41786_()));
            }
        } else {
            BookScrollTooltipText.appendBase(id, body);
        }
        // Matching is by translation key, so the swap works in any language, and every default_1
        // line found is replaced.
        if (stack.m_41720_() instanceof KnotScrollItem && !KnotScrollItem.pursuitEnabled(stack)) {
            for (int i = 0; i < body.size(); i++) {
                if (body.get(i).m_214077_() instanceof TranslatableContents text
                        && text.m_237508_().equals("tooltip.goeticlegacy.knot_scrow.default_1")) {
                    body.set(i, Component.m_237115_("tooltip.goeticlegacy.knot_scrow.pursuit_off"));
                }
            }
        }
        // The body goes in before the corrections so the correction lines follow the generated
        // text.
        BookScrollTooltipLayout.insertBody(lines, body);
        if (corrected) {
            BookScrollTooltipLayout.appendCorrection(id, lines, TooltipCorrectionState.issuedArmor(),
                    authoritativeGoldenRules);
            if (id.equals("unholy_scrow")) appendUnholyServantBonuses(lines);
        }
    }

    /** Inserts the servant damage and invulnerability bonuses after the first unholy scroll correction line. */
    private static void appendUnholyServantBonuses(List<Component> lines) {
        // Bonuses are fractions scaled to percent with two decimals: a damage bonus of 0.125
        // becomes "+12.50%". Locale.ROOT keeps the decimal point fixed whatever the user's locale.
        int count = UnholyScrollPlayerData.getSpellCount();
        String damage = String.format(Locale.ROOT, "+%.2f%%",
                UnholyScrollContent.getDamageBonus(count) * 100.0d);
        String invulnerability = String.format(Locale.ROOT, "+%.2f%%",
                UnholyScrollContent.getInvulBonus(count) * 100.0d);
        // Falls back to the end of the list when no correction_1 line is found; only the first
        // match counts.
        int index = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).m_214077_() instanceof TranslatableContents text
                    && text.m_237508_().equals("tooltip.goeticlegacy.unholy_scrow.correction_1")) {
                index = i + 1;
                break;
            }
        }
        // The post-increment places the invulnerability line directly after the damage line.
        lines.add(index++, Component.m_237110_("tooltips.unholyscrow.servant_damage_bonus", damage));
        lines.add(index, Component.m_237110_("tooltips.unholyscrow.servant_invul_bonus", invulnerability));
    }
}
