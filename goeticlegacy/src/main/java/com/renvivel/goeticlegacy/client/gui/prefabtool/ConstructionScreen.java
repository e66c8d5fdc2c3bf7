/*
 * A container screen for ConstructionMenu that switches between a build tab and an inventory tab
 * and is driven by a server-sent snapshot tag. accept stores an incoming
 * PacketConstructionSnapshot on the matching open menu. The draw methods then read keys such as
 * Locked, Costs and Target from that tag on every frame, and m_88315_ recomputes button
 * visibility, enablement and label from it before drawing. Presses reach the server through
 * m_105208_ with a numeric id or through ModNetwork, and the gear and jobs buttons open
 * StaffControlScreen. A VoidShapingGuiBackdrop is built lazily from the slot layout and closed
 * when the tab changes, when m_7856_ runs and when m_7861_ runs.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.renvivel.goeticlegacy.client.prefab.EchoTooltipVoxelRenderer;
import com.renvivel.goeticlegacy.client.prefab.StructurePreviewCache;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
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
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ConstructionScreen extends AbstractContainerScreen<ConstructionMenu> {
    /**
     * Built on the first background draw after it was closed; null means the next draw rebuilds it
     * from surfaces().
     */
    private VoidShapingGuiBackdrop backdrop;
    private Button target;
    private Button write;
    private Button action;
    /**
     * Index of the first cost row shown in the four-row materials list, clamped to 0..max(0, rows
     * - 4) on every draw and every scroll.
     */
    private int materialScroll;
    /**
     * Copied into the menu's inventoryVisible and kept across m_7856_ calls, so a rebuild of the
     * widgets keeps the chosen tab.
     */
    private boolean inventoryView;

    public ConstructionScreen(ConstructionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 304 by 226, and the inventory label sits 94 above the bottom edge, at y
        // 132.
        f_97726_ = 304;
        f_97727_ = 226;
        f_97730_ = 8;
        f_97731_ = f_97727_ - 94;
    }

    /**
     * The snapshot is replaced only when the player's open menu is a ConstructionMenu or a
     * VoidShapingStaffMenu whose id equals packet.menuId(). A packet for another menu, or one with
     * a null state, is dropped.
     */
    public static void accept(PacketConstructionSnapshot packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_ instanceof ConstructionMenu menu && menu.f_38840_ == packet.menuId() && packet.state() != null) {
            menu.snapshot = packet.state();
        } else if (player != null && player.f_36096_ instanceof VoidShapingStaffMenu staff
                && staff.f_38840_ == packet.menuId() && packet.state() != null) {
            staff.snapshot = packet.state();
        }
    }

    @Override
    protected void m_7856_() {
        // The backdrop is closed first because its surfaces depend on which slots are active.
        // inventoryVisible is set on the menu before the superclass call.
        closeBackdrop();
        f_97732_.inventoryVisible = inventoryView;
        super.m_7856_();
        // target, write and action are kept in fields because m_88315_ resets their visibility and
        // enablement on every frame. The other buttons are never touched after creation.
        target = m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.construction.location_short"), button -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0), f_97735_ + 8, f_97736_ + 174, 77, 18));
        write = m_142416_(PrefabButton.create(Component.m_237115_("gui.goeticlegacy.blueprint_archive.write"), button -> ModNetwork.INSTANCE.sendToServer(new PacketRequestBlueprintArchive()), f_97735_ + 89, f_97736_ + 174, 77, 18));
        // Both StaffControlScreen buttons pass this screen and the staff model. The boolean is
        // true for the gear button and false for the jobs button.
        m_142416_(PrefabButton.create(Component.m_237113_("⚙"), button -> f_96541_.m_91152_(new StaffControlScreen(this, f_97732_, model(), true)), f_97735_ + 276, f_97736_ + 7, 20, 18));
        m_142416_(PrefabButton.create(ui("jobs"), button -> f_96541_.m_91152_(new StaffControlScreen(this, f_97732_, model(), false)), f_97735_ + 182, f_97736_ + 201, 114, 18));
        m_142416_(PrefabButton.create(ui("build_tab"), button -> inventory(false), f_97735_ + 170, f_97736_ + 7, 48, 18));
        m_142416_(PrefabButton.create(ui("inventory_tab"), button -> inventory(true), f_97735_ + 222, f_97736_ + 7, 48, 18));
        // The label starts empty; m_88315_ sets it before each draw.
        action = m_142416_(PrefabButton.create(Component.m_237119_(), button -> handlePrimaryAction(), f_97735_ + 8, f_97736_ + 197, 158, 18));
    }

    /**
     * True only while the client, its player and f_91072_ exist and the player's open menu is
     * still this screen's menu. It guards each packet-sending path of the primary action.
     */
    private boolean ownsMenu() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91072_ != null && this.f_96541_.f_91074_.f_36096_ == this.f_97732_;
    }

    private void handlePrimaryAction() {
        if (!ownsMenu()) {
            return;
        }
        // A locked build that can be cancelled asks for confirmation first. The callback rechecks
        // ownership and both flags, because the snapshot can change while the confirmation screen
        // is open.
        if (f_97732_.snapshot.m_128471_("Locked") && f_97732_.snapshot.m_128471_("CanCancel")) {
            f_96541_.m_91152_(new PrefabConfirmationScreen(this, f_97732_, model(), Component.m_237115_("gui.goeticlegacy.construction.cancel"), Component.m_237113_(f_97732_.snapshot.m_128461_("Name")), Component.m_237115_("gui.goeticlegacy.construction.cancel_warning"), ui("cancel_confirm"), () -> {
                if (ownsMenu() && f_97732_.snapshot.m_128471_("Locked") && f_97732_.snapshot.m_128471_("CanCancel")) {
                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 3);
                }
            }));
        } else {
            // Without the confirmation, id 3 is sent when Locked and 1 when not. For example,
            // Locked true with CanCancel false sends 3 at once.
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, f_97732_.snapshot.m_128471_("Locked") ? 3 : 1);
        }
    }

    /**
     * The backdrop is dropped because surfaces() depends on inventoryView, so the next draw
     * rebuilds it for the new tab.
     */
    private void inventory(boolean value) {
        inventoryView = value;
        f_97732_.inventoryVisible = value;
        closeBackdrop();
    }

    /**
     * Looks up the block entity at the menu's anchor in the client level. A missing client or
     * level, or any other entity type, gives the empty stack; otherwise it gives the entity's
     * staff field.
     */
    ItemStack model() {
        return this.f_96541_ == null || this.f_96541_.f_91073_ == null || !(this.f_96541_.f_91073_.m_7702_(f_97732_.anchor) instanceof PlacedShapingStaffBlockEntity staff) ? ItemStack.f_41583_ : staff.staff;
    }

    /**
     * Gives an 18 by 18 box one pixel up and left of each active slot, so a slot at 8,18 yields a
     * box at 7,17. On the build tab it also adds the 158 by 41 button area at 8,174, the only
     * surface with a last value of 128.
     */
    private List<VoidShapingGuiBackdrop.Surface> surfaces() {
        List<VoidShapingGuiBackdrop.Surface> result = new ArrayList<>();
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_()) {
                result.add(new VoidShapingGuiBackdrop.Surface(slot.f_40220_ - 1, slot.f_40221_ - 1, 18, 18, 0));
            }
        }
        if (!inventoryView) {
            result.add(new VoidShapingGuiBackdrop.Surface(8, 174, 158, 41, 128));
        }
        return result;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mx, int my) {
        // The order is panel fill, then backdrop, then panel frame, so the frame draws over the
        // backdrop.
        PrefabGuiSkin.fillPanel(graphics, f_97735_, f_97736_, f_97726_, f_97727_, 0xFF120C20);
        if (backdrop == null) {
            backdrop = new VoidShapingGuiBackdrop(f_97726_, f_97727_, surfaces());
        }
        // The time passed in is the level's game time plus partialTick, or 0 when there is no
        // level.
        backdrop.render(graphics, f_97735_, f_97736_, model(), f_96541_.f_91073_ == null ? 0F : f_96541_.f_91073_.m_46467_() + partialTick, false);
        PrefabGuiSkin.panel(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        // A one-pixel column at x 174 dividing the left build column from the supply column.
        graphics.m_280509_(f_97735_ + 174, f_97736_ + 30, f_97735_ + 175, f_97736_ + 218, 0x665C416F);
        for (Slot slot : f_97732_.f_38839_) {
            if (!slot.m_6659_()) {
                continue;
            }
            // Slots with f_40219_ equal to 0 get the plain slot skin; all others get the inventory
            // slot skin.
            if (slot.f_40219_ == 0) {
                PrefabGuiSkin.slot(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
            } else {
                PrefabGuiSkin.inventorySlot(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
            }
        }
        CompoundTag state = f_97732_.snapshot;
        // A non-blank NameKey is translated and wins; otherwise the raw Name is used, and if both
        // are blank an insert prompt is shown.
        String name = state.m_128461_("NameKey").isBlank() ? state.m_128461_("Name") : Component.m_237115_(state.m_128461_("NameKey")).getString();
        if (name.isBlank()) {
            name = Component.m_237115_("gui.goeticlegacy.construction.insert").getString();
        }
        text(graphics, name, 30, 32, 132, 0xE6DEED);
        text(graphics, state.m_128461_("Size"), 30, 44, 132, 0xAF9DBB);
        ItemStack design = f_97732_.m_38853_(0).m_7993_();
        // The preview is drawn only on the build tab, with a non-empty item in slot 0 that
        // emptyEcho rejects. A null result from getOrRequest skips the preview for this frame.
        if (!inventoryView && !design.m_41619_() && !BlueprintWritingMenu.emptyEcho(design)) {
            StructurePreviewData preview = StructurePreviewCache.getOrRequest(design, StructurePreviewQuality.THUMBNAIL);
            if (preview != null) {
                // m_280588_ with the same 8,56 to 166,153 box passed to the render context comes
                // before the voxel render, and m_280618_ follows it.
                graphics.m_280588_(f_97735_ + 8, f_97736_ + 56, f_97735_ + 166, f_97736_ + 153);
                EchoTooltipVoxelRenderer.renderCentered(new TooltipRenderContext(graphics, design, f_97735_ + 8, f_97736_ + 56, f_97735_ + 166, f_97736_ + 153, 0.0F, 0.0F, 0.0F, 1.0F, TooltipRenderContext.Pipeline.VANILLA), preview, PrefabRarity.COMMON);
                graphics.m_280618_();
            }
        }
        graphics.m_280614_(f_96547_, ui("supply"), f_97735_ + 182, f_97736_ + 32, 0xE6DEED, false);
        graphics.m_280554_(f_96547_, ui(state.m_128471_("Creative") ? "creative_supply" : "supply_hint"), f_97735_ + 182, f_97736_ + 47, 112, 0xBFA8D0);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.goeticlegacy.construction.materials"), f_97735_ + 182, f_97736_ + 112, 0xD6C2E5, false);
        List<CompoundTag> rows = costs();
        // Clamped on every draw because the cost list can change between snapshots. With 6 rows
        // the range is 0..2; with 3 rows it is 0.
        materialScroll = Mth.m_14045_(materialScroll, 0, Math.max(0, rows.size() - 4));
        for (int row = 0; row < 4 && row + materialScroll < rows.size(); row++) {
            CompoundTag cost = rows.get(row + materialScroll);
            // Rows start at y 127 and are 18 apart, so four rows cover 127 to 199, the same span
            // as the hover test in m_88315_.
            int y = 127 + row * 18;
            ResourceLocation id = ResourceLocation.m_135820_(cost.m_128461_("Item"));
            // An unparsable Item string gives an empty icon, which is not drawn, but the count is
            // still shown.
            ItemStack icon = id == null ? ItemStack.f_41583_ : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
            if (!icon.m_41619_()) {
                graphics.m_280480_(icon, f_97735_ + 182, f_97736_ + y);
            }
            String count = cost.m_128451_("Available") + "/" + cost.m_128451_("Needed");
            // The color switches when Available is below Needed.
            text(graphics, count, 202, y + 4, 93, cost.m_128451_("Available") < cost.m_128451_("Needed") ? 0xE9BA76 : 0xBCCFB8);
        }
        if (!inventoryView) {
            // Without TargetSelected the choose_target prompt replaces the stored Target text.
            text(graphics, state.m_128471_("TargetSelected") ? state.m_128461_("Target") : ui("choose_target").getString(), 8, 160, 158, 0xBFA8D0);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mx, int my) {
        graphics.m_280614_(this.f_96547_, f_96539_, 8, 12, 0xE6DEED, false);
        // The title is always drawn; the inventory label only on the inventory tab.
        if (inventoryView) {
            graphics.m_280614_(this.f_96547_, f_169604_, f_97730_, f_97731_, 0xBFA8D0, false);
        }
    }

    private void text(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color) {
        // The text is trimmed by m_92834_ to maxWidth and placed relative to the panel corner.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(value, maxWidth), f_97735_ + x, f_97736_ + y, color, false);
    }

    private List<CompoundTag> costs() {
        List<CompoundTag> result = new ArrayList<>();
        // Reads the Costs list with element type 10 again on each call; every element is cast to
        // CompoundTag.
        for (Tag value : f_97732_.snapshot.m_128437_("Costs", 10)) result.add((CompoundTag) value);
        return result;
    }

    /**
     * Picks a translation key by priority. The unsupported error is formatted with
     * UnsupportedCount; otherwise any Error is used, then Info, then a phase key when Locked, else
     * the range hint. For example, Locked with Phase BUILDING gives
     * ...construction.phase.building.
     */
    private String statusText(CompoundTag state) {
        String text = state.m_128461_("Error");
        if (text.equals("gui.goeticlegacy.construction.unsupported")) {
            return Component.m_237110_(text, state.m_128451_("UnsupportedCount")).getString();
        }
        if (text.isBlank()) {
            text = state.m_128461_("Info");
        }
        if (text.isBlank()) {
            text = state.m_128471_("Locked")
                    ? "gui.goeticlegacy.construction.phase." + state.m_128461_("Phase").toLowerCase(Locale.ROOT)
                    : "gui.goeticlegacy.construction.range_hint";
        }
        return Component.m_237115_(text).getString();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
        CompoundTag state = f_97732_.snapshot;
        boolean locked = state.m_128471_("Locked");
        Button target = this.target;
        Button write = this.write;
        Button action = this.action;
        boolean controlsVisible = !inventoryView;
        // Visibility and enablement are set from the snapshot before the superclass draws, so the
        // widgets reflect the latest packet on the same frame.
        action.f_93624_ = controlsVisible;
        write.f_93624_ = controlsVisible;
        target.f_93624_ = controlsVisible;
        // target needs an unlocked build and a ConstructionBlueprintItem in slot 0. write needs an
        // unlocked build and an item that emptyEcho accepts.
        target.f_93623_ = !locked && f_97732_.m_38853_(0).m_7993_().m_41720_() instanceof ConstructionBlueprintItem;
        target.m_257544_(Tooltip.m_257550_(state.m_128471_("TargetSelected") ? Component.m_237113_(state.m_128461_("Target")) : ui("choose_target")));
        write.f_93623_ = !locked && BlueprintWritingMenu.emptyEcho(f_97732_.m_38853_(0).m_7993_());
        // When locked only CanStop matters. When unlocked, TargetSelected, Enough and Supported
        // must all be true and Error must be blank.
        action.f_93623_ = locked ? state.m_128471_("CanStop") : state.m_128471_("TargetSelected") && state.m_128471_("Enough") && state.m_128471_("Supported") && state.m_128461_("Error").isBlank();
        // Unlocked gives start. Locked gives cancel if CanCancel, else resume if Paused, else
        // pause.
        action.m_93666_(Component.m_237115_(!locked ? "gui.goeticlegacy.construction.start" : state.m_128471_("CanCancel") ? "gui.goeticlegacy.construction.cancel" : state.m_128471_("Paused") ? "gui.goeticlegacy.construction.resume" : "gui.goeticlegacy.construction.pause"));
        m_280273_(graphics);
        super.m_88315_(graphics, mx, my, partialTick);
        m_280072_(graphics, mx, my);
        // Hover test over the 114 by 72 cost list. At 20 px below the first row with
        // materialScroll 2, row is 20 / 18 + 2 = 3; a row past the list end shows no tooltip.
        if (mx >= f_97735_ + 182 && mx < f_97735_ + 296 && my >= f_97736_ + 127 && my < f_97736_ + 199) {
            int row = (my - f_97736_ - 127) / 18 + materialScroll;
            List<CompoundTag> costs = costs();
            if (row < costs.size()) {
                ResourceLocation id = ResourceLocation.m_135820_(costs.get(row).m_128461_("Item"));
                if (id != null) {
                    graphics.m_280153_(f_96547_, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id)), mx, my);
                }
            }
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The scroll area is 116 by 80 from 180,120, slightly wider and taller than the hover
        // area. Each wheel event moves one row whatever the delta size, and a positive delta
        // lowers materialScroll.
        if (mx >= f_97735_ + 180 && mx < f_97735_ + 296 && my >= f_97736_ + 120 && my < f_97736_ + 200) {
            materialScroll = Mth.m_14045_(materialScroll - (int) Math.signum(delta), 0, Math.max(0, costs().size() - 4));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_7861_() {
        // Releases the backdrop whenever the screen is left.
        closeBackdrop();
        super.m_7861_();
    }

    private void closeBackdrop() {
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
    }

    private static Component ui(String key) {
        return Component.m_237115_("gui.goeticlegacy.prefab_ui." + key);
    }
}
