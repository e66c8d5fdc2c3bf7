/*
 * Lets the player edit the structure workshop's publication settings and drives the publish flow
 * from one primary button. Init fills the fields from settings stored on the held tool, or from
 * defaults when there are none. On every tick, updatePrimary re-parses the fields through
 * readSettings and relabels the button from the tool's publication Status. Pressing the button
 * runs the same Status checks in primaryAction, which sends a preflight, a publish, a verify or,
 * after a confirmation dialog, a replace. Render shows either the local parse error or the tool's
 * stored status line.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition.Placement;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationSettings;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction.Action;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopPublicationSettings;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class WorkshopPublishScreen extends Screen {
	/**
	 * Panel size in pixels; the panel is centred, so in a 480-wide window its left edge is (480 -
	 * 276) / 2 = 102.
	 */
	private static final int W = 276;
	private static final int H = 240;
	private EditBox structureId;
	private EditBox biomeTag;
	private EditBox fixedY;
	private EditBox spacing;
	private EditBox separation;
	private EditBox salt;
	private Placement placement;
	/**
	 * True by default when the tool has no saved settings, because of the null check in init.
	 */
	private boolean allRotations;
	/**
	 * Last parse error from readSettings; blank means the fields parsed, and a non-blank value
	 * replaces the stored status line in render.
	 */
	private String localError = "";
	/**
	 * Assigned only in init, so updatePrimary does nothing before then.
	 */
	private Button primary;

	public WorkshopPublishScreen() {
		super(Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_title"));
	}

	@Override
	protected void m_7856_() {
		// Recomputed on every init so the layout follows the current window size; render repeats
		// the same calculation.
		int x = (this.f_96543_ - W) / 2;
		int y = (this.f_96544_ - H) / 2;
		ItemStack tool = WorkshopRadialScreen.findTool();
		WorkshopPublicationSettings settings = WorkshopToolState.publicationSettings(tool);
		this.placement = settings == null ? Placement.FIXED_Y : settings.placement();
		this.allRotations = settings == null || settings.allRotations();
		this.structureId = this.edit(x + 18, y + 32, 240, settings == null ? "goeticlegacy:workshop/structure" : settings.structureId().toString(), 128);
		this.biomeTag = this.edit(x + 18, y + 64, 240, settings == null ? "minecraft:is_overworld" : settings.biomeTag().toString(), 128);
		this.fixedY = this.edit(x + 18, y + 122, 70, Integer.toString(settings == null ? 64 : settings.fixedY()), 12);
		// Fixed Y is editable only while FIXED_Y placement is chosen; the placement button
		// re-applies this after each change.
		this.fixedY.m_94186_(this.placement == Placement.FIXED_Y);
		this.spacing = this.edit(x + 103, y + 122, 70, Integer.toString(settings == null ? 40 : settings.spacing()), 4);
		this.separation = this.edit(x + 188, y + 122, 70, Integer.toString(settings == null ? 16 : settings.separation()), 4);
		this.salt = this.edit(x + 18, y + 154, 240, Integer.toString(settings == null ? 17492031 : settings.salt()), 12);
		this.m_142416_(Button.m_253074_(this.placementLabel(), button -> {
			Placement[] values = Placement.values();
			// Steps to the next Placement constant, wrapping from the last one back to ordinal 0.
			this.placement = values[(this.placement.ordinal() + 1) % values.length];
			this.fixedY.m_94186_(this.placement == Placement.FIXED_Y);
			button.m_93666_(this.placementLabel());
		}).m_252987_(x + 18, y + 88, 112, 18).m_253136_());
		this.m_142416_(Button.m_253074_(this.rotationLabel(), button -> {
			this.allRotations = !this.allRotations;
			button.m_93666_(this.rotationLabel());
		}).m_252987_(x + 146, y + 88, 112, 18).m_253136_());
		// Starts with an empty label; the updatePrimary call at the end of init sets the real one.
		this.primary = this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> this.primaryAction()).m_252987_(x + 18, y + H - 38, 176, 20).m_253136_());
		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"), button -> this.f_96541_.m_91152_(new WorkshopMainScreen())).m_252987_(x + W - 74, y + H - 38, 56, 20).m_253136_());
		this.updatePrimary();
	}

	private EditBox edit(int x, int y, int width, String value, int maxLength) {
		EditBox box = new EditBox(this.f_96547_, x, y, width, 18, Component.m_237119_());
		box.m_94199_(maxLength);
		box.m_94144_(value);
		this.m_142416_(box);
		return box;
	}

	private Component placementLabel() {
		return Component.m_237115_("gui.goeticlegacy.structure_workshop.placement." + this.placement.m_7912_());
	}

	private Component rotationLabel() {
		return Component.m_237115_(this.allRotations ? "gui.goeticlegacy.structure_workshop.rotations.all" : "gui.goeticlegacy.structure_workshop.rotations.none");
	}

	/**
	 * Builds settings from the current field text. Any RuntimeException thrown by requireId,
	 * parseBiomeTag or Integer.parseInt (for example "4x" typed in spacing) is caught: its
	 * message, or a generic one when the message is null, goes into localError and null is
	 * returned. A successful parse clears the error.
	 */
	private WorkshopPublicationSettings readSettings() {
		try {
			WorkshopPublicationSettings settings = new WorkshopPublicationSettings(WorkshopPublicationSettings.requireId(this.structureId.m_94155_()), WorkshopPublicationSettings.parseBiomeTag(this.biomeTag.m_94155_()), this.placement, Integer.parseInt(this.fixedY.m_94155_()), this.allRotations, Integer.parseInt(this.spacing.m_94155_()), Integer.parseInt(this.separation.m_94155_()), Integer.parseInt(this.salt.m_94155_()));
			this.localError = "";
			return settings;
		} catch (RuntimeException exception) {
			this.localError = exception.getMessage() == null ? "Invalid publication settings" : exception.getMessage();
			return null;
		}
	}

	/**
	 * Makes the same Status decision as updatePrimary, so the button does what its label says.
	 */
	private void primaryAction() {
		WorkshopPublicationSettings settings = this.readSettings();
		// The parse error is already stored for render, and nothing is sent.
		if (settings == null) {
			return;
		}
		CompoundTag state = WorkshopToolState.publicationState(WorkshopRadialScreen.findTool());
		String status = state.m_128461_("Status");
		WorkshopPublicationSettings saved = WorkshopToolState.publicationSettings(WorkshopRadialScreen.findTool());
		// Any fingerprint difference from the saved settings forces a new preflight, whatever the
		// status says.
		boolean changed = saved == null || !saved.fingerprint().equals(settings.fingerprint());
		// A missing Status reads as an empty string and counts as blank.
		if (changed || status.isBlank() || status.equals("PUBLICATION_DRAFT") || status.equals("PUBLISH_FAILED")) {
			// Stores the settings on the client-side tool first, then sends the full settings and
			// a preflight request tagged with the same fingerprint.
			WorkshopToolState.setPublicationSettings(WorkshopRadialScreen.findTool(), settings);
			ModNetwork.INSTANCE.sendToServer(new PacketWorkshopPublicationSettings(settings.structureId().toString(), settings.biomeTag().toString(), settings.placement(), settings.fixedY(), settings.allRotations(), settings.spacing(), settings.separation(), settings.salt()));
			ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.PUBLICATION_PREFLIGHT, 0, BlockPos.f_121853_, settings.fingerprint()));
			this.localError = "";
			return;
		}
		if (status.equals("PREFLIGHT_REPLACE_READY")) {
			this.confirmReplace(settings);
			return;
		}
		// Any other status, including PREFLIGHT_READY, publishes; PUBLISHED_REOPEN_REQUIRED
		// instead asks the server to verify the loaded publication.
		Action action = status.equals("PUBLISHED_REOPEN_REQUIRED") ? Action.VERIFY_LOADED_PUBLICATION : Action.PUBLISH;
		ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(action, 0, BlockPos.f_121853_, settings.fingerprint()));
	}

	private void confirmReplace(WorkshopPublicationSettings settings) {
		// Comes back to this screen whatever the answer; only a confirmation sends
		// PUBLISH_REPLACE, using the fingerprint captured when the dialog opened.
		this.f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
			this.f_96541_.m_91152_(this);
			if (confirmed) {
				ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(Action.PUBLISH_REPLACE, 0, BlockPos.f_121853_, settings.fingerprint()));
			}
		}, Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_replace_confirm"), Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_replace_detail")));
	}

	/**
	 * Keeps the label in step with primaryAction, with one difference: fields that do not parse
	 * count as changed, so they show the preflight label and the button is disabled.
	 */
	private void updatePrimary() {
		if (this.primary == null) {
			return;
		}
		WorkshopPublicationSettings current = this.readSettings();
		WorkshopPublicationSettings saved = WorkshopToolState.publicationSettings(WorkshopRadialScreen.findTool());
		boolean changed = current == null || saved == null || !current.fingerprint().equals(saved.fingerprint());
		String status = WorkshopToolState.publicationState(WorkshopRadialScreen.findTool()).m_128461_("Status");
		String key = changed || status.isBlank() || status.equals("PUBLICATION_DRAFT") || status.equals("PUBLISH_FAILED")
				? "gui.goeticlegacy.structure_workshop.publish_preflight"
				: status.equals("PREFLIGHT_REPLACE_READY")
						? "gui.goeticlegacy.structure_workshop.publish_replace"
						: status.equals("PUBLISHED_REOPEN_REQUIRED")
							? "gui.goeticlegacy.structure_workshop.publish_verify_loaded"
							: "gui.goeticlegacy.structure_workshop.publish";
		this.primary.m_93666_(Component.m_237115_(key));
		this.primary.f_93623_ = current != null;
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		// Runs on every tick, which also refreshes localError, so correcting a field clears its
		// error without any button press.
		this.updatePrimary();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		int x = (this.f_96543_ - W) / 2;
		int y = (this.f_96544_ - H) / 2;
		graphics.m_280509_(x, y, x + W, y + H, -300475616);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 8, 15265266);
		graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.structure_id"), x + 18, y + 21, 12042956, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.biome_tag"), x + 18, y + 53, 12042956, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.fixed_y"), x + 18, y + 111, 12042956, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.spacing"), x + 103, y + 111, 12042956, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.separation"), x + 188, y + 111, 12042956, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.salt"), x + 18, y + 143, 12042956, false);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		// Read from the tool on every frame, so changes to the tool's state show without reopening
		// the screen.
		CompoundTagView state = new CompoundTagView(WorkshopToolState.publicationState(WorkshopRadialScreen.findTool()));
		Component status = this.localError.isBlank() ? state.statusLine() : Component.m_237113_(this.localError);
		// Nothing is drawn when there is no local error and the Status is unknown or absent.
		if (!status.getString().isBlank()) {
			// Only the first wrapped line, at most W - 24 = 252 pixels wide, is drawn; local
			// errors and the stored status use different colours.
			graphics.m_280364_(this.f_96547_, (FormattedCharSequence)this.f_96547_.m_92923_(status, W - 24).get(0), this.f_96543_ / 2, y + 177, this.localError.isBlank() ? 8384511 : 16739179);
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_7379_() {
		// Closing goes back to the main workshop screen instead of leaving the GUI.
		this.f_96541_.m_91152_(new WorkshopMainScreen());
	}

	/**
	 * Wraps the tool's publication-state tag and maps its Status to a translated line;
	 * PUBLISHED_REOPEN_REQUIRED embeds PackName and PUBLISH_FAILED embeds Message.
	 */
	private record CompoundTagView(CompoundTag tag) {
		Component statusLine() {
			String status = this.tag.m_128461_("Status");
			String message = this.tag.m_128461_("Message");
			MutableComponent component;
			switch (status) {
				case "PUBLICATION_DRAFT" -> component = Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_status.draft");
				case "PREFLIGHT_READY" -> component = Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_status.ready");
				case "PREFLIGHT_REPLACE_READY" -> component = Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_status.replace_ready");
				case "PUBLISHED_REOPEN_REQUIRED" -> component = Component.m_237110_("gui.goeticlegacy.structure_workshop.publish_status.published", this.tag.m_128461_("PackName"));
				case "PUBLISH_FAILED" -> component = Component.m_237110_("gui.goeticlegacy.structure_workshop.publish_status.failed", message);
				// Unknown or missing statuses give an empty component, which render skips.
				default -> component = Component.m_237119_();
			}
			return component;
		}
	}
}
