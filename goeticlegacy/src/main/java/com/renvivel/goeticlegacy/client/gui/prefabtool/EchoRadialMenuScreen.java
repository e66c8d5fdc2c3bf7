/*
 * Client screen that shows a radial wheel for the void-shaping staff. It lets the player switch
 * the staff's blueprint action, or load a different blueprint from an echoes pack or from the main
 * inventory. The constructor captures the player and the staff stack, wraps Goety's
 * GenericRadialMenu, and asks the server for the pack contents. On the first render, and whenever
 * the EchoesPackClientCache revision changes, all wheel items are cleared and rebuilt. Each item's
 * click sends a packet, sometimes mirrors the change on the client-side staff, and then closes the
 * screen. Ticking closes the wheel once the staff is gone and confirms the hovered item after the
 * wheel key is released.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackClientCache;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabToolAction;
import com.renvivel.goeticlegacy.network.prefab.PacketRequestEchoesPackContents;
import com.renvivel.goeticlegacy.network.prefab.PacketSetBlueprintAction;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * 回声转轮：沿用 Goety 的 {@code GenericRadialMenu} 渲染。
 * 一级项：预览 / 放置 / 牵引 / 复制（仅创造） / 创建回声 / 追踪 / 移除回声，
 * 其后为回声背包与玩家背包中的回声。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public class EchoRadialMenuScreen extends Screen {

    /**
     * Goety radial widget that owns every wheel item; it is emptied and refilled on each rebuild,
     * and it also draws the wheel and handles hover and clicks.
     */
    private final GenericRadialMenu menu;
    private final Player player;
    /**
     * Staff captured once at construction: the main hand if it holds one, else the off hand, else
     * the empty stack. Every wheel item reads and writes this same stack.
     */
    private final ItemStack staffStack;
    /**
     * True only when the main hand holds the staff. It travels in every action packet to say which
     * hand holds the staff.
     */
    private final boolean isMainHand;

    /** 为 true 时在下次渲染时重建转轮项 */
    private boolean needsRecheckStacks = true;

    /** 上次同步 pack 缓存的 revision（用于检测缓存更新）*/
    private int lastPackCacheRevision = -1;

    /**
     * Player and staff are read once here. The pack-contents request is sent only when a player
     * exists. Its answer arrives later through the client cache, and render notices it by the
     * changed revision.
     */
    public EchoRadialMenuScreen() {
        super(Component.m_237115_("gui.goeticlegacy.echo_radial.title"));
        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;
        this.staffStack = findStaff(player);
        this.isMainHand = player != null && player.m_21205_().m_41720_() instanceof VoidShapingStaff;
        // 复用 Goety 的 radial menu（环形选择 UI + 物品图标渲染）
        this.menu = new GenericRadialMenu(mc, Goety.location("textures/gui/focus_wheel.png"), new IRadialMenuHost() {
            @Override
            public void renderTooltip(GuiGraphics g, ItemStack stack, int x, int y) {
                // Tooltips for item icons are drawn with this screen's own font.
                g.m_280153_(EchoRadialMenuScreen.this.f_96547_, stack, x, y);
            }
            @Override
            public Screen getScreen() {
                return EchoRadialMenuScreen.this;
            }
            @Override
            public Font getFontRenderer() {
                return EchoRadialMenuScreen.this.f_96547_;
            }
        }) {
            @Override
            public void onClickOutside() {
                // A click outside the ring closes the wheel without applying any item.
                Minecraft.m_91087_().m_91152_(null);
            }
        };
        // 打开转轮时请求服务端同步回声背包内容 → 更新 EchoesPackClientCache
        if (this.player != null) {
            ModNetwork.INSTANCE.sendToServer(new PacketRequestEchoesPackContents());
        }
    }

    /**
     * 构建静态转轮项：预览 / 放置 / 牵引 / [复制:创造] / 创建回声 / 追踪 / 移除回声。
     *
     * <p>当前模式在标签后追加青色 ◀ 标记。</p>
     */
    private void buildStaticItems() {
        // ── 预览 ──
        byte currentAction = StaffState.getBlueprintAction(staffStack);

        {
            // The action read above decides which single label gets the cyan marker; byte 0 pairs
            // with the preview label.
            Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.preview").m_6881_();
            if (currentAction == 0) {
                label = label.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
                @Override
                public boolean onClick() {
                    // clearCreateIfNeeded runs while the staff still holds the old action, so
                    // leaving a selection action drops the stored first corner. Preview and place
                    // then only send the packet with the staff's current placement preset; they do
                    // not write the action to the local staff.
                    clearCreateIfNeeded((byte) 0);
                    ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
                            (byte) 0, isMainHand,
                            StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── 放置 ──
        {
            Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.place").m_6881_();
            // Byte 1 pairs with the place label.
            if (currentAction == 1) {
                label = label.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
                @Override
                public boolean onClick() {
                    clearCreateIfNeeded((byte) 1);
                    ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
                            (byte) 1, isMainHand,
                            StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── 牵引 ──
        {
            Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.retract").m_6881_();
            if (currentAction == 2) {
                label = label.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
                @Override
                public boolean onClick() {
                    // Retract (byte 2) also discards any active placement preview before
                    // switching.
                    if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                    clearCreateIfNeeded((byte) 2);
                    ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
                            (byte) 2, isMainHand,
                            StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── [复制] 仅创造模式显示 ──
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_()) {
            Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.copy").m_6881_();
            if (currentAction == 4) {
                label = label.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
                @Override
                public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                    clearCreateIfNeeded((byte) 4);
                    // Copy, create and trace also write the action to the local staff stack. This
                    // write must follow clearCreateIfNeeded, which compares against the old action
                    // and would see no change once the new one is stored.
                    StaffState.setBlueprintAction(staffStack, (byte) 4);
                    ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
                            (byte) 4, isMainHand,
                            StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── 创建回声 ──
        {
            Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.create_blueprint").m_6881_();
            // Create uses byte 3 even though it appears after copy on the wheel; the marker check
            // follows the byte, not the wheel position.
            if (currentAction == 3) {
                label = label.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
                @Override
                public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                    clearCreateIfNeeded((byte) 3);
                    StaffState.setBlueprintAction(staffStack, (byte) 3);
                    ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
                            (byte) 3, isMainHand,
                            StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── 追踪 ──
        {
            Component label = Component.m_237115_("gui.goeticlegacy.prefab_tool.trace").m_6881_();
            // Trace is byte 5.
            if (currentAction == 5) {
                label = label.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem item = new TextRadialMenuItem(menu, label) {
                @Override
                public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                    clearCreateIfNeeded((byte) 5);
                    StaffState.setBlueprintAction(staffStack, (byte) 5);
                    ModNetwork.INSTANCE.sendToServer(new PacketSetBlueprintAction(
                            (byte) 5, isMainHand, StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── 移除回声 ──
        TextRadialMenuItem removeItem = new TextRadialMenuItem(menu, Component.m_237113_("§e✕ ").m_7220_(Component.m_237115_("gui.goeticlegacy.prefab_tool.remove"))) {
            @Override
            public boolean onClick() {
                if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                ModNetwork.INSTANCE.sendToServer(new PacketPrefabToolAction(3));
                // 客户端先行取出 staff 槽内的蓝图
                VoidShapingStaff.BlueprintSlotHandler h = VoidShapingStaff.BlueprintSlotHandler.get(staffStack);
                // Only acts when staff slot 0 holds something. One item is extracted and placed
                // into the first empty main-inventory slot, and the loop stops after that single
                // placement.
                if (h != null && !h.getStackInSlot(0).m_41619_()) {
                    ItemStack focus = h.extractItem(0, 1, false);
                    // 移除的蓝图送背包（从槽0移到可用空位）
                    for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                        if (player.m_150109_().m_8020_(i).m_41619_()) {
                            player.m_150109_().m_6836_(i, focus);
                            break;
                        }
                    }
                }
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        removeItem.setVisible(true);
        menu.add(removeItem);
    }

    /**
     * 构建动态回声项：回声背包内容与玩家背包中的回声，
     * 当前装载的回声设为转轮中心物品。
     */
    private void buildDynamicItems() {
        // ── 从背包/包盒收集蓝图 ──
        ItemStack curfocus = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staffStack);
        // Each entry is {inventory slot, ordinal among blueprints}. For blueprints in slots 3 and
        // 7 the list is {3,0},{7,1}, and if unnamed they are labelled 1 and 2.
        List<int[]> invEchoSlots = new ArrayList<>();
        if (player != null) {
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                ItemStack s = player.m_150109_().f_35974_.get(i);
                if (s.m_41720_() instanceof PrefabBlueprintItem && !s.m_41619_()) {
                    invEchoSlots.add(new int[]{i, invEchoSlots.size()});
                }
            }
        }
        // 从 EchoesPack 获取 handler 用于收集内容
        // 来源：饰品栏查找 → 背包兜底 → UUID 关联客户端缓存
        EchoesPackItemHandler packHandler = findEchoesPackHandler();
        // Pack echoes are added before inventory echoes, so they come first on the wheel. The loop
        // starts at 1 because slot 0 of the built handler stays empty.
        if (packHandler != null) {
            for (int i = 1; i < packHandler.getSlots(); i++) {
                ItemStack echo = packHandler.getStackInSlot(i);
                if (echo.m_41619_()) continue;
                final int packSlot = i;
                String tpl = PrefabBlueprintItem.getTemplateName(echo);
                // An unnamed pack echo is numbered by its pack slot (1 to 20), while inventory
                // echoes below use their ordinal plus one.
                Component label = tpl.isEmpty()
                        ? Component.m_237110_("gui.goeticlegacy.prefab_tool.unnamed_echo", i)
                        : Component.m_237113_(PrefabTemplateManager.getDisplayName(tpl));
                // 固定 [包] 前缀标识来源
                Component packLabel =
                        Component.m_237113_("§5[包] ").m_7220_(label);
                // The pack slot is held in a final local, and the click sends tool action 5 with
                // it. Nothing changes locally before the screen closes.
                ItemStackRadialMenuItem item = new ItemStackRadialMenuItem(menu, i, echo, packLabel) {
                    @Override
                    public boolean onClick() {
                        if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                        ModNetwork.INSTANCE.sendToServer(new PacketPrefabToolAction(5, packSlot));
                        Minecraft.m_91087_().m_91152_(null);
                        return true;
                    }
                };
                item.setVisible(true);
                menu.add(item);
            }
        }
        for (int[] slotInfo : invEchoSlots) {
            final int invSlot = slotInfo[0];
            int idx = slotInfo[1];
            ItemStack echo = player.m_150109_().f_35974_.get(invSlot);
            String tpl = PrefabBlueprintItem.getTemplateName(echo);
            Component label = tpl.isEmpty()
                    ? Component.m_237110_("gui.goeticlegacy.prefab_tool.unnamed_echo", idx + 1)
                    : Component.m_237113_(PrefabTemplateManager.getDisplayName(tpl));

            // The ordinal, not the inventory slot, is passed to the menu item; the inventory slot
            // is used only for the packet and the swap.
            ItemStackRadialMenuItem item = new ItemStackRadialMenuItem(menu, idx, echo, label) {
                @Override
                public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
                    // After sending tool action 4 with the inventory slot, the client swaps
                    // locally. The staff's current blueprint, possibly empty, goes to that slot,
                    // and a copy of the inventory stack goes into staff slot 0.
                    ModNetwork.INSTANCE.sendToServer(new PacketPrefabToolAction(4, invSlot));
                    VoidShapingStaff.BlueprintSlotHandler h = VoidShapingStaff.BlueprintSlotHandler.get(staffStack);
                    if (h != null) {
                        ItemStack old = h.extractItem(0, 1, false);
                        ItemStack target = EchoRadialMenuScreen.this.player.m_150109_().m_8020_(invSlot);
                        h.insertItem(0, target.m_41777_(), false);
                        EchoRadialMenuScreen.this.player.m_150109_().m_6836_(invSlot, old);
                    }
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            item.setVisible(true);
            menu.add(item);
        }

        // ── 当前装载的回声显示在转轮中心 ──
        if (!curfocus.m_41619_()) {
            // The loaded blueprint appears in the middle only when the staff slot is not empty.
            menu.setCentralItem(curfocus);
        }
    }

    /**
     * 从客户端缓存构建 EchoesPack 的 handler 副本，供蓝图收集使用。
     *
     * <p>先查饰品栏（curios），再查玩家背包，找到 {@link EchoesPackItem} 物品后，
     * 通过其上的 UUID 从 {@link EchoesPackClientCache} 取出内容，放入 handler 的 1..20 槽。</p>
     *
     * @return 包盒 handler，或 null（无回声背包/缓存内容为空）
     */
    @Nullable
    private static EchoesPackItemHandler findEchoesPackHandler() {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) return null;
        // 在 curios 中查找 EchoesPackItem
        ItemStack packStack = ItemStack.f_41583_;
        LazyOptional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(p);
        // When the player has no curios inventory, the search falls through to the main inventory.
        ICuriosItemHandler curiosInv = opt.resolve().orElse(null);
        if (curiosInv != null) {
            List<SlotResult> results = curiosInv.findCurios(stack -> stack.m_41720_() instanceof EchoesPackItem);
            if (!results.isEmpty()) {
                // Only the first matching curios slot is used, even if several hold a pack.
                packStack = results.get(0).stack();
            }
        }
        // curios 未找到 → 扫描玩家背包
        if (packStack.m_41619_()) {
            for (int i = 0; i < p.m_150109_().f_35974_.size(); i++) {
                ItemStack s = p.m_150109_().f_35974_.get(i);
                if (s.m_41720_() instanceof EchoesPackItem) {
                    packStack = s;
                    break;
                }
            }
        }
        // With no pack in either place, no pack items are shown.
        if (packStack.m_41619_()) return null;
        // 以 UUID 从客户端缓存读取 pack 内容
        String uuid = EchoesPackItem.getPackUuid(packStack);
        List<ItemStack> content = EchoesPackClientCache.getContent(uuid);
        // An empty cache entry also yields null, so no pack items appear until the server's reply
        // fills the cache and bumps the revision.
        if (content.isEmpty()) return null;
        // 槽位结构：slot 0 留空，slots 1-20 = pack contents
        EchoesPackItemHandler tmp = new EchoesPackItemHandler(ItemStack.f_41583_, 21);
        // Cache entry i goes to slot i+1, and entries past the twentieth are ignored. For three
        // cached stacks, slots 1 to 3 are filled and 4 to 20 stay empty; empty cached stacks are
        // skipped.
        for (int i = 0; i < content.size() && i + 1 < 21; i++) {
            ItemStack s = content.get(i);
            if (!s.m_41619_()) {
                tmp.setStackInSlot(i + 1, s);
            }
        }
        return tmp;
    }

    // ── 生命周期 ──

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The menu is ticked before the close checks, so it still advances on the tick in which
        // the wheel closes.
        menu.tick();
        // 玩家不在、已死亡或手上已无魔杖时关闭
        if (this.player == null || !this.player.m_6084_() || !(findStaff(this.player).m_41720_() instanceof VoidShapingStaff)) {
            // Short-circuit evaluation means findStaff is reached only once player is known to be
            // non-null. The check repeats each tick, so the wheel closes as soon as the staff
            // leaves both hands.
            Minecraft.m_91087_().m_91152_(null);
        }
        // 松开转轮键后自动确认当前选择
        if (!isStaffRadialKeyDown()) {
            // While the key is up, each tick calls clickItem, letting the menu apply the hovered
            // item.
            menu.clickItem();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // 缓存更新检测：上次请求同步后缓存内容有变化时重建转轮项
        if (EchoesPackClientCache.getRevision() != lastPackCacheRevision) {
            // The revision starts at -1, so a cache that already holds data at opening still
            // counts as changed.
            needsRecheckStacks = true;
        }
        // 在 render 中按需重建转轮项
        if (needsRecheckStacks) {
            // Rebuild order is fixed: clear, then the static actions, then pack and inventory
            // echoes, so the actions always take the first wheel slots. The revision is recorded
            // only after a rebuild.
            menu.clear();
            buildStaticItems();
            buildDynamicItems();
            needsRecheckStacks = false;
            lastPackCacheRevision = EchoesPackClientCache.getRevision();
        }
        // The pose stack is saved and restored around the base render so its transforms cannot
        // carry over into the wheel drawn afterwards.
        g.m_280168_().m_85836_();
        super.m_88315_(g, mx, my, pt);
        g.m_280168_().m_85849_();
        menu.draw(g, pt, mx, my);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // This mouse handler commits the hovered item before the default handling runs.
        menu.clickItem();
        return super.m_6348_(x, y, button);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * 若用户从「包含选区态」切换到「不含选区态」，清除 create 的第一个位置点并解除选框锁定。
     */
    private void clearCreateIfNeeded(byte newAction) {
        // Only a move from a selection action to a non-selection action clears state. Switching
        // between two selection actions, or between two non-selection actions, keeps the first
        // corner and the selection lock.
        byte current = StaffState.getBlueprintAction(staffStack);
        boolean wasSelection = StaffState.isSelectionAction(current);
        boolean remainsSelection = StaffState.isSelectionAction(newAction);
        if (wasSelection && !remainsSelection) {
            StaffState.clearCreatePos1(staffStack);
            CreateSelectionRenderer.clearLock();
        }
    }

    @Override
    public void m_7861_() {
        // Every close path (item clicks, a click outside, tick checks) passes through here, so the
        // wheel-open flag in StaffState is always reset.
        super.m_7861_();
        // 关闭时标记回声转轮已关闭
        StaffState.setEchoWheelOpen(false);
    }

    private static ItemStack findStaff(Player player) {
        // The main hand wins when both hands hold a staff, which matches isMainHand. The empty
        // stack means neither hand holds one.
        ItemStack m = player.m_21205_();
        if (m.m_41720_() instanceof VoidShapingStaff) return m;
        ItemStack o = player.m_21206_();
        if (o.m_41720_() instanceof VoidShapingStaff) return o;
        return ItemStack.f_41583_;
    }

    /** 以转轮键的物理按下状态为准。 */
    private static boolean isStaffRadialKeyDown() {
        return GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown();
    }

    /**
     * 打开回声转轮时隐藏原版准星。
     */
    @SubscribeEvent
    public static void overlayEvent(RenderGuiOverlayEvent.Pre event) {
        // Only the crosshair layer is cancelled, and only while this screen is the current one;
        // every other overlay still draws.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        if (Minecraft.m_91087_().f_91080_ instanceof EchoRadialMenuScreen) {
            event.setCanceled(true);
        }
    }
}
