/*
 * Client screen for editing one room socket on the held workshop tool. It reads the tool's room
 * summary and finds the slot whose anchor matches the tool's selected socket. The player then
 * picks an approved project from inventory tools, a rotation, a closed weight, a candidate weight
 * and a uniqueness toggle. Edits live in the screen's fields: some buttons change a field and
 * rebuild the widgets so the labels match, others send a PacketWorkshopRoomAction carrying every
 * field. Choosing or clearing a socket updates the tool locally and tells the server through
 * PacketWorkshopAction, and each tick rebuilds when the summary's string form changes.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopRoomAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

public final class WorkshopRoomScreen extends Screen {
    /**
     * Panel size in pixels; the panel is centred from half the leftover space, e.g. a 480-wide
     * screen gives x = (480 - 276) / 2 = 102.
     */
    private static final int W = 276;
    private static final int H = 242;

    private final List<ProjectChoice> projects = new ArrayList<>();
    /**
     * Index into projects, kept in range by the modulo in the cycle button and by the reset at the
     * end of collectApprovedProjects.
     */
    private int projectIndex;
    /**
     * Quarter-turn index from 0 to 3, matching Rotation ordinals and shown as rotation * 90
     * degrees.
     */
    private int rotation;
    /**
     * Weight for the socket staying closed; the buttons keep it between minimumClosedWeight() and
     * 999, but a value loaded from the slot is taken as stored.
     */
    private int closedWeight = 1;
    /**
     * Weight sent with an added candidate, held between 1 and 999 by its buttons; never loaded
     * from the slot.
     */
    private int candidateWeight = 1;
    private boolean unique;
    /**
     * String form of the room summary when the widgets were last built, compared against on every
     * tick.
     */
    private String lastSummary = "";
    /**
     * Never reset on this instance, so only a new screen instance reloads the saved values.
     */
    private boolean slotValuesLoaded;

    public WorkshopRoomScreen() {
        super(Component.m_237115_("gui.goeticlegacy.structure_workshop.rooms_title"));
    }

    @Override
    protected void m_7856_() {
        // Projects are gathered first because the project button and the enable checks below read
        // the list.
        collectApprovedProjects();
        lastSummary = WorkshopToolState.roomSummary(WorkshopRadialScreen.findTool()).toString();
        CompoundTag slot = currentSlot();
        // Saved values are only taken over once so that widget rebuilds keep the player's edits
        if (slot != null && !slotValuesLoaded) {
            // Unknown rotation names become 0 through rotationIndex.
            rotation = rotationIndex(slot.m_128461_("Rotation"));
            closedWeight = slot.m_128451_("EmptyWeight");
            slotValuesLoaded = true;
        }

        int x = (this.f_96543_ - W) / 2;
        int y = (this.f_96544_ - H) / 2;
        // With no anchor the row holds one full-width choose button; with an anchor it splits into
        // change and clear.
        if (slotAnchor() == null) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_choose_socket"), button -> chooseSocket())
                    .m_252987_(x + 18, y + 43, 240, 18).m_253136_());
        } else {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_change_socket"), button -> chooseSocket())
                    .m_252987_(x + 18, y + 43, 154, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_clear_socket"), button -> clearSocket())
                    .m_252987_(x + 178, y + 43, 80, 18).m_253136_());
        }

        // Cycles with wrap-around, e.g. with 3 projects index 2 goes to 0, and relabels the button
        // in place instead of rebuilding.
        Button project = Button.m_253074_(projectLabel(), button -> {
            if (!projects.isEmpty()) {
                projectIndex = (projectIndex + 1) % projects.size();
            }
            button.m_93666_(projectLabel());
        }).m_252987_(x + 18, y + 82, 240, 18).m_253136_();
        // Disabled on an empty list, so the empty check in the handler is only a guard.
        project.f_93623_ = !projects.isEmpty();
        m_142416_(project);

        // Rotation steps wrap around the four quarter turns
        m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> {
            // Adding 3 and masking with 3 steps back one quarter turn modulo 4: 0 becomes 3 and 2
            // becomes 1.
            rotation = (rotation + 3) & 3;
            m_232761_();
        }).m_252987_(x + 18, y + 112, 24, 18).m_253136_());
        // Display-only label for the rotation; inactive so clicks do nothing.
        m_142416_(Button.m_253074_(rotationLabel(), button -> {
        }).m_252987_(x + 46, y + 112, 68, 18).m_253136_()).f_93623_ = false;
        m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> {
            rotation = (rotation + 1) & 3;
            m_232761_();
        }).m_252987_(x + 118, y + 112, 24, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("-"), button -> {
            // The floor is 0 only when the slot already holds at least one candidate, otherwise 1.
            closedWeight = Math.max(minimumClosedWeight(), closedWeight - 1);
            m_232761_();
        }).m_252987_(x + 158, y + 112, 24, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(Integer.toString(closedWeight)), button -> {
        }).m_252987_(x + 186, y + 112, 44, 18).m_253136_()).f_93623_ = false;
        m_142416_(Button.m_253074_(Component.m_237113_("+"), button -> {
            closedWeight = Math.min(999, closedWeight + 1);
            m_232761_();
        }).m_252987_(x + 234, y + 112, 24, 18).m_253136_());

        Button saveCap = Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_set_cap"), button -> send(PacketWorkshopRoomAction.Action.SAVE_SLOT))
                .m_252987_(x + 18, y + 140, 114, 18).m_253136_();
        // Saving the cap needs both a chosen socket and at least one approved project.
        saveCap.f_93623_ = readyForProjectAction();
        m_142416_(saveCap);
        Button add = Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_add"), button -> send(PacketWorkshopRoomAction.Action.ADD_CANDIDATE))
                .m_252987_(x + 144, y + 140, 114, 18).m_253136_();
        // Adding a candidate also needs an existing slot at the anchor, so the cap has to be saved
        // first; the render shows a warning in that state.
        add.f_93623_ = readyForProjectAction() && currentSlot() != null;
        m_142416_(add);

        m_142416_(Button.m_253074_(Component.m_237113_("-"), button -> {
            candidateWeight = Math.max(1, candidateWeight - 1);
            m_232761_();
        }).m_252987_(x + 18, y + 166, 24, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237110_("gui.goeticlegacy.structure_workshop.room_weight", candidateWeight), button -> {
        }).m_252987_(x + 46, y + 166, 86, 18).m_253136_()).f_93623_ = false;
        m_142416_(Button.m_253074_(Component.m_237113_("+"), button -> {
            candidateWeight = Math.min(999, candidateWeight + 1);
            m_232761_();
        }).m_252987_(x + 136, y + 166, 24, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_(unique ? "gui.goeticlegacy.structure_workshop.room_unique_on" : "gui.goeticlegacy.structure_workshop.room_unique_off"), button -> {
            unique = !unique;
            m_232761_();
        }).m_252987_(x + 164, y + 166, 94, 18).m_253136_());

        // Removal needs the same conditions as adding; which candidate goes is left to the project
        // id sent.
        Button remove = Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_remove"), button -> send(PacketWorkshopRoomAction.Action.REMOVE_CANDIDATE))
                .m_252987_(x + 18, y + 192, 74, 18).m_253136_();
        remove.f_93623_ = readyForProjectAction() && currentSlot() != null;
        m_142416_(remove);
        Button delete = Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_delete"), button -> confirmDelete())
                .m_252987_(x + 101, y + 192, 74, 18).m_253136_();
        // Deleting needs only an existing slot, no project, and goes through a confirmation
        // dialog.
        delete.f_93623_ = currentSlot() != null;
        m_142416_(delete);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"), button -> f_96541_.m_91152_(new WorkshopMainScreen()))
                .m_252987_(x + 184, y + 192, 74, 18).m_253136_());
    }

    /**
     * Uniqueness by project id happens in the LinkedHashMap, which also keeps first-seen order, so
     * cycling follows the order of the two inventory lists scanned.
     */
    private void collectApprovedProjects() {
        projects.clear();
        // Without a local player the list stays empty and every project-dependent button is
        // disabled.
        if (f_96541_.f_91074_ == null) {
            return;
        }
        // The held tool's own project id is passed along so it is left out of the choices.
        UUID core = WorkshopToolState.projectId(WorkshopRadialScreen.findTool());
        LinkedHashMap<UUID, ProjectChoice> values = new LinkedHashMap<>();
        for (ItemStack stack : f_96541_.f_91074_.m_150109_().f_35974_) {
            addProject(values, stack, core);
        }
        for (ItemStack stack : f_96541_.f_91074_.m_150109_().f_35976_) {
            addProject(values, stack, core);
        }
        projects.addAll(values.values());
        // Resets the selection when the list shrank below the old index.
        if (projectIndex >= projects.size()) {
            projectIndex = 0;
        }
    }

    private static void addProject(LinkedHashMap<UUID, ProjectChoice> values, ItemStack stack, UUID core) {
        // Skips anything that is not a workshop tool, has no project id, belongs to the held
        // tool's project, or whose runtime Phase is not APPROVED.
        if (!(stack.m_41720_() instanceof StructureWorkshopToolItem)) {
            return;
        }
        UUID id = WorkshopToolState.projectId(stack);
        if (id == null || id.equals(core)
                || !"APPROVED".equals(WorkshopToolState.runtimeStatus(stack).m_128461_("Phase"))) {
            return;
        }
        // putIfAbsent keeps the name from the first stack seen for a given id.
        values.putIfAbsent(id, new ProjectChoice(id, WorkshopToolState.projectName(stack)));
    }

    private boolean readyForProjectAction() {
        return slotAnchor() != null && !projects.isEmpty();
    }

    private int minimumClosedWeight() {
        CompoundTag slot = currentSlot();
        // Reads Candidates as a list of compound tags (type 10); no slot also gives 1.
        return slot != null && !slot.m_128437_("Candidates", 10).isEmpty() ? 0 : 1;
    }

    private ProjectChoice selectedProject() {
        // Relies on projectIndex being below the list size, which the cycle and the reset keep
        // true.
        return projects.isEmpty() ? null : projects.get(projectIndex);
    }

    private Component projectLabel() {
        ProjectChoice selected = selectedProject();
        return selected == null
                ? Component.m_237115_("gui.goeticlegacy.structure_workshop.room_no_approved_projects")
                : Component.m_237110_("gui.goeticlegacy.structure_workshop.room_selected_project", selected.name());
    }

    private Component rotationLabel() {
        return Component.m_237110_("gui.goeticlegacy.structure_workshop.room_rotation", rotation * 90);
    }

    /**
     * Sets ROOM_SLOT mode on the local stack and the server, then closes the screen so the socket
     * can be picked in the world.
     */
    private void chooseSocket() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        WorkshopToolState.setMode(tool, WorkshopToolState.Mode.ROOM_SLOT);
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(WorkshopToolState.Mode.ROOM_SLOT));
        m_7379_();
    }

    /**
     * After clearing locally and on the server, the rebuild swaps the change and clear pair back
     * to the single choose button.
     */
    private void clearSocket() {
        WorkshopToolState.clearRoomSlotAnchor(WorkshopRadialScreen.findTool());
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(PacketWorkshopAction.Action.CLEAR_ROOM_SLOT));
        m_232761_();
    }

    /**
     * Every action carries the full field set; with nothing selected the project id is an empty
     * string, and the second argument is always empty.
     */
    private void send(PacketWorkshopRoomAction.Action action) {
        ProjectChoice selected = selectedProject();
        String projectId = selected == null ? "" : selected.id().toString();
        // The key is "project_" plus the UUID without hyphens when unique is on, e.g.
        // 123e4567-e89b-... gives project_123e4567e89b..., otherwise empty.
        String uniqueKey = unique && selected != null ? "project_" + selected.id().toString().replace("-", "") : "";
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopRoomAction(
                action, "", rotation, closedWeight, candidateWeight, uniqueKey, projectId));
    }

    /**
     * Confirmed or not, a fresh WorkshopRoomScreen opens afterwards, so the slot values are loaded
     * again from the summary.
     */
    private void confirmDelete() {
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                send(PacketWorkshopRoomAction.Action.DELETE_SLOT);
            }
            f_96541_.m_91152_(new WorkshopRoomScreen());
        }, Component.m_237115_("gui.goeticlegacy.structure_workshop.room_delete_confirm"),
                Component.m_237115_("gui.goeticlegacy.structure_workshop.room_delete_detail")));
    }

    private BlockPos slotAnchor() {
        return WorkshopToolState.roomSlotAnchor(WorkshopRadialScreen.findTool());
    }

    /**
     * Returns null when the tool has no anchor, no bounds, or no slot matches.
     */
    private CompoundTag currentSlot() {
        ItemStack tool = WorkshopRadialScreen.findTool();
        BlockPos anchor = WorkshopToolState.roomSlotAnchor(tool);
        AABB bounds = WorkshopToolState.bounds(tool);
        if (anchor == null || bounds == null) {
            return null;
        }
        // Slot anchors are stored relative to the minimum corner of the project bounds
        BlockPos local = anchor.m_121996_(new BlockPos((int) bounds.f_82288_, (int) bounds.f_82289_, (int) bounds.f_82290_));
        ListTag slots = WorkshopToolState.roomSummary(tool).m_128437_("Slots", 10);
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag slot = slots.m_128728_(i);
            // Slots without a compound Anchor tag are skipped rather than compared.
            if (slot.m_128425_("Anchor", 10)
                    && NbtUtils.m_129239_(slot.m_128469_("Anchor")).equals(local)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Maps a Rotation constant name to its ordinal, giving 0 for names that match no constant,
     * including an empty string.
     */
    private static int rotationIndex(String name) {
        try {
            return Rotation.valueOf(name).ordinal();
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = (this.f_96543_ - W) / 2;
        int y = (this.f_96544_ - H) / 2;
        // Dims the background first, then fills the panel.
        graphics.m_280509_(x, y, x + W, y + H, 0xEE171B20);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 9, 0xE8EDF2);
        BlockPos anchor = slotAnchor();
        CompoundTag slot = currentSlot();
        // The status line reads missing when no anchor is set, otherwise new or existing depending
        // on whether a slot matched, with the anchor's coordinates.
        Component socket = anchor == null
                ? Component.m_237115_("gui.goeticlegacy.structure_workshop.room_socket_missing")
                : Component.m_237110_(
                slot == null ? "gui.goeticlegacy.structure_workshop.room_socket_new"
                        : "gui.goeticlegacy.structure_workshop.room_socket_existing",
                anchor.m_123344_());
        // Missing is drawn in a red tone, a set anchor in cyan.
        graphics.m_280653_(this.f_96547_, socket, this.f_96543_ / 2, y + 27,
                anchor == null ? 0xFF7B72 : 0x7FEFFF);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.room_component"), x + 18, y + 71,
                0xB7C2CC, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.room_orientation"), x + 18, y + 102,
                0xB7C2CC, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.goeticlegacy.structure_workshop.room_closed_weight"), x + 158, y + 102,
                0xB7C2CC, false);
        // Widgets are drawn after the static labels, so the footer text below lands on top of
        // them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // With a slot the footer shows its fallback name and candidate count; with an anchor but
        // no slot it warns to save the cap first.
        if (slot != null) {
            int candidates = slot.m_128437_("Candidates", 10).size();
            Component summary = Component.m_237110_("gui.goeticlegacy.structure_workshop.room_socket_summary",
                    slot.m_128461_("FallbackName"), candidates);
            // Only the first wrapped line of the summary is shown
            FormattedCharSequence line = this.f_96547_.m_92923_(summary, 240).get(0);
            graphics.m_280364_(this.f_96547_,
                    line, this.f_96543_ / 2, y + 216, 0x9FAAB4);
        } else if (anchor != null) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("gui.goeticlegacy.structure_workshop.room_save_cap_first"), this.f_96543_ / 2,
                    y + 216, 0xF2CC60);
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The string form of the summary is compared, so any change to it, including from the
        // server, triggers a rebuild.
        String summary = WorkshopToolState.roomSummary(WorkshopRadialScreen.findTool()).toString();
        if (!summary.equals(lastSummary)) {
            m_232761_();
        }
    }

    @Override
    public void m_7379_() {
        // Setting the screen to null closes outright instead of returning to the main screen,
        // which the back button does.
        f_96541_.m_91152_(null);
    }

    /**
     * Pairs a project id with the display name taken from the first tool stack found for it.
     */
    private record ProjectChoice(UUID id, String name) {
    }
}
