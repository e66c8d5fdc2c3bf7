/*
 * A radial wheel for choosing the trial tool's mode. The constructor records the hand, inventory
 * slot and tool id, then fills the wheel with one entry per TrialTool.MODES, using a fixed icon
 * array and labels from NAMES. Each tick it closes if the recorded state no longer matches.
 * Otherwise it ticks the wheel and selects the hovered entry once the radial key is physically
 * released; a mouse click does the same. Picking an entry sends a "mode" action to the server and
 * closes the screen, and closing resyncs the movement key mappings.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.client.gui.radial.GenericRadialMenu;
import com.Polarice3.Goety.client.gui.radial.IRadialMenuHost;
import com.Polarice3.Goety.client.gui.radial.ItemStackRadialMenuItem;
import com.renvivel.goeticlegacy.client.input.GoeticLegacyKeyRouter;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TrialRadialScreen extends Screen implements IRadialMenuHost {
    private final InteractionHand hand;
    /**
     * The main hand stores the selected hotbar index, and the off hand always stores 40; m_86600_
     * recomputes this the same way to detect a slot change.
     */
    private final int slot;
    private final UUID tool;
    private final GenericRadialMenu wheel;
    /**
     * Set by the first click() so the wheel commits at most once, even if a key release and a
     * mouse click both happen.
     */
    private boolean released;

    public TrialRadialScreen(InteractionHand hand) {
        super(Component.m_237113_("调试棒模式"));
        this.hand = hand;
        Minecraft mc = Minecraft.m_91087_();
        // 40 is the offhand inventory slot
        slot = hand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : 40;
        tool = TrialTool.id(mc.f_91074_.m_21120_(hand));
        wheel = new GenericRadialMenu(mc, Goety.location("textures/gui/focus_wheel.png"), this) {
            @Override
            public void onClickOutside() {
                TrialRadialScreen.this.m_7379_();
            }
        };
        // Icons are indexed by mode position, so MODES must not have more than these ten entries.
        Item[] icons = {Items.f_42398_, Items.f_42007_, Items.f_42608_, Items.f_42000_, Items.f_41905_, Items.f_42018_, Items.f_41978_, Items.f_42153_, Items.f_42616_, Items.f_42417_};
        for (int i = 0; i < TrialTool.MODES.size(); i++) {
            // A per-iteration copy lets the anonymous entry capture this entry's own mode index.
            int index = i;
            ItemStack icon = new ItemStack(icons[i]);
            icon.m_41714_(Component.m_237113_(TrialTool.NAMES.get(i)));
            ItemStackRadialMenuItem entry = new ItemStackRadialMenuItem(wheel, i, icon, Component.m_237113_(TrialTool.NAMES.get(i))) {
                @Override
                public boolean onClick() {
                    // The action carries the recorded hand, slot and tool id with the key "mode"
                    // and the mode value at this entry's index, so the server acts on the stack
                    // the menu was opened for.
                    TrialNetwork.CHANNEL.sendToServer(new TrialNetwork.Action(hand, TrialRadialScreen.this.slot, TrialRadialScreen.this.tool, TrialNetwork.NO_TOOL, null, -1, "mode", TrialTool.MODES.get(index)));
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
        // Close as soon as the player or the held tool no longer matches the one the menu was opened for.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_() || !TrialTool.allowed(mc.f_91074_) || !TrialTool.tool(mc.f_91074_.m_21120_(hand)) ||
                !tool.equals(TrialTool.id(mc.f_91074_.m_21120_(hand))) ||
                slot != (hand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : 40)) {
            m_7379_();
            return;
        }
        wheel.tick();
        // The wheel commits when the radial key is let go, which makes the menu work as
        // hold-to-open, release-to-pick.
        if (!GoeticLegacyKeyRouter.isRadialKeyPhysicallyDown()) click();
    }

    private void click() {
        if (!released) {
            released = true;
            wheel.clickItem();
        }
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        click();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        wheel.draw(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Movement mappings are resynced from the physical keys on removal, so keys pressed or
        // released while the wheel was open match their real state afterward.
        if (f_96541_ != null) TrialClientEvents.refreshMovementMappings(f_96541_.f_91066_);
    }

    /**
     * Returning false keeps the game running while the wheel is open.
     */
    @Override public boolean m_7043_() { return false; }
    @Override public void renderTooltip(GuiGraphics guiGraphics, ItemStack stack, int x, int y) { guiGraphics.m_280153_(f_96547_, stack, x, y); }
    @Override public Screen getScreen() { return this; }
    @Override public Font getFontRenderer() { return f_96547_; }
}
