/*
 * Builds and draws a three-page client settings menu: a left column of page buttons, a scrolling
 * content viewport on the right, and a save/restore bar at the bottom. rebuild discards every
 * widget and recreates the nav buttons, the bar buttons and the current page's content. Content
 * widgets are recorded in contentPos with offsets relative to the viewport, moved by scrollOffset
 * on every draw, and then drawn clipped to the viewport. Sky and panel options write to
 * ClientSkyConfig and ClientUiConfig locally, while access and misc options send
 * PacketPlatformAccessAction requests and wait for ClientPersonalCourtData to change. The tick
 * compares that data with snapshots and rebuilds when it differs. Clicks go first to the
 * scrollbar, then to the drawn guest remove buttons, then to the widgets.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.network.personalcourt.PacketPlatformAccessAction;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PersonalCourtMenuScreen extends Screen {
    /**
     * Panel size; left() and top() centre a WIDTH by HEIGHT box in the screen, e.g. a 480-wide
     * screen gives left = (480 - 360) / 2 = 60.
     */
    private static final int WIDTH = 360;
    private static final int HEIGHT = 240;
    /**
     * Scroll viewport rectangle as offsets from the panel corner. Content is laid out in its own
     * coordinates where y = 0 is the viewport top, and VH = 146 is the visible height that
     * maxScroll subtracts.
     */
    private static final int VX = 124, VY = 48, VW = 204, VH = 146;
    /**
     * Vertical stride of one guest row; rows are drawn 4 pixels shorter, leaving a gap between
     * them.
     */
    private static final int ROW_H = 18;
    /**
     * Width of the scrollbar track, which is also the gap between the viewport's right edge and
     * the track.
     */
    private static final int SCROLLBAR_W = 4;

    private enum Page { DISPLAY, ACCESS, MISC }
    private Page currentPage = Page.DISPLAY;
    /**
     * Pixels of content scrolled past the viewport top, kept in 0..maxScroll by the wheel and drag
     * handlers and reset to 0 on a page change.
     */
    private int scrollOffset;
    /**
     * Set only when a left click lands on the thumb and cleared on left release; while set, drags
     * move scrollOffset instead of reaching the widgets.
     */
    private boolean draggingScrollbar;
    private double dragStartMouseY;
    private int dragStartOffset;

    private ModernCheckbox cbPublic;
    private EditBox nameBox;
    /**
     * Text of the guest name box carried across rebuilds, since rebuild creates a new EditBox each
     * time.
     */
    private String nameBoxValue = "";
    private ModernButton btnSave;
    private ModernButton btnRestore;

    /**
     * Content y of the guest name input row, computed in buildAccessContent and read when drawing
     * its background box.
     */
    private int inputTopY;

    /**
     * Snapshot of the client-side access data; the tick rebuilds when the live data stops matching
     * it.
     */
    private List<String> lastGuestNames = List.of();
    private boolean lastPublic = false;
    private boolean lastVoidReturnCenter = false;
    /**
     * Wrapped line counts of the two shader pack descriptions, stored by buildDisplayContent so
     * contentHeight and the static text agree with the widget layout; they stay 0 until that page
     * is built.
     */
    private int descLines1;
    private int descLines2;
    private int panelDividerY;
    private int panelSubtitleY;
    /**
     * Counts ticks for the fade-in read by entranceAlpha.
     */
    private int openTick;

    /**
     * Maps each scrolling widget to its {x, y} offset inside the viewport content, keyed by
     * identity so lookup is by the widget object itself. Widgets not in this map (nav, save,
     * restore) are drawn outside the clip.
     */
    private final Map<AbstractWidget, int[]> contentPos = new IdentityHashMap<>();

    public PersonalCourtMenuScreen() {
        super(Component.m_237115_("menu.goeticlegacy.personal_court.title"));
    }

    private int left() { return (this.f_96543_ - WIDTH) / 2; }
    private int top() { return (this.f_96544_ - HEIGHT) / 2; }
    private int viewportX() { return left() + VX; }
    private int viewportY() { return top() + VY; }

    /**
     * Total content height for the current page, matching the last widget or text each build
     * places. For DISPLAY, 280 - 16 + 9n + 8 + 12 + 32 + 16 = 332 + 9n for n description lines,
     * which is the stars checkbox's y plus its 16-pixel height; n = 4 gives 368. For ACCESS it is
     * the add row bottom plus 15, so 3 guests give 36 + 54 + 40 = 130, which fits in VH without
     * scrolling.
     */
    private int contentHeight() {
        return switch (currentPage) {
            case DISPLAY -> {
                int descLines = descLines1 + descLines2;
                yield 280 - 16 + descLines * 9 + 8 + 12 + 32 + 16;
            }
            case ACCESS -> 36 + ClientPersonalCourtData.guestNames().size() * ROW_H + 40;
            case MISC -> 48 + wrappedLines("void.desc", 188) * 9;
        };
    }

    /**
     * With content 368, maxScroll is 368 - 146 = 222; short content yields 0, so the clamps pin
     * scrollOffset at 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight() - VH);
    }

    @Override
    protected void m_7856_() {
        // Asks the server for the current access state, then snapshots whatever the client holds
        // now; if the reply later changes that data, the tick sees the mismatch and rebuilds.
        PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.REQUEST, false, null);
        lastGuestNames = new ArrayList<>(ClientPersonalCourtData.guestNames());
        lastPublic = ClientPersonalCourtData.isPublicAccess();
        lastVoidReturnCenter = ClientPersonalCourtData.isVoidReturnCenter();
        rebuild();
    }

    /**
     * Recreates all widgets from scratch. Callers use it whenever a highlighted variant, checkbox
     * state, page or list length may have changed, since widgets are built with fixed state.
     */
    private void rebuild() {
        this.m_169413_();
        // Cleared together with the widget list so render only positions and clips widgets from
        // this build.
        contentPos.clear();
        int left = left();
        int top = top();

        Page[] pages = Page.values();
        String[] keys = {"nav.display", "nav.access", "nav.misc"};
        for (int i = 0; i < pages.length; i++) {
            // Copy of the loop index so the click lambda captures a fixed value.
            int index = i;
            // Nav buttons sit 26 pixels apart in the left panel, and the current page's button
            // uses the PRIMARY variant.
            ModernButton nav = ModernButton.create(
                    Component.m_237115_("menu.goeticlegacy.personal_court." + keys[i]),
                    b -> selectPage(pages[index]))
                .bounds(left + 16, top + 42 + i * 26, 76, 20)
                .variant(pages[i] == this.currentPage ? ModernButton.Variant.PRIMARY : ModernButton.Variant.DEFAULT).build();
            this.m_142416_(nav);
        }

        // Unsaved-changes bar at bottom of right panel; only relevant on DISPLAY page.
        boolean editable = currentPage == Page.DISPLAY;
        btnSave = this.m_142416_(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.save"),
                b -> saveSettings())
            .bounds(left + 232, top + 220, 56, 16).variant(ModernButton.Variant.PRIMARY).build());
        // The flag is true only on the DISPLAY page, which holds the settings that Save and
        // Restore act on.
        btnSave.f_93623_ = editable;
        btnRestore = this.m_142416_(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.restore"),
                b -> restoreSettings())
            .bounds(left + 296, top + 220, 56, 16).variant(ModernButton.Variant.DEFAULT).build());
        btnRestore.f_93623_ = editable;

        // Build page-specific content so each interactive control lives inside the scroll viewport.
        switch (currentPage) {
            case DISPLAY -> buildDisplayContent();
            case ACCESS -> buildAccessContent();
            case MISC -> buildMiscContent();
        }
    }

    /**
     * baseX and baseY are content coordinates. Render turns them into screen positions as vx + 8 +
     * baseX and vy + baseY - scrollOffset, so the bounds given at construction are replaced on the
     * first draw.
     */
    private void addContent(AbstractWidget widget, int baseX, int baseY) {
        contentPos.put(widget, new int[]{baseX, baseY});
        this.m_142416_(widget);
    }

    private void buildDisplayContent() {
        // The current theme and quality pick which button in each pair or trio is PRIMARY;
        // choosing another calls rebuild so the highlight moves.
        ClientSkyConfig.Quality q = ClientSkyConfig.quality();
        ClientUiConfig.Theme theme = ClientUiConfig.theme();
        addContent(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.theme.aurora"),
                b -> setTheme(ClientUiConfig.Theme.AURORA))
            .bounds(0, 40, 56, 16).variant(theme == ClientUiConfig.Theme.AURORA ? ModernButton.Variant.PRIMARY : ModernButton.Variant.DEFAULT).build(), 0, 40);
        addContent(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.theme.classic"),
                b -> setTheme(ClientUiConfig.Theme.CLASSIC))
            .bounds(62, 40, 56, 16).variant(theme == ClientUiConfig.Theme.CLASSIC ? ModernButton.Variant.PRIMARY : ModernButton.Variant.DEFAULT).build(), 62, 40);
        addContent(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.quality.high"),
                b -> applyQuality(ClientSkyConfig.Quality.HIGH))
            .bounds(0, 64, 36, 16).variant(q == ClientSkyConfig.Quality.HIGH ? ModernButton.Variant.PRIMARY : ModernButton.Variant.DEFAULT).build(), 0, 64);
        addContent(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.quality.medium"),
                b -> applyQuality(ClientSkyConfig.Quality.MEDIUM))
            .bounds(42, 64, 36, 16).variant(q == ClientSkyConfig.Quality.MEDIUM ? ModernButton.Variant.PRIMARY : ModernButton.Variant.DEFAULT).build(), 42, 64);
        addContent(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.quality.low"),
                b -> applyQuality(ClientSkyConfig.Quality.LOW))
            .bounds(84, 64, 36, 16).variant(q == ClientSkyConfig.Quality.LOW ? ModernButton.Variant.PRIMARY : ModernButton.Variant.DEFAULT).build(), 84, 64);

        // Each toggle writes straight to ClientSkyConfig; Save persists it and Restore resets it.
        addContent(checkbox(0, 100, "toggle.star", ClientSkyConfig.starSphere(), v -> ClientSkyConfig.setStarSphere(v)), 0, 100);
        addContent(checkbox(0, 120, "toggle.atmosphere", ClientSkyConfig.atmosphere(), v -> ClientSkyConfig.setAtmosphere(v)), 0, 120);
        addContent(checkbox(0, 140, "toggle.aurora", ClientSkyConfig.aurora(), v -> ClientSkyConfig.setAurora(v)), 0, 140);
        addContent(checkbox(0, 160, "toggle.clouds", ClientSkyConfig.clouds(), v -> ClientSkyConfig.setClouds(v)), 0, 160);
        addContent(checkbox(0, 180, "toggle.fog", ClientSkyConfig.fog(), v -> ClientSkyConfig.setFog(v)), 0, 180);
        addContent(checkbox(0, 200, "toggle.lod", ClientSkyConfig.lodProxy(), v -> ClientSkyConfig.setLodProxy(v)), 0, 200);
        // The shader pack toggle sits at 244, below the subtitle drawn at 232, and the two
        // descriptions start at 264.
        addContent(checkbox(0, 244, "toggle.shaderpack", ClientSkyConfig.oculusSky(), v -> ClientSkyConfig.setOculusSky(v)), 0, 244);

        // Dynamic y-positions based on wrapped text description lengths.
        descLines1 = wrappedLines("shaderpack.desc1", 188);
        descLines2 = wrappedLines("shaderpack.desc2", 188);
        panelDividerY = 280 - 16 + (descLines1 + descLines2) * 9 + 8;
        panelSubtitleY = panelDividerY + 12;

        addContent(checkbox(0, panelSubtitleY + 12, "toggle.glow", ClientUiConfig.glow(), v -> ClientUiConfig.setGlow(v)), 0, panelSubtitleY + 12);
        addContent(checkbox(0, panelSubtitleY + 32, "toggle.stars", ClientUiConfig.stars(), v -> ClientUiConfig.setStars(v)), 0, panelSubtitleY + 32);
    }

    private void buildAccessContent() {
        // The callback reads cbPublic through the field, which is assigned before any click can
        // run it, and sends the new state. Nothing is rebuilt here; the tick rebuilds once the
        // server's answer changes the data.
        cbPublic = new ModernCheckbox(0, 0, Component.m_237115_("menu.goeticlegacy.personal_court.public"),
                ClientPersonalCourtData.isPublicAccess(),
                () -> PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.SET_PUBLIC, cbPublic.selected(), null));
        cbPublic.setHeight(16);
        addContent(cbPublic, 0, 0);

        // Guest rows start at content y 36 and take 18 each, so two guests end at 72, putting the
        // input row at 82 and the add button at 81.
        int listBottom = 36 + ClientPersonalCourtData.guestNames().size() * ROW_H;
        inputTopY = listBottom + 10;
        nameBox = new EditBox(this.f_96547_, 0, 0, 112, 8, Component.m_237115_("menu.goeticlegacy.personal_court.guest_hint"));
        nameBox.m_94182_(false);
        nameBox.m_94199_(64);
        // Restores text saved before the last rebuild, so typing survives refreshes triggered by
        // server updates.
        nameBox.m_94144_(nameBoxValue);
        // Offset by 2 and 3 so the box sits inside the 112 by 15 background drawn at inputTopY.
        addContent(nameBox, 2, inputTopY + 3);

        addContent(ModernButton.create(Component.m_237115_("menu.goeticlegacy.personal_court.add"),
                b -> addGuest())
            .bounds(120, listBottom + 9, 56, 16).variant(ModernButton.Variant.PRIMARY).build(), 120, listBottom + 9);
    }

    private void buildMiscContent() {
        // Sends a request rather than changing local state; the checkbox follows
        // ClientPersonalCourtData after the tick rebuilds.
        addContent(checkbox(0, 16, "toggle.void_return_center", ClientPersonalCourtData.isVoidReturnCenter(),
                v -> PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.SET_VOID_RETURN, v, null)), 0, 16);
    }

    /**
     * A one-element array lets the click lambda refer to the checkbox it is passed to, since a
     * local cannot be used inside its own initializer. The lambda passes the checkbox's state
     * after the click to onToggle.
     */
    private ModernCheckbox checkbox(int x, int y, String key, boolean selected, Consumer<Boolean> onToggle) {
        ModernCheckbox[] ref = new ModernCheckbox[1];
        ref[0] = new ModernCheckbox(x, y, Component.m_237115_("menu.goeticlegacy.personal_court." + key), selected,
                () -> onToggle.accept(ref[0].selected()));
        ref[0].setHeight(16);
        return ref[0];
    }

    /**
     * Re-selecting the current page does nothing and keeps the scroll position; a new page starts
     * at the top because its content height differs.
     */
    private void selectPage(Page page) {
        if (currentPage == page) return;
        currentPage = page;
        scrollOffset = 0;
        rebuild();
    }

    private void setTheme(ClientUiConfig.Theme t) { ClientUiConfig.setTheme(t); rebuild(); }
    private void applyQuality(ClientSkyConfig.Quality q) { ClientSkyConfig.applyQuality(q); rebuild(); }

    /**
     * Saves without rebuilding, since the widgets already show the values being saved.
     */
    private void saveSettings() {
        ClientSkyConfig.save();
        ClientUiConfig.save();
        toast("menu.goeticlegacy.personal_court.saved");
    }

    /**
     * Rebuilds after the reset so every highlight and checkbox shows the default values.
     */
    private void restoreSettings() {
        ClientSkyConfig.reset();
        ClientUiConfig.reset();
        rebuild();
        toast("menu.goeticlegacy.personal_court.restored");
    }

    /**
     * Surrounding whitespace is trimmed and blank input is ignored. The guest appears only when
     * the server updates the list, which the tick detects. Both the box and nameBoxValue are
     * cleared so neither path brings back the sent name.
     */
    private void addGuest() {
        String name = nameBox.m_94155_().trim();
        if (name.isEmpty()) return;
        PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.GRANT, false, name);
        nameBox.m_94144_("");
        nameBoxValue = "";
    }

    /**
     * Shows the message only when that client field is non-null and skips the call otherwise.
     */
    private void toast(String key) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(key), true);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Capped at 10, so entranceAlpha reaches 1 after ten ticks and stays there.
        openTick = Math.min(openTick + 1, 10);
        if (!lastGuestNames.equals(ClientPersonalCourtData.guestNames())
                || lastPublic != ClientPersonalCourtData.isPublicAccess()
                || lastVoidReturnCenter != ClientPersonalCourtData.isVoidReturnCenter()) {
            // Keeps the typed name before rebuild replaces the EditBox; before the first access
            // build nameBox is null and the stored value is kept.
            nameBoxValue = nameBox == null ? nameBoxValue : nameBox.m_94155_();
            // Copied so the snapshot stays fixed for the next comparison.
            lastGuestNames = new ArrayList<>(ClientPersonalCourtData.guestNames());
            lastPublic = ClientPersonalCourtData.isPublicAccess();
            lastVoidReturnCenter = ClientPersonalCourtData.isVoidReturnCenter();
            rebuild();
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int vx = viewportX(), vy = viewportY();
        // Only wheel input over the viewport scrolls; input elsewhere goes to the superclass.
        if (mouseY >= vy && mouseY < vy + VH && mouseX >= vx && mouseX < vx + VW) {
            // Each notch moves 12 pixels regardless of delta size, and a positive delta lowers the
            // offset. E.g. offset 5 with a positive delta becomes max(0, -7) = 0.
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - (int) Math.signum(delta) * 12));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Scrollbar drag start
        if (button == 0 && contentHeight() > VH) {
            int vx = viewportX();
            // The track sits SCROLLBAR_W to the right of the viewport; only the thumb starts a
            // drag, not the rest of the track.
            int sbx = vx + VW + SCROLLBAR_W;
            int thumbTop = scrollbarThumbY();
            int thumbH = scrollbarThumbH();
            if (mouseX >= sbx && mouseX < sbx + SCROLLBAR_W && mouseY >= thumbTop && mouseY < thumbTop + thumbH) {
                draggingScrollbar = true;
                dragStartMouseY = mouseY;
                // The drag works from the offset and mouse y recorded at press time, so movement
                // is measured from the press rather than accumulated.
                dragStartOffset = scrollOffset;
                return true;
            }
        }
        // Access page: guest list row remove button
        if (currentPage == Page.ACCESS && button == 0 && mouseY >= viewportY() && mouseY < viewportY() + VH && mouseX >= viewportX() && mouseX < viewportX() + VW) {
            int vy = viewportY();
            // Converts the click to content y: mouseY at vy + 60 with offset 0 gives 60, and
            // floorDiv(60 - 36, 18) = 1, the second guest. floorDiv keeps clicks above the list
            // negative, where plain division would round -5 / 18 up to row 0.
            int contentY = (int) (mouseY - vy + scrollOffset);
            int row = Math.floorDiv(contentY - 36, ROW_H);
            List<String> guests = ClientPersonalCourtData.guestNames();
            // Same x and width formula as the drawn remove buttons, so the hit area and the
            // drawing line up. The hit band covers the full 18-pixel row stride, including the gap
            // below the 14-pixel drawn button.
            int removeX = viewportX() + 8 + 142 + 6;
            int removeW = Math.max(30, this.f_96547_.m_92852_(Component.m_237115_("menu.goeticlegacy.personal_court.remove")) + 8);
            if (row >= 0 && row < guests.size() && (contentY - 36 - row * ROW_H) < ROW_H && mouseX >= removeX && mouseX < removeX + removeW) {
                // Only the request is sent; the row disappears when the tick sees the updated
                // list.
                PacketPlatformAccessAction.send(PacketPlatformAccessAction.Action.REVOKE, false, guests.get(row));
                return true;
            }
        }
        // Content widgets only take clicks inside the viewport, the area where they are drawn.
        boolean outsideViewport = mouseY < viewportY() || mouseY >= viewportY() + VH || mouseX < viewportX() || mouseX >= viewportX() + VW;
        // Widgets whose flag is already clear are left out of the list, so the restore after the
        // call sets back only what was changed here, and the change lasts only for this one
        // dispatch.
        List<AbstractWidget> hidden = outsideViewport
                ? contentPos.keySet().stream().filter(w -> w.f_93624_).toList() : List.of();
        hidden.forEach(w -> w.f_93624_ = false);
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        hidden.forEach(w -> w.f_93624_ = true);
        return handled;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            // Maps thumb movement to content movement by the ratio max / travel. With travel 89
            // and max 222, a 10-pixel drag moves about 24.9 pixels, truncated after adding the
            // start offset and then clamped.
            int travel = VH - scrollbarThumbH();
            int max = maxScroll();
            if (travel > 0 && max > 0) {
                double delta = (mouseY - dragStartMouseY) / travel * max;
                scrollOffset = Math.max(0, Math.min(max, (int) (dragStartOffset + delta)));
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a drag and consumes the release; other buttons pass
        // through.
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        Palette p = Palette.current();
        int left = left();
        int top = top();
        float ease = entranceAlpha();
        // Alphas applied to panel fills and to text; both follow the same ease.
        int easeC = (int) (255 * ease);
        int easeT = (int) (255 * ease);

        // Widgets take the same fade as the hand-drawn panels; cbPublic and nameBox stay null
        // until the access page has been built once.
        btnSave.setVisualAlpha(ease);
        btnRestore.setVisualAlpha(ease);
        if (cbPublic != null) cbPublic.setVisualAlpha(ease);
        if (nameBox != null) nameBox.m_93650_(ease);

        // Left nav panel
        RoundedPanelRenderer.fill(graphics, left + 8, top + 32, 92, 178, 8, withAlpha(p.navBg, easeC));
        RoundedPanelRenderer.stroke(graphics, left + 8, top + 32, 92, 178, 8, 1, withAlpha(withAlpha(p.border, 68), easeC), withAlpha(withAlpha(p.border, 68), easeC));

        // Right viewport card
        if (ClientUiConfig.glow()) drawPanelGlow(graphics, p, left + 108, top + 32, 244, 178, easeC);
        RoundedPanelRenderer.fill(graphics, left + 108, top + 32, 244, 178, 8, withAlpha(p.panelTop, easeC), withAlpha(p.panelBottom, easeC));
        RoundedPanelRenderer.stroke(graphics, left + 108, top + 32, 244, 178, 8, 1, withAlpha(p.border, easeC), withAlpha(p.border, easeC));
        if (ClientUiConfig.stars() && p.starA != 0) drawStarfield(graphics, p, left + 116, top + 40, 228, 162, easeC, partialTick);

        // Title
        int titleX = this.f_96543_ / 2 - this.f_96547_.m_92852_(this.f_96539_) / 2;
        graphics.m_280430_(this.f_96547_, this.f_96539_, titleX, top + 10, withAlpha(p.text, easeT));

        // Bottom bar; pages other than DISPLAY show the live-access tip here
        RoundedPanelRenderer.fill(graphics, left + 8, top + 216, 344, 24, 6, withAlpha(p.bg, easeC));
        RoundedPanelRenderer.fill(graphics, left + 16, top + 216, 328, 1, 0.5F, withAlpha(p.divider, easeC), withAlpha(p.divider, easeC));
        if (currentPage != Page.DISPLAY) {
            Component tip = Component.m_237115_("menu.goeticlegacy.personal_court.access_live");
            // The tip wraps at 200 pixels, and at most two 9-pixel lines are drawn so it fits the
            // 24-pixel bar.
            List<FormattedCharSequence> tipLines = this.f_96547_.m_92923_(tip, 200);
            for (int i = 0; i < tipLines.size() && i < 2; i++) {
                graphics.m_280648_(this.f_96547_, tipLines.get(i), left + 16, top + 222 + i * 9, withAlpha(p.textSub, easeT));
            }
        }

        // Position widgets and render static content inside scissor
        int vx = viewportX(), vy = viewportY();
        // Positions are applied every frame before drawing, so scrolling needs no rebuild; clicks
        // between draws are tested against the last drawn positions.
        for (var e : contentPos.entrySet()) {
            e.getKey().m_252865_(vx + 8 + e.getValue()[0]);
            e.getKey().m_253211_(vy + e.getValue()[1] - scrollOffset);
        }

        // Clips the content and its widgets to the viewport, so content scrolled partly out is cut
        // at the edge.
        graphics.m_280588_(vx, vy, vx + VW, vy + VH);
        renderContentStatic(graphics, p, vx, vy, mouseX, mouseY, easeC, easeT);
        for (Renderable r : this.f_169369_) {
            if (contentPos.containsKey(r)) {
                r.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }
        graphics.m_280618_();

        // Render non-content widgets (nav, save, restore) outside scissor
        for (Renderable r : this.f_169369_) {
            if (!contentPos.containsKey(r)) {
                r.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }

        // Render scrollbar if needed
        if (contentHeight() > VH) {
            renderScrollbar(graphics, p, vx, vy, mouseX, mouseY, easeC);
        }
    }

    /**
     * Static labels use the same content y values as the widgets built for the page, minus
     * scrollOffset, so text and controls scroll together.
     */
    private void renderContentStatic(GuiGraphics graphics, Palette p, int vx, int vy, int mouseX, int mouseY, int easeC, int easeT) {
        // Render static text/elements that are NOT widgets (widgets are rendered separately)
        switch (currentPage) {
            case DISPLAY -> {
                text(graphics, p, "sky", vx + 8, vy + 0 - scrollOffset, easeT);
                dimText(graphics, p, "subtitle.skybox", vx + 8, vy + 16 - scrollOffset, easeT);
                text(graphics, p, "theme", vx + 8, vy + 28 - scrollOffset, easeT);
                divider(graphics, vx + 8, vy + 88 - scrollOffset, 188, easeC);
                divider(graphics, vx + 8, vy + 220 - scrollOffset, 188, easeC);
                dimText(graphics, p, "subtitle.shaderpack", vx + 8, vy + 232 - scrollOffset, easeT);
                // The inactive note appears beside the toggle when the toggle is on but the
                // detector does not report true; Boolean.TRUE.equals also treats a null result as
                // not active.
                if (ClientSkyConfig.oculusSky() && !Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
                    dimText(graphics, p, "shaderpack.inactive", vx + 8 + 96, vy + 244 - scrollOffset, easeT);
                }
                drawWrapped(graphics, p, "shaderpack.desc1", vx + 8, vy + 280 - 16 - scrollOffset, 188, easeT);
                // The second description starts right after the first, at 9 pixels per wrapped
                // line, using the count stored at build time.
                drawWrapped(graphics, p, "shaderpack.desc2", vx + 8, vy + (280 - 16 + descLines1 * 9) - scrollOffset, 188, easeT);
                divider(graphics, vx + 8, vy + panelDividerY - scrollOffset, 188, easeC);
                dimText(graphics, p, "subtitle.panel", vx + 8, vy + panelSubtitleY - scrollOffset, easeT);
            }
            case ACCESS -> {
                graphics.m_280430_(this.f_96547_, Component.m_237110_("menu.goeticlegacy.personal_court.guests", ClientPersonalCourtData.guestNames().size()), vx + 8, vy + 24 - scrollOffset, withAlpha(p.textSub, easeT));
                List<String> guests = ClientPersonalCourtData.guestNames();
                Component removeComp = Component.m_237115_("menu.goeticlegacy.personal_court.remove");
                int removeW = Math.max(30, this.f_96547_.m_92852_(removeComp) + 8);
                for (int i = 0; i < guests.size(); i++) {
                    // The row background is 14 pixels tall, and hover highlights only the name
                    // area, not the remove button.
                    int rowY = vy + 36 + i * ROW_H - scrollOffset;
                    boolean hover = mouseY >= rowY && mouseY < rowY + ROW_H - 1 && mouseX >= vx + 8 && mouseX < vx + 8 + 142;
                    int bg = hover ? 0xE0242C44 : 0xB0161B2E;
                    RoundedPanelRenderer.fill(graphics, vx + 8, rowY, 142, ROW_H - 4, 4, withAlpha(bg, easeC));
                    graphics.m_280488_(this.f_96547_, guests.get(i), vx + 12, rowY + 3, withAlpha(p.text, easeT));
                    int rx = vx + 8 + 142 + 6;
                    RoundedPanelRenderer.fill(graphics, rx, rowY, removeW, ROW_H - 4, 4, withAlpha(p.dangerBg, easeC));
                    RoundedPanelRenderer.stroke(graphics, rx, rowY, removeW, ROW_H - 4, 4, 1, withAlpha(withAlpha(p.dangerBorder, 85), easeC), withAlpha(withAlpha(p.dangerBorder, 85), easeC));
                    graphics.m_280430_(this.f_96547_, removeComp, rx + (removeW - this.f_96547_.m_92852_(removeComp)) / 2, rowY + 3, withAlpha(p.dangerText, easeT));
                }
                // The placeholder sits where the first row would be.
                if (guests.isEmpty()) {
                    graphics.m_280430_(this.f_96547_, Component.m_237115_("menu.goeticlegacy.personal_court.empty"), vx + 10, vy + 36 - scrollOffset, withAlpha(p.textDim, easeT));
                }
                int eby = vy + inputTopY - scrollOffset;
                RoundedPanelRenderer.fill(graphics, vx + 8, eby, 112, 15, 4, withAlpha(0xB0161B2E, easeC));
                RoundedPanelRenderer.stroke(graphics, vx + 8, eby, 112, 15, 4, 1, withAlpha(p.borderDim, easeC), withAlpha(p.borderDim, easeC));
            }
            case MISC -> {
                text(graphics, p, "misc.title", vx + 8, vy + 0 - scrollOffset, easeT);
                divider(graphics, vx + 8, vy + 14 - scrollOffset, 188, easeC);
                // Starts at content y 36; contentHeight for MISC adds 12 pixels below the last
                // line (48 - 36).
                drawWrapped(graphics, p, "void.desc", vx + 8, vy + 48 - 12 - scrollOffset, 188, easeT);
            }
        }
    }

    private void text(GuiGraphics graphics, Palette p, String key, int x, int y, int alpha) {
        graphics.m_280430_(this.f_96547_, Component.m_237115_("menu.goeticlegacy.personal_court." + key), x, y, withAlpha(p.textSub, alpha));
    }

    private void dimText(GuiGraphics graphics, Palette p, String key, int x, int y, int alpha) {
        graphics.m_280430_(this.f_96547_, Component.m_237115_("menu.goeticlegacy.personal_court." + key), x, y, withAlpha(p.textDim, alpha));
    }

    /**
     * Counts lines at the same width drawWrapped uses, so layout and drawing break the text
     * identically.
     */
    private int wrappedLines(String key, int maxWidth) {
        return this.f_96547_.m_92923_(Component.m_237115_("menu.goeticlegacy.personal_court." + key), maxWidth).size();
    }

    private void drawWrapped(GuiGraphics graphics, Palette p, String key, int x, int y, int maxWidth, int alpha) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237115_("menu.goeticlegacy.personal_court." + key), maxWidth);
        for (int i = 0; i < lines.size(); i++) graphics.m_280648_(this.f_96547_, lines.get(i), x, y + i * 9, withAlpha(p.textDim, alpha));
    }

    private void divider(GuiGraphics graphics, float x, float y, float w, int alpha) {
        RoundedPanelRenderer.fill(graphics, x, y, w, 1, 0.5F, withAlpha(Palette.current().divider, alpha), withAlpha(Palette.current().divider, alpha));
    }

    /**
     * Draws the starfield shader as one quad over the given rectangle, and draws nothing when no
     * shader is loaded. Vertices carry only positions; the rectangle and colours arrive as
     * uniforms.
     */
    private void drawStarfield(GuiGraphics graphics, Palette p, float x, float y, float w, float h, int alpha, float partialTick) {
        ShaderInstance shader = ModShaders.getMenuStarfieldShader();
        if (shader == null) return;
        graphics.m_280262_();
        RenderType rt = ModRenderTypes.MENU_STARFIELD;
        rt.m_110185_();
        float seconds = 0.0F;
        Minecraft mc = Minecraft.m_91087_();
        // Time in seconds from the world's tick counter plus partialTick, at 20 ticks per second.
        // It stays 0 when that client field is null, which freezes the animation.
        if (mc.f_91073_ != null) seconds = (mc.f_91073_.m_46467_() + partialTick) / 20.0F;
        ModShaders.menuStarfieldOrigin.m_7971_(x, y);
        ModShaders.menuStarfieldSize.m_7971_(w, h);
        // Starfield opacity is 45 percent of the fade alpha, e.g. 255 gives 0.45.
        ModShaders.menuStarfieldAlpha.m_5985_(Math.max(0.0F, (alpha / 255.0F) * 0.45F));
        ModShaders.menuStarfieldTime.m_5985_(seconds);
        // Unpacks the 0xRRGGBB channels into 0..1 floats and ignores the alpha byte. E.g. 0x93B8FF
        // gives about 0.576, 0.722 and 1.0.
        ModShaders.menuStarfieldColorA.m_5889_((p.starA >> 16 & 0xFF) / 255.0F, (p.starA >> 8 & 0xFF) / 255.0F, (p.starA & 0xFF) / 255.0F);
        ModShaders.menuStarfieldColorB.m_5889_((p.starB >> 16 & 0xFF) / 255.0F, (p.starB >> 8 & 0xFF) / 255.0F, (p.starB & 0xFF) / 255.0F);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(x, y, 0.0D).m_5752_();
        builder.m_5483_(x, y + h, 0.0D).m_5752_();
        builder.m_5483_(x + w, y + h, 0.0D).m_5752_();
        builder.m_5483_(x + w, y, 0.0D).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        // Ends by setting the depth test, mask and comparison explicitly, leaving a fixed depth
        // state for whatever draws next.
        rt.m_110188_();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515);
    }

    /**
     * Draws a soft outline around the card in the border colour at 30 percent of the fade alpha;
     * nothing is drawn without the shader.
     */
    private void drawPanelGlow(GuiGraphics graphics, Palette p, float x, float y, float w, float h, int alpha) {
        ShaderInstance shader = ModShaders.getPanelGlowShader();
        if (shader == null) return;
        graphics.m_280262_();
        RenderType rt = ModRenderTypes.PANEL_GLOW;
        rt.m_110185_();
        float gw = 4.0F;
        ModShaders.panelGlowCenter.m_7971_(x + w / 2.0F, y + h / 2.0F);
        ModShaders.panelGlowHalfSize.m_7971_(w / 2.0F, h / 2.0F);
        ModShaders.panelGlowRadius.m_5985_(8.0F);
        ModShaders.panelGlowWidth.m_5985_(gw);
        float a = Math.max(0.0F, (alpha / 255.0F) * 0.30F);
        ModShaders.panelGlowColor.m_5805_((p.border >> 16 & 0xFF) / 255.0F, (p.border >> 8 & 0xFF) / 255.0F, (p.border & 0xFF) / 255.0F, a);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // The quad extends gw = 4 pixels past every edge so the glow can fall outside the card.
        // The texture coordinates repeat the screen positions, so the shader measures against
        // center and half-size in the same space.
        builder.m_5483_(x - gw, y - gw, 0.0D).m_7421_(x - gw, y - gw).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x - gw, y + h + gw, 0.0D).m_7421_(x - gw, y + h + gw).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x + w + gw, y + h + gw, 0.0D).m_7421_(x + w + gw, y + h + gw).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x + w + gw, y - gw, 0.0D).m_7421_(x + w + gw, y - gw).m_6122_(255, 255, 255, 255).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        rt.m_110188_();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515);
    }

    /**
     * Thumb length scales with the visible fraction, VH² / contentHeight, with a 14-pixel minimum;
     * content 368 gives 21316 / 368 = 57.
     */
    private int scrollbarThumbH() {
        return Math.max(14, (int) ((float) (VH * VH) / contentHeight()));
    }

    private int scrollbarThumbY() {
        int thumbH = scrollbarThumbH();
        int travel = VH - thumbH;
        // travel is the free part of the track: offset 111 of 222 with travel 89 places the thumb
        // 44 pixels down. When travel is not positive, the thumb stays at the top.
        return viewportY() + (travel <= 0 ? 0 : (int) ((float) scrollOffset / maxScroll() * travel));
    }

    private void renderScrollbar(GuiGraphics graphics, Palette p, int vx, int vy, int mouseX, int mouseY, int alpha) {
        int sbx = vx + VW + SCROLLBAR_W;
        int thumbH = scrollbarThumbH();
        int thumbY = scrollbarThumbY();
        RoundedPanelRenderer.fill(graphics, sbx, vy, SCROLLBAR_W, VH, 2, withAlpha(0x330B0E18, alpha), withAlpha(0x330B0E18, alpha));
        // The thumb stays highlighted during a drag even if the cursor leaves it.
        boolean hover = draggingScrollbar || (mouseX >= sbx && mouseX < sbx + SCROLLBAR_W && mouseY >= thumbY && mouseY < thumbY + thumbH);
        int color = hover ? 0xFFC9DAFF : 0xFF93B8FF;
        RoundedPanelRenderer.fill(graphics, sbx, thumbY, SCROLLBAR_W, thumbH, 2, withAlpha(color, alpha), withAlpha(color, alpha));
    }

    /**
     * Ease-out cubic with t = openTick / 10 and alpha 1 - (1 - t)³, so at tick 5 the alpha is 1 -
     * 0.125 = 0.875 and easeC is 223.
     */
    private float entranceAlpha() {
        float t = Math.min(1.0F, openTick / 10.0F);
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    /**
     * Replaces the top byte with alpha, masked to 8 bits, and keeps the RGB bytes. E.g. 0xB0161B2E
     * with 128 becomes 0x80161B2E.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    @Override
    public boolean m_7043_() { return false; }
}
