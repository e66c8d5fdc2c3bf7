/*
 * Supplies an IGuiOverlay that draws two pieces of HUD while a VoidShapingStaff is held, taking
 * the m_21205_ stack first and the m_21206_ stack otherwise. When the staff's blueprint action is
 * a selection with a first corner recorded and CreateSelectionRenderer is locked, it shows the box
 * size and block count centered above the middle of the screen, colored by the configured size
 * limit. It then draws the blueprint item stored in the staff near the bottom center, if there is
 * one.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.gui.prefabtool.EchoRadialMenuScreen;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class BlueprintHudOverlay {
	public static final IGuiOverlay OVERLAY = BlueprintHudOverlay::drawHUD;
	/**
	 * Read once when the class loads and reused on every frame.
	 */
	private static final Minecraft mc = Minecraft.m_91087_();

	/**
	 * Returns false when mc.f_91074_ or mc.f_91072_ is null, when the open screen is an
	 * EchoRadialMenuScreen, when m_5833_ is true, or when neither stack holds a staff.
	 */
	private static boolean shouldDisplay() {
		if (mc.f_91074_ == null || mc.f_91072_ == null) {
			return false;
		}
		if (mc.f_91080_ instanceof EchoRadialMenuScreen) {
			return false;
		}
		if (mc.f_91074_.m_5833_()) {
			return false;
		}
		ItemStack main = mc.f_91074_.m_21205_();
		ItemStack off = mc.f_91074_.m_21206_();
		return (main.m_41720_() instanceof VoidShapingStaff) || (off.m_41720_() instanceof VoidShapingStaff);
	}

	public static void drawHUD(ForgeGui gui, GuiGraphics g, float partialTicks, int screenWidth, int screenHeight) {
		if (!shouldDisplay()) {
			return;
		}

		ItemStack staff = mc.f_91074_.m_21205_();
		if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
			staff = mc.f_91074_.m_21206_();
		}
		if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
			return;
		}

		// Phase-aware selection dimensions (drawn above crosshair when creating)
		byte action = StaffState.getBlueprintAction(staff);
		// Dimensions need the locked second corner from CreateSelectionRenderer, since the staff
		// stores only the first.
		if (StaffState.isSelectionAction(action) && StaffState.hasCreatePos1(staff) && CreateSelectionRenderer.isLocked()) {
			BlockPos pos1 = StaffState.getCreatePos1(staff);
			BlockPos pos2 = CreateSelectionRenderer.getLockedPos2();
			if (pos1 != null && pos2 != null) {
				// Both corners are inclusive, hence the +1; x of 2 and -1 gives a span of 4.
				int sx = Math.abs(pos2.m_123341_() - pos1.m_123341_()) + 1;
				int sy = Math.abs(pos2.m_123342_() - pos1.m_123342_()) + 1;
				int sz = Math.abs(pos2.m_123343_() - pos1.m_123343_()) + 1;
				int total = sx * sy * sz;

				String text = sx + " × " + sy + " × " + sz + "  (" + total + ")";

				int maxCreate = Config.read(Config.PREFAB_CONFIG.maxCreateSize);
				// The threshold is 80% of the configured maximum, floored and at least 1; a
				// maximum of 64 gives 51.
				int warnThreshold = Math.max(1, (int) (maxCreate * 0.8));
				// The first color applies only when every axis is within the threshold; one longer
				// axis switches to the second.
				int color = (sx <= warnThreshold && sy <= warnThreshold && sz <= warnThreshold) ? 0xFFFFAA00 : 0xFFFF5555;

				int textWidth = mc.f_91062_.m_92895_(text);
				// Centers the text horizontally and places it 28 pixels above the vertical middle.
				int x = (screenWidth - textWidth) / 2;
				int y = screenHeight / 2 - 28;

				g.m_280168_().m_85836_();
				g.m_280488_(mc.f_91062_, text, x, y, color);
				g.m_280168_().m_85849_();
			}
		}

		// Blueprint item in the HUD socket
		ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
		// An empty stored stack means no blueprint item is drawn.
		if (blueprint.m_41619_()) {
			return;
		}

		g.m_280168_().m_85836_();

		// Centers a 16-pixel item shifted one pixel left, 52 pixels above the bottom edge.
		int x = (screenWidth - 16) / 2 - 1;
		int y = screenHeight - 52;

		g.m_280203_(blueprint, x, y);
		g.m_280370_(mc.f_91062_, blueprint, x, y);

		g.m_280168_().m_85849_();
	}
}
