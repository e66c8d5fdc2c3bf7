/*
 * Renders a single JEI page describing the golden dice upgrade chain: six dice slots in a row from
 * COIN to D20 joined by arrows, a thin divider, and a wrapped, bulleted block of rule text
 * underneath. setRecipe lays out the visible chain and registers hidden inputs so that looking up
 * uses of the intermediate dice or the D10 leads to this page. createRecipeExtras builds the rule
 * text, first at full body width, and only falls back to a scroll box when that text is taller
 * than the body area. buildRulesDrawable computes every line position up front, and the
 * RulesDrawable record replays them.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GoldenDiceUpgradeCategory extends AbstractRecipeCategory<GoldenDiceUpgradeCategory.Page> {
	/**
	 * A single constant, so the category only ever has one page to show.
	 */
	public enum Page {
		RULES
	}

	public static final RecipeType<Page> TYPE = RecipeType.create("goeticlegacy", "golden_dice_upgrade", Page.class);

	private static final int WIDTH = 176;
	private static final int HEIGHT = 132;

	private static final int CHAIN_START_X = 5;
	private static final int CHAIN_STEP_X = 30;
	private static final int CHAIN_Y = 4;
	private static final int DIVIDER_Y = 25;
	private static final int BODY_X = 4;
	private static final int BODY_Y = 29;
	private static final int BODY_WIDTH = 168;
	private static final int BODY_HEIGHT = 100;
	private static final int LINE_HEIGHT = 10;
	private static final int HEADER_GAP = 5;
	private static final int PARAGRAPH_GAP = 4;

	private static final int HEADER_COLOR = 0xFF7A4B00;
	private static final int FORMULA_COLOR = 0xFF8B1A1A;
	private static final int BODY_COLOR = 0xFF3A3530;
	private static final int BULLET_COLOR = 0xFF5A5248;

	private static final List<GoldenRoll.Die> CHAIN = List.of(
		GoldenRoll.Die.COIN,
		GoldenRoll.Die.D4,
		GoldenRoll.Die.D6,
		GoldenRoll.Die.D8,
		GoldenRoll.Die.D12,
		GoldenRoll.Die.D20
	);

	private final IDrawable slotBackground;

	public GoldenDiceUpgradeCategory(IGuiHelper gui) {
		super(
			TYPE,
			Component.m_237115_("jei.goeticlegacy.golden_dice_upgrade"),
			gui.createDrawableItemStack(GoldenDiceStacks.create(GoldenRoll.Die.D20)),
			WIDTH,
			HEIGHT
		);
		this.slotBackground = gui.getSlotDrawable();
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, Page page, IFocusGroup focuses) {
		for (int i = 0; i < CHAIN.size(); i++) {
			GoldenRoll.Die die = CHAIN.get(i);
			// Slots land at x = 5, 35, 65, 95, 125 and 155; only the first, the coin, is an input
			// and the other five are outputs.
			int x = CHAIN_START_X + i * CHAIN_STEP_X;
			RecipeIngredientRole role = i == 0 ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT;
			builder.addSlot(role, x, CHAIN_Y)
				.setBackground(slotBackground, -1, -1)
				.addItemStack(GoldenDiceStacks.create(die));
		}

		// subList(1, size - 1) takes D4, D6, D8 and D12 and drops the coin and D20, which already
		// appear as visible slots; the D10 is added separately because it is not part of the
		// visible chain.
		var intermediateInputs = CHAIN.subList(1, CHAIN.size() - 1).stream()
			.map(GoldenDiceStacks::create)
			.toList();
		var inputs = builder.addInvisibleIngredients(RecipeIngredientRole.INPUT);
		inputs.addItemStacks(intermediateInputs);
		inputs.addItemStack(GoldenDiceStacks.create(GoldenRoll.Die.D10));
	}

	@Override
	public void createRecipeExtras(IRecipeExtrasBuilder builder, Page page, IFocusGroup focuses) {
		Font font = Minecraft.m_91087_().f_91062_;

		RulesDrawable fullWidth = buildRulesDrawable(font, BODY_WIDTH);
		// At 100 pixels or less the text is drawn directly with no scrolling.
		if (fullWidth.getHeight() <= BODY_HEIGHT) {
			builder.addDrawable(fullWidth, BODY_X, BODY_Y);
			return;
		}

		var scrollBox = builder.addScrollBoxWidget(BODY_WIDTH, BODY_HEIGHT, BODY_X, BODY_Y);
		// Rebuilt at the scroll box's content width because wrapping depends on width and the
		// content area is narrower than the full body; the first build is then discarded.
		scrollBox.setContents(buildRulesDrawable(font, scrollBox.getContentAreaWidth()));
	}

	@Override
	public void draw(Page page, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
		Font f = Minecraft.m_91087_().f_91062_;

		int arrowW = f.m_92895_("→");
		for (int i = 0; i < CHAIN.size() - 1; i++) {
			// middle of the gap between the right edge of one slot and the next slot
			int gapCenter = CHAIN_START_X + 17 + i * CHAIN_STEP_X + 6;
			g.m_280056_(f, "→", gapCenter - arrowW / 2, CHAIN_Y + 4, BULLET_COLOR, false);
		}

		// Fills a one-pixel strip from (4, 25) to (172, 26) that separates the dice row from the
		// text starting at y 29.
		g.m_280509_(BODY_X, DIVIDER_Y, BODY_X + BODY_WIDTH, DIVIDER_Y + 1, 0x558B7355);
	}

	/**
	 * Lines are laid out from y 0 downwards, and the final cursorY becomes the drawable's height.
	 * For example, a one-line header plus five rules of two lines each gives 10 + 5 + 5 × 20 + 4 ×
	 * 4 = 131, which is above 100, so the scroll box is used.
	 */
	private static RulesDrawable buildRulesDrawable(Font font, int width) {
		List<PositionedLine> lines = new ArrayList<>();
		int cursorY = 0;

		Component header = Component.m_237115_("jei.goeticlegacy.golden_dice_upgrade.ritual");
		for (FormattedCharSequence wl : font.m_92923_(header, width)) {
			lines.add(new PositionedLine(wl, 0, cursorY, HEADER_COLOR));
			cursorY += LINE_HEIGHT;
		}
		cursorY += HEADER_GAP;

		int bulletIndent = font.m_92895_("• ");
		// Wrapped rule text is held to at least 32 pixels, so a very narrow width still gives a
		// usable line width.
		int textWidth = Math.max(32, width - bulletIndent);
		FormattedCharSequence bulletGlyph = Component.m_237113_("•").m_7532_();

		List<RuleEntry> rules = List.of(
			new RuleEntry(Component.m_237115_("jei.goeticlegacy.golden_dice_upgrade.d10"), BULLET_COLOR, BODY_COLOR),
			new RuleEntry(Component.m_237115_("jei.goeticlegacy.golden_dice_upgrade.formula"), FORMULA_COLOR, FORMULA_COLOR),
			new RuleEntry(Component.m_237110_(
				"jei.goeticlegacy.golden_dice_upgrade.offerings",
				Component.m_237113_(Integer.toString(12)).m_130940_(ChatFormatting.DARK_BLUE)
			), BULLET_COLOR, BODY_COLOR),
			new RuleEntry(Component.m_237115_("jei.goeticlegacy.golden_dice_upgrade.coin"), BULLET_COLOR, BODY_COLOR),
			new RuleEntry(Component.m_237115_("jei.goeticlegacy.golden_dice_upgrade.settlement"), BULLET_COLOR, BODY_COLOR)
		);

		for (int i = 0; i < rules.size(); i++) {
			RuleEntry rule = rules.get(i);
			List<FormattedCharSequence> wrapped = font.m_92923_(rule.body(), textWidth);
			// A rule that wraps to no lines adds neither a bullet nor any height.
			if (wrapped.isEmpty()) {
				continue;
			}
			// The bullet shares the y of the rule's first wrapped line, while the rule's text is
			// shifted right by the width of the bullet plus a space.
			lines.add(new PositionedLine(bulletGlyph, 0, cursorY, rule.bulletColor()));
			for (FormattedCharSequence wl : wrapped) {
				lines.add(new PositionedLine(wl, bulletIndent, cursorY, rule.textColor()));
				cursorY += LINE_HEIGHT;
			}
			// The gap is added only between rules, so the height ends exactly at the last line of
			// text.
			if (i + 1 < rules.size()) {
				cursorY += PARAGRAPH_GAP;
			}
		}

		return new RulesDrawable(font, width, cursorY, List.copyOf(lines));
	}

	private record RuleEntry(Component body, int bulletColor, int textColor) {
	}

	private record PositionedLine(FormattedCharSequence text, int x, int y, int color) {
	}

	/**
	 * getWidth and getHeight report the values fixed at build time, and draw shifts each stored
	 * line by the offset that JEI supplies.
	 */
	private record RulesDrawable(Font font, int width, int height, List<PositionedLine> lines) implements IDrawable {
		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public void draw(GuiGraphics g, int xOffset, int yOffset) {
			for (PositionedLine line : lines) {
				g.m_280649_(font, line.text(), xOffset + line.x(), yOffset + line.y(), line.color(), false);
			}
		}
	}
}
