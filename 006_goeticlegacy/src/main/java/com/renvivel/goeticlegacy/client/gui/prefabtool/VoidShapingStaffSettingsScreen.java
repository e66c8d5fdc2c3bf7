/*
 * Builds a settings panel for the void-shaping staff. It centres a 176x166 background, stacks four
 * labelled toggle buttons for interaction mode, block check, speed and effects, and places an
 * observe button near the screen bottom. m_7856_ computes the layout once into position fields
 * that both rendering and click handling read, which keeps the drawn buttons and their hit areas
 * in step. Each click flips a setting on the held stack through StaffState, then sends the staff's
 * current state to the server in a PacketSetBlueprintAction. Closing returns to the screen this
 * one was opened from.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintAction;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class VoidShapingStaffSettingsScreen extends Screen {

	private static final ResourceLocation BG =
			ResourceLocation.fromNamespaceAndPath("goeticlegacy",
					"textures/gui/voidshaping_staff_gui_settings.png");
	private static final ResourceLocation SLIDER_TEX =
			ResourceLocation.fromNamespaceAndPath("goeticlegacy",
					"textures/gui/voidshaping_staff_gui_slider.png");

	/**
	 * Size of the background texture region; leftPos and topPos centre this rectangle in the
	 * screen.
	 */
	private static final int IMG_W = 176;
	private static final int IMG_H = 166;
	private static final int BTN_H = 16;
	private static final int BTN_W = 100;

	private int leftPos;
	private int topPos;
	/**
	 * Screen shown again when this one closes; only m_7379_ uses it.
	 */
	private final Screen parent;

	/**
	 * Layout positions filled by m_7856_ and read by both rendering and hit-testing; they stay
	 * zero until it runs.
	 */
	private int blockCheckSubtitleY;
	private int btnBlockCheckX;
	private int btnBlockCheckY;
	private int interactionSubtitleY;
	private int btnInteractionX;
	private int btnInteractionY;
	private int speedSubtitleY;
	private int btnSpeedX;
	private int btnSpeedY;
	private int effectsSubtitleY;
	private int btnEffectsX;
	private int btnEffectsY;
	private int btnObserveX;
	private int btnObserveY;

	/**
	 * Vertical gap from a subtitle's top to its button, and from a button's bottom edge to the
	 * next subtitle.
	 */
	private static final int SUBTITLE_TO_BTN = 12;
	private static final int BTN_TO_NEXT_SUBTITLE = 3;

	public VoidShapingStaffSettingsScreen(Screen parent) {
		super(Component.m_237115_("gui.goeticlegacy.prefab_tool.settings"));
		this.parent = parent;
	}

	/**
	 * Returns the main-hand stack when it is a staff, otherwise the off-hand stack without
	 * checking it, so callers must test the item (hasStaff does) before treating it as a staff.
	 * With no client or player it returns the empty stack.
	 */
	private ItemStack getStaff() {
		if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return ItemStack.f_41583_;
		ItemStack held = this.f_96541_.f_91074_.m_21205_();
		if (held.m_41720_() instanceof VoidShapingStaff) return held;
		return this.f_96541_.f_91074_.m_21206_();
	}

	/**
	 * Tells the server which hand holds the staff; false both when the staff is in the off hand
	 * and when no player exists.
	 */
	private boolean isMainHand() {
		return this.f_96541_ != null && this.f_96541_.f_91074_ != null &&
				this.f_96541_.f_91074_.m_21205_().m_41720_() instanceof VoidShapingStaff;
	}

	private boolean hasStaff() {
		return getStaff().m_41720_() instanceof VoidShapingStaff;
	}

	/**
	 * Each overload sends the action, the hand and the values it is given, and the longer ones add
	 * the block check and effects flag. Callers read unchanged settings back from the stack, so
	 * those go out as they stand.
	 */
	private void syncToServer(byte action, byte preset, byte speed) {
		ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(action, isMainHand(), preset, speed));
	}

	private void syncToServer(byte action, byte preset, byte speed, byte blockCheck) {
		ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(action, isMainHand(), preset, speed, blockCheck));
	}

	private void syncToServer(byte action, byte preset, byte speed, byte blockCheck, byte effectsEnabled) {
		ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(action, isMainHand(), preset, speed, blockCheck, effectsEnabled));
	}

	/**
	 * Values 1, 2 and 3 have their own label keys; any other value, 0 included, shows the none
	 * label.
	 */
	private static String getBlockCheckTransKey(byte val) {
		return switch (val) {
			case 1 -> "gui.goeticlegacy.prefab_tool.block_check_enabled";
			case 2 -> "gui.goeticlegacy.prefab_tool.block_check_clear";
			case 3 -> "gui.goeticlegacy.prefab_tool.block_check_clear_interior";
			default -> "gui.goeticlegacy.prefab_tool.block_check_none";
		};
	}

	/**
	 * StaffState updates the stack and returns the new value, so the packet carries the
	 * post-toggle block check alongside the unchanged action, preset and speed.
	 */
	private void toggleBlockCheck() {
		ItemStack staff = getStaff();
		byte newVal = StaffState.toggleBlockReplaceCheck(staff);
		syncToServer(StaffState.getBlueprintAction(staff),
				StaffState.getPlacementPreset(staff), StaffState.getSpeedPreset(staff), newVal);
	}

	/**
	 * Speed 1 and any value outside 0 to 5 fall through to the 1x label.
	 */
	private static String getSpeedTransKey(byte speed) {
		return switch (speed) {
			case 0 -> "gui.goeticlegacy.prefab_tool.speed_0_5x";
			case 2 -> "gui.goeticlegacy.prefab_tool.speed_1_5x";
			case 3 -> "gui.goeticlegacy.prefab_tool.speed_3x";
			case 4 -> "gui.goeticlegacy.prefab_tool.speed_6x";
			case 5 -> "gui.goeticlegacy.prefab_tool.speed_10x";
			default -> "gui.goeticlegacy.prefab_tool.speed_1x";
		};
	}

	/**
	 * Uses the shortest packet form, carrying only the action, the preset and the new speed.
	 */
	private void toggleSpeed() {
		ItemStack staff = getStaff();
		byte newSpeed = StaffState.nextSpeedPreset(staff);
		syncToServer(StaffState.getBlueprintAction(staff),
				StaffState.getPlacementPreset(staff), newSpeed);
	}

	private static String getEffectsTransKey(boolean enabled) {
		return enabled ? "gui.goeticlegacy.prefab_tool.effects_on" : "gui.goeticlegacy.prefab_tool.effects_off";
	}

	/**
	 * The toggled flag is sent as a byte, 1 for on and 0 for off, after the block check read back
	 * from the stack.
	 */
	private void toggleEffects() {
		ItemStack staff = getStaff();
		boolean enabled = StaffState.toggleEffectsEnabled(staff);
		syncToServer(StaffState.getBlueprintAction(staff),
				StaffState.getPlacementPreset(staff),
				StaffState.getSpeedPreset(staff), StaffState.getBlockReplaceCheck(staff),
				(byte) (enabled ? 1 : 0));
	}

	/**
	 * Mode 1 is labelled classic; every other value, including 0, is labelled modern.
	 */
	private static String getInteractionTransKey(byte mode) {
		return mode == 1
				? "gui.goeticlegacy.prefab_tool.interaction_classic"
				: "gui.goeticlegacy.prefab_tool.interaction_modern";
	}

	/**
	 * Builds the packet directly because only this seven-field form carries the interaction mode;
	 * the effects flag is again encoded as 1 or 0.
	 */
	private void toggleInteractionMode() {
		ItemStack staff = getStaff();
		byte mode = StaffState.toggleInteractionMode(staff);
		ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
				StaffState.getBlueprintAction(staff),
				isMainHand(),
				StaffState.getPlacementPreset(staff),
				StaffState.getSpeedPreset(staff),
				StaffState.getBlockReplaceCheck(staff),
				(byte) (StaffState.getEffectsEnabled(staff) ? 1 : 0),
				mode));
	}

	@Override
	protected void m_7856_() {
		// Centres the background. On a 320x240 screen, leftPos is (320-176)/2 = 72 and topPos is
		// (240-166)/2 = 37.
		this.leftPos = (this.f_96543_ - IMG_W) / 2;
		this.topPos = (this.f_96544_ - IMG_H) / 2;

		// Horizontal centre of the background; every button starts BTN_W/2 = 50 to the left of it.
		int cx = this.leftPos + 88;

		final int GROUP_HEIGHT = 105;

		// Centres a 105-pixel block between the title line and the background bottom. With topPos
		// 37, available is 203 - 45 = 158 and topMargin is (158 - 105) / 2 = 26, so the
		// interaction button sits at y 71 and its subtitle at 59.
		int titleCenterY = this.topPos + 8;
		int bgBottom = this.topPos + IMG_H;
		int available = bgBottom - titleCenterY;
		int topMargin = (available - GROUP_HEIGHT) / 2;

		btnInteractionY = titleCenterY + topMargin;
		interactionSubtitleY = btnInteractionY - SUBTITLE_TO_BTN;
		btnInteractionX = cx - BTN_W / 2;

		// Each later row starts 3 below the previous button's bottom edge. Continuing the example
		// gives block check at 90/102, speed at 121/133 and effects at 152/164.
		blockCheckSubtitleY = btnInteractionY + BTN_H + BTN_TO_NEXT_SUBTITLE;
		btnBlockCheckY = blockCheckSubtitleY + SUBTITLE_TO_BTN;
		btnBlockCheckX = cx - BTN_W / 2;

		speedSubtitleY = btnBlockCheckY + BTN_H + BTN_TO_NEXT_SUBTITLE;
		btnSpeedX = cx - BTN_W / 2;
		btnSpeedY = speedSubtitleY + SUBTITLE_TO_BTN;

		effectsSubtitleY = btnSpeedY + BTN_H + BTN_TO_NEXT_SUBTITLE;
		btnEffectsX = cx - BTN_W / 2;
		btnEffectsY = effectsSubtitleY + SUBTITLE_TO_BTN;

		btnObserveX = cx - BTN_W / 2;
		// The observe button is anchored to the screen bottom rather than the background, with its
		// lower edge 7 pixels above it; at height 240 it sits at y 217.
		btnObserveY = this.f_96544_ - 16 - 7;
	}

	/**
	 * Stretches the slider texture to the given width at button height. Active and inactive states
	 * use texture rows 20 and 0, and only the inactive state adds the translucent white hover
	 * wash.
	 */
	private void renderSlider(GuiGraphics g, int x, int y, int w, boolean active, boolean hover) {
		if (active) {
			g.m_280260_(SLIDER_TEX, x, y, w, BTN_H, 4, 184, 20, 0, 20);
		} else {
			g.m_280260_(SLIDER_TEX, x, y, w, BTN_H, 4, 184, 20, 0, 0);
			if (hover) {
				g.m_280509_(x, y, x + w, y + BTN_H, 0x33FFFFFF);
			}
		}
	}

	/**
	 * A 40-wide label on a 100-wide button starts 30 in; the vertical offset is half the leftover
	 * button height plus one pixel.
	 */
	private void drawCenteredBtnText(GuiGraphics g, Component text, int bx, int by, int bw, int color) {
		int tw = this.f_96547_.m_92852_(text);
		g.m_280614_(this.f_96547_, text, bx + (bw - tw) / 2, by + (BTN_H - this.f_96547_.f_92710_) / 2 + 1, color, false);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		// Draws the backdrop first, then resets the shader colour to opaque white so the
		// background texture is drawn untinted.
		this.m_280273_(g);
		RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
		g.m_280218_(BG, this.leftPos, this.topPos, 0, 0, IMG_W, IMG_H);

		// The title's y is the same topPos + 8 that m_7856_ measures the button block from.
		g.m_280653_(this.f_96547_, this.f_96539_, this.leftPos + 88, this.topPos + 8, 0x404040);

		int subtitleColor = 0x909090;

		// The four staff rows are drawn only while hasStaff holds, the same guard their clicks
		// check.
		if (hasStaff()) {
			Component iSubtitle = Component.m_237115_("gui.goeticlegacy.prefab_tool.interaction_subtitle")
					.m_130940_(ChatFormatting.GRAY);
			int isTw = this.f_96547_.m_92852_(iSubtitle);
			g.m_280614_(this.f_96547_, iSubtitle, this.leftPos + (IMG_W - isTw) / 2,
					interactionSubtitleY, subtitleColor, false);
			// Mode 0 is coloured aqua and any other mode gold.
			byte interactionMode = StaffState.getInteractionMode(getStaff());
			boolean hoverInteraction = isHover(mx, my, btnInteractionX, btnInteractionY, BTN_W, BTN_H);
			renderSlider(g, btnInteractionX, btnInteractionY, BTN_W, true, hoverInteraction);
			drawCenteredBtnText(g, Component.m_237115_(getInteractionTransKey(interactionMode))
							.m_130940_(interactionMode == 0 ? ChatFormatting.AQUA : ChatFormatting.GOLD),
					btnInteractionX, btnInteractionY, BTN_W, 0xFFFFFF);

			Component bcSubtitle = Component.m_237115_("gui.goeticlegacy.prefab_tool.block_check_subtitle")
					.m_130940_(ChatFormatting.GRAY);
			int bcTw = this.f_96547_.m_92852_(bcSubtitle);
			g.m_280614_(this.f_96547_, bcSubtitle, this.leftPos + (IMG_W - bcTw) / 2,
					blockCheckSubtitleY, subtitleColor, false);

			byte blockCheck = StaffState.getBlockReplaceCheck(getStaff());
			boolean hoverBlockCheck = isHover(mx, my, btnBlockCheckX, btnBlockCheckY, BTN_W, BTN_H);
			renderSlider(g, btnBlockCheckX, btnBlockCheckY, BTN_W, true, hoverBlockCheck);
			// Colour follows the same values as the label: 1 aqua, 2 red, 3 green, anything else
			// gray.
			ChatFormatting bcColor = blockCheck == 1 ? ChatFormatting.AQUA :
					blockCheck == 2 ? ChatFormatting.RED :
							blockCheck == 3 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
			Component blockCheckText = Component.m_237115_(getBlockCheckTransKey(blockCheck)).m_130940_(bcColor);
			drawCenteredBtnText(g, blockCheckText, btnBlockCheckX, btnBlockCheckY, BTN_W, 0xFFFFFF);

			Component speedSubtitle = Component.m_237115_("gui.goeticlegacy.prefab_tool.speed_subtitle")
					.m_130940_(ChatFormatting.GRAY);
			int spTw = this.f_96547_.m_92852_(speedSubtitle);
			g.m_280614_(this.f_96547_, speedSubtitle, this.leftPos + (IMG_W - spTw) / 2,
					speedSubtitleY, subtitleColor, false);
			byte speed = StaffState.getSpeedPreset(getStaff());
			boolean hoverSpeed = isHover(mx, my, btnSpeedX, btnSpeedY, BTN_W, BTN_H);
			renderSlider(g, btnSpeedX, btnSpeedY, BTN_W, true, hoverSpeed);
			Component speedText = Component.m_237115_(getSpeedTransKey(speed)).m_130940_(ChatFormatting.AQUA);
			drawCenteredBtnText(g, speedText, btnSpeedX, btnSpeedY, BTN_W, 0xFFFFFF);

			Component efSubtitle = Component.m_237115_("gui.goeticlegacy.prefab_tool.effects_subtitle")
					.m_130940_(ChatFormatting.GRAY);
			int efTw = this.f_96547_.m_92852_(efSubtitle);
			g.m_280614_(this.f_96547_, efSubtitle, this.leftPos + (IMG_W - efTw) / 2,
					effectsSubtitleY, subtitleColor, false);
			boolean effectsEnabled = StaffState.getEffectsEnabled(getStaff());
			boolean hoverEffects = isHover(mx, my, btnEffectsX, btnEffectsY, BTN_W, BTN_H);
			renderSlider(g, btnEffectsX, btnEffectsY, BTN_W, true, hoverEffects);
			ChatFormatting efColor = effectsEnabled ? ChatFormatting.GREEN : ChatFormatting.GRAY;
			Component efText = Component.m_237115_(getEffectsTransKey(effectsEnabled)).m_130940_(efColor);
			drawCenteredBtnText(g, efText, btnEffectsX, btnEffectsY, BTN_W, 0xFFFFFF);
		}

		// The observe button appears whenever PrefabInteractionClient reports an active session,
		// whether or not a staff is held.
		if (PrefabInteractionClient.active()) {
			boolean hoverObserve = isHover(mx, my, btnObserveX, btnObserveY, BTN_W, BTN_H);
			renderSlider(g, btnObserveX, btnObserveY, BTN_W, true, hoverObserve);
			boolean observing = PrefabInteractionClient.observing();
			drawCenteredBtnText(g, Component.m_237115_(
				observing ? "gui.goeticlegacy.prefab_tool.exit_observe"
					: "gui.goeticlegacy.prefab_tool.observe"),
						btnObserveX, btnObserveY, BTN_W, 0xFFFFFF);
		}

		// Superclass rendering runs last, so whatever it draws lies above this screen's own
		// drawing.
		super.m_88315_(g, mx, my, pt);
	}

	@Override
	public boolean m_6375_(double mx, double my, int btn) {
		// Rows are tested top to bottom; the first hit runs its toggle and consumes the click by
		// returning true.
		if (hasStaff() && isHover((int)mx, (int)my, btnInteractionX, btnInteractionY, BTN_W, BTN_H)) {
			toggleInteractionMode();
			return true;
		}
		if (hasStaff() && isHover((int)mx, (int)my, btnBlockCheckX, btnBlockCheckY, BTN_W, BTN_H)) {
			toggleBlockCheck();
			return true;
		}
		if (hasStaff() && isHover((int)mx, (int)my, btnSpeedX, btnSpeedY, BTN_W, BTN_H)) {
			toggleSpeed();
			return true;
		}
		if (hasStaff() && isHover((int)mx, (int)my, btnEffectsX, btnEffectsY, BTN_W, BTN_H)) {
			toggleEffects();
			return true;
		}
		// Asks the server to flip observation for the current session. The request is sent only
		// when a session id exists, but the screen closes either way.
		if (PrefabInteractionClient.active() && isHover((int)mx, (int)my, btnObserveX, btnObserveY, BTN_W, BTN_H)) {
			UUID session = PrefabInteractionClient.sessionId();
			boolean observing = PrefabInteractionClient.observing();
			if (session != null) {
				ModNetwork.INSTANCE.sendToServer(new PacketSetPrefabObservation(session, !observing));
			}
			this.m_7379_();
			return true;
		}
		return super.m_6375_(mx, my, btn);
	}

	/**
	 * Edges are inclusive, so a 100-wide button reacts across 101 pixel columns, from bx to bx +
	 * bw.
	 */
	private boolean isHover(int mx, int my, int bx, int by, int bw, int bh) {
		return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
	}

	@Override
	public void m_7379_() {
		// Switches back to the parent screen; nothing happens while the client reference is null.
		if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
	}
}
