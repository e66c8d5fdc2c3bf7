/*
 * Drives a tutorial overlay drawn on top of a demo preview scene. Each render measures real
 * elapsed time, advances a persisted NightCubeTutorialState by it, redraws the scene, then draws
 * the title, continue box, skip label and the extra pieces for the current node. While running, it
 * re-scans the night cube sacrifice rituals about every half second and rebuilds the cards only
 * when the sorted list changes. Progress is saved through a NightCubeTutorialStore on clicks,
 * about once a second, when the clock stops and when the tutorial finishes. init must run before
 * render, and tickClock is meant to be called every client tick.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.tutorial;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.gui.nightcube.preview.NightCubeUiPreviewScreen;
import com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRecipes;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeTutorial {
    private final Minecraft mc;
    /**
     * Scene drawn beneath the overlay: init sizes it, and render sets its frame, opacity and
     * anchor positions.
     */
    private final NightCubeUiPreviewScreen scene = NightCubeUiPreviewScreen.tutorialDemo();
    private final NightCubeTutorialStore store;
    private final NightCubeTutorialState state;
    private List<NightCubeTutorialRecipes.Card> cards = List.of();
    private List<String> keys = List.of();
    private List<String> displayed = List.of();
    private List<NightCubeTutorialRecipes.Card> displayedCards = List.of();
    /**
     * Last filtered and sorted recipe list, null until the first scan; it is compared with equals
     * so unchanged recipes skip a rebuild.
     */
    private List<?> recipeSnapshot;
    /**
     * Seconds of running time left before the next recipe re-scan.
     */
    private double recipeAge;
    /**
     * System.nanoTime of the previous render; 0 means there is no usable previous frame.
     */
    private long lastFrame;
    private double saveAge;
    /**
     * Set by the first render that is ready and active; clicks before that only save.
     */
    private boolean started;
    /**
     * Blocks repeated left-button handling until mouseReleased clears it.
     */
    private boolean held;
    private boolean wasRunning;
    private int width;
    private int height;

    public NightCubeTutorial(Minecraft mc, boolean replay) {
        this.mc = mc;
        // A replay uses its own store built with null rather than NightCubeTutorialStore.current,
        // so it loads and saves through that separate instance.
        this.store = replay ? new NightCubeTutorialStore(null) : NightCubeTutorialStore.current(mc);
        this.state = store.load();
    }

    public NightCubeTutorialState state() { return state; }

    public boolean active() { return !state.done(); }

    public boolean started() { return started; }

    public List<NightCubeTutorialRecipes.Card> recipes() { return cards; }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        // Zeroing lastFrame makes the first frame after a resize count zero elapsed time.
        scene.m_6575_(mc, width, height);
        lastFrame = 0L;
        wasRunning = false;
    }

    public void save() {
        store.save(state);
    }

    /**
     * Resets the frame clock while the game is unfocused, paused or showing an overlay, saving once
     * when time stops.
     */
    public void tickClock() {
        if (!mc.m_91302_() || mc.m_91104_() || mc.m_91265_() != null) {
            // Saves only when running turns into stopped, so repeated ticks while stopped do not
            // save again.
            if (wasRunning) save();
            lastFrame = 0L; wasRunning = false;
        }
    }

    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick, boolean ready) {
        long now = System.nanoTime();
        boolean running = ready && mc.m_91302_() && !mc.m_91104_() && mc.m_91265_() == null;
        // Frames 16,666,667 ns apart give 0.0167 s; the first frame, a frame after a stop and any
        // frame that is not running give 0, so stopped time never advances the state.
        double delta = lastFrame == 0L || !wasRunning || !running ? 0.0 : (now - lastFrame) / 1_000_000_000.0;
        lastFrame = now; wasRunning = running;
        // The clock fields are updated before this return, so a frame that is not ready still ends
        // the running streak.
        if (!ready || !active()) return;
        started = true;
        // Because delta is 0 while stopped, the re-scan timer counts only running time.
        recipeAge -= delta;
        if (mc.m_91403_() != null && (recipeSnapshot == null || recipeAge <= 0.0)) {
            recipeAge = 0.5;
            List<Recipe<?>> raw = mc.m_91403_().m_105141_().m_44051_().stream()
                    .filter(recipe -> recipe instanceof RitualRecipe ritual
                            && NightCubeSacrificeRecipes.FACTORY.equals(ritual.getRitualType()))
                    .sorted(Comparator.comparing(recipe -> recipe.m_6423_().toString())).toList();
            if (!raw.equals(recipeSnapshot)) {
                recipeSnapshot = raw;
                // read filters more strictly than the type check above, so keys can be shorter
                // than raw.
                cards = NightCubeTutorialRecipes.read(mc.m_91403_().m_105141_());
                keys = cards.stream().map(NightCubeTutorialRecipes.Card::id).toList();
                state.reconcile(keys);
            }
        }
        state.advance(delta, running);
        // Once advance finishes the tutorial, progress is saved at once and nothing else is drawn.
        if (!active()) { save(); return; }
        // Resets to zero rather than subtracting, so at 60 fps a save happens roughly every 60
        // frames and the leftover fraction is dropped.
        if ((saveAge += delta) >= 1.0) { save(); saveAge = 0.0; }
        scene.tutorialFrame(state.node(), state.seconds());
        scene.tutorialOpacity(state.alpha());
        scene.m_88315_(gui, -1000, -1000, partialTick);
        float alpha = state.alpha();
        if (alpha <= 0.01f) return;
        // The title sits at 19% of the height but never above 28 px; a height of 240 gives 45.
        int titleY = Math.max(28, (int) (height * 0.19f));
        centered(gui, text("node." + state.node()), width * 0.5f, titleY, 1.40f, 0xf7edd9, alpha, width - 24);
        if (state.idle()) {
            // The continue box is at most 130 px wide and 23 px tall, starting 25 px below the
            // title.
            int y = titleY + 25, w = Math.min(width - 24, 130);
            gui.m_280509_((width - w) / 2, y, (width + w) / 2, y + 23, color(0x15111d, 0.88f * alpha));
            outline(gui, width * 0.5f, y + 11.5f, w, 23, color(0xceaf71, alpha));
            centered(gui, text("continue"), width * 0.5f, y + 6, 1.25f, 0xffe2a4, alpha, w - 10);
        }
        Component skip = text("skip");
        gui.m_280430_(mc.f_91062_, skip, width - mc.f_91062_.m_92852_(skip) - 12, 12, color(0xc7b9ce, alpha));
        // Nodes 0 to 5 and 7 draw extra pieces; any other node shows only the title, the continue
        // box and skip.
        switch (state.node()) {
            case 0 -> gallery(gui, alpha);
            case 1 -> ritual(gui, alpha);
            case 2 -> {
                var anchor = scene.tutorialAnchor(2);
                centered(gui, text("temporary"), anchor.x(), anchor.y() + anchor.radius() + 8, 0.80f,
                        0x9c8faa, alpha, width * 0.32f);
                centered(gui, text("lich"), anchor.x(), anchor.y() + anchor.radius() + 18, 0.75f,
                        0x9c8faa, alpha, width * 0.32f);
            } case 3 -> {
                String[] names = {"book", "scroll", "lantern"};
                for (int i = 0; i < 3; ++i) {
                    var anchor = scene.tutorialAnchor(i);
                    // Each anchor fades in over 0.5 s, starting at 0.3 + 0.6·i seconds; i = 1 goes
                    // from 0.9 s to 1.4 s.
                    float p = Math.max(0f, Math.min(1f, (float) (state.seconds() - i * 0.6 - 0.3) / 0.5f));
                    outline(gui, anchor.x(), anchor.y(), anchor.radius() * 3f,
                            anchor.radius() * 3f, color(0xc5aef0, alpha * p));
                    centered(gui, text(names[i]), anchor.x(), anchor.y() + anchor.radius() * 1.6f + 4,
                            1.0f, 0xe1d3f6, alpha * p, width * 0.30f);
                }
            } case 4 -> {
                var anchor = scene.tutorialAnchor(0);
                // The tome eases over 2 s, starting at 0.4 s, from 20% width and 75% height to
                // anchor 0.
                float p = smooth((float) (state.seconds() - 0.4) / 2f);
                item(gui, stack("goeticlegacy:gale_tome"), width * 0.2f + (anchor.x() - width * 0.2f) * p,
                        height * 0.75f + (anchor.y() - height * 0.75f) * p, 22, alpha);
                // The label fades in between 2.4 s and 3.4 s.
                centered(gui, text("acquired"), anchor.x(), anchor.y() + anchor.radius() + 12, 1f,
                        0xd5baf1, alpha * smooth((float) state.seconds() - 2.4f), width * 0.42f);
            } case 5 -> { if (state.seconds() >= 3.95) highlight(gui, alpha); }
            case 7 -> highlight(gui, alpha);
            default -> { }
        }
    }

    private void gallery(GuiGraphics gui, float alpha) {
        // Example: width 320 gives 288 / 86 = 3 columns; height 240 gives (240 - 103 - 24) / 55 =
        // 2 rows; both are clamped to at least 1.
        int columns = Math.max(1, Math.min(4, (width - 32) / 86));
        int rows = Math.max(1, Math.min(2, (height - (int) (height * 0.43) - 24) / 55));
        // The selection stays frozen during a transition, so the cards shown cannot change
        // mid-animation.
        if (!state.transitioning()) {
            displayed = List.copyOf(state.gallery(keys, columns * rows));
            displayedCards = cards.stream().filter(card -> displayed.contains(card.id())).toList();
        }
        int top = Math.max((int) (height * 0.45), (int) (height * 0.19) + 60);
        // During a transition the previously displayed cards are still drawn even if the list has
        // emptied.
        if (cards.isEmpty() && !state.transitioning()) {
            centered(gui, text("unavailable"), width * 0.5f, top, 1f, 0xc9b8d0, alpha, width - 32);
            return;
        }
        int cellWidth = Math.min(100, (width - 24) / columns);
        for (int i = 0; i < displayedCards.size(); ++i) {
            var card = displayedCards.get(i);
            // count is the number of cards in this row, so a short last row is centred; 5 cards in
            // 4 columns leave 1 card at the centre of row 1.
            int row = i / columns, column = i % columns, count = Math.min(columns, displayedCards.size() - row * columns);
            float x = width * 0.5f + (column - (count - 1) * 0.5f) * cellWidth, y = top + row * 55;
            // Cards fade in 0.12 s apart, each over 0.7 s.
            float p = alpha * smooth((float) (state.seconds() - i * 0.12) / 0.7f);
            gui.m_280509_((int) x - cellWidth / 2 + 2, (int) y - 5, (int) x + cellWidth / 2 - 2,
                    (int) y + 46, color(0x120e21, 0.87f * p));
            item(gui, card.stack(), x, y + 7, 20, p);
            centered(gui, card.title(), x, y + 21, 0.80f, 0xe4dbef, p, cellWidth - 7);
            centered(gui, card.quantity(), x, y + 33, 0.70f, 0xb9a8c6, p, cellWidth - 7);
        }
        centered(gui, Component.m_237110_("nightcube.tutorial.gallery_count",
                        state.seen().size() + displayed.size(), keys.size()), width * 0.5f,
                Math.min(height - 12, top + rows * 55 + 2), 0.80f, 0xbcadc9, alpha, width - 24);
    }

    private void ritual(GuiGraphics gui, float alpha) {
        // p eases from 0.6 s to 2.6 s, moving the first card from 76%/41% toward the pedestal
        // column at 65% width.
        float p = smooth((float) (state.seconds() - 0.6) / 2f), y = height * 0.68f;
        item(gui, stack("goety:dark_altar"), width * 0.38f, y, 40, alpha);
        item(gui, stack("goety:pedestal"), width * 0.65f, y, 34, alpha);
        if (!cards.isEmpty())
            item(gui, cards.get(0).stack(), width * 0.76f - width * 0.11f * p,
                    height * 0.41f + height * 0.15f * p, 20, alpha);
        centered(gui, text("altar"), width * 0.38f, y + 26, 0.85f, 0xb7a4ca, alpha, width * 0.3f);
        centered(gui, text("pedestal"), width * 0.65f, y + 26, 0.85f, 0xb7a4ca, alpha, width * 0.3f);
    }

    private void highlight(GuiGraphics gui, float alpha) {
        var anchor = scene.tutorialAnchor(0);
        outline(gui, anchor.x(), anchor.y(), anchor.radius() * 3.1f, anchor.radius() * 3.1f,
                color(0xead198, alpha));
        centered(gui, stack("goeticlegacy:gale_tome").m_41786_(), anchor.x(), anchor.y() + anchor.radius() * 1.6f + 6,
                0.90f, 0xd8c8ed, alpha, width * 0.45f);
    }

    public boolean mouseClicked(double x, double y, int button) {
        // While active, every click is consumed, even one that does nothing.
        if (!active()) return false;
        if (button == 0 && !held) {
            held = true;
            // The skip hit area is the top-right strip from the skip text width plus 20 px to the
            // right edge, with y between 4 and 28.
            if (started && x >= width - mc.f_91062_.m_92852_(text("skip")) - 20 && y <= 28 && y >= 4)
                state.skip();
            else if (started) state.click(keys, displayed);
            save();
        }
        return true;
    }

    public void mouseReleased(int button) { if (button == 0) held = false; }

    private void centered(GuiGraphics gui, Component value, float x, float y, float scale,
                          int rgb, float alpha, float maxWidth) {
        if (alpha <= 0.01f) return;
        // The scale shrinks so the text fits maxWidth: 200 px text with maxWidth 100 and scale 1.4
        // gives 0.5. Math.max(1, …) keeps empty text from dividing by zero.
        float actual = Math.min(scale, maxWidth / Math.max(1, mc.f_91062_.m_92852_(value)));
        gui.m_280168_().m_85836_();
        try {
            // A z of 350 keeps text above items, which are drawn at 200.
            gui.m_280168_().m_252880_(x, y, 350f);
            gui.m_280168_().m_85841_(actual, actual, 1f);
            gui.m_280430_(mc.f_91062_, value, -mc.f_91062_.m_92852_(value) / 2, 0, color(rgb, alpha));
        } finally { gui.m_280168_().m_85849_(); }
    }

    private static void item(GuiGraphics gui, ItemStack stack, float x, float y, float size, float alpha) {
        if (stack.m_41619_() || alpha <= 0.01f) return;
        gui.m_280262_();
        // Copied, so restoring in finally uses the colour from before this call.
        float[] previous = RenderSystem.getShaderColor().clone();
        gui.m_280168_().m_85836_();
        try {
            // The stack's alpha is multiplied into the current shader alpha rather than replacing
            // it.
            gui.m_280246_(previous[0], previous[1], previous[2], previous[3] * alpha);
            gui.m_280168_().m_252880_(x, y, 200f);
            gui.m_280168_().m_85841_(size / 16f, size / 16f, 1f);
            // Drawing at -8,-8 centres the 16 px item on the origin; the earlier size/16 scale
            // makes it size pixels wide.
            gui.m_280480_(stack, -8, -8);
            gui.m_280262_();
        } finally {
            gui.m_280168_().m_85849_();
            gui.m_280246_(previous[0], previous[1], previous[2], previous[3]);
        }
    }

    private static void outline(GuiGraphics gui, float x, float y, float width, float height, int color) {
        // Four 1 px bars form a hollow rectangle centred on x, y.
        int left = (int) (x - width / 2f), top = (int) (y - height / 2f);
        int right = (int) (x + width / 2f), bottom = (int) (y + height / 2f);
        gui.m_280509_(left, top, right, top + 1, color);
        gui.m_280509_(left, bottom - 1, right, bottom, color);
        gui.m_280509_(left, top, left + 1, bottom, color);
        gui.m_280509_(right - 1, top, right, bottom, color);
    }

    private static Component text(String key) { return Component.m_237115_("nightcube.tutorial." + key); }

    private static int color(int rgb, float alpha) {
        // Alpha is clamped to 4..255 before being ORed above rgb; 0.5 gives 127 (0x7F), and 0
        // still gives 4.
        return Math.max(4, Math.min(255, (int) (255 * alpha))) << 24 | rgb;
    }

    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        // Smoothstep on the clamped input: 0.25 maps to 0.15625, 0.5 to 0.5, and 1 to 1.
        return value * value * (3f - 2f * value);
    }

    private static ItemStack stack(String location) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(location));
        // An id missing from the registry yields the shared empty stack instead of null.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
