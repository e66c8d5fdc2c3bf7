/*
 * Builds a radial wheel for the held VoidShapingStaff. The wheel has a fixed set of
 * blueprint-action entries, then one entry per echo in the echoes pack cache, then one per echo in
 * the player's f_35974_ list, with the staff's current blueprint as the central item. The
 * constructor resolves the staff stack and hand, creates the GenericRadialMenu (whose host hands
 * back this screen and its font), and asks the server for pack contents. The render override
 * clears and rebuilds every entry when needsRecheckStacks is set or the pack cache revision has
 * moved, so later cache changes appear without reopening. Each entry's click sends a packet,
 * sometimes mirrors the change into the local stack or inventory, and ends with m_91152_(null).
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.TextRadialMenuItem;
import com.Polarice3.Goety.init.ModKeybindings;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackClientCache;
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
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class EchoRadialMenuScreen extends Screen {

    /**
     * Emptied and refilled on every rebuild; its host callbacks point back at this screen for
     * tooltips and the font.
     */
    private final GenericRadialMenu menu;
    private final Player player;
    /**
     * Resolved once at construction and reused by every click handler, so local NBT writes land on
     * this same stack; it is the empty stack if neither hand held the staff.
     */
    private final ItemStack staffStack;
    /**
     * Sent with each PacketSetBlueprintAction; true only when the main-hand item is the staff,
     * which matches findStaff preferring the main hand when both hold one.
     */
    private final boolean isMainHand;
    /**
     * Starts true so the first render call builds the wheel; the render override resets it after
     * each rebuild.
     */
    private boolean needsRecheckStacks = true;
    // 记录最近一次构建菜单时 pack cache 的 revision。
    // 每帧比较本字段与 EchoesPackClientCache.getRevision()，revision 变化即置 needsRecheckStacks，
    // 触发完整重建（清空 menu + 重跑 buildStaticItems + buildDynamicItems），让包内回声立刻显示出来。
    // 初始值 -1：即便此刻 cache 为空，也能触发第一次重建。
    private int lastPackCacheRevision = -1;

    public EchoRadialMenuScreen() {
        super(Component.m_237115_("gui.goeticlegacy.echo_radial.title"));

        Minecraft mc = Minecraft.m_91087_();
        this.player = mc.f_91074_;
        this.staffStack = findStaff(player);
        // Checked separately from findStaff so the packets can tell the server which hand to
        // update.
        this.isMainHand = player != null && player.m_21205_().m_41720_() instanceof VoidShapingStaff;

        this.menu = new GenericRadialMenu(mc,
                Goety.location("textures/gui/focus_wheel.png"),
                new IRadialMenuHost() {
                    @Override
                    public void renderTooltip(GuiGraphics graphics, ItemStack stack, int mouseX, int mouseY) {
                        graphics.m_280153_(f_96547_, stack, mouseX, mouseY);
                    }

                    @Override
                    public Screen getScreen() {
                        return EchoRadialMenuScreen.this;
                    }

                    @Override
                    public Font getFontRenderer() {
                        return f_96547_;
                    }
                }) {
            // Clicking outside the ring runs the same m_91152_(null) call that every entry ends
            // with.
            @Override
            public void onClickOutside() {
                Minecraft.m_91087_().m_91152_(null);
            }
        };

        // 打开菜单时请求 echoespack 内容缓存刷新
        if (player != null) {
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                    new PacketRequestEchoesPackContents());
        }
    }

    /**
     * Adds the action entries in this fixed order: preview (0), place (1), retract (2), copy (4,
     * only when the local player's m_7500_ is true), create (3), then remove. currentAction is
     * read once, and only the entry whose code equals it gets the marker suffix. For example, a
     * stored 2 marks only retract.
     */
    private void buildStaticItems() {
        // 当前 blueprintAction
        byte currentAction = StaffState.getBlueprintAction(staffStack);

        // 预览
        Component previewLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.preview").m_6881_();
        if (currentAction == 0) {
            previewLabel = previewLabel.m_6881_().m_130946_(" §b◀");
        }
        TextRadialMenuItem preview = new TextRadialMenuItem(menu, previewLabel) {
            @Override
            public boolean onClick() {
                // Runs before anything writes the new action, because it reads the stored action
                // as the old mode; leaving copy or create for preview drops the create anchor.
                clearCreateIfNeeded((byte) 0);
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                        new PacketSetBlueprintAction((byte) 0, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        preview.setVisible(true);
        menu.add(preview);

        // 放置
        Component placeLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.place").m_6881_();
        if (currentAction == 1) {
            placeLabel = placeLabel.m_6881_().m_130946_(" §b◀");
        }
        TextRadialMenuItem place = new TextRadialMenuItem(menu, placeLabel) {
            @Override
            public boolean onClick() {
                clearCreateIfNeeded((byte) 1);
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                        new PacketSetBlueprintAction((byte) 1, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        place.setVisible(true);
        menu.add(place);

        // 收回
        Component retractLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.retract").m_6881_();
        if (currentAction == 2) {
            retractLabel = retractLabel.m_6881_().m_130946_(" §b◀");
        }
        TextRadialMenuItem retract = new TextRadialMenuItem(menu, retractLabel) {
            @Override
            public boolean onClick() {
                // Unlike preview and place, retract also drops any client-side preview first.
                if (PrefabPreviewRenderer.hasPreview()) {
                    PrefabPreviewRenderer.clearPreview();
                }
                clearCreateIfNeeded((byte) 2);
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                        new PacketSetBlueprintAction((byte) 2, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        retract.setVisible(true);
        menu.add(retract);

        // 复制模式菜单项，只对创造模式可见
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_()) {
            Component copyLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.copy").m_6881_();
            if (currentAction == 4) {
                copyLabel = copyLabel.m_6881_().m_130946_(" §b◀");
            }
            TextRadialMenuItem copy = new TextRadialMenuItem(menu, copyLabel) {
                @Override
                public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) {
                        PrefabPreviewRenderer.clearPreview();
                    }
                    // Must run before the local setBlueprintAction below; otherwise it would read
                    // 4 as the old mode too.
                    clearCreateIfNeeded((byte) 4);
                    // 立刻同步到客户端 NBT
                    StaffState.setBlueprintAction(staffStack, (byte) 4);
                    com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                            new PacketSetBlueprintAction((byte) 4, isMainHand, StaffState.getPlacementPreset(staffStack)));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            copy.setVisible(true);
            menu.add(copy);
        }

        // 创造蓝图
        Component createLabel = Component.m_237115_("gui.goeticlegacy.prefab_tool.create_blueprint").m_6881_();
        if (currentAction == 3) {
            createLabel = createLabel.m_6881_().m_130946_(" §b◀");
        }
        TextRadialMenuItem create = new TextRadialMenuItem(menu, createLabel) {
            @Override
            public boolean onClick() {
                if (PrefabPreviewRenderer.hasPreview()) {
                    PrefabPreviewRenderer.clearPreview();
                }
                // Same ordering rule as copy: this reads the old stored action before it is
                // overwritten with 3.
                clearCreateIfNeeded((byte) 3);
                // 直接写 staffStack NBT，同上。
                StaffState.setBlueprintAction(staffStack, (byte) 3);
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                        new PacketSetBlueprintAction((byte) 3, isMainHand, StaffState.getPlacementPreset(staffStack)));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }
        };
        create.setVisible(true);
        menu.add(create);

        // 移除回声
        TextRadialMenuItem remove = new TextRadialMenuItem(menu,
                Component.m_237113_("§e✕ ").m_7220_(Component.m_237115_("gui.goeticlegacy.prefab_tool.remove"))) {
            @Override
            public boolean onClick() {
                if (PrefabPreviewRenderer.hasPreview()) {
                    PrefabPreviewRenderer.clearPreview();
                }
                com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                        new PacketPrefabToolAction(3));
                // 客户端也处理提取，放入第一个空背包槽位
                VoidShapingStaff.BlueprintSlotHandler c = VoidShapingStaff.BlueprintSlotHandler.get(staffStack);
                // Acts only when slot 0 of the staff's blueprint handler holds something. One item
                // is taken out and put into the first empty index of f_35974_; if no index is
                // empty, the loop ends without placing it.
                if (c != null && !c.getStackInSlot(0).m_41619_()) {
                    ItemStack focus = c.extractItem(0, 1, false);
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
        remove.setVisible(true);
        menu.add(remove);
    }

    /**
     * Adds pack echoes first and inventory echoes second, then sets the central item. The
     * inventory scan happens before the pack entries are added, so that both groups reflect the
     * same moment.
     */
    private void buildDynamicItems() {
        ItemStack currentEcho = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staffStack);

        // 先收集背包中回声所在的槽位
        List<int[]> invEchoSlots = new ArrayList<>();
        if (player != null) {
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                ItemStack s = player.m_150109_().f_35974_.get(i);
                if (s.m_41720_() instanceof PrefabBlueprintItem && !s.m_41619_()) {
                    invEchoSlots.add(new int[]{i, invEchoSlots.size()});
                }
            }
        }

        // 第一个：包内回声（来自 echoespack 槽位 1-20）
        EchoesPackItemHandler packHandler = findEchoesPackHandler();
        if (packHandler != null) {
            // Starts at 1 because findEchoesPackHandler fills slots from 1 upward and never fills
            // slot 0.
            for (int i = 1; i < packHandler.getSlots(); i++) {
                ItemStack echo = packHandler.getStackInSlot(i);
                if (!echo.m_41619_()) {
                    // Copied into a final local so the anonymous click handler can send this
                    // handler slot number, which is the cache index plus one.
                    final int packSlot = i;
                    String tpl = PrefabBlueprintItem.getTemplateName(echo);
                    // Unnamed pack echoes are numbered by their handler slot; for example, cache
                    // index 0 reads as 1.
                    Component label = tpl.isEmpty()
                            ? Component.m_237110_("gui.goeticlegacy.prefab_tool.unnamed_echo", i)
                            : Component.m_237113_(PrefabTemplateManager.getDisplayName(tpl));
                    Component packLabel = Component.m_237113_("§5[包] ").m_7220_(label);

                    ItemStackRadialMenuItem echoItem = new ItemStackRadialMenuItem(menu, i, echo, packLabel) {
                        @Override
                        public boolean onClick() {
                            if (PrefabPreviewRenderer.hasPreview()) {
                                PrefabPreviewRenderer.clearPreview();
                            }
                            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                                    new PacketPrefabToolAction(5, packSlot));
                            Minecraft.m_91087_().m_91152_(null);
                            return true;
                        }
                    };
                    echoItem.setVisible(true);
                    menu.add(echoItem);
                }
            }
        }

        // 其次：背包中的回声
        for (int[] slotInfo : invEchoSlots) {
            int slot = slotInfo[0];
            int idx = slotInfo[1];
            ItemStack echo = player.m_150109_().f_35974_.get(slot);
            String tpl = PrefabBlueprintItem.getTemplateName(echo);
            Component label = tpl.isEmpty()
                    ? Component.m_237110_("gui.goeticlegacy.prefab_tool.unnamed_echo", idx + 1)
                    : Component.m_237113_(PrefabTemplateManager.getDisplayName(tpl));

            ItemStackRadialMenuItem echoItem = new ItemStackRadialMenuItem(menu, idx, echo, label) {
                @Override
                public boolean onClick() {
                    if (PrefabPreviewRenderer.hasPreview()) {
                        PrefabPreviewRenderer.clearPreview();
                    }
                    // 通知服务端：从该背包槽位装入回声
                    com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.sendToServer(
                            new PacketPrefabToolAction(4, slot));
                    // 客户端装入本地副本（供渲染）
                    VoidShapingStaff.BlueprintSlotHandler h = VoidShapingStaff.BlueprintSlotHandler.get(staffStack);
                    if (h != null) {
                        // Swaps locally. The staff's current blueprint (possibly empty) goes back
                        // into the clicked inventory slot, and a copy of that slot's stack goes
                        // into blueprint slot 0.
                        ItemStack old = h.extractItem(0, 1, false);
                        ItemStack target = player.m_150109_().m_8020_(slot);
                        h.insertItem(0, target.m_41777_(), false);
                        player.m_150109_().m_6836_(slot, old);
                    }
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
            };
            echoItem.setVisible(true);
            menu.add(echoItem);
        }

        // Set only when the staff holds a blueprint.
        if (!currentEcho.m_41619_()) {
            menu.setCentralItem(currentEcho);
        }
    }

    /** 在 Curios 槽位或背包中查找 echoespack，并用客户端缓存构建 handler */
    @Nullable
    private static EchoesPackItemHandler findEchoesPackHandler() {
        net.minecraft.world.entity.player.Player p = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (p == null) return null;

        // 优先查 Curios（饰品栏），背包作为回退
        ItemStack packStack = ItemStack.f_41583_;
        // Takes the first Curios match only; if the capability does not resolve, the search falls
        // through to the inventory.
        LazyOptional<ICuriosItemHandler> optional = CuriosApi.getCuriosInventory(p);
        ICuriosItemHandler curiosInv = optional.resolve().orElse(null);
        if (curiosInv != null) {
            List<SlotResult> results = curiosInv.findCurios(
                    stack -> stack.m_41720_() instanceof EchoesPackItem);
            if (!results.isEmpty()) {
                packStack = results.get(0).stack();
            }
        }
        // 若 Curios 中未找到，再尝试在玩家背包中查找
        if (packStack.m_41619_()) {
            for (int i = 0; i < p.m_150109_().f_35974_.size(); i++) {
                ItemStack stack = p.m_150109_().f_35974_.get(i);
                if (stack.m_41720_() instanceof EchoesPackItem) {
                    packStack = stack;
                    break;
                }
            }
        }
        if (packStack.m_41619_()) return null;

        // 使用客户端缓存构建 Handler
        String uuid = EchoesPackItem.getPackUuid(packStack);
        List<ItemStack> content = EchoesPackClientCache.getContent(uuid);
        
        // An empty cache list counts as no pack at all, so nothing is built.
        if (content.isEmpty()) return null;

        // 创建一个临时的 handler 来模拟内容
        EchoesPackItemHandler packCopy = new EchoesPackItemHandler(ItemStack.f_41583_, 21);
        for (int i = 0; i < content.size() && i + 1 < 21; i++) {
            ItemStack stack = content.get(i);
            if (!stack.m_41619_()) {
                packCopy.setStackInSlot(i + 1, stack);
            }
        }
        return packCopy;
    }

    /**
     * Runs super first and then menu.tick. It calls m_91152_(null) when the player is missing,
     * m_6084_ is false, or neither hand holds the staff any more. Once the wheel key is no longer
     * physically held, it fires clickItem, so releasing the key picks the hovered entry.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        menu.tick();

        if (player == null || !player.m_6084_()
                || !(findStaff(player).m_41720_() instanceof VoidShapingStaff)) {
            Minecraft.m_91087_().m_91152_(null);
        }

        if (!isStaffRadialKeyDown()) {
            menu.clickItem();
        }
    }

    /**
     * The rebuild runs inside this method, before anything is drawn. The revision is stored only
     * after both builders finish, so a change during the build triggers another rebuild on the
     * next call.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // 包缓存的 revision 变化时，下面的分支会完整重建菜单，新回声立刻出现。
        if (EchoesPackClientCache.getRevision() != lastPackCacheRevision) {
            needsRecheckStacks = true;
        }
        if (needsRecheckStacks) {
            menu.clear();
            buildStaticItems();
            buildDynamicItems();
            needsRecheckStacks = false;
            lastPackCacheRevision = EchoesPackClientCache.getRevision();
        }

        graphics.m_280168_().m_85836_();
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        graphics.m_280168_().m_85849_();
        menu.draw(graphics, partialTicks, mouseX, mouseY);
    }

    /**
     * Besides key release in m_86600_, this mouse callback also fires clickItem before the
     * superclass handles it.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        menu.clickItem();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * 若旧模式为创造/复制且新模式不是创造/复制，清除 CREATE_POS1 并解锁选区渲染。
     * 复制模式也视为"创造会话中"，与创造模式一视同仁。
     */
    private void clearCreateIfNeeded(byte newAction) {
        byte current = StaffState.getBlueprintAction(staffStack);
        boolean wasCreateOrCopy = current == 3 || current == 4;
        boolean isStillCreateOrCopy = newAction == 3 || newAction == 4;
        if (wasCreateOrCopy && !isStillCreateOrCopy) {
            StaffState.clearCreatePos1(staffStack);
            CreateSelectionRenderer.clearLock();
        }
    }

    /**
     * Lowers the StaffState flag whenever this screen is removed, whether by a click, a key
     * release, or the staff check in m_86600_.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        // 关闭转轮菜单时清除打开标记
        StaffState.setEchoWheelOpen(false);
    }

    /**
     * Prefers the main hand and returns the empty stack when neither hand holds the staff; it
     * dereferences the player, so it needs a non-null player.
     */
    private static ItemStack findStaff(Player player) {
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof VoidShapingStaff) return mainHand;
        ItemStack offHand = player.m_21206_();
        if (offHand.m_41720_() instanceof VoidShapingStaff) return offHand;
        return ItemStack.f_41583_;
    }

    /**
     * 检查魔杖转轮按键的物理状态是否仍被按住。
     */
    private static boolean isStaffRadialKeyDown() {
        return com.renvivel.goeticlegacy.client.gui.prefabtool.ClientStaffEvents.isPhysicalDown(ModKeybindings.wandCircle());
    }

    /**
     * Acts only for the crosshair overlay, and cancels it only while f_91080_ holds an instance of
     * this screen; the handler must be registered on an event bus to run.
     */
    @SubscribeEvent
    public static void overlayEvent(final RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) return;
        // 转轮屏开启时隐藏准星
        if (Minecraft.m_91087_().f_91080_ instanceof EchoRadialMenuScreen) {
            event.setCanceled(true);
        }
    }
}
