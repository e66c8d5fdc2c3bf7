/*
 * Shows an overlay panel above a parent container screen, with either a preferences tab or a jobs
 * view. The jobs view gives job controls for the staff menu and a scrollable details list for the
 * construction menu. Widgets are rebuilt by init, both on open and whenever tab() switches views,
 * and render refreshes their labels, visibility and active flags each frame from
 * ClientStaffPreferences or the menu. Every click and the per-tick check go through valid(), so
 * packets are sent only while the player still has the owning container open; otherwise the screen
 * closes itself. The backdrop is created lazily in render and released on re-init and on removal.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.client.prefab.ClientStaffPreferences;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketSetPrefabObservation;
import com.renvivel.goeticlegacy.network.prefab.PacketSetStaffPreferences;
import com.renvivel.goeticlegacy.network.prefab.PacketStaffJobAbandon;
import com.renvivel.goeticlegacy.network.prefab.PacketStaffJobControl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class StaffControlScreen extends Screen {
    /**
     * Screen restored by the back button, but only while the owner menu is still open.
     */
    private final Screen parent;
    private final AbstractContainerMenu owner;
    private final ItemStack model;
    /**
     * Chooses which tab init builds and render draws; tab() flips it and rebuilds.
     */
    private boolean preferences;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Index of the first visible details line. The scroll handler bounds it only at zero, so
     * render clamps the upper end each frame.
     */
    private int detailsScroll;
    private VoidShapingGuiBackdrop backdrop;
    private PrefabButton pause;
    private PrefabButton abandon;
    private PrefabButton next;
    /**
     * Keyed by preference field id. Insertion order is the row order, which render depends on to
     * pair each entry with its row label.
     */
    private final Map<Integer, PrefabButton> preferenceButtons = new LinkedHashMap<>();

    public StaffControlScreen(Screen parent, AbstractContainerMenu owner, ItemStack model,
                              boolean preferences) {
        super(Component.m_237115_("gui.goeticlegacy.prefab_ui.controls"));
        this.parent = parent;
        this.owner = owner;
        this.model = model.m_41777_();
        this.preferences = preferences;
    }

    /**
     * Uses reference equality, so a different or freshly reopened menu instance also counts as
     * invalid.
     */
    private boolean valid() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
            && this.f_96541_.f_91074_.f_36096_ == this.owner;
    }

    @Override
    protected void m_7856_() {
        // The backdrop is sized to the panel, which can change on resize, so it is dropped here
        // and recreated by render. The old buttons are discarded with the rebuild.
        closeBackdrop();
        preferenceButtons.clear();
        // The panel is capped at 330x230 and keeps margins of 8 and 4 on small screens. For a
        // width of 300, panelWidth is 284 and left is 8.
        this.panelWidth = Math.min(330, this.f_96543_ - 16);
        this.panelHeight = Math.min(230, this.f_96544_ - 8);
        this.left = (this.f_96543_ - panelWidth) / 2;
        this.top = (this.f_96544_ - panelHeight) / 2;

        m_142416_(PrefabButton.create(Component.m_237113_("<"), b -> m_7379_(), left + 8, top + 7, 20, 18));
        // Only these two menu types get the jobs/preferences tab pair.
        if (this.owner instanceof VoidShapingStaffMenu || this.owner instanceof ConstructionMenu) {
            m_142416_(PrefabButton.create(ui("jobs"), b -> tab(false), left + 8, top + 32, 110, 18));
            m_142416_(PrefabButton.create(ui("preferences"), b -> tab(true), left + 122, top + 32, 110, 18));
        }

        if (this.preferences) {
            preference(2, 0, "speed", "speed_subtitle");
            preference(3, 1, "effects", "effects_subtitle");
            preference(9, 2, "placement", "placement_clear_warning");
            preference(10, 3, "contents", "include_contents_subtitle");
            preference(0, 4, "interaction", "interaction_subtitle");
            preference(8, 5, "entities", "capture_entities_creative_only");
            // The observe toggle exists only during an interaction session. It requests the
            // opposite of the current observation state, then closes the container.
            if (PrefabInteractionClient.active()) {
                m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.prefab_tool."
                        + (PrefabInteractionClient.observing() ? "exit_observe" : "observe")), b -> {
                    UUID session = PrefabInteractionClient.sessionId();
                    if (valid() && session != null) {
                        ModNetwork.INSTANCE.sendToServer(new PacketSetPrefabObservation(session,
                                !PrefabInteractionClient.observing()));
                    }
                    if (valid()) this.f_96541_.f_91074_.m_6915_();
                }, left + 8, top + panelHeight - 28, panelWidth - 16, 18));
            }
        } else if (this.owner instanceof VoidShapingStaffMenu staff) {
            // The label starts empty and is set every frame in render. The flag sent is true
            // unless the state is 2, so clicking "resume" sends false. The job index and nonce are
            // read at click time.
            this.pause = m_142416_(PrefabButton.create(Component.m_237119_(), b -> {
                if (valid()) ModNetwork.INSTANCE.sendToServer(new PacketStaffJobControl(
                        this.owner.f_38840_, staff.jobIndex(), staff.jobState() != 2, staff.controlNonce()));
            }, left + 12, top + panelHeight - 34, 116, 20));
            this.abandon = m_142416_(PrefabButton.create(Component.m_237115_(
                    "gui.goeticlegacy.prefab_tool.abandon_job"), b -> confirmAbandon(staff), left + panelWidth
                    - 128, top + panelHeight - 34, 116, 20));
            // Asks the server to handle menu button 126 on the owner's container.
            this.next = m_142416_(PrefabButton.create(ui("next_job"), b -> {
                if (valid() && this.f_96541_.f_91072_ != null) {
                    this.f_96541_.f_91072_.m_105208_(this.owner.f_38840_, 126);
                }
            }, left + panelWidth - 108, top + 60, 96, 18));
        }
    }

    private void tab(boolean preferences) {
        this.preferences = preferences;
        this.m_232761_();
    }

    /**
     * Row r sits at top + 57 + r*22. A click cycles the stored value modulo its variant count;
     * e.g. speed at 5 wraps to (5+1)%6 = 0. A zero request id from beginUpdate means no packet is
     * sent.
     */
    private void preference(int field, int row, String label, String help) {
        PrefabButton button = m_142416_(PrefabButton.create(Component.m_237119_(), b -> {
            if (!valid()) return;
            // Speed (2) has six steps, placement mode (9) three, the rest are toggles.
            int variants = field == 2 ? 6
                    : field == 9 ? 3 : 2;
            int next = (ClientStaffPreferences.value(field) + 1) % variants;
            long request = ClientStaffPreferences.beginUpdate(field, next);
            if (request != 0) PacketSetStaffPreferences.send(field, next, request);
        }, left + 130, top + 57 + row * 22, panelWidth - 140, 19));
        button.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("gui.goeticlegacy.prefab_tool." + help)));
        preferenceButtons.put(field, button);
    }

    /**
     * Speed indexes are clamped to 0..5, so a stored 7 shows "10×". Other fields map 1 (and 2 for
     * placement) to their keys, and any other value falls to the last option. Field 3 and any
     * unknown field use the effects keys.
     */
    private Component value(int field) {
        int value = ClientStaffPreferences.value(field);
        if (field == 2) {
            return Component.m_237113_(new String[]{"0.5×", "1×", "1.5×", "3×", "6×", "10×"}[
                Math.max(0, Math.min(5, value))]);
        }
        String key = switch (field) {
            case 9 -> value == 1 ? "placement_overwrite"
                    : value == 2 ? "placement_empty" : "placement_clear";
            case 10 -> value == 1 ? "include_contents_short_on"
                    : "include_contents_short_off";
            case 0 -> value == 1 ? "interaction_classic"
                    : "interaction_modern";
            case 8 -> value == 1 ? "capture_entities_all"
                    : "capture_entities_decorative";
            default -> value == 1 ? "effects_on" : "effects_off";
        };
        return Component.m_237115_("gui.goeticlegacy.prefab_tool." + key);
    }

    /**
     * Captures the index, nonce and name now, so confirming acts on the job shown when the dialog
     * opened even if the menu moves on. The callback re-checks valid() before sending.
     */
    private void confirmAbandon(VoidShapingStaffMenu staff) {
        int jobIndex = staff.jobIndex();
        long nonce = staff.controlNonce();
        String name = staff.jobName();
        this.f_96541_.m_91152_(new PrefabConfirmationScreen(this, this.owner, this.model,
            ui("abandon_title"), Component.m_237113_(name), Component.m_237115_(
            "gui.goeticlegacy.prefab_tool.abandon_warning"), ui("abandon_confirm"), () -> {
            if (valid()) ModNetwork.INSTANCE.sendToServer(new PacketStaffJobAbandon(
                this.owner.f_38840_, jobIndex, nonce));
        }));
    }

    @Override
    public void m_86600_() {
        // Closes every screen once the owner menu is no longer the player's open container.
        if (!valid() && this.f_96541_ != null) this.f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Returns to the parent while valid; otherwise it clears the screen entirely, since the
        // parent's menu is gone.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(valid() ? this.parent : null);
    }

    @Override
    public void m_7861_() {
        closeBackdrop();
        super.m_7861_();
    }

    private void closeBackdrop() {
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        this.m_280273_(graphics);
        // The backdrop is animated by game time plus partial tick, or by 0 when no level is
        // loaded.
        if (backdrop == null) backdrop = new VoidShapingGuiBackdrop(panelWidth, panelHeight, List.of());
        backdrop.render(graphics, left, top, model, this.f_96541_.f_91073_ == null ? 0 :
                this.f_96541_.f_91073_.m_46467_() + partial, false);
        PrefabGuiSkin.panel(graphics, left, top, panelWidth, panelHeight);
        graphics.m_280614_(this.f_96547_, this.f_96539_, left + 34, top + 12, 0xE6DEED, false);

        if (this.preferences) {
            String[] rows = {"speed", "effects", "placement", "contents", "interaction", "entities"};
            int row = 0;
            // The row counter advances in step with the map's insertion order to pick each label.
            // The entities toggle (field 8) stays active only in creative mode.
            for (var entry : preferenceButtons.entrySet()) {
                entry.getValue().m_93666_(value(entry.getKey()));
                entry.getValue().f_93623_ = entry.getKey() != 8
                        || this.f_96541_.f_91074_.m_7500_();
                graphics.m_280614_(this.f_96547_, ui(rows[row]), left + 10, top + 63 + row * 22, 0xCBB7DD,
                    false);
                row++;
            }
            // Shown only when there is no interaction session.
            if (!PrefabInteractionClient.active()) {
                graphics.m_280614_(this.f_96547_, ui("shared"), left + 10, top + panelHeight - 16, 0xA58CB9,
                    false);
            }
        } else if (this.owner instanceof VoidShapingStaffMenu staff) {
            // Chained assignment sets all three buttons' visibility at once; "next" then narrows
            // to more than one job. Pause is active only in states 1 and 2.
            boolean has = staff.jobCount() > 0;
            abandon.f_93624_ = next.f_93624_ = pause.f_93624_ = has;
            next.f_93624_ = staff.jobCount() > 1 && has;
            pause.f_93623_ = has && (staff.jobState() == 1 || staff.jobState() == 2);
            pause.m_93666_(Component.m_237115_(staff.jobState() == 2
                    ? "gui.goeticlegacy.prefab_tool.resume_job" : "gui.goeticlegacy.prefab_tool.interrupt_job"));
            abandon.f_93623_ = staff.canAbandonJob();
            // The job name is cut to fit panelWidth - 132 pixels, leaving room for the "next"
            // button.
            graphics.m_280056_(this.f_96547_, has ? this.f_96547_.m_92834_(staff.jobName(),
                    panelWidth - 132) : ui("no_job").getString(), left + 12, top + 65, 0xE6DEED, false);
            if (has) {
                graphics.m_280614_(this.f_96547_, Component.m_237110_(
                        "gui.goeticlegacy.prefab_tool.job_status", staff.jobIndex() + 1, staff.jobCount(),
                        Component.m_237115_("gui.goeticlegacy.prefab_tool.job_state." + staff.jobState())),
                    left + 12, top + 90, 0xCDB6DF, false);
                // A blank wait reason falls back to the generic hint; any other value is used as a
                // translation key.
                Component reason = staff.jobWaitReason().isBlank() ? ui("job_hint")
                        : Component.m_237115_(staff.jobWaitReason());
                graphics.m_280509_(left + 11, top + 117, left + panelWidth - 11, top + panelHeight - 47,
                    0xB01B101F);
                graphics.m_280554_(this.f_96547_, reason, left + 18, top + 125, panelWidth - 36, 0xD7BD87);
            }
        }

        // Builds the detail lines from the menu's snapshot tag. The status is the first non-blank
        // of Error, then Info, then a phase key when Locked or the range hint. It is used as a
        // translation key with UnsupportedCount as its argument.
        if (!this.preferences && this.owner instanceof ConstructionMenu construction) {
            CompoundTag s = construction.snapshot;
            List<Component> details = new ArrayList<>();
            details.add(Component.m_237113_(s.m_128461_("Name")));
            details.add(Component.m_237110_("gui.goeticlegacy.construction.details_location",
                s.m_128471_("TargetSelected") ? s.m_128461_("Target") : "—"));
            String status = s.m_128461_("Error");
            if (status.isBlank()) status = s.m_128461_("Info");
            if (status.isBlank()) status = s.m_128471_("Locked")
                    ? "gui.goeticlegacy.construction.phase." + s.m_128461_("Phase").toLowerCase(Locale.ROOT)
                    : "gui.goeticlegacy.construction.range_hint";
            details.add(Component.m_237110_(status, s.m_128451_("UnsupportedCount")));
            // Tag type 10 selects compound entries, one line per unsupported category with its
            // count.
            for (Tag raw : s.m_128437_("UnsupportedDetails", 10)) {
                CompoundTag entry = (CompoundTag) raw;
                details.add(Component.m_237110_("gui.goeticlegacy.construction.unsupported."
                    + entry.m_128461_("Category"), entry.m_128451_("Count")));
            }
            // Each detail wraps to panelWidth - 28 and is followed by a blank spacer line.
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component detail : details) {
                lines.addAll(this.f_96547_.m_92923_(detail, panelWidth - 28));
                lines.add(FormattedCharSequence.f_13691_);
            }
            // For a panelHeight of 230, 13 lines fit. With 20 lines the scroll clamps to at most
            // 7, and with fewer lines than fit the max with 0 pins it to 0.
            int visible = Math.max(1, (panelHeight - 72) / 12);
            detailsScroll = Math.max(0, Math.min(detailsScroll, lines.size() - visible));
            for (int index = 0; index < visible && index + detailsScroll < lines.size(); index++) {
                graphics.m_280649_(this.f_96547_, lines.get(index + detailsScroll), left + 14,
                    top + 60 + index * 12, 0xD7BD87, false);
            }
        }
        // Called last, so the widgets draw over the panel and text.
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.preferences && this.owner instanceof ConstructionMenu) {
            // Moves one line per wheel event regardless of its magnitude; the lower bound is 0 and
            // the upper bound waits for the next render's clamp.
            detailsScroll = Math.max(0, detailsScroll - (int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private static Component ui(String key) {
        return Component.m_237115_("gui.goeticlegacy.prefab_ui." + key);
    }
}
