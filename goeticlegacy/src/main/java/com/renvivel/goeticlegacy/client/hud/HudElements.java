/*
 * Defines the two movable HUD elements and ties them to one lazily created HudLayoutStore, keyed
 * by element id. layout fetches a stored layout and supplies the element's config-derived
 * initialLayout as its default. initialize seeds that for every element in ALL once and saves,
 * reset swaps in the built-in default, and reflow re-clamps after bounds change. renderOverlay
 * gates on client state and the enabled flag, then render does the placement, also for previews.
 */
package com.renvivel.goeticlegacy.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.gui.overlay.HolyDotOverlay;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class HudElements {
    private static HudLayoutStore store;
    private static boolean initialized;

    private HudElements() {
    }

    public static final EditableHudElement HOLY = new EditableHudElement() {
        @Override
        public String id() {
            return "goeticlegacy:holy_dot";
        }

        @Override
        public Component displayName() {
            return Component.m_237115_("menu.goeticlegacy.settings.hud.holy.section");
        }

        @Override
        public int size() {
            // Must equal the 48 that HudLayout.legacy assumes for this element, or converted
            // presets land offset.
            return 48;
        }

        @Override
        public HudLayout.Bounds visualBounds(boolean preview) {
            return HolyDotOverlay.visualBounds(preview);
        }

        @Override
        public boolean active() {
            return HolyDotOverlay.shouldRender();
        }

        @Override
        public HudLayout initialLayout(int width, int height, boolean overrideLegacy) {
            // A reset ignores HOLY_DOT_PRESET and uses preset 0: 4 px from the left, bottom
            // rowHeight + 4 px above the screen bottom.
            int preset = overrideLegacy ? 0 : ClientConfig.HOLY_DOT_PRESET.get();
            int rowHeight = Minecraft.m_91087_().f_91062_.f_92710_;
            return HudLayout.legacy(true, preset, width, height, rowHeight);
        }

        @Override
        public void renderAt(GuiGraphics graphics, float partialTick, boolean preview, float opacity) {
            HolyDotOverlay.renderAt(graphics, partialTick, preview, opacity);
        }
    };

    public static final EditableHudElement FOCUS = new EditableHudElement() {
        @Override
        public String id() {
            return "goeticlegacy:scroll_focus";
        }

        @Override
        public Component displayName() {
            return Component.m_237115_("menu.goeticlegacy.settings.hud.focus.section");
        }

        @Override
        public int size() {
            // Must equal the 28 that HudLayout.legacy assumes for this element.
            return 28;
        }

        @Override
        public HudLayout.Bounds visualBounds(boolean preview) {
            return ScrollFocusOverlay.visualBounds(preview);
        }

        @Override
        public boolean active() {
            return ScrollFocusOverlay.hasFocus();
        }

        @Override
        public HudLayout initialLayout(int width, int height, boolean overrideLegacy) {
            int preset = ClientConfig.FOCUS_OVERLAY_PRESET.get();
            // Presets 0 and 3 and any reset share one fixed layout, centre-left of the screen plus
            // a (4, 2) offset; on 400x300 its top-left is (4, 138).
            if (overrideLegacy || preset == 0 || preset == 3) {
                return new HudLayout(HudLayout.Frame.SCREEN, 0.0D, 0.5D, 4.0D, 2.0D, HudLayout.Anchor.CENTER_LEFT, 1.0D, true);
            }

            int rowHeight = Minecraft.m_91087_().f_91062_.f_92710_;
            return HudLayout.legacy(false, preset, width, height, rowHeight);
        }

        @Override
        public void renderAt(GuiGraphics graphics, float partialTick, boolean preview, float opacity) {
            ScrollFocusOverlay.renderAt(graphics, preview, opacity);
        }
    };

    public static final List<EditableHudElement> ALL = List.of(HOLY, FOCUS);

    /**
     * The JSON file lives in the config folder under the directory field read here, so the client
     * instance must exist on first call.
     */
    public static HudLayoutStore store() {
        if (store == null) {
            Path path = Minecraft.m_91087_().f_91069_.toPath()
                    .resolve("config")
                    .resolve("goeticlegacy_hud_layout.json");
            store = new HudLayoutStore(path);
        }
        return store;
    }

    /**
     * Runs once per session with the first screen size passed, so preset-derived defaults use that
     * size.
     */
    public static void initialize(int width, int height) {
        if (initialized) {
            return;
        }
        initialized = true;
        ALL.forEach(element -> layout(element, width, height));
        store().save();
    }

    public static HudLayout layout(EditableHudElement element, int width, int height) {
        // The default is handed over as a supplier, leaving it to the store when to build it.
        return store().get(element.id(), () -> element.initialLayout(width, height, false));
    }

    public static void reset(EditableHudElement element, int width, int height) {
        store().put(element.id(), element.initialLayout(width, height, true));
    }

    /**
     * Keeps the element's stored place after its visual bounds changed: its top-left is pulled
     * back on screen with the new bounds. It does not save.
     */
    public static void reflow(EditableHudElement element, int width, int height) {
        HudLayout layout = layout(element, width, height);
        // position gives the top-left, contain clamps it against the non-preview bounds, and
        // moveTo re-expresses it as reference and offset.
        HudLayout.Point point = layout.position(width, height, element.size());
        HudLayout.Point contained = HudLayout.contain(point.x(), point.y(), element.visualBounds(false), layout.scale(), width, height);
        store().put(element.id(), layout.moveTo(contained.x(), contained.y(), width, height, element.size()));
    }

    public static void renderOverlay(EditableHudElement element, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips drawing without a player, when the checked options flag is on, or while
        // HudLayoutEditorScreen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ instanceof HudLayoutEditorScreen) {
            return;
        }
        initialize(width, height);
        HudLayout layout = layout(element, width, height);
        if (!layout.enabled() || !element.active()) {
            return;
        }
        render(element, graphics, partialTick, width, height, false);
    }

    public static void render(EditableHudElement element, GuiGraphics graphics, float partialTick, int width, int height, boolean preview) {
        HudLayout layout = layout(element, width, height);
        HudLayout.Point point = layout.position(width, height, element.size());
        // In preview an inactive or disabled element still draws at 40% opacity so it can be
        // placed; outside preview opacity is always 1.
        boolean placeholder = !element.active() || !layout.enabled();
        float opacity = preview && placeholder ? 0.40F : 1.0F;

        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // The finally block undoes the pose change and resets colour, texture slot 1 and blending,
        // so a throwing element leaves no state behind.
        try {
            // Moves to the layout's top-left and scales, so renderAt draws from (0, 0) at its
            // natural size.
            graphics.m_280168_().m_85837_(point.x(), point.y(), 0.0D);
            graphics.m_280168_().m_85841_((float) layout.scale(), (float) layout.scale(), 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.m_280246_(1.0F, 1.0F, 1.0F, opacity);
            element.renderAt(graphics, partialTick, preview && placeholder, opacity);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShaderTexture(1, 0);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }
}
