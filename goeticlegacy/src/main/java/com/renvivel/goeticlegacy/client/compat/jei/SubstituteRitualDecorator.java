package com.renvivel.goeticlegacy.client.compat.jei;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.registries.ModItems;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a substitute icon + description on a RitualRecipe JEI category page
 * when the result stack carries the GoeticLegacySubPending NBT.
 *
 * <p>Layout overview (all coordinates are recipe-local, i.e. relative to the
 * category background origin):</p>
 *   - night cube icon anchored at the **top-right corner** (156, 4)
 *   - up to two description lines, each centered horizontally
 *
 */
public class SubstituteRitualDecorator implements IRecipeCategoryDecorator<RitualRecipe> {

    /** Width of the ritual category background. */
    private static final int BG_WIDTH  = 176;
    /** X position of the icon, near the right edge of the category background. */
    private static final int ICON_X    = BG_WIDTH - 20;
    /**
     * Icon top edge; together with ICON_X and ICON_SIZE this defines the hover box used by
     * decorateTooltips.
     */
    private static final int ICON_Y    = 4;
    /**
     * Hover extent of the icon in both axes; the tooltip check is inclusive, so it accepts 19
     * pixel positions per axis (156..174 in x, 4..22 in y).
     */
    private static final int ICON_SIZE = 18;

    /** Night cube icon shown on substitute ritual pages. */
    private static final ItemStack NIGHT_CUBE_ICON =
            new ItemStack(ModItems.NIGHT_CUBE.get());

    /**
     * The translation key segment for this decorator, e.g. {@code "book"},
     * {@code "scroll"}, {@code "spellstone"}, or {@code null} for fallback mode.
     */
    private final String slotTypeKey;

    /**
     * Per-item constructor: {@code slotTypeKey} is one of
     * {@code "scroll"} / {@code "book"} / {@code "spellstone"} — used to build
     * the translation key {@code jei.goeticlegacy.substitute.<slotTypeKey>}.
     *
     * <p>Pass {@code null} to derive the key from the recipe's craft type
     * instead.</p>
     */
    public SubstituteRitualDecorator(String slotTypeKey) {
        // May be null; in that case draw falls back to resolveKey on the recipe's craft type each
        // frame.
        this.slotTypeKey = slotTypeKey;
    }

    /**
     * Maps a craft_type string to the strict slot key.
     * Returns {@code null} for unknown types so line 2 is skipped.
     */
    private static String resolveKey(String craftType) {
        // Null input and unrecognised craft types both yield null, which makes draw omit the
        // second line rather than show a missing translation key.
        if (craftType == null) return null;
        return switch (craftType) {
            case "magic"          -> "book";
            case "expert_nether"  -> "scroll";
            case "end"            -> "spellstone";
            default               -> null;
        };
    }

    @Override
    public void draw(RitualRecipe recipe,
                     IRecipeCategory<RitualRecipe> category,
                     IRecipeSlotsView recipeSlotsView,
                     GuiGraphics graphics,
                     double mouseX,
                     double mouseY) {

        // The result is read with a null argument; everything below depends on the stack, so empty
        // or untagged results leave the page undecorated.
        ItemStack result = recipe.m_8043_(null);
        if (result.m_41619_() || !result.m_41782_()
                || !result.m_41783_().m_128441_("GoeticLegacySubPending")) {
            return;
        }

        // The font is fetched on every draw call rather than cached, since the decorator may be
        // built before the client font exists.
        Font font = Minecraft.m_91087_().f_91062_;

        // Centre of the 176-wide background is 88; each line is centred by subtracting half its
        // pixel width, e.g. a 60px line starts at x=28.
        int centerX = BG_WIDTH / 2;

        // 1) night cube icon at the top-right corner.
        graphics.m_280480_(NIGHT_CUBE_ICON, ICON_X, ICON_Y);
        // Draws the stack decorations (count, durability bar) over the icon drawn just above; it
        // must follow the item render to sit on top.
        graphics.m_280370_(font, NIGHT_CUBE_ICON, ICON_X, ICON_Y);

        // 2) shared line 1.
        String line1 = I18n.m_118938_("jei.goeticlegacy.substitute.line1");
        int line1X = centerX - font.m_92895_(line1) / 2;
        // Line 1 sits at y=18 and line 2 at y=30, a 12px step that leaves room for one font line
        // between them.
        graphics.m_280056_(font, line1, line1X, 18, 0x808080, false);

        // 3) per-slot-type line 2 keyed by item "book" / "scroll" / "spellstone".
        String key = slotTypeKey != null ? slotTypeKey : resolveKey(recipe.getCraftType());
        // An explicit slotTypeKey always wins over the craft-type mapping.
        if (key != null) {
            String line2 = I18n.m_118938_("jei.goeticlegacy.substitute." + key);
            int line2X = centerX - font.m_92895_(line2) / 2;
            graphics.m_280056_(font, line2, line2X, 30, 0x808080, false);
        }
    }

    @Override
    public void decorateTooltips(ITooltipBuilder tooltip,
                                 RitualRecipe recipe,
                                 IRecipeCategory<RitualRecipe> category,
                                 IRecipeSlotsView recipeSlotsView,
                                 double mouseX,
                                 double mouseY) {
        ItemStack result = recipe.m_8043_(null);
        // Same gate as draw, so the tooltip appears only on pages that actually show the icon.
        if (result.m_41619_() || !result.m_41782_()
                || !result.m_41783_().m_128441_("GoeticLegacySubPending")) {
            return;
        }
        // Mouse coordinates are recipe-local, matching the icon's drawing coordinates, so no
        // offset is needed.
        if (mouseX >= ICON_X && mouseX <= ICON_X + ICON_SIZE
                && mouseY >= ICON_Y && mouseY <= ICON_Y + ICON_SIZE) {
            tooltip.add(Component.m_237115_("jei.goeticlegacy.substitute.tooltip"));
        }
    }
}
