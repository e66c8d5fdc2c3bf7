// Stand-in for the Goety mod's com.Polarice3.Goety.client.gui.radial.GenericRadialMenu (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.gui.radial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A ring of entries around the screen centre: it opens over a few ticks, tracks the hovered entry and clicks it. */
public class GenericRadialMenu {
    private static final int OPENING_TICKS = 5;
    private static final float INNER_RADIUS = 20.0F;
    private final Minecraft minecraft;
    private final ResourceLocation texture;
    protected final IRadialMenuHost host;
    private final List<RadialMenuItem> items = new ArrayList<>();
    private ItemStack centralItem = ItemStack.f_41583_;
    private State state = State.OPENING;
    private int ticks;
    private int hovered = -1;
    public float animProgress;

    public GenericRadialMenu(Minecraft minecraft, ResourceLocation texture, IRadialMenuHost host) {
        this.minecraft = minecraft;
        this.texture = texture;
        this.host = host;
    }

    private enum State {
        OPENING,
        NORMAL,
        CLOSED
    }

    public void add(RadialMenuItem item) {
        this.items.add(item);
    }

    public void addAll(Collection<? extends RadialMenuItem> items) {
        this.items.addAll(items);
    }

    public void clear() {
        this.items.clear();
        this.hovered = -1;
    }

    public void setCentralItem(ItemStack stack) {
        this.centralItem = stack;
    }

    public ItemStack getCentralItem() {
        return this.centralItem;
    }

    private List<RadialMenuItem> visibleItems() {
        List<RadialMenuItem> visible = new ArrayList<>();
        for (RadialMenuItem item : this.items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    public int getVisibleItemCount() {
        return this.visibleItems().size();
    }

    public int getHovered() {
        return this.hovered;
    }

    public RadialMenuItem getHoveredItem() {
        List<RadialMenuItem> visible = this.visibleItems();
        return this.hovered >= 0 && this.hovered < visible.size() ? visible.get(this.hovered) : null;
    }

    public boolean isReady() {
        return this.state == State.NORMAL;
    }

    public boolean isClosed() {
        return this.state == State.CLOSED;
    }

    public void close() {
        this.state = State.CLOSED;
    }

    public void tick() {
        if (this.state == State.OPENING && ++this.ticks >= OPENING_TICKS) {
            this.state = State.NORMAL;
        }
        this.animProgress = this.state == State.OPENING ? (float) this.ticks / OPENING_TICKS : 1.0F;
    }

    public void onClickOutside() {
        this.host.onClickOutside();
    }

    /** Clicks the hovered entry, or reports a click outside the ring. */
    public boolean clickItem() {
        if (this.state != State.NORMAL) {
            return false;
        }
        RadialMenuItem item = this.getHoveredItem();
        if (item == null) {
            this.onClickOutside();
            return false;
        }
        return item.onClick();
    }

    /** Works out which entry lies under the mouse; the drawing itself is not done by the stand-in. */
    public void draw(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        List<RadialMenuItem> visible = this.visibleItems();
        Screen screen = this.host.getScreen();
        this.hovered = -1;
        if (visible.isEmpty() || screen == null) {
            return;
        }
        double dx = mouseX - screen.f_96543_ / 2.0D;
        double dy = mouseY - screen.f_96544_ / 2.0D;
        if (Math.sqrt(dx * dx + dy * dy) >= INNER_RADIUS) {
            double angle = Math.atan2(dx, -dy);
            if (angle < 0.0D) {
                angle += Math.PI * 2.0D;
            }
            this.hovered = (int) (angle / (Math.PI * 2.0D / visible.size())) % visible.size();
        }
        for (int i = 0; i < visible.size(); ++i) {
            visible.get(i).setHovered(i == this.hovered);
        }
    }
}
