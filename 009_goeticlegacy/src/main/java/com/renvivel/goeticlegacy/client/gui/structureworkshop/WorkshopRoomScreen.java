/*
 * Builds the room-socket editing screen for the workshop tool found by
 * WorkshopRadialScreen.findTool(), where the player picks a socket, an approved project, a
 * rotation, weights and a unique flag, then sends the choice to the server. The setup method reads
 * the tool's room summary, finds the slot stored at the chosen anchor, and lays out buttons whose
 * enabled state depends on whether an anchor, a slot and any approved projects exist. Every value
 * change rebuilds the widgets, because labels such as the closed-weight count are only read while
 * buttons are being created. The tick method watches the room summary and rebuilds when it
 * changes, so server updates to the tool appear without reopening the screen.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

public final class WorkshopRoomScreen extends Screen {
    private static final int W = 276;
    private static final int H = 242;
    /**
     * Approved projects from other tool stacks in the player's inventory, refilled on each setup
     * pass; projectIndex points into this list.
     */
    private final List<ProjectChoice> projects = new ArrayList<>();
    private int projectIndex;
    private int rotation;
    /**
     * Weight sent for the closed option; it starts at 1 and is overwritten from the slot's
     * "EmptyWeight" when a new slot is loaded.
     */
    private int closedWeight = 1;
    private int candidateWeight = 1;
    private boolean unique;
    /**
     * String form of the room summary at the last setup, which the tick method compares against.
     */
    private String lastSummary = "";
    /**
     * String form of the slot last read into rotation and closedWeight, so a rebuild does not
     * discard the player's unsaved edits.
     */
    private String loadedSlot;

    public WorkshopRoomScreen(){super(Component.m_237115_("gui.goeticlegacy.structure_workshop.rooms_title"));}

    @Override protected void m_7856_(){
        collectApprovedProjects();
        lastSummary = WorkshopToolState.roomSummary(WorkshopRadialScreen.findTool()).toString();
        CompoundTag slot = currentSlot();
        // Rotation and closed weight are reloaded from the stored slot only when that slot's data
        // differs from what was last loaded.
        if(slot != null && !slot.toString().equals(loadedSlot)){rotation = rotationIndex(slot.m_128461_("Rotation")); closedWeight = slot.m_128451_("EmptyWeight");}
        // Recorded after the comparison above, so a slot is only read back when its stored data
        // changes.
        loadedSlot = slot == null ? null : slot.toString();
        // Centres the 276 by 242 panel; every widget position is an offset from this corner.
        int x = (f_96543_ - W) / 2, y = (f_96544_ - H) / 2;
        // With no anchor there is one full-width choose button; otherwise the row splits into
        // change and clear buttons.
        if(slotAnchor() == null) this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_choose_socket"), button -> chooseSocket()).bounds(x + 18, y + 43, 240, 18).build());
        else {
            this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_change_socket"), button -> chooseSocket()).bounds(x + 18, y + 43, 154, 18).build());
            this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_clear_socket"), button -> clearSocket()).bounds(x + 178, y + 43, 80, 18).build());
        }
        // Cycling wraps with modulo, so with 3 projects the index goes 0, 1, 2, 0; the label is
        // set directly because this button does not trigger a rebuild.
        Button project = this.m_142416_(ModernButton.create(projectLabel(), button -> {if(!projects.isEmpty()) projectIndex = (projectIndex + 1) % projects.size(); button.m_93666_(projectLabel());}).bounds(x + 18, y + 82, 240, 18).build());
        project.f_93623_ = !projects.isEmpty();
        // rotation is kept as a quarter-turn index in 0..3
        this.m_142416_(ModernButton.create(Component.m_237113_("<"), button -> {rotation = (rotation + 3) & 3; m_232761_();}).bounds(x + 18, y + 112, 24, 18).build());
        this.m_142416_(ModernButton.create(rotationLabel(), button -> {}).bounds(x + 46, y + 112, 68, 18).build()).f_93623_ = false;
        this.m_142416_(ModernButton.create(Component.m_237113_(">"), button -> {rotation = (rotation + 1) & 3; m_232761_();}).bounds(x + 118, y + 112, 24, 18).build());
        // The lower bound is 0 only when the slot already has candidates, otherwise 1; the upper
        // bound is 999.
        this.m_142416_(ModernButton.create(Component.m_237113_("-"), button -> {closedWeight = Math.max(minimumClosedWeight(), closedWeight - 1); m_232761_();}).bounds(x + 158, y + 112, 24, 18).build());
        // Display-only button, disabled so it acts as a label for the closed weight.
        this.m_142416_(ModernButton.create(Component.m_237113_(Integer.toString(closedWeight)), button -> {}).bounds(x + 186, y + 112, 44, 18).build()).f_93623_ = false;
        this.m_142416_(ModernButton.create(Component.m_237113_("+"), button -> {closedWeight = Math.min(999, closedWeight + 1); m_232761_();}).bounds(x + 234, y + 112, 24, 18).build());
        Button saveCap = this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_set_cap"), button -> send(PacketWorkshopRoomAction.Action.SAVE_SLOT)).bounds(x + 18, y + 140, 114, 18).build());
        // Saving a cap needs both an anchor and at least one approved project, while adding or
        // removing a candidate also needs a stored slot.
        saveCap.f_93623_ = readyForProjectAction();
        Button add = this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_add"), button -> send(PacketWorkshopRoomAction.Action.ADD_CANDIDATE)).bounds(x + 144, y + 140, 114, 18).build());
        add.f_93623_ = readyForProjectAction() && currentSlot() != null;
        this.m_142416_(ModernButton.create(Component.m_237113_("-"), button -> {candidateWeight = Math.max(1, candidateWeight - 1); m_232761_();}).bounds(x + 18, y + 166, 24, 18).build());
        this.m_142416_(ModernButton.create(Component.m_237110_("gui.goeticlegacy.structure_workshop.room_weight", candidateWeight), button -> {}).bounds(x + 46, y + 166, 86, 18).build()).f_93623_ = false;
        this.m_142416_(ModernButton.create(Component.m_237113_("+"), button -> {candidateWeight = Math.min(999, candidateWeight + 1); m_232761_();}).bounds(x + 136, y + 166, 24, 18).build());
        this.m_142416_(ModernButton.create(Component.m_237115_(unique ? "gui.goeticlegacy.structure_workshop.room_unique_on" : "gui.goeticlegacy.structure_workshop.room_unique_off"), button -> {unique = !unique; m_232761_();}).bounds(x + 164, y + 166, 94, 18).build());
        Button remove = this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_remove"), button -> send(PacketWorkshopRoomAction.Action.REMOVE_CANDIDATE)).bounds(x + 18, y + 192, 74, 18).build());
        remove.f_93623_ = readyForProjectAction() && currentSlot() != null;
        Button delete = this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.room_delete"), button -> confirmDelete()).bounds(x + 101, y + 192, 74, 18).build());
        // Deleting only needs a stored slot, since the delete packet carries no project
        // requirement.
        delete.f_93623_ = currentSlot() != null;
        this.m_142416_(ModernButton.create(Component.m_237115_("gui.goeticlegacy.structure_workshop.back"), button -> f_96541_.m_91152_(new WorkshopMainScreen())).bounds(x + 184, y + 192, 74, 18).build());
    }

    /**
     * Scans the main inventory and then the offhand, keeping the first stack seen for each project
     * id in that order.
     */
    private void collectApprovedProjects(){
        projects.clear(); if(f_96541_.f_91074_ == null) return;
        UUID core = WorkshopToolState.projectId(WorkshopRadialScreen.findTool());
        LinkedHashMap<UUID, ProjectChoice> values = new LinkedHashMap<>();
        for(ItemStack stack : f_96541_.f_91074_.m_150109_().f_35974_) addProject(values, stack, core);
        for(ItemStack stack : f_96541_.f_91074_.m_150109_().f_35976_) addProject(values, stack, core);
        projects.addAll(values.values());
        // Resets the selection when the list has shrunk below the old index, so selectedProject
        // stays in range.
        if(projectIndex >= projects.size()) projectIndex = 0;
    }
    /**
     * Skips non-tool stacks, stacks without a project id, the tool's own project and any project
     * whose runtime "Phase" is not "APPROVED".
     */
    private static void addProject(LinkedHashMap<UUID, ProjectChoice> values, ItemStack stack, UUID core){
        if(!(stack.m_41720_() instanceof StructureWorkshopToolItem)) return;
        UUID id = WorkshopToolState.projectId(stack); if(id == null || id.equals(core)) return;
        if(!"APPROVED".equals(WorkshopToolState.runtimeStatus(stack).m_128461_("Phase"))) return;
        values.putIfAbsent(id, new ProjectChoice(id, WorkshopToolState.projectName(stack)));
    }
    private boolean readyForProjectAction(){return slotAnchor() != null && !projects.isEmpty();}
    /**
     * Example: a slot with two candidates allows a closed weight of 0; a slot with none, or no
     * slot at all, keeps it at least 1.
     */
    private int minimumClosedWeight(){CompoundTag slot = currentSlot(); return slot == null || slot.m_128437_("Candidates", 10).isEmpty() ? 1 : 0;}
    private ProjectChoice selectedProject(){return projects.isEmpty() ? null : projects.get(projectIndex);}
    private Component projectLabel(){ProjectChoice selected = selectedProject(); return selected == null ? Component.m_237115_("gui.goeticlegacy.structure_workshop.room_no_approved_projects") : Component.m_237110_("gui.goeticlegacy.structure_workshop.room_selected_project", selected.name());}
    private Component rotationLabel(){return Component.m_237110_("gui.goeticlegacy.structure_workshop.room_rotation", rotation * 90);}
    /**
     * Switches the tool to room-slot mode both on the local stack and through a packet to the
     * server, then closes the screen.
     */
    private void chooseSocket(){ItemStack tool = WorkshopRadialScreen.findTool(); WorkshopToolState.setMode(tool, WorkshopToolState.Mode.ROOM_SLOT); ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.mode(WorkshopToolState.Mode.ROOM_SLOT)); m_7379_();}
    private void clearSocket(){WorkshopToolState.clearRoomSlotAnchor(WorkshopRadialScreen.findTool()); ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.simple(PacketWorkshopAction.Action.CLEAR_ROOM_SLOT)); m_232761_();}
    /**
     * With no project selected the id is sent as an empty string; the unique key is empty unless
     * the unique toggle is on and a project is selected.
     */
    private void send(PacketWorkshopRoomAction.Action action){
        ProjectChoice selected = selectedProject(); String projectId = selected == null ? "" : selected.id().toString();
        // The key is "project_" followed by the project UUID with its dashes removed, giving 32
        // hex digits.
        String uniqueKey = unique && selected != null ? "project_" + selected.id().toString().replace("-", "") : "";
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopRoomAction(action, "", rotation, closedWeight, candidateWeight, uniqueKey, projectId));
    }
    /**
     * Whatever the answer, the confirm callback opens a fresh room screen, which reloads the slot
     * from the tool.
     */
    private void confirmDelete(){f_96541_.m_91152_(new WorkshopConfirmScreen(confirmed -> {if(confirmed) send(PacketWorkshopRoomAction.Action.DELETE_SLOT); f_96541_.m_91152_(new WorkshopRoomScreen());}, Component.m_237115_("gui.goeticlegacy.structure_workshop.room_delete_confirm"), Component.m_237115_("gui.goeticlegacy.structure_workshop.room_delete_detail")));}
    private BlockPos slotAnchor(){return WorkshopToolState.roomSlotAnchor(WorkshopRadialScreen.findTool());}
    private CompoundTag currentSlot(){
        // Returns null when the tool has no anchor or no bounds, which the button and render
        // checks treat as no stored slot.
        ItemStack tool = WorkshopRadialScreen.findTool(); BlockPos anchor = WorkshopToolState.roomSlotAnchor(tool); AABB bounds = WorkshopToolState.bounds(tool);
        if(anchor == null || bounds == null) return null;
        // slots store their anchor relative to the minimum corner of the bounds
        BlockPos local = anchor.m_121996_(new BlockPos((int) bounds.f_82288_, (int) bounds.f_82289_, (int) bounds.f_82290_));
        ListTag slots = WorkshopToolState.roomSummary(tool).m_128437_("Slots", 10);
        for(int i = 0; i < slots.size(); i++){CompoundTag slot = slots.m_128728_(i); if(slot.m_128425_("Anchor", 10) && NbtUtils.m_129239_(slot.m_128469_("Anchor")).equals(local)) return slot;}
        return null;
    }
    /**
     * Maps a Rotation constant name to its ordinal 0 to 3, which matches the quarter-turn index;
     * an unknown name falls back to 0.
     */
    private static int rotationIndex(String name){try{return Rotation.valueOf(name).ordinal();}catch(IllegalArgumentException ignored){return 0;}}

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick){
        this.m_280273_(graphics); int x = (f_96543_ - W) / 2, y = (f_96544_ - H) / 2; graphics.m_280509_(x, y, x + W, y + H, 0xEE171B20);
        // Anchor and slot are read once per frame and reused for the socket line and the footer.
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 9, 0xE8EDF2); BlockPos anchor = slotAnchor(); CompoundTag slot = currentSlot();
        Component socket = anchor == null ? Component.m_237115_("gui.goeticlegacy.structure_workshop.room_socket_missing") :
                Component.m_237110_(slot == null ? "gui.goeticlegacy.structure_workshop.room_socket_new" : "gui.goeticlegacy.structure_workshop.room_socket_existing", anchor.m_123344_());
        graphics.m_280653_(f_96547_, socket, f_96543_ / 2, y + 27, anchor == null ? 0xFF7B72 : 0x7FEFFF);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.room_component"), x + 18, y + 71, 0xB7C2CC, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.room_orientation"), x + 18, y + 102, 0xB7C2CC, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.room_closed_weight"), x + 158, y + 102, 0xB7C2CC, false);
        // Widgets are drawn after the panel and headings so the buttons sit on top of them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if(slot != null){
            ListTag candidates = slot.m_128437_("Candidates", 10); Component summary = Component.m_237110_("gui.goeticlegacy.structure_workshop.room_socket_summary", slot.m_128461_("FallbackName"), candidates.size());
            // The summary is wrapped to 240 pixels and only the first wrapped line is drawn.
            graphics.m_280364_(f_96547_, f_96547_.m_92923_(summary, 240).get(0), f_96543_ / 2, y + 216, 0x9FAAB4);
        } else if(anchor != null) graphics.m_280653_(f_96547_, Component.m_237115_("gui.goeticlegacy.structure_workshop.room_save_cap_first"), f_96543_ / 2, y + 216, 0xF2CC60);
    }
    @Override public boolean m_7043_(){return false;}
    /**
     * Rebuilds only when the summary's string form differs, and the rebuild stores the new string
     * in lastSummary.
     */
    @Override public void m_86600_(){super.m_86600_(); String summary = WorkshopToolState.roomSummary(WorkshopRadialScreen.findTool()).toString(); if(!summary.equals(lastSummary)) m_232761_();}
    /**
     * Clears the current screen rather than returning to the main workshop screen; the back button
     * does that.
     */
    @Override public void m_7379_(){f_96541_.m_91152_(null);}
    private record ProjectChoice(UUID id, String name){}
}
