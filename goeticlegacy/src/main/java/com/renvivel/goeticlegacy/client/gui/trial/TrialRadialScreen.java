/*
 * Shows a radial wheel for picking the trial tool's mode while the radial key is held. It also
 * draws a text label on each slice and a guide card on the left that describes the hovered or
 * current mode. The constructor snapshots the hand, inventory slot and tool id, then builds one
 * wheel entry per mode; choosing an entry sends a "mode" action to the server and closes the
 * screen. Each tick rechecks that snapshot and closes on any mismatch. Once the key is up, or a
 * mouse event arrives, the hovered entry is clicked at most once. Labels, hover lookup and card
 * text all key off a mode's position in the TrialTool lists.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.Polarice3.Goety.client.gui.radial.RadialMenuItem;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TrialRadialScreen extends Screen implements IRadialMenuHost {
    /**
     * Accent colours by mode position, shared by the slice labels and the guide card; like PRIMARY
     * and SECONDARY it holds eight entries, so its order must follow TrialTool's mode lists.
     */
    private static final int[] COLORS = {
            -7035976, -4160260, -13058568, -11870592, -340971,
            -757066, -13773633, -290244
    };
    private static final String[] PRIMARY = {
            "依次右键两只生物，令双方互为战斗目标。",
            "右键试炼刷怪笼，将调试棒锚定到此核心。",
            "右键启停编辑（新建即出 3×3×3 方框），滚轮推拉六面。",
            "右键启停自定义触发区编辑（须位于战斗区内）。",
            "右键方块顶面新增刷怪点，即时显示黄框。",
            "右键生物精简 Diff 采集为怪物模板。",
            "右键方块顶面设定通关与默认波次奖励落点。",
            "右键方块设为远端祭坛（可放战斗区外 64 格内）。"
    };
    /**
     * Follow-up hints; any {MENU} token is replaced with the current menu key name before
     * wrapping.
     */
    private static final String[] SECONDARY = {
            "潜行右键生物停战；潜行右键空气清除选中。",
            "锚定后立即显示世界标框，按 {MENU} 即可打开配置。",
            "按住 Shift 滚轮整体平移；潜行左键放弃草稿。",
            "按住 Shift 滚轮整体平移；越界面自动标红提示。",
            "潜行右键已有黄框位置可直接移除该刷怪点。",
            "潜行右键生物可保留完整 NBT 兜底采集。",
            "奖励落点须位于战斗区内。",
            "开启时允许站在门外祭坛处直接启动试炼。"
    };
    private final InteractionHand hand;
    private final int slot;
    /**
     * Tool id captured at open; tick closes the screen when the held stack's id no longer matches,
     * e.g. after swapping to another tool.
     */
    private final UUID tool;
    private final GenericRadialMenu wheel;
    /**
     * Set on the first click so the hovered entry is activated only once, even though tick keeps
     * seeing the key up and a mouse event can also call click.
     */
    private boolean released;

    public TrialRadialScreen(InteractionHand hand) {
        super(Component.m_237113_("调试棒模式"));
        this.hand = hand;
        Minecraft mc = Minecraft.m_91087_();
        // 40 is the offhand slot index
        slot = hand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : 40;
        tool = TrialTool.id(mc.f_91074_.m_21120_(hand));
        wheel = new GenericRadialMenu(mc, Goety.location("textures/gui/focus_wheel.png"), this) {
            @Override
            public void onClickOutside() {
                TrialRadialScreen.this.m_7379_();
            }
        };
        // Icons by mode position; the loop reads icons[i] for every mode, so this array must cover
        // each mode.
        Item[] icons = {
                Items.f_42383_, Items.f_42007_, Items.f_42215_,
                Items.f_42217_, Items.f_42000_, Items.f_42608_,
                Items.f_42616_, Items.f_41912_
        };
        for (int i = 0; i < TrialTool.MODES.size(); i++) {
            int index = i;
            ItemStack icon = new ItemStack(icons[i]);
            // The stack is named after the mode so hoveredIndex can map a hovered entry back to
            // its position.
            icon.m_41714_(Component.m_237113_(TrialTool.NAMES.get(i)));
            ItemStackRadialMenuItem entry = new ItemStackRadialMenuItem(wheel, i, icon,
                    Component.m_237113_(TrialTool.NAMES.get(i))) {
                @Override
                public boolean onClick() {
                    // Sends the captured hand, slot and tool id with the chosen mode string; index
                    // is a per-iteration copy, so each entry keeps its own mode.
                    TrialNetwork.CHANNEL.sendToServer(new TrialNetwork.Action(hand, TrialRadialScreen.this.slot,
                            TrialRadialScreen.this.tool, TrialNetwork.NO_TOOL, null, -1, "mode",
                            TrialTool.MODES.get(index)));
                    TrialRadialScreen.this.m_7379_();
                    return true;
                }
            };
            entry.setVisible(true);
            wheel.add(entry);
        }
    }

    @Override
    public void m_86600_() {
        Minecraft mc = Minecraft.m_91087_();
        // Closes when the player or level is gone, the player is not alive or not allowed the
        // tool, the hand no longer holds a tool, the tool id differs, or the selected hotbar slot
        // has moved since opening.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()
                || !TrialTool.allowed(mc.f_91074_)
                || !TrialTool.tool(mc.f_91074_.m_21120_(hand))
                || !tool.equals(TrialTool.id(mc.f_91074_.m_21120_(hand)))
                || slot != (hand == InteractionHand.MAIN_HAND
                ? mc.f_91074_.m_150109_().f_35977_ : 40)) {
            m_7379_();
            return;
        }
        wheel.tick();
        // Letting go of the radial key commits the hovered choice, so the wheel works as
        // hold-and-release.
        if (!GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown()) {
            click();
        }
    }

    private void click() {
        if (!released) {
            released = true;
            wheel.clickItem();
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        click();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Drawn back to front: base screen, wheel, slice labels on top, then the card.
        super.m_88315_(g, mouseX, mouseY, partial);
        wheel.draw(g, partial, mouseX, mouseY);
        drawSliceLabels(g);
        drawLeftGuideCard(g);
    }

    private void drawSliceLabels(GuiGraphics g) {
        int count = TrialTool.SHORT_NAMES.size();
        if (count == 0) {
            return;
        }
        float cx = f_96543_ * 0.5F;
        float cy = f_96544_ * 0.5F;
        // Ring radius is 30% of the shorter screen side, capped at 82; e.g. a screen 240 pixels
        // high gives 72.
        float labelRadius = Math.min(82, Math.min(f_96543_, f_96544_) * 0.30F);
        int hovered = hoveredIndex();
        for (int i = 0; i < count; i++) {
            // Index 0 sits straight up and later slices go clockwise because screen y grows
            // downward; with 8 labels, index 2 gives angle 0, right of centre.
            double angle = Math.PI * 2 * i / count - Math.PI / 2;
            int lx = Math.round(cx + (float) Math.cos(angle) * labelRadius);
            int ly = Math.round(cy + (float) Math.sin(angle) * labelRadius);
            String text = TrialTool.SHORT_NAMES.get(i);
            int tw = f_96547_.m_92895_(text);
            int px = lx - tw / 2;
            int py = ly - 4;
            boolean isHov = i == hovered;
            // The box reaches 3 px past the text on each side and from 2 px above to 10 px below
            // py; a hovered label gets a different fill plus coloured top and bottom edges.
            g.m_280509_(px - 3, py - 2, px + tw + 3, py + 10, isHov ? -433975242 : -1207432686);
            if (isHov) {
                g.m_280509_(px - 3, py - 2, px + tw + 3, py - 1, COLORS[i]);
                g.m_280509_(px - 3, py + 9, px + tw + 3, py + 10, COLORS[i]);
            }
            g.m_280056_(f_96547_, text, px, py, isHov ? -1 : COLORS[i], false);
        }
    }

    private void drawLeftGuideCard(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        ItemStack stack = mc.f_91074_.m_21120_(hand);
        String curMode = TrialTool.mode(stack);
        // An unknown or missing mode falls back to index 0.
        int curIdx = Math.max(0, TrialTool.MODES.indexOf(curMode));
        int hov = hoveredIndex();
        // Hovering previews another mode; otherwise the card shows the current one.
        int idx = hov >= 0 ? hov : curIdx;
        if (idx < 0 || idx >= TrialTool.MODES.size()) {
            return;
        }
        // Half the screen width minus 108, clamped to 96..136; e.g. width 480 gives 132 and width
        // 300 gives 96.
        int cardW = Math.min(136, Math.max(96, f_96543_ / 2 - 108));
        if (cardW < 86) {
            return;
        }
        int innerW = cardW - 11;
        String title = TrialTool.NAMES.get(idx);
        String tag = idx == curIdx ? "当前" : "预览";
        String radialKey = ModKeyMappings.TOOL_RADIAL_KEY.m_90863_().getString();
        String menuKey = ModKeyMappings.TOOL_MENU_KEY.m_90863_().getString();
        List<FormattedCharSequence> pLines = f_96547_.m_92923_(Component.m_237113_(PRIMARY[idx]), innerW);
        List<FormattedCharSequence> sLines = f_96547_.m_92923_(
                Component.m_237113_(SECONDARY[idx].replace("{MENU}", menuKey)), innerW);
        BlockPos bound = TrialTool.boundPos(stack);
        // Mode 0 tells the user to release the radial key; other modes show the anchored core
        // position or an unanchored note, followed by the menu key.
        String foot = idx == 0 ? "松开 " + radialKey + " 切换"
                : (bound != null ? "核心 " + bound.m_123341_() + "," + bound.m_123342_() + "," + bound.m_123343_() + " · "
                : "未锚定 · ") + "按 " + menuKey + " 开配置";
        List<FormattedCharSequence> fLines = f_96547_.m_92923_(Component.m_237113_(foot), innerW);
        // A 22 px header plus 10 px per wrapped line plus 12 for the gaps and divider; 2 primary,
        // 1 secondary and 1 footer line give 74.
        int cardH = 22 + (pLines.size() + sLines.size() + fLines.size()) * 10 + 12;
        int x = 0;
        // Vertically centred, but never closer than 10 px to the top.
        int y = Math.max(10, (f_96544_ - cardH) / 2);
        g.m_280509_(x, y, x + cardW, y + cardH, -670561774);
        g.m_280509_(x, y, x + 2, y + cardH, COLORS[idx]);
        g.m_280056_(f_96547_, title, x + 6, y + 6, COLORS[idx], false);
        g.m_280056_(f_96547_, tag, x + cardW - f_96547_.m_92895_(tag) - 5, y + 6, -4670256, false);
        int cy = y + 20;
        for (FormattedCharSequence line : pLines) {
            g.m_280649_(f_96547_, line, x + 6, cy, -854785, false);
            cy += 10;
        }
        cy += 2;
        for (FormattedCharSequence line : sLines) {
            g.m_280649_(f_96547_, line, x + 6, cy, -5590842, false);
            cy += 10;
        }
        g.m_280509_(x + 5, cy + 2, x + cardW - 5, cy + 3, 654311423);
        cy += 6;
        for (FormattedCharSequence line : fLines) {
            g.m_280649_(f_96547_, line, x + 6, cy, -13722, false);
            cy += 10;
        }
    }

    private int hoveredIndex() {
        RadialMenuItem item = wheel.getHoveredItem();
        if (item == null) {
            return -1;
        }
        String name = item instanceof ItemStackRadialMenuItem is
                ? is.getStack().m_41786_().getString() : "";
        // Returns -1 when nothing is hovered or the name matches no mode; if names repeat, the
        // first match wins.
        return TrialTool.NAMES.indexOf(name);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Runs after the base cleanup, and only while a Minecraft instance is attached.
        if (f_96541_ != null) {
            TrialClientEvents.refreshMovementMappings(f_96541_.f_91066_);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Draws nothing, so the wheel gets no tooltip from this host.
     */
    public void renderTooltip(GuiGraphics g, ItemStack stack, int x, int y) {
    }

    @Override
    public Screen getScreen() {
        return this;
    }

    public Font getFontRenderer() {
        return f_96547_;
    }
}
