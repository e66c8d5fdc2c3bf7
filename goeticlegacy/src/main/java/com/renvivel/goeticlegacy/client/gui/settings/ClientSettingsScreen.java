/*
 * Shows a settings menu with a navigation column or a compact pager, a scrollable content area
 * built from the current page's builder, and reset and close buttons in the header. Each visited
 * page keeps a session holding its page object, latest builder, scroll offset and focused widget.
 * Navigation and resizes rebuild every widget, and the session restores position and focus. Edits
 * are saved through the builders' flush, which is debounced on ticks and forced on navigation,
 * reset, close and removal. Input goes to an open select popup first, then to the viewport, and
 * content widgets receive only clicks that land inside the viewport.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.gui.widgets.MenuBackdrop;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernSelect;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.client.gui.widgets.ScrollViewport;
import com.renvivel.goeticlegacy.client.gui.widgets.TopLayerRenderQueue;
import com.renvivel.goeticlegacy.client.gui.widgets.UiDecoration;
import com.renvivel.goeticlegacy.client.gui.widgets.UiStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientSettingsScreen extends Screen implements SettingsContext.Host {
    /**
     * Screen shown again on close; when null, the base close runs instead.
     */
    @Nullable
    private final Screen parent;
    private MenuLayout layout;
    /**
     * Index into the ordered page list of the first page shown in the sidebar window.
     */
    private int navFirst;
    /**
     * Start time for the entrance fade computed in entranceAlpha.
     */
    private long openedAt = System.nanoTime();

    /**
     * Per-page state that outlives rebuilds and navigation, stored in pageSessions under the page
     * id. The page object is created once from its descriptor's factory. Focus is stored by widget
     * id because widgets are recreated on each rebuild.
     */
    private static final class PageSession {
        private final SettingsPage page;
        private SettingsPageBuilder builder;
        private int scroll;
        private String focusedWidgetId;
        private int textCursor;
        private long seenFlushRevision;

        private PageSession(SettingsPage page) {
            this.page = page;
        }
    }
    /**
     * Quiet ticks to wait after the last change before flushing; at the client's 20 ticks per
     * second this is about one second.
     */
    private static final int FLUSH_IDLE_TICKS = 20;

    private ResourceLocation initialPageId;
    private SettingsContext context;
    private SettingsPageDescriptor currentDescriptor;
    /**
     * Builder of the page currently on screen. Null means the viewport holds no content built
     * against the current layout, which tells rebuildAll not to save scroll or focus from it.
     */
    private SettingsPageBuilder builder;
    private ScrollViewport viewport;
    private final List<ModernButton> navButtons = new ArrayList<>();
    /**
     * Widgets inside the scrolling viewport, used to route clicks, hover and rendering separately
     * from the navigation and header buttons.
     */
    private final Set<AbstractWidget> contentWidgets = new LinkedHashSet<>();
    private final Map<ResourceLocation, PageSession> pageSessions = new LinkedHashMap<>();
    private ModernButton btnReset;
    private ModernButton btnDone;
    /**
     * False until the first init, so only that first build starts scrolled to the top.
     */
    private boolean everBuilt;
    /**
     * Ticks left before a debounced flush; -1 means no countdown is running.
     */
    private int flushCountdown = -1;

    public ClientSettingsScreen() {
        this(null, null);
    }

    public ClientSettingsScreen(@Nullable ResourceLocation initialPageId) {
        this(null, initialPageId);
    }

    public ClientSettingsScreen(@Nullable Screen parent, @Nullable ResourceLocation initialPageId) {
        super(Component.m_237115_("menu.goeticlegacy.settings.title"));
        this.parent = parent;
        this.initialPageId = initialPageId;
    }

    /**
     * Saves the current page's scroll and focus before the inherited rebuild replaces the widgets,
     * so the following init can restore them.
     */
    @Override
    protected void m_232761_() {
        if (viewport != null && currentSession() != null) {
            currentSession().scroll = viewport.offset();
            captureFocus(currentSession());
        }
        super.m_232761_();
    }

    /**
     * Runs on each screen initialisation, including after a resize. Focus is captured only when
     * something is focused, so an id saved earlier is not overwritten with null.
     */
    @Override
    protected void m_7856_() {
        if (viewport != null && currentSession() != null) {
            currentSession().scroll = viewport.offset();
            if (m_7222_() != null) {
                captureFocus(currentSession());
            }
        }
        layout = MenuLayout.fit(f_96543_, f_96544_);
        // The fresh viewport takes the new content bounds and starts at offset zero; rebuildAll
        // applies the saved offset.
        resetViewport();
        // The context is created once, with the page resolved from initialPageId and a copy of the
        // held item; later inits keep both.
        if (context == null) {
            currentDescriptor = resolveInitialPage();
            context = new SettingsContext(
                this,
                currentDescriptor == null ? null : currentDescriptor.id(),
                staffSnapshot()
            );
        }
        // Moves the sidebar window so the current page is its first row, and buildNav then clamps
        // it. For example, with 10 pages, capacity 4 and index 8, navFirst becomes 8 and is
        // clamped to 6, showing pages 6 to 9.
        if (!layout.compact() && currentDescriptor != null) {
            int index = SettingsPageRegistry.ordered().indexOf(currentDescriptor);
            if (index < navFirst || index >= navFirst + layout.navigationCapacity()) {
                navFirst = Math.max(0, index);
            }
        }
        // Clearing builder stops rebuildAll from saving the fresh viewport's zero offset over the
        // session's stored scroll.
        builder = null;
        rebuildAll(!everBuilt);
        everBuilt = true;
    }

    private void resetViewport() {
        viewport = new ScrollViewport();
        viewport.setBounds(layout.contentX(), layout.contentY(), layout.contentWidth(), layout.contentHeight(), 0);
    }

    /**
     * Copies the main-hand item of the local player, or returns the empty stack when there is no
     * client or no player.
     */
    private ItemStack staffSnapshot() {
        return f_96541_ != null && f_96541_.f_91074_ != null
            ? f_96541_.f_91074_.m_21205_().m_41777_()
            : ItemStack.f_41583_;
    }

    /**
     * Picks the requested page when it is registered and available. Otherwise it takes the first
     * page in registry order without an availability check, or returns null when no pages exist.
     */
    private SettingsPageDescriptor resolveInitialPage() {
        if (initialPageId != null) {
            SettingsPageDescriptor descriptor = SettingsPageRegistry.byId(initialPageId);
            if (descriptor != null && descriptor.isAvailable()) {
                return descriptor;
            }
        }
        List<SettingsPageDescriptor> ordered = SettingsPageRegistry.ordered();
        return ordered.isEmpty() ? null : ordered.get(0);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (builder != null) {
            builder.tick();
        }
        tickFlush();
    }

    /**
     * Debounces saving: any new change restarts a 20-tick countdown, and the flush runs only when
     * that countdown reaches zero with no change in between. A change seen at tick T sets 20,
     * ticks T+1 to T+20 count down to 0, and the flush happens at T+20. A pending flush with no
     * countdown running, such as one carried into a new builder, also starts a countdown.
     */
    private void tickFlush() {
        if (!anyNeedsFlush()) {
            flushCountdown = -1;
            return;
        }
        if (sawNewChanges()) {
            flushCountdown = FLUSH_IDLE_TICKS;
            return;
        }
        if (flushCountdown < 0) {
            flushCountdown = FLUSH_IDLE_TICKS;
            return;
        }
        if (--flushCountdown <= 0) {
            flushAll();
        }
    }

    private boolean anyNeedsFlush() {
        for (PageSession session : pageSessions.values()) {
            if (session.builder != null && session.builder.needsFlush()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares every session's flush revision with the last one seen and records the new value, so
     * each change restarts the countdown only once. The loop does not stop at the first change,
     * which keeps all sessions in sync.
     */
    private boolean sawNewChanges() {
        boolean changed = false;
        for (PageSession session : pageSessions.values()) {
            if (session.builder == null) {
                continue;
            }
            long revision = session.builder.flushRevision();
            if (revision != session.seenFlushRevision) {
                session.seenFlushRevision = revision;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Flushes every visited page with pending changes, not only the current one, and stops any
     * countdown.
     */
    private void flushAll() {
        for (PageSession session : pageSessions.values()) {
            if (session.builder != null && session.builder.needsFlush()) {
                session.builder.flush();
            }
        }
        flushCountdown = -1;
    }

    /**
     * Tears down and recreates every widget in order: navigation, header buttons, then the current
     * page. The current session's scroll and focus are saved first only when a builder exists,
     * because only then does the viewport still show that page. When resetScroll is true the view
     * goes to the top; otherwise the session's saved offset is used.
     */
    private void rebuildAll(boolean resetScroll) {
        PageSession session = currentSession();
        if (session != null && builder != null) {
            session.scroll = viewport.offset();
            captureFocus(session);
        }
        // A pending flush on the old builder is carried to its replacement, so rebuilding does not
        // drop unsaved edits.
        boolean wasNeedsFlush = builder != null && builder.needsFlush();
        // Focus and dragging are cleared before the widgets are removed, so neither refers to a
        // discarded widget.
        m_7522_(null);
        m_7897_(false);
        m_169413_();
        contentWidgets.clear();
        navButtons.clear();
        builder = null;
        buildNav();
        buildHeaderActions();
        buildCurrentPage();
        if (wasNeedsFlush && builder != null) {
            builder.markNeedsFlush();
        }
        if (resetScroll) {
            viewport.scrollTo(0);
        } else {
            viewport.scrollTo(session == null ? 0 : session.scroll);
        }
        // Widgets must sit at their scrolled positions before focus is restored and before the
        // next frame.
        viewport.applyTranslation();
        restoreFocus(session);
    }

    /**
     * Adds a navigation button 20 pixels high and records it so the entrance fade reaches it.
     */
    private ModernButton navButton(Component title, int x, int y, int w, boolean selected, Runnable action) {
        ModernButton button = m_142416_(ModernButton.create(title, b -> action.run())
            .bounds(x, y, w, 20)
            .variant(selected ? ModernButton.Variant.NAV_SELECTED : ModernButton.Variant.NAV)
            .build());
        navButtons.add(button);
        return button;
    }

    private void buildNav() {
        List<SettingsPageDescriptor> pages = SettingsPageRegistry.ordered();
        if (pages.isEmpty()) {
            return;
        }
        // indexOf gives -1 when the current page is not in the list, and max turns that into the
        // first page.
        int selected = Math.max(0, pages.indexOf(currentDescriptor));
        // The compact layout shows a single row: previous, the current title, and next. Steps wrap
        // around, e.g. with 5 pages, previous from index 0 is floorMod(-1, 5) = 4 and next from 4
        // is 0. Clicking the title also goes to the next page.
        if (layout.compact()) {
            int y = layout.y() + 32;
            ModernButton previous = navButton(Component.m_237113_("<"), layout.x() + 12, y, 24, false,
                () -> navigate(pages.get(Math.floorMod(selected - 1, pages.size())).id()));
            previous.m_257544_(Tooltip.m_257550_(Component.m_237115_("menu.goeticlegacy.settings.previous_page")));
            ModernButton current = navButton(pages.get(selected).title(), layout.x() + 40, y, layout.width() - 80, true,
                () -> navigate(pages.get((selected + 1) % pages.size()).id()));
            current.m_257544_(Tooltip.m_257550_(Component.m_237115_("menu.goeticlegacy.settings.next_page")));
            ModernButton next = navButton(Component.m_237113_(">"), layout.x() + layout.width() - 36, y, 24, false,
                () -> navigate(pages.get((selected + 1) % pages.size()).id()));
            next.m_257544_(Tooltip.m_257550_(Component.m_237115_("menu.goeticlegacy.settings.next_page")));
            return;
        }

        // The sidebar layout lists a window of capacity pages, 22 pixels apart. navFirst is
        // clamped into the range 0 to size minus capacity, or set to 0 when every page fits.
        int capacity = layout.navigationCapacity();
        navFirst = Math.max(0, Math.min(navFirst, Math.max(0, pages.size() - capacity)));
        for (int i = navFirst; i < Math.min(pages.size(), navFirst + capacity); i++) {
            SettingsPageDescriptor page = pages.get(i);
            navButton(page.title(), layout.x() + 8, layout.y() + 34 + (i - navFirst) * 22,
                layout.sidebar() - 16, page.id().equals(currentDescriptor.id()),
                () -> navigate(page.id()));
        }
        // The paging buttons move the window by a full capacity and are inactive at either end.
        // With 10 pages and capacity 4, navFirst goes 0, 4, 6 forwards and 6, 2, 0 backwards.
        if (pages.size() > capacity) {
            int y = layout.footerY() - 28;
            navButton(Component.m_237113_("<"), layout.x() + 10, y, 30, false, () -> {
                navFirst = Math.max(0, navFirst - capacity);
                rebuildAll(false);
            }).f_93623_ = navFirst > 0;
            navButton(Component.m_237113_(">"), layout.x() + layout.sidebar() - 40, y, 30, false, () -> {
                navFirst = Math.min(pages.size() - capacity, navFirst + capacity);
                rebuildAll(false);
            }).f_93623_ = navFirst + capacity < pages.size();
        }
    }

    private void buildHeaderActions() {
        Component reset = Component.m_237115_("menu.goeticlegacy.settings.reset_defaults");
        int right = layout.x() + layout.width() - 6;
        // The reset button is at least 64 pixels wide, or its text width plus 24, and ends 6
        // pixels left of the 18-pixel close button. For example, text 50 pixels wide gives a width
        // of 74 placed at right minus 98.
        int resetW = Math.max(64, f_96547_.m_92852_(reset) + 24);
        btnReset = m_142416_(ModernButton.create(reset, b -> resetCurrentPageDefaults())
            .bounds(right - 24 - resetW, layout.y() + 4, resetW, 18)
            .variant(ModernButton.Variant.NAV)
            .build());
        btnReset.m_257544_(Tooltip.m_257550_(Component.m_237115_("menu.goeticlegacy.settings.reset_defaults")));
        btnDone = m_142416_(ModernButton.create(Component.m_237113_("\u00d7"), b -> done())
            .bounds(right - 18, layout.y() + 4, 18, 18)
            .variant(ModernButton.Variant.NAV)
            .build());
        btnDone.m_257544_(Tooltip.m_257550_(Component.m_237115_("menu.goeticlegacy.settings.done")));
    }

    /**
     * Builds the current page into a new builder sized to the content width and places its widgets
     * in the viewport. The session, and with it the page object, is created the first time a page
     * id is shown and reused afterwards.
     */
    private void buildCurrentPage() {
        viewport.clear();
        builder = null;
        if (currentDescriptor == null) {
            return;
        }
        PageSession session = pageSessions.computeIfAbsent(currentDescriptor.id(),
            id -> new PageSession(currentDescriptor.factory().get()));
        SettingsPageBuilder pageBuilder = new SettingsPageBuilder(context, layout.contentWidth());
        session.page.build(pageBuilder);
        // Pending changes from this page's previous builder survive the swap.
        if (session.builder != null && session.builder.needsFlush()) {
            pageBuilder.markNeedsFlush();
        }
        session.builder = pageBuilder;
        builder = pageBuilder;
        // Syncing the seen revision to the new builder keeps the rebuild itself from counting as a
        // new change and restarting the flush countdown.
        session.seenFlushRevision = pageBuilder.flushRevision();
        // Each widget goes into the viewport at its content coordinates, into contentWidgets for
        // input and render routing, and into the screen's widgets.
        for (ScrollViewport.Placed placed : pageBuilder.placedWidgets()) {
            viewport.add(placed.widget(), placed.contentX(), placed.contentY());
            contentWidgets.add(placed.widget());
            m_142416_(placed.widget());
        }
        viewport.setContentHeight(pageBuilder.contentHeight());
    }

    /**
     * Stores the focused widget by its id in the current builder, plus the cursor position when it
     * is a text field. The id is cleared first, so when nothing is focused, nothing is restored.
     */
    private void captureFocus(PageSession session) {
        session.focusedWidgetId = null;
        if (builder == null) {
            return;
        }
        GuiEventListener focused = m_7222_();
        for (Map.Entry<String, AbstractWidget> entry : builder.widgetsById().entrySet()) {
            if (entry.getValue() == focused) {
                session.focusedWidgetId = entry.getKey();
                if (focused instanceof EditBox field) {
                    session.textCursor = field.m_94207_();
                }
            }
        }
    }

    /**
     * Refocuses the widget with the saved id in the rebuilt page when it exists, is active and is
     * visible. The cursor is clamped to the new text, e.g. a saved 12 on a 5-character value
     * becomes 5. The selection anchor is set to the same place so no text is selected.
     */
    private void restoreFocus(PageSession session) {
        if (builder == null || session == null || session.focusedWidgetId == null) {
            return;
        }
        AbstractWidget widget = builder.widgetsById().get(session.focusedWidgetId);
        if (widget != null && widget.f_93623_ && widget.f_93624_) {
            m_7522_(widget);
            if (widget instanceof EditBox field) {
                int cursor = Math.min(session.textCursor, field.m_94155_().length());
                field.m_94196_(cursor);
                field.m_94208_(cursor);
            }
        }
    }

    /**
     * Null when no page is selected or the current page has not been built yet.
     */
    private PageSession currentSession() {
        return currentDescriptor == null ? null : pageSessions.get(currentDescriptor.id());
    }

    /**
     * Resets only the current page to defaults, saves at once, and rebuilds while keeping the
     * scroll so the widgets show the new values.
     */
    private void resetCurrentPageDefaults() {
        if (builder == null) {
            return;
        }
        builder.resetDefaultsAll();
        flushAll();
        rebuildAll(false);
    }

    private void done() {
        flushAll();
        forceClose();
    }

    /**
     * Returns to the parent screen when there is one and a client exists; otherwise the base close
     * runs.
     */
    private void forceClose() {
        if (f_96541_ != null && parent != null) {
            f_96541_.m_91152_(parent);
        } else {
            // Calls the base close directly, not this class's override, so closing does not flush
            // twice.
            super.m_7379_();
        }
    }

    /**
     * Ignores unknown or unavailable page ids. Before switching, it saves the leaving page's
     * scroll and focus and flushes all pending edits. The sidebar window jumps to the new page
     * when that page is out of view.
     */
    @Override
    public void navigate(ResourceLocation pageId) {
        SettingsPageDescriptor descriptor = SettingsPageRegistry.byId(pageId);
        if (descriptor == null || !descriptor.isAvailable()) {
            return;
        }
        PageSession leaving = currentSession();
        if (leaving != null && builder != null) {
            leaving.scroll = viewport.offset();
            captureFocus(leaving);
        }
        flushAll();
        currentDescriptor = descriptor;
        if (!layout.compact()) {
            int index = SettingsPageRegistry.ordered().indexOf(descriptor);
            if (index < navFirst || index >= navFirst + layout.navigationCapacity()) {
                navFirst = Math.max(0, index);
            }
        }
        context.setCurrentPageId(pageId);
        // With builder cleared, rebuildAll treats the new page's session as not on screen and
        // keeps its stored scroll instead of copying the leaving page's offset into it.
        builder = null;
        rebuildAll(false);
    }

    @Override
    public void rebuildPage() {
        rebuildAll(false);
    }

    @Override
    public void close() {
        m_7379_();
    }

    /**
     * Every way out saves pending changes first: the close button, this close, and removal below.
     */
    @Override
    public void m_7379_() {
        flushAll();
        forceClose();
    }

    @Override
    public void m_7861_() {
        // Saves again when the screen is removed without going through close.
        flushAll();
        super.m_7861_();
    }

    /**
     * Scrolling goes to an open select popup first, then to the viewport. After a viewport scroll
     * the widgets move to the new offset at once.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (m_7222_() instanceof ModernSelect<?> select && select.popupScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        if (viewport.mouseScrolled(mouseX, mouseY, delta)) {
            viewport.applyTranslation();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * A click goes to an open select popup first, since the popup can lie over other widgets. Any
     * scroll animation is stopped and positions are reapplied, so widgets are hit where they are
     * drawn.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (m_7222_() instanceof ModernSelect<?> select && select.popupClicked(mouseX, mouseY, button)) {
            return true;
        }

        viewport.stopAnimation();
        viewport.applyTranslation();
        if (viewport.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Inside the viewport only content widgets are offered the click. The children list is
        // copied because a handler may rebuild the screen, and the clicked widget is focused only
        // if it is still a child afterwards; the left button also starts dragging. A miss here
        // returns false and leaves focus unchanged.
        if (viewport.isOver(mouseX, mouseY)) {
            for (GuiEventListener child : List.copyOf(m_6702_())) {
                if (!contentWidgets.contains(child) || !child.m_6375_(mouseX, mouseY, button)) {
                    continue;
                }
                if (m_6702_().contains(child)) {
                    if (m_7222_() != child) {
                        m_7522_(child);
                    }
                    if (button == 0) {
                        m_7897_(true);
                    }
                }
                return true;
            }
            return false;
        }
        return dispatchOutsideViewport(mouseX, mouseY, button);
    }

    /**
     * Offers a click outside the viewport only to navigation and header widgets, with the same
     * copy and still-present checks. A miss clears focus.
     */
    private boolean dispatchOutsideViewport(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (contentWidgets.contains(child) || !child.m_6375_(mouseX, mouseY, button)) {
                continue;
            }
            if (m_6702_().contains(child)) {
                if (m_7222_() != child) {
                    m_7522_(child);
                }
                if (button == 0) {
                    m_7897_(true);
                }
            }
            return true;
        }
        m_7522_(null);
        return false;
    }

    /**
     * The viewport handles the drag when it claims it; otherwise the base drag handling runs.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (viewport.mouseDragged(mouseX, mouseY, button)) {
            viewport.applyTranslation();
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * If the viewport does not take the release, dragging ends and only the focused widget is told
     * of the release.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (viewport.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        m_7897_(false);
        return m_7222_() != null && m_7222_().m_6348_(mouseX, mouseY, button);
    }

    /**
     * Escape (GLFW key 256) closes an open select popup instead of the screen. After normal key
     * handling, such as a focus move, a focused content widget is scrolled into view.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_7222_() instanceof ModernSelect<?> select && select.isOpen()) {
            select.closePopup();
            return true;
        }
        boolean consumed = super.m_7933_(key, scanCode, modifiers);
        if (m_7222_() instanceof AbstractWidget widget && contentWidgets.contains(widget)) {
            viewport.ensureVisible(widget);
        }
        return consumed;
    }

    /**
     * Draws a dimmed backdrop, the panel with its shadow and border, the optional sidebar and
     * header decorations, the clipped content, and then the remaining widgets. All of it is faded
     * by the entrance alpha.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        Palette p = Palette.current();
        float ease = entranceAlpha();
        applyEntranceAlpha(ease);

        int x = layout.x();
        int y = layout.y();
        int w = layout.width();
        int h = layout.height();
        RoundedPanelRenderer.fill(graphics, x, y + 3, w, h, 4f, UiStyle.alpha(0x50000000, ease));
        RoundedPanelRenderer.fill(graphics, x, y, w, h, 4f, UiStyle.alpha(p.panelTop, ease));
        int border = UiStyle.alpha(p.border, ease);
        RoundedPanelRenderer.stroke(graphics, x, y, w, h, 4f, 0.5f, border, border);

        if (!layout.compact()) {
            graphics.m_280509_(x + 4, y + 32, x + layout.sidebar() - 2, layout.footerY(), UiStyle.alpha(p.navBg, ease));
        }
        // Header decorations are clipped to the top strip so the stars and glow stay inside the
        // panel.
        graphics.m_280588_(x + 1, y + 1, x + w - 1, y + 26);
        if (UiDecoration.stars() && p.starA != 0) {
            MenuBackdrop.drawStarfield(graphics, p, x + w / 2, y + 2, w / 2 - 4, 22f,
                Math.round(35f * ease), partialTick);
        }
        if (UiDecoration.glow()) {
            MenuBackdrop.drawPanelGlow(graphics, p, x + w / 2, y + 12, 50f, 2f, Math.round(45f * ease));
        }

        graphics.m_280618_();
        graphics.m_280614_(f_96547_, f_96539_, x + 10, y + 9, UiStyle.alpha(p.text, ease), false);
        if (!layout.compact() && currentDescriptor != null) {
            // The page title is cut to fit the space between the content column and the reset
            // button, minus 8 pixels and never below 1.
            int available = btnReset.m_252754_() - layout.contentX() - 8;
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(currentDescriptor.title().getString(), Math.max(1, available)),
                layout.contentX(), y + 9, UiStyle.alpha(p.textSub, ease), false);
        }

        // The scroll animation advances once per frame, and widget positions follow before the
        // clipped content is drawn.
        viewport.animateScroll();
        viewport.applyTranslation();
        int vx = viewport.x();
        int vy = viewport.y();
        graphics.m_280588_(vx, vy, vx + viewport.width(), vy + viewport.height());
        boolean overContent = viewport.isOver(mouseX, mouseY);
        // Keep hover effects off content widgets while the mouse is outside the viewport
        int contentMouseX = overContent ? mouseX : -10000;
        int contentMouseY = overContent ? mouseY : -10000;
        // Non-widget page content is drawn at the viewport origin, moved up by the scroll offset.
        if (builder != null) {
            builder.renderStatic(graphics, vx, vy - viewport.offset(), contentMouseX, contentMouseY, ease);
        }
        for (Renderable renderable : f_169369_) {
            if (contentWidgets.contains(renderable)) {
                renderable.m_88315_(graphics, contentMouseX, contentMouseY, partialTick);
            }
        }

        // Clipping ends before the navigation and header widgets are drawn, and those widgets get
        // the real mouse position.
        graphics.m_280618_();
        for (Renderable renderable : f_169369_) {
            if (!contentWidgets.contains(renderable)) {
                renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }
        // Scrollbar opacity follows the fade, from 0 to 255.
        viewport.renderScrollbar(graphics, mouseX, mouseY, Math.round(255f * ease));
        // Queued top-layer drawing is emitted last, so it lands over everything drawn in this
        // pass.
        TopLayerRenderQueue.flush();
    }

    private void applyEntranceAlpha(float ease) {
        for (ModernButton button : navButtons) {
            button.setVisualAlpha(ease);
        }
        if (btnReset != null) {
            btnReset.setVisualAlpha(ease);
        }
        if (btnDone != null) {
            btnDone.setVisualAlpha(ease);
        }
        if (builder != null) {
            builder.applyAlpha(ease);
        }
    }

    /**
     * Cubic ease-out over 160 ms: t is the elapsed time divided by 160 ms, capped at 1, and the
     * result is 1 - (1 - t)^3. At 80 ms, t = 0.5 gives 0.875; from 160 ms on, the result stays 1.
     */
    private float entranceAlpha() {
        float t = Math.min(1f, (System.nanoTime() - openedAt) / 160_000_000f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    public boolean m_7043_() {
        return false;
    }
}
