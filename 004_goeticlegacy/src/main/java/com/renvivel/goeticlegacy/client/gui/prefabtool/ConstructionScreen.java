/*
 * Drives a full-screen client view of a construction menu: a blueprint slot, the player inventory
 * slots, four tool buttons and a right-hand sidebar with materials, preview and state tabs.
 * Everything shown is read from the CompoundTag snapshot held on the menu. The static accept
 * method replaces that snapshot when a packet for the open menu arrives, and every frame re-reads
 * it to place, label and enable the buttons before drawing. Layout positions come from sidebarT,
 * an eased 0–1 open fraction. As a result, drawing, click hit tests and hover tooltips all follow
 * the slide animation. Button presses become menu button ids 0, 1 or 3 sent through m_105208_, a
 * blueprint-archive request packet, or a settings screen.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.client.gui.settings.ClientSettingsScreen;
import com.renvivel.goeticlegacy.client.gui.settings.StaffSettingsPage;
import com.renvivel.goeticlegacy.client.prefab.EchoTooltipVoxelRenderer;
import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewData;
import com.renvivel.goeticlegacy.common.prefab.preview.StructurePreviewQuality;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionSnapshot;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestBlueprintArchive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public final class ConstructionScreen extends AbstractContainerScreen<ConstructionMenu> {

    /**
     * Full width of the open sidebar. maxSidebarWidth lowers it to half the screen width on narrow
     * screens.
     */
    private static final int SIDEBAR_WIDTH = 216;

    /**
     * Width of the toggle strip that rides on the sidebar's left edge. Sidebar content is drawn,
     * and tabs and scrolling respond, only once the animated width is greater than this.
     */
    private static final int HANDLE_W = 22;

    private static final int TAB_H = 18;

    /**
     * Pixel pitch of one materials row. It is also the divisor used to work out how many rows fit.
     */
    private static final int ROW_H = 18;

    /**
     * Width of the central column holding the info panel, tool buttons and inventory: nine
     * 18-pixel slot columns give 162.
     */
    private static final int WORKSPACE_W = 162;

    /**
     * Height of the info panel. In the non-compact layout the button row sits at designY plus this
     * plus 6.
     */
    private static final int INFO_PANEL_H = 76;

    /**
     * Four buttons of 39 with three gaps of 2 span 3 * 41 + 39 = 162, exactly WORKSPACE_W, so the
     * action button ends flush with the column's right edge.
     */
    private static final int TOOL_BUTTON_W = 39;

    private static final int TOOL_BUTTON_GAP = 2;

    /**
     * Length of one open or close tween in milliseconds.
     */
    private static final long SIDEBAR_ANIM_MS = 280L;

    /**
     * Logical open state that the toggle flips and the handle arrow shows. The drawn width comes
     * from the tween instead.
     */
    private boolean sidebarOpen;

    /**
     * Start fraction of the current tween. It is captured from the live value so that a reversal
     * mid-slide continues from where it is.
     */
    private float sidebarAnimFrom;

    private float sidebarAnimTarget;

    /**
     * Starting at creation time with both from and target at 0 makes sidebarT report 0 (closed)
     * from the first frame.
     */
    private long sidebarAnimStartedNanos = System.nanoTime();

    /**
     * 0 selects materials, 1 selects preview, and any other value selects state. Clicks keep it
     * within 0..2.
     */
    private int sidebarTab;

    /**
     * Shared by two tabs in different units: rows for materials and pixels for state. It is reset
     * on tab change and clamped again whenever a tab draws.
     */
    private int sidebarScroll;

    private Button target;

    private Button write;

    private Button settings;

    private Button action;

    @Override
    protected void m_7856_() {
        // Stretching the container area over the whole screen with origin 0,0 before super runs
        // makes slot and mouse coordinates plain screen coordinates. Buttons are created at 0,0
        // because m_88315_ positions them every frame.
        this.f_97726_ = this.f_96543_;
        this.f_97727_ = this.f_96544_;
        this.f_97735_ = 0;
        this.f_97736_ = 0;
        super.m_7856_();

        // Sends button id 0 for this container id through m_105208_. Which menu action that id
        // triggers is decided by the menu, not by this screen.
        this.target = this.button(
                "gui.goeticlegacy.construction.location_short",
                TOOL_BUTTON_W,
                b -> this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0));
        this.write = this.button(
                "gui.goeticlegacy.blueprint_archive.write",
                TOOL_BUTTON_W,
                b -> ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive()));
        // Passing this screen as the parent lets the settings screen return here.
        this.settings = this.button(
                "gui.goeticlegacy.prefab_tool.settings",
                TOOL_BUTTON_W,
                b -> this.f_96541_.m_91152_(new ClientSettingsScreen(this, StaffSettingsPage.ID)));
        this.action = this.button(
                "gui.goeticlegacy.construction.start",
                TOOL_BUTTON_W,
                b -> this.handlePrimaryAction());
    }

    /**
     * The snapshot is applied only when a local player exists, their open container is a
     * ConstructionMenu, its id equals the packet's menuId and the state is non-null. Otherwise it
     * is dropped, so a packet for another or already closed menu changes nothing. The tag replaces
     * the old snapshot as a whole rather than being merged into it.
     */
    public static void accept(PacketConstructionSnapshot packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null
                && player.f_36096_ instanceof ConstructionMenu menu
                && menu.f_38840_ == packet.menuId()
                && packet.state() != null) {
            menu.snapshot = packet.state();
        }
    }

    public ConstructionScreen(ConstructionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These dimensions are overwritten with the full screen size when m_7856_ runs.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    private Button button(String key, int buttonWidth, Button.OnPress press) {
        // Registering through m_142416_ puts the button among the screen's children, which m_6375_
        // later walks for clicks. Every tool button is 20 high.
        return this.m_142416_(
                PrefabButton.create(Component.m_237115_(key), press, 0, 0, buttonWidth, 20));
    }

    /**
     * Symmetric ease from 0 to 1. For example, t = 0.25 gives 4 * 0.015625 = 0.0625, and t = 0.75
     * gives 1 - 0.5^3 / 2 = 0.9375.
     */
    private static float easeInOutCubic(float t) {
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * A 300-wide screen gives 150; a 600-wide screen gives 216.
     */
    private int maxSidebarWidth() {
        return Math.min(SIDEBAR_WIDTH, this.f_96543_ / 2);
    }

    /**
     * Elapsed milliseconds divided by 280 is clamped to 0..1, eased, and then blended from
     * sidebarAnimFrom to sidebarAnimTarget. For example, 140 ms into an opening tween from 0 gives
     * t = 0.5, eased 0.5, so the sidebar is half open.
     */
    private float sidebarT() {
        float elapsed = (System.nanoTime() - this.sidebarAnimStartedNanos) / 1_000_000f;
        float t = Mth.m_14036_(elapsed / SIDEBAR_ANIM_MS, 0f, 1f);
        return Mth.m_14179_(easeInOutCubic(t), this.sidebarAnimFrom, this.sidebarAnimTarget);
    }

    private void setSidebarOpen(boolean open) {
        // The current eased value must be read before the start time resets. Otherwise closing at
        // 0.7 would snap to 1 before sliding; this way it tweens from 0.7 to 0.
        this.sidebarAnimFrom = this.sidebarT();
        this.sidebarOpen = open;
        this.sidebarAnimTarget = open ? 1f : 0f;
        this.sidebarAnimStartedNanos = System.nanoTime();
    }

    private int sidebarWidth() {
        // Rounded to whole pixels. It is 0 when fully closed.
        return Math.round(this.sidebarT() * this.maxSidebarWidth());
    }

    private int sidebarX() {
        return this.f_96543_ - this.sidebarWidth();
    }

    private int handleX() {
        // Keeps the handle just left of the sidebar, or at the right screen edge when the sidebar
        // is closed.
        return this.f_96543_ - HANDLE_W - this.sidebarWidth();
    }

    private int mainCenter() {
        // Horizontal centre of the area not covered by the sidebar, using integer division.
        return (this.f_96543_ - this.sidebarWidth()) / 2;
    }

    /**
     * Moves from 8 px inside the workspace's left edge to 8 px left of the main centre. It is
     * driven by compactTransition, so it only moves during the second half of the slide. With a
     * centred workspace the two ends are center - 73 and center - 8.
     */
    private int designX() {
        int collapsed = this.workspaceX() + 8;
        int expanded = this.mainCenter() - 8;
        return Math.round(Mth.m_14179_(this.compactTransition(), collapsed, expanded));
    }

    private int designY() {
        // The collapsed value vertically centres a 190-tall block with a top of at least 38, and
        // the expanded value a 136-tall block with a top of at least 52. On a 300-high screen
        // these are 55 and 82.
        int collapsed = Math.max(38, (this.f_96544_ - 190) / 2);
        int expanded = Math.max(52, (this.f_96544_ - 136) / 2);
        return Math.round(Mth.m_14179_(this.sidebarT(), collapsed, expanded));
    }

    private int workspaceX() {
        // Keeps at least a 2 px left margin when the main area is narrower than the workspace.
        return Math.max(2, this.mainCenter() - (WORKSPACE_W / 2));
    }

    private int inventoryX() {
        return this.workspaceX();
    }

    private int inventoryY() {
        // Offsets the inventory below the design row: 112 px when closed, leaving room for the
        // info panel and buttons, and 58 px when fully open.
        int offset = Math.round(Mth.m_14179_(this.sidebarT(), 112f, 58f));
        return this.designY() + offset;
    }

    /**
     * Index 0 is the blueprint slot. Indices from 1 fill nine 18-px columns, so index 10 lands in
     * column 0.
     */
    private int slotX(int index) {
        if (index == 0) return this.designX();
        return this.inventoryX() + ((index - 1) % 9) * 18;
    }

    /**
     * Indices 1–27 fill three rows. Every later index goes on one row 58 px down, 4 px below the
     * third row, which is the strip the second inventory panel frames. The blueprint slot sits 8
     * px lower in the collapsed layout, inside the info panel.
     */
    private int slotY(int index) {
        if (index == 0) return this.designY() + Math.round(Mth.m_14179_(this.compactTransition(), 8f, 0f));
        return this.inventoryY() + (index <= 27 ? ((index - 1) / 9) * 18 : 58);
    }

    /**
     * Stays 0 until sidebarT passes 0.5, then runs 0 to 1 over the second half. For example,
     * sidebarT 0.75 gives 0.5.
     */
    private float compactTransition() {
        return Mth.m_14036_((this.sidebarT() - 0.5f) * 2f, 0f, 1f);
    }

    /**
     * Builds a fresh list from the snapshot's "Costs" compound list on every call. The list is
     * empty when the key is missing. Drawing, tooltips and scrolling each call this per use.
     */
    private List<CompoundTag> costs() {
        List<CompoundTag> rows = new ArrayList<>();
        for (Tag tag : this.f_97732_.snapshot.m_128437_("Costs", Tag.TAG_COMPOUND)) rows.add((CompoundTag) tag);
        return rows;
    }

    /**
     * When not Locked, sends id 1. When Locked and CanCancel, the confirm screen first reopens
     * this screen for either answer and sends id 3 only on confirmation. When Locked without
     * CanCancel, id 3 is sent at once, with the label reading pause or resume.
     */
    private void handlePrimaryAction() {
        CompoundTag state = this.f_97732_.snapshot;
        if (!state.m_128471_("Locked")) this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 1);
        else if (state.m_128471_("CanCancel")) {
            this.f_96541_.m_91152_(new ConfirmScreen(
                    confirmed -> {
                        this.f_96541_.m_91152_(this);
                        if (confirmed)
                            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 3);
                    },
                    Component.m_237115_("gui.goeticlegacy.construction.cancel"),
                    Component.m_237115_("gui.goeticlegacy.construction.cancel_warning")));
        } else this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 3);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A translucent fill of the whole screen comes first. The main area is drawn before the
        // sidebar so the sidebar's opaque background covers anything sliding under it.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -301068768);
        this.drawMain(graphics, mouseX, mouseY);
        this.drawSidebar(graphics, mouseX, mouseY);
    }

    /**
     * Left empty so the superclass draws no labels of its own. The title is drawn inside drawMain
     * instead.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    private void drawMain(GuiGraphics graphics, int mouseX, int mouseY) {
        int right = this.sidebarX();
        // Clips everything in the main area to the region left of the sidebar so panels and slots
        // are cut at its edge. The clip is released at the end of the method.
        graphics.m_280588_(0, 0, Math.max(0, right), this.f_96544_);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 18, 16, 0xfff1eaf9, false);

        int dx = this.designX();
        int dy = this.designY();
        int slotY = this.slotY(0);
        CompoundTag state = this.f_97732_.snapshot;
        // The info panel only shows in the first half of the slide, matching the point where
        // m_88315_ switches to the compact button layout.
        if (this.sidebarT() < 0.5f) {
            this.drawInfoPanel(graphics, state, dy);
        }

        this.drawSlotFrame(graphics, dx, slotY, true, this.slotHovered(0, mouseX, mouseY));
        ItemStack blueprint = this.f_97732_.m_38853_(0).m_7993_();
        if (!blueprint.m_41619_()) {
            graphics.m_280480_(blueprint, dx, slotY);
            graphics.m_280370_(this.f_96547_, blueprint, dx, slotY);
        }
        this.drawInventoryPanels(graphics);
        // All slot frames are drawn in one pass before any items in a second pass, so no frame is
        // painted over an item.
        for (int i = 1; i < this.f_97732_.f_38839_.size(); i++) {
            this.drawSlotFrame(graphics, this.slotX(i), this.slotY(i), false, this.slotHovered(i, mouseX, mouseY));
        }
        for (int i = 1; i < this.f_97732_.f_38839_.size(); i++) {
            this.drawStack(graphics, i);
        }
        graphics.m_280618_();
    }

    private void drawInventoryPanels(GuiGraphics graphics) {
        int x = this.inventoryX();
        int y = this.inventoryY();
        // The upper panel frames the three 18-px rows (y-3 to y+55). The lower one frames the
        // single row placed 58 px down. Both extend 3 px beyond the 162-px column on the left and
        // 1 px beyond it on the right.
        this.drawInventoryPanel(graphics, x - 3, y - 3, x + 163, y + 55);
        this.drawInventoryPanel(graphics, x - 3, y + 55, x + 163, y + 78);
    }

    private void drawInventoryPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Outer border, inner fill inset by 1, then a one-pixel top highlight and bottom shadow
        // inset by 2.
        graphics.m_280509_(left, top, right, bottom, 0xff312d3b);
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, 0xe8171724);
        graphics.m_280509_(left + 2, top + 2, right - 2, top + 3, 0x334f485c);
        graphics.m_280509_(left + 2, bottom - 3, right - 2, bottom - 2, 0x66090910);
    }

    /**
     * Draws an 18-px bordered square around a 16-px face with a top-left highlight and a
     * bottom-right shadow bevel. Hover adds a translucent white overlay. The primary style marks
     * the blueprint slot.
     */
    private void drawSlotFrame(GuiGraphics graphics, int x, int y, boolean primary, boolean hovered) {
        int border = primary ? 0xff6a5e7c : 0xff393442;
        int highlight = primary ? 0xff88799d : 0xff484253;
        int shadow = primary ? 0xff2a2434 : 0xff0c0c13;
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, border);
        graphics.m_280509_(x, y, x + 16, y + 16, primary ? 0xdd171624 : 0xe6101019);
        graphics.m_280509_(x, y, x + 16, y + 1, highlight);
        graphics.m_280509_(x, y, x + 1, y + 16, highlight);
        graphics.m_280509_(x + 1, y + 15, x + 16, y + 16, shadow);
        graphics.m_280509_(x + 15, y + 1, x + 16, y + 16, shadow);
        if (hovered) graphics.m_280509_(x, y, x + 16, y + 16, 0x66ffffff);
    }

    /**
     * The hit area is 18 px square from the slot's top-left corner, so it extends 2 px past the
     * face to the right and below. Slots at negative coordinates never count as hovered. Clicks,
     * tooltips and frame highlights all use this one test.
     */
    private boolean slotHovered(int index, double mouseX, double mouseY) {
        int x = this.slotX(index);
        int y = this.slotY(index);
        return x >= 0 && y >= 0 && mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
    }

    @Override
    protected boolean m_6774_(int x, int y, int slotWidth, int slotHeight, double mouseX, double mouseY) {
        // Answering false for every rectangle means the superclass never sees a hovered slot. This
        // screen hit-tests slots itself through slotHovered against its moving layout.
        return false;
    }

    /**
     * A non-blank NameKey is translated, otherwise the raw Name is used. Both can be empty, and
     * callers then show the insert prompt.
     */
    private static String displayName(CompoundTag state) {
        String nameKey = state.m_128461_("NameKey");
        return nameKey.isBlank() ? state.m_128461_("Name") : Component.m_237115_(nameKey).getString();
    }

    /**
     * The text column starts at x + 34 so it clears the blueprint slot at x + 8. The material line
     * counts rows where Available is at least Needed and is green only when every row is ready,
     * which includes the case of zero rows. The status is cut to two 146-px lines and shown orange
     * while Error is non-empty.
     */
    private void drawInfoPanel(GuiGraphics graphics, CompoundTag state, int y) {
        int x = this.workspaceX();
        graphics.m_280509_(x, y, x + WORKSPACE_W, y + INFO_PANEL_H, 0xff51475f);
        graphics.m_280509_(x + 1, y + 1, x + WORKSPACE_W - 1, y + INFO_PANEL_H - 1, 0xe6191928);
        graphics.m_280509_(x + 2, y + 2, x + WORKSPACE_W - 2, y + 3, 0x556f6480);
        graphics.m_280509_(x + 7, y + 44, x + WORKSPACE_W - 7, y + 45, 0x554c4559);

        String name = displayName(state);
        if (name.isEmpty()) name = Component.m_237115_("gui.goeticlegacy.construction.insert").getString();
        this.drawClipped(graphics, name, x + 34, y + 7, 120, 0xfff1eaf9);
        this.drawClipped(graphics, state.m_128461_("Size"), x + 34, y + 20, 120, 0xffaaa0ba);
        int ready = 0;
        List<CompoundTag> costs = this.costs();
        for (CompoundTag row : costs) if (row.m_128451_("Available") >= row.m_128451_("Needed")) ready++;
        this.drawClipped(graphics, Component.m_237110_(
                        "gui.goeticlegacy.construction.material_summary", ready, costs.size())
                .getString(), x + 34, y + 33, 120, ready == costs.size() ? 0xffbaddba : 0xffffbc70);
        this.drawWrappedText(graphics, this.summaryStatusText(state), x + 8, y + 50, 146,
                state.m_128461_("Error").isEmpty() ? 0xffaaa0ba : 0xffffbc70, 2);
    }

    private void drawClipped(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color) {
        graphics.m_280056_(this.f_96547_, this.ellipsize(value, maxWidth), x, y, color, false);
    }

    /**
     * Text already within maxWidth is returned unchanged. Otherwise it is cut to maxWidth minus
     * the ellipsis width and the ellipsis is appended, so the result fits. At maxWidth 120 and an
     * ellipsis 6 wide, text is cut at 114.
     */
    private String ellipsize(String value, int maxWidth) {
        if (this.f_96547_.m_92895_(value) <= maxWidth) return value;
        String suffix = "\u2026";
        return this.f_96547_.m_92834_(value, Math.max(0, maxWidth - this.f_96547_.m_92895_(suffix))) + suffix;
    }

    /**
     * Line pitch is font height plus 2. Lines past maxLines are dropped; the hover tooltip in
     * m_280072_ shows the full text in that case. It returns the number of lines drawn.
     */
    private int drawWrappedText(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color, int maxLines) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(value), maxWidth);
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; i++) {
            graphics.m_280649_(this.f_96547_, lines.get(i), x, y + i * (this.f_96547_.f_92710_ + 2), color, false);
        }
        return count;
    }

    private void drawStack(GuiGraphics graphics, int index) {
        int x = this.slotX(index);
        int y = this.slotY(index);
        // Skips negative positions, the same rule slotHovered uses.
        if (x < 0 || y < 0) return;
        ItemStack stack = this.f_97732_.f_38839_.get(index).m_7993_();
        if (!stack.m_41619_()) {
            graphics.m_280480_(stack, x, y);
            graphics.m_280370_(this.f_96547_, stack, x, y);
        }
    }

    private void drawSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = this.sidebarWidth();
        // Background and the 1-px edge line appear at any non-zero width. Tabs and content only
        // appear past the handle width and are clipped to the sidebar, so they reveal gradually as
        // it slides. The handle is drawn even when closed.
        if (w > 0) {
            int sx = this.sidebarX();
            graphics.m_280509_(sx, 0, this.f_96543_, this.f_96544_, 0xf8121324);
            graphics.m_280509_(sx, 0, sx + 1, this.f_96544_, 0xff81739f);
            if (w > HANDLE_W) {
                graphics.m_280588_(sx, 0, this.f_96543_, this.f_96544_);
                this.drawTabs(graphics, sx, w, mouseX, mouseY);
                if (this.sidebarTab == 0) this.drawMaterials(graphics, sx);
                else if (this.sidebarTab == 1) this.drawPreview(graphics, sx);
                else this.drawState(graphics, sx);
                graphics.m_280618_();
            }
        }
        this.drawHandle(graphics);
    }

    private void drawHandle(GuiGraphics graphics) {
        int hx = this.handleX();
        int cy = this.f_96544_ / 2;
        graphics.m_280509_(hx, cy - 18, hx + HANDLE_W, cy + 18, 0x55000000);
        // The arrow follows sidebarOpen rather than the animation, so it flips as soon as the
        // toggle is clicked. The handle is 36 px tall around the vertical centre, matching the
        // click test in m_6375_.
        graphics.m_280056_(this.f_96547_, this.sidebarOpen ? "\u25c0" : "\u25b6", hx + 7, cy - 4, 0xffd8d8f0, false);
    }

    private void drawTabs(GuiGraphics graphics, int sx, int w, int mouseX, int mouseY) {
        // Tab width comes from the full sidebar width, not the animated width, so tabs keep their
        // size while sliding. For example, 216 gives 72 per tab. The 4..22 band matches the tab
        // click test.
        int tabW = this.maxSidebarWidth() / 3;
        Component[] labels = {
                Component.m_237115_("gui.goeticlegacy.construction.materials"),
                Component.m_237115_("gui.goeticlegacy.construction.preview"),
                Component.m_237115_("gui.goeticlegacy.construction.state")
        };
        for (int i = 0; i < 3; i++) {
            int x = sx + i * tabW;
            boolean hovered = mouseX >= x && mouseX < x + tabW && mouseY >= 4 && mouseY < 22;
            graphics.m_280509_(x, 4, x + tabW, 22, i == this.sidebarTab ? 0x882a3a5a : hovered ? 0x552a3a5a
                    : 0x33141a2c);
            graphics.m_280653_(this.f_96547_, labels[i], x + tabW / 2, 9, i == this.sidebarTab ? 0xffffffff : 0xffa0a8c0);
        }
    }

    private void drawMaterials(GuiGraphics graphics, int sx) {
        List<CompoundTag> rows = this.costs();
        // For example, a height of 260 gives (260 - 62) / 18 = 11 rows, with at least 1. The
        // scroll is clamped so the last page is full, and 0 when everything fits.
        int visibleRows = Math.max(1, (this.f_96544_ - 62) / ROW_H);
        this.sidebarScroll = Mth.m_14045_(this.sidebarScroll, 0, Math.max(0, rows.size() - visibleRows));
        for (int i = 0; i < visibleRows && this.sidebarScroll + i < rows.size(); i++) {
            CompoundTag row = rows.get(this.sidebarScroll + i);
            // An Item string that does not parse yields null, and the row then shows the raw
            // string with no icon.
            ResourceLocation id = ResourceLocation.m_135820_(row.m_128461_("Item"));
            ItemStack icon = id == null ? ItemStack.f_41583_
                    : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
            int y = 34 + i * ROW_H;
            if (!icon.m_41619_()) graphics.m_280480_(icon, sx + 8, y - 3);
            String item = id == null ? row.m_128461_("Item") : icon.m_41786_().getString();
            // Subtracting 94 leaves room for the icon at sx + 8 and the count, which is
            // right-aligned 8 px from the screen edge.
            graphics.m_280056_(this.f_96547_, this.ellipsize(item, this.maxSidebarWidth() - 94), sx + 28, y,
                    0xffe4daef, false);
            String count = row.m_128451_("Available") + "/" + row.m_128451_("Needed");
            graphics.m_280056_(this.f_96547_, count, this.f_96543_ - 8 - this.f_96547_.m_92895_(count), y,
                    row.m_128451_("Available") < row.m_128451_("Needed") ? 0xffffbc70 : 0xffbaddba,
                    false);
        }
    }

    private void drawPreview(GuiGraphics graphics, int sx) {
        ItemStack stack = this.f_97732_.m_38853_(0).m_7993_();
        // An empty slot or an empty echo shows a placeholder. A null from the cache means the
        // preview is still pending, so loading text shows until a later frame gets data.
        if (stack.m_41619_() || BlueprintWritingMenu.emptyEcho(stack)) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.goeticlegacy.construction.preview.empty"),
                    sx + this.maxSidebarWidth() / 2, this.f_96544_ / 2, 0xff8d8792);
            return;
        }
        StructurePreviewData preview = StructurePreviewCache.getOrRequest(stack, StructurePreviewQuality.THUMBNAIL);
        if (preview == null) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("prefab.viewer.loading"),
                    sx + this.maxSidebarWidth() / 2, this.f_96544_ / 2, 0xff8d8792);
            return;
        }
        // The voxel renderer receives a box from sx + 6, y 28 to 6 px inside the bottom-right
        // screen corner.
        EchoTooltipVoxelRenderer.renderCentered(
                new TooltipRenderContext(graphics, stack, sx + 6, 28, this.f_96543_ - 6, this.f_96544_ - 6, 0, 0,
                        0,
                        1.0f, TooltipRenderContext.Pipeline.VANILLA),
                preview, PrefabRarity.COMMON);
    }

    /**
     * The scroll here is in pixels, clamped to content height minus the viewport from 32 to height
     * - 8. Lines outside the viewport are skipped, but y still advances so later lines keep their
     * place. The advance must match sidebarContentHeight.
     */
    private void drawState(GuiGraphics graphics, int sx) {
        List<SidebarLine> lines = this.stateLines();
        int viewportTop = 32;
        int viewportBottom = this.f_96544_ - 8;
        int contentHeight = this.sidebarContentHeight(lines);
        this.sidebarScroll = Mth.m_14045_(this.sidebarScroll, 0,
                Math.max(0, contentHeight - (viewportBottom - viewportTop)));
        int y = viewportTop - this.sidebarScroll;
        graphics.m_280588_(sx + 6, viewportTop, this.f_96543_ - 6, viewportBottom);
        for (SidebarLine line : lines) {
            y += line.gapBefore();
            if (y + this.f_96547_.f_92710_ >= viewportTop && y < viewportBottom) {
                graphics.m_280649_(this.f_96547_, line.text(), sx + 10, y, line.color(), false);
            }
            y += this.f_96547_.f_92710_ + 3;
        }
        graphics.m_280618_();
    }

    /**
     * Builds, in order: a name label, the name, the location (a dash unless TargetSelected), the
     * status, and an optional list of unsupported-detail categories with counts. Each entry wraps
     * to the sidebar width minus 20.
     */
    private List<SidebarLine> stateLines() {
        CompoundTag state = this.f_97732_.snapshot;
        int maxWidth = this.maxSidebarWidth() - 20;
        List<SidebarLine> lines = new ArrayList<>();
        this.addSidebarLine(lines, Component.m_237115_("gui.goeticlegacy.construction.details_name"), maxWidth, 0xffaaa0ba, 4);
        this.addSidebarLine(lines, Component.m_237113_(displayName(state)), maxWidth, 0xfff1eaf9, 1);
        this.addSidebarLine(lines,
                Component.m_237110_("gui.goeticlegacy.construction.details_location",
                        state.m_128471_("TargetSelected") ? state.m_128461_("Target") : "—"),
                maxWidth, 0xffaaa0ba, 10);
        this.addSidebarLine(lines, Component.m_237113_(this.statusText(state)), maxWidth,
                state.m_128461_("Error").isEmpty() ? 0xffaaa0ba : 0xffffbc70, 10);

        ListTag details = state.m_128437_("UnsupportedDetails", Tag.TAG_COMPOUND);
        if (!details.isEmpty()) {
            this.addSidebarLine(lines,
                    Component.m_237115_("gui.goeticlegacy.construction.unsupported_details"),
                    maxWidth, 0xffffbc70, 10);
            for (Tag raw : details) {
                CompoundTag detail = (CompoundTag) raw;
                // The translation key is formed by appending the Category string, with Count as
                // its argument.
                this.addSidebarLine(lines,
                        Component.m_237110_("gui.goeticlegacy.construction.unsupported."
                                        + detail.m_128461_("Category"),
                                detail.m_128451_("Count")),
                        maxWidth, 0xffaaa0ba, 1);
            }
        }
        return lines;
    }

    /**
     * Only the first wrapped line carries firstGap, so a wrapped entry's continuation lines sit
     * tight under it.
     */
    private void addSidebarLine(List<SidebarLine> target, Component value, int maxWidth, int color, int firstGap) {
        List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(value, maxWidth);
        for (int i = 0; i < wrapped.size(); i++) {
            target.add(new SidebarLine(wrapped.get(i), color, i == 0 ? firstGap : 0));
        }
    }

    /**
     * Mirrors drawState's per-line advance: gap plus font height plus 3. Changing one without the
     * other would make scrolling stop short or overshoot.
     */
    private int sidebarContentHeight(List<SidebarLine> lines) {
        int height = 0;
        for (SidebarLine line : lines) height += line.gapBefore() + this.f_96547_.f_92710_ + 3;
        return height;
    }

    /**
     * Repeats drawState's clamp without drawing, so the wheel handler can limit scrolling. It
     * rebuilds the line list each time.
     */
    private int stateMaxScroll() {
        int viewportHeight = Math.max(0, this.f_96544_ - 8 - 32);
        return Math.max(0, this.sidebarContentHeight(this.stateLines()) - viewportHeight);
    }

    /**
     * Error comes first, with the unsupported key expanded using UnsupportedCount; Info is used
     * when Error is empty. Text starting with the mod's gui prefix is translated. If still empty,
     * a Locked state shows the phase key with Phase lower-cased, for example "X" giving
     * ...phase.x. An unlocked state shows the range hint.
     */
    private String statusText(CompoundTag state) {
        String status = state.m_128461_("Error");
        if (status.equals("gui.goeticlegacy.construction.unsupported"))
            status = Component.m_237110_(status, state.m_128451_("UnsupportedCount")).getString();
        if (status.isEmpty()) status = state.m_128461_("Info");
        if (status.startsWith("gui.goeticlegacy.")) status = Component.m_237115_(status).getString();
        return status.isEmpty()
                ? state.m_128471_("Locked")
                ? Component.m_237115_("gui.goeticlegacy.construction.phase."
                        + state.m_128461_("Phase").toLowerCase(Locale.ROOT))
                        .getString()
                : Component.m_237115_("gui.goeticlegacy.construction.range_hint").getString()
                : status;
    }

    private String summaryStatusText(CompoundTag state) {
        // Only this one Info value is replaced by a shorter key for the narrow info panel.
        // Everything else matches statusText.
        return state.m_128461_("Info").equals("gui.goeticlegacy.construction.ordinary_echo")
                ? Component.m_237115_("gui.goeticlegacy.construction.ordinary_echo_short").getString()
                : this.statusText(state);
    }

    /**
     * One pre-wrapped sidebar line with its colour and the pixel gap above it.
     */
    private record SidebarLine(
            FormattedCharSequence text,
            int color,
            int gapBefore) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Button layout and enablement are recomputed from the snapshot on every frame before
        // super draws the widgets, so a snapshot arriving from accept shows up on the next frame.
        CompoundTag state = this.f_97732_.snapshot;
        boolean locked = state.m_128471_("Locked");
        ItemStack slot = this.f_97732_.m_38853_(0).m_7993_();
        boolean emptyEcho = BlueprintWritingMenu.emptyEcho(slot);
        boolean hasDesign = slot.m_41720_() instanceof ConstructionBlueprintItem;
        float t = this.sidebarT();
        int center = this.mainCenter();
        boolean compact = t >= 0.5f;
        int left = this.workspaceX();
        // In the compact layout, from sidebarT 0.5 on, the info panel is gone and the buttons sit
        // 28 px below the design row. Otherwise they sit below the panel.
        int buttonY = compact ? this.designY() + 28 : this.designY() + (INFO_PANEL_H + 6);

        this.target.m_93674_(TOOL_BUTTON_W);
        this.target.m_252865_(left);
        this.target.m_253211_(buttonY);
        this.target.f_93624_ = !compact;
        // Target needs an unlocked state and a ConstructionBlueprintItem in the slot. Write needs
        // an unlocked state and an empty echo. Settings only needs an unlocked state.
        this.target.f_93623_ = !locked && hasDesign;
        this.target.m_93666_(Component.m_237115_("gui.goeticlegacy.construction.location_short"));

        this.write.m_93674_(TOOL_BUTTON_W);
        this.write.m_252865_(left + TOOL_BUTTON_W + TOOL_BUTTON_GAP);
        this.write.m_253211_(buttonY);
        this.write.f_93624_ = !compact;
        this.write.f_93623_ = !locked && emptyEcho;

        this.settings.m_93674_(TOOL_BUTTON_W);
        this.settings.m_252865_(left + (TOOL_BUTTON_W + TOOL_BUTTON_GAP) * 2);
        this.settings.m_253211_(buttonY);
        this.settings.f_93624_ = !compact;
        this.settings.f_93623_ = !locked;

        // When compact, the three other buttons are hidden and the action button widens to the
        // full 162 px at the column's left edge. Otherwise it takes the last of four positions.
        this.action.m_93674_(compact ? WORKSPACE_W : TOOL_BUTTON_W);
        this.action.m_252865_(compact ? left : left + (WORKSPACE_W - TOOL_BUTTON_W));
        this.action.m_253211_(buttonY);
        // While Locked, the button is enabled by CanStop. While unlocked, starting needs a
        // selected target, enough materials, a supported structure and no Error.
        this.action.f_93623_ = locked
                ? state.m_128471_("CanStop")
                : state.m_128471_("TargetSelected") && state.m_128471_("Enough")
                && state.m_128471_("Supported") && state.m_128461_("Error").isEmpty();
        // The label uses the same conditions as handlePrimaryAction: start when unlocked,
        // otherwise cancel, resume or pause in that order of priority.
        this.action.m_93666_(Component.m_237115_(!locked ? "gui.goeticlegacy.construction.start"
                : state.m_128471_("CanCancel") ? "gui.goeticlegacy.construction.cancel"
                : state.m_128471_("Paused") ? "gui.goeticlegacy.construction.resume"
                : "gui.goeticlegacy.construction.pause"));

        // Background first, then super draws the container and widgets, then tooltips last so they
        // lie on top.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Shows at most one tooltip, chosen in priority order: a hovered non-empty slot's item, then
     * in the collapsed layout a name wider than 120 px or a status needing more than two lines,
     * then a truncated materials row name.
     */
    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int i = 0; i < this.f_97732_.f_38839_.size(); i++) {
            ItemStack stack = this.f_97732_.f_38839_.get(i).m_7993_();
            if (!stack.m_41619_() && this.slotHovered(i, mouseX, mouseY)) {
                graphics.m_280153_(this.f_96547_, stack, mouseX, mouseY);
                return;
            }
        }
        if (this.sidebarT() < 0.5f) {
            CompoundTag state = this.f_97732_.snapshot;
            int x = this.workspaceX();
            int y = this.designY();
            String name = displayName(state);
            if (name.isEmpty()) name = Component.m_237115_("gui.goeticlegacy.construction.insert").getString();
            // These hit boxes follow the draw positions in drawInfoPanel: the name line at x + 34,
            // and the two status lines at x + 8 from y + 48.
            if (this.f_96547_.m_92895_(name) > 120 && contains(mouseX, mouseY, x + 34, y + 5, 120,
                    this.f_96547_.f_92710_ + 4)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(name), mouseX, mouseY);
                return;
            }
            String status = this.summaryStatusText(state);
            if (this.f_96547_.m_92923_(Component.m_237113_(status), 146).size() > 2
                    && contains(mouseX, mouseY, x + 8, y + 48, 146, this.f_96547_.f_92710_ * 2 + 6)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(status), mouseX, mouseY);
                return;
            }
        }
        // Reuses the row geometry of drawMaterials and relies on the scroll value it last clamped,
        // so hover areas line up with the drawn rows.
        if (this.sidebarWidth() > HANDLE_W && this.sidebarTab == 0 && mouseX >= this.sidebarX()) {
            List<CompoundTag> rows = this.costs();
            int visibleRows = Math.max(1, (this.f_96544_ - 62) / ROW_H);
            for (int i = 0; i < visibleRows && this.sidebarScroll + i < rows.size(); i++) {
                CompoundTag row = rows.get(this.sidebarScroll + i);
                ResourceLocation id = ResourceLocation.m_135820_(row.m_128461_("Item"));
                ItemStack icon = id == null ? ItemStack.f_41583_
                        : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
                String item = id == null ? row.m_128461_("Item") : icon.m_41786_().getString();
                int y = 34 + i * ROW_H;
                int maxWidth = this.maxSidebarWidth() - 94;
                if (this.f_96547_.m_92895_(item) > maxWidth && contains(mouseX, mouseY, this.sidebarX() + 28, y - 2,
                        maxWidth, this.f_96547_.f_92710_ + 4)) {
                    graphics.m_280557_(this.f_96547_, Component.m_237113_(item), mouseX, mouseY);
                    return;
                }
            }
        }
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean contains(
            double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Clicks are tried in order: handle toggle, tab strip, slots, then child widgets. The
     * superclass handler is never called, so a click outside these four reaches nothing.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= this.handleX() && mouseX < this.handleX() + HANDLE_W
                && mouseY >= this.f_96544_ / 2.0 - 18 && mouseY < this.f_96544_ / 2.0 + 18) {
            this.setSidebarOpen(!this.sidebarOpen);
            return true;
        }
        if (button == 0 && this.sidebarWidth() > HANDLE_W && mouseX >= this.sidebarX() && mouseY >= 4 && mouseY < 22) {
            // The tab is the x offset divided by a third of the full width, clamped to 0..2. With
            // 216, a click 150 px in gives tab 2.
            this.sidebarTab = Mth.m_14045_(
                    (int) ((mouseX - this.sidebarX()) / (this.maxSidebarWidth() / 3f)), 0, 2);
            this.sidebarScroll = 0;
            return true;
        }
        for (int i = 0; i < this.f_97732_.f_38839_.size(); i++) {
            if (this.slotHovered(i, mouseX, mouseY)) {
                // Any mouse button number is passed through with PICKUP.
                this.m_6597_(this.f_97732_.f_38839_.get(i), i, button, ClickType.PICKUP);
                return true;
            }
        }
        for (GuiEventListener child : this.m_6702_()) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling only reacts over an expanded sidebar. A positive delta, the wheel moved up,
        // lowers the scroll value. The materials tab moves one row per notch and the state tab
        // moves 13 px. The preview tab, and anywhere else, falls through to super.
        if (this.sidebarWidth() > HANDLE_W && mouseX >= this.sidebarX()) {
            int direction = (int) Math.signum(delta);
            if (this.sidebarTab == 0) {
                int visibleRows = Math.max(1, (this.f_96544_ - 62) / ROW_H);
                this.sidebarScroll = Mth.m_14045_(this.sidebarScroll - direction, 0,
                        Math.max(0, this.costs().size() - visibleRows));
                return true;
            }
            if (this.sidebarTab == 2) {
                this.sidebarScroll = Mth.m_14045_(this.sidebarScroll - direction * 13, 0, this.stateMaxScroll());
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
