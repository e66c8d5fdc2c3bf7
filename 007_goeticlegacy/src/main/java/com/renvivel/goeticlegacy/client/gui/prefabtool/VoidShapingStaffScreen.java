/*
 * Shows the staff's container screen: a 176 by 202 panel with a live status button, preferences
 * and archive buttons, and slot frames, drawn over an animated backdrop of the held item. The
 * status button and the preferences button both open StaffControlScreen with a different flag, and
 * the archive button only sends a request packet to the server. The backdrop is built on the first
 * background pass from the menu's slot positions and the button rectangles. It is closed and
 * cleared when the screen is removed.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class VoidShapingStaffScreen extends AbstractContainerScreen<VoidShapingStaffMenu> {
	private VoidShapingGuiBackdrop backdrop;
	private PrefabButton status;

	public VoidShapingStaffScreen(VoidShapingStaffMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
		this.f_97726_ = 176;
		this.f_97727_ = 202;
		this.f_97731_ = Integer.MAX_VALUE;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		status = (PrefabButton) m_142416_(PrefabButton.create(
				Component.m_237119_(), button -> controls(false),
				f_97735_ + 7, f_97736_ + 65, 162, 18));
		m_142416_(PrefabButton.create(
				Component.m_237115_("gui.goeticlegacy.prefab_ui.preferences"),
				button -> controls(true), f_97735_ + 7, f_97736_ + 87, 79, 17));
		m_142416_(PrefabButton.create(
				Component.m_237115_("gui.goeticlegacy.prefab_ui.archive"),
				button -> ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive()),
				f_97735_ + 90, f_97736_ + 87, 79, 17));
	}

	/**
	 * Passes this screen, the menu and the current held stack, so the control screen opens in
	 * preferences mode when the flag is true and in job mode when it is false.
	 */
	private void controls(boolean preferences) {
		if (f_96541_ != null) {
			f_96541_.m_91152_(new StaffControlScreen(this, f_97732_, held(), preferences));
		}
	}

	private ItemStack held() {
		// Reads the local player's stack from the hand the menu records on every call, so the
		// backdrop always draws the item in hand now and not a copy.
		return f_96541_.f_91074_.m_21120_(f_97732_.getHand());
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Rebuilt each frame from the menu. With no jobs it shows the no_job key. Otherwise a job
		// named Tower in state running reads "Tower · " followed by the translated
		// job_state.running key.
		status.m_93666_(f_97732_.jobCount() == 0 ? Component.m_237115_("gui.goeticlegacy.prefab_tool.no_job")
				: Component.m_237113_(f_97732_.jobName() + " · ")
						.m_7220_(Component.m_237115_("gui.goeticlegacy.prefab_tool.job_state." + f_97732_.jobState())));
		// The backdrop is drawn before super renders widgets and slots, and the tooltip pass comes
		// last so it sits on top.
		m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		m_280072_(graphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// Built once and kept until the screen is removed. Surface rectangles are panel-relative,
		// so their positions don't change when the panel moves.
		if (backdrop == null) {
			var floors = new ArrayList<VoidShapingGuiBackdrop.Surface>();
			// Each menu slot gets a 16 by 16 surface of kind 0 at its own offset.
			for (var slot : f_97732_.f_38839_) {
				floors.add(new VoidShapingGuiBackdrop.Surface(slot.f_40220_, slot.f_40221_, 16, 16, 0));
			}
			// These three kind-128 rectangles repeat the button geometry from the setup override
			// without the left and top offsets. If a button moves, its surface must move with it.
			floors.add(new VoidShapingGuiBackdrop.Surface(7, 65, 162, 18, 128));
			floors.add(new VoidShapingGuiBackdrop.Surface(7, 87, 79, 17, 128));
			floors.add(new VoidShapingGuiBackdrop.Surface(90, 87, 79, 17, 128));
			backdrop = new VoidShapingGuiBackdrop(f_97726_, f_97727_, floors);
		}
		PrefabGuiSkin.fillPanel(graphics, f_97735_, f_97736_, f_97726_, f_97727_, 0xFF170D23);
		// The world time plus partialTick gives the backdrop a smooth, steadily rising clock.
		backdrop.render(graphics, f_97735_, f_97736_, held(), f_96541_.f_91073_.m_46467_() + partialTick, false);
		// The panel frame is drawn after the backdrop so it covers the backdrop's edges, and the
		// slot frames are drawn after that.
		PrefabGuiSkin.panel(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
		for (var slot : f_97732_.f_38839_) {
			if (slot.m_6659_()) {
				// Slots whose f_40219_ is 0 get the plain slot frame. Every other visible slot
				// gets the inventory frame.
				if (slot.f_40219_ == 0) {
					PrefabGuiSkin.slot(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
				} else {
					PrefabGuiSkin.inventorySlot(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
				}
			}
		}
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.m_280614_(f_96547_, f_96539_, 8, 10, 0xE6DEED, false);
		graphics.m_280509_(8, 24, 168, 25, 0xFF3B294D);
		// Slot 0 of the menu holds the echo item. An empty stack shows the echo_empty key, and any
		// other stack shows its name clipped to 136 pixels.
		var echo = f_97732_.m_38853_(0).m_7993_();
		var name = echo.m_41619_() ? Component.m_237115_("gui.goeticlegacy.prefab_ui.echo_empty") : echo.m_41786_();
		graphics.m_280056_(f_96547_, f_96547_.m_92834_(name.getString(), 136), 30, 33, 0xE6DEED, false);
		graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.prefab_ui.echo_hint"), 30, 48, 0xAB96BC, false);
		graphics.m_280614_(f_96547_, f_169604_, 8, 108, 0xBDB0D1, false);
	}

	@Override
	public void m_7861_() {
		// Nulling the field lets a later background pass rebuild the backdrop instead of using
		// freed buffers.
		if (backdrop != null) {
			backdrop.close();
			backdrop = null;
		}
		super.m_7861_();
	}
}
