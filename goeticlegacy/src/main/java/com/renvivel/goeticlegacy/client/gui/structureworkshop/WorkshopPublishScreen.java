/*
 * Shows a centred form for editing a structure's publication settings, with an identifier, a biome
 * tag, a placement mode, a fixed Y, spacing, separation, salt and a rotation toggle, and drives a
 * multi-step publish flow from one primary button. Initial values come from the settings stored on
 * the workshop tool, with fixed defaults when there are none. Each refresh re-parses the fields,
 * compares their fingerprint with the saved settings and reads the tool's stored "Status" string
 * to pick the button's label. Clicking the button then takes the matching step: preflight, replace
 * after confirmation, verify, or publish. Each step is sent to the server as packets.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernTextField;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition.Placement;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationSettings;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopPublicationSettings;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class WorkshopPublishScreen extends Screen {
    private static final int W = 276;
    private static final int H = 240;

    private EditBox structureId;
    private EditBox biomeTag;
    private EditBox fixedY;
    private EditBox spacing;
    private EditBox separation;
    private EditBox salt;
    /**
     * Current placement mode, cycled by its button and passed into the settings built by
     * readSettings.
     */
    private Placement placement;
    private boolean allRotations;
    /**
     * Last parse error from readSettings. While it is non-blank it replaces the stored status line
     * in the render and is drawn in the danger colour.
     */
    private String localError = "";
    private Button primary;

    public WorkshopPublishScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_title"));
    }

    @Override
    protected void m_7856_() {
        // Centres the fixed-size panel. For example, a 500-wide screen gives x = (500 - 276) / 2 =
        // 112.
        int x = (f_96543_ - W) / 2;
        int y = (f_96544_ - H) / 2;
        ItemStack tool = WorkshopRadialScreen.findTool();
        WorkshopPublicationSettings settings = WorkshopToolState.publicationSettings(tool);
        placement = settings == null ? Placement.FIXED_Y : settings.placement();
        // With no stored settings this defaults to true, so a fresh form starts with all rotations
        // enabled.
        allRotations = settings == null || settings.allRotations();
        structureId = edit(x + 18, y + 32, 240, settings == null ? "goeticlegacy:workshop/structure" : settings.structureId().toString(), 128);
        biomeTag = edit(x + 18, y + 64, 240, settings == null ? "minecraft:is_overworld" : settings.biomeTag().toString(), 128);
        fixedY = edit(x + 18, y + 122, 70, Integer.toString(settings == null ? 64 : settings.fixedY()), 12);
        // Ties this flag on the fixedY box to the placement, so it follows FIXED_Y. The placement
        // button repeats the same call whenever it cycles.
        fixedY.m_94186_(placement == Placement.FIXED_Y);
        spacing = edit(x + 103, y + 122, 70, Integer.toString(settings == null ? 40 : settings.spacing()), 4);
        separation = edit(x + 188, y + 122, 70, Integer.toString(settings == null ? 16 : settings.separation()), 4);
        salt = edit(x + 18, y + 154, 240, Integer.toString(settings == null ? 17492031 : settings.salt()), 12);

        m_142416_(ModernButton.create(placementLabel(), button -> {
            Placement[] values = Placement.values();
            // Advances to the next enum value and wraps with the modulo. With three values, for
            // instance, ordinal 2 goes to (2 + 1) % 3 = 0.
            placement = values[(placement.ordinal() + 1) % values.length];
            fixedY.m_94186_(placement == Placement.FIXED_Y);
            button.m_93666_(placementLabel());
        }).bounds(x + 18, y + 88, 112, 18).build());
        m_142416_(ModernButton.create(rotationLabel(), button -> {
            allRotations = !allRotations;
            button.m_93666_(rotationLabel());
        }).bounds(x + 146, y + 88, 112, 18).build());
        // Created with an empty label because updatePrimary fills in the real label right after
        // the widgets are built.
        primary = m_142416_(ModernButton.create(Component.m_237119_(), button -> primaryAction())
                .bounds(x + 18, y + 202, 176, 20).build());
        m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"),
                button -> f_96541_.m_91152_(new WorkshopMainScreen())).bounds(x + 202, y + 202, 56, 20).build());
        updatePrimary();
    }

    /**
     * Builds a text field, applies the length limit before the initial value, and registers it as
     * a child of this screen so it renders and takes input.
     */
    private EditBox edit(int x, int y, int width, String value, int maxLength) {
        EditBox box = new ModernTextField(f_96547_, x, y, width, Component.m_237119_());
        box.m_94199_(maxLength);
        box.m_94144_(value);
        m_142416_(box);
        return box;
    }

    private Component placementLabel() {
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.placement." + placement.m_7912_());
    }

    private Component rotationLabel() {
        return Component.m_237115_(allRotations
                ? "gui.goeticlegacy.structure_workshop.rotations.all"
                : "gui.goeticlegacy.structure_workshop.rotations.none");
    }

    /**
     * Parses every field into a settings object and returns null on any RuntimeException. A
     * non-numeric entry such as "4a" makes Integer.parseInt throw, and that message is stored in
     * localError. Because it also clears localError on success, each call refreshes the error text
     * shown on screen.
     */
    private WorkshopPublicationSettings readSettings() {
        try {
            WorkshopPublicationSettings settings = new WorkshopPublicationSettings(
                    WorkshopPublicationSettings.requireId(structureId.m_94155_()),
                    WorkshopPublicationSettings.parseBiomeTag(biomeTag.m_94155_()),
                    placement,
                    Integer.parseInt(fixedY.m_94155_()),
                    allRotations,
                    Integer.parseInt(spacing.m_94155_()),
                    Integer.parseInt(separation.m_94155_()),
                    Integer.parseInt(salt.m_94155_()));
            localError = "";
            return settings;
        } catch (RuntimeException exception) {
            localError = exception.getMessage() == null ? "Invalid publication settings" : exception.getMessage();
            return null;
        }
    }

    /**
     * Runs the publish flow step for the current status. Any edit that changes the fingerprint
     * restarts it at preflight. The order of checks must stay in line with the label chain in
     * updatePrimary, or the button would show one step and perform another.
     */
    private void primaryAction() {
        WorkshopPublicationSettings settings = readSettings();
        if (settings == null) return;
        CompoundTag state = WorkshopToolState.publicationState(WorkshopRadialScreen.findTool());
        String status = state.m_128461_("Status");
        WorkshopPublicationSettings saved = WorkshopToolState.publicationSettings(WorkshopRadialScreen.findTool());
        boolean changed = saved == null || !saved.fingerprint().equals(settings.fingerprint());
        // Saves the settings on the tool first, then sends them to the server, then requests a
        // preflight tagged with their fingerprint. A blank, draft or failed status, or changed
        // settings, all go this way.
        if (changed || status.isBlank() || status.equals("PUBLICATION_DRAFT") || status.equals("PUBLISH_FAILED")) {
            WorkshopToolState.setPublicationSettings(WorkshopRadialScreen.findTool(), settings);
            ModNetwork.INSTANCE.sendToServer(new PacketWorkshopPublicationSettings(
                    settings.structureId().toString(), settings.biomeTag().toString(), settings.placement(),
                    settings.fixedY(), settings.allRotations(), settings.spacing(), settings.separation(), settings.salt()));
            ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(PacketWorkshopAction.Action.PUBLICATION_PREFLIGHT,
                    0, BlockPos.f_121853_, settings.fingerprint()));
            localError = "";
            return;
        }
        if (status.equals("PREFLIGHT_REPLACE_READY")) {
            confirmReplace(settings);
            return;
        }
        // Only reached with unchanged settings and a status other than those above. For example,
        // "PREFLIGHT_READY" sends PUBLISH, while "PUBLISHED_REOPEN_REQUIRED" sends
        // VERIFY_LOADED_PUBLICATION.
        PacketWorkshopAction.Action action = status.equals("PUBLISHED_REOPEN_REQUIRED")
                ? PacketWorkshopAction.Action.VERIFY_LOADED_PUBLICATION
                : PacketWorkshopAction.Action.PUBLISH;
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(action, 0, BlockPos.f_121853_, settings.fingerprint()));
    }

    /**
     * Opens a confirmation screen whose callback first returns to this same screen instance. Only
     * on confirmation does it send PUBLISH_REPLACE, using the fingerprint of the settings captured
     * when the button was clicked.
     */
    private void confirmReplace(WorkshopPublicationSettings settings) {
        f_96541_.m_91152_(new WorkshopConfirmScreen(confirmed -> {
            f_96541_.m_91152_(this);
            if (confirmed) {
                ModNetwork.INSTANCE.sendToServer(new PacketWorkshopAction(
                        PacketWorkshopAction.Action.PUBLISH_REPLACE, 0, BlockPos.f_121853_, settings.fingerprint()));
            }
        }, Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_replace_confirm"),
        Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_replace_detail")));
    }

    /**
     * Recomputes the primary button's label and enabled state from the parsed fields, the saved
     * settings and the tool's status. It returns early while primary is still unassigned.
     */
    private void updatePrimary() {
        if (primary == null) return;
        WorkshopPublicationSettings current = readSettings();
        WorkshopPublicationSettings saved = WorkshopToolState.publicationSettings(WorkshopRadialScreen.findTool());
        // Unparseable input counts as changed, so the label falls back to preflight, and the
        // button is disabled below.
        boolean changed = current == null || saved == null || !current.fingerprint().equals(saved.fingerprint());
        CompoundTag state = WorkshopToolState.publicationState(WorkshopRadialScreen.findTool());
        String status = state.m_128461_("Status");
        String key = changed || status.isBlank() || status.equals("PUBLICATION_DRAFT") || status.equals("PUBLISH_FAILED")
                ? "gui.goeticlegacy.structure_workshop.publish_preflight"
                : status.equals("PREFLIGHT_REPLACE_READY")
                    ? "gui.goeticlegacy.structure_workshop.publish_replace"
                    : status.equals("PUBLISHED_REOPEN_REQUIRED")
                        ? "gui.goeticlegacy.structure_workshop.publish_verify_loaded"
                        : "gui.goeticlegacy.structure_workshop.publish";
        primary.m_93666_(Component.m_237115_(key));
        // The button is enabled only when the fields parse. This keeps primaryAction from running
        // with invalid input.
        primary.f_93623_ = current != null;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Keeps the button and localError in step with live edits and with status changes on the
        // tool while the screen stays open.
        updatePrimary();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        int x = (f_96543_ - W) / 2; int y = (f_96544_ - H) / 2;
        Palette p = Palette.current();
        RoundedPanelRenderer.fillAndStroke(graphics, x, y, W, H, 8, 1, p.panelTop, p.border, p.border);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 8, p.text);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.structure_id"), x + 18, y + 21, p.textSub, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.biome_tag"), x + 18, y + 53, p.textSub, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.fixed_y"), x + 18, y + 111, p.textSub, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.spacing"), x + 103, y + 111, p.textSub, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.separation"), x + 188, y + 111, p.textSub, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.salt"), x + 18, y + 143, p.textSub, false);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        CompoundTagView state = new CompoundTagView(WorkshopToolState.publicationState(WorkshopRadialScreen.findTool()));
        // A local parse error takes priority over the tool's stored status message.
        Component status = localError.isBlank() ? state.statusLine() : Component.m_237113_(localError);
        // Only the first element of the list the font returns for a 252-pixel width is drawn. An
        // empty status, such as an unknown Status value, draws nothing.
        if (!status.getString().isBlank()) graphics.m_280364_(f_96547_, f_96547_.m_92923_(status, 252).get(0), f_96543_ / 2, y + 177,
                localError.isBlank() ? p.primaryBottom : p.dangerText);
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Returns to WorkshopMainScreen, as the back button does.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(new WorkshopMainScreen()); }

    /**
     * Wraps the tool's publication state tag to turn its "Status" value into a display line.
     * PUBLISHED_REOPEN_REQUIRED adds the stored "PackName", and PUBLISH_FAILED shows the stored
     * "Message" through WorkshopUiText.taskError.
     */
    private record CompoundTagView(CompoundTag tag) {
        Component statusLine() {
            String status = tag.m_128461_("Status");
            String message = tag.m_128461_("Message");
            return switch (status) {
                case "PUBLICATION_DRAFT" -> Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_status.draft");
                case "PREFLIGHT_READY" -> Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_status.ready");
                case "PREFLIGHT_REPLACE_READY" -> Component.m_237115_("gui.goeticlegacy.structure_workshop.publish_status.replace_ready");
                case "PUBLISHED_REOPEN_REQUIRED" -> Component.m_237110_("gui.goeticlegacy.structure_workshop.publish_status.published", tag.m_128461_("PackName"));
                case "PUBLISH_FAILED" -> WorkshopUiText.taskError(message);
                default -> Component.m_237119_();
            };
        }
    }
}
