/*
 * Shows a stone book menu as a paged book whose page turns and reward claims go through the
 * server. ReadingPages wraps each menu page into display pages of up to 14 lines and maps every
 * display page back to its menu page. A page turn onto another menu page sends button 0 or 1 and
 * is kept pending until menu.page() reaches it; ticks and renders call synchronizePage to follow
 * the server. Rewards appear as three MineralButtons on an appendix page after the text. Their
 * positions are seeded from the book's content, and a claim (button 2 + index) plays a flash only
 * after the server reports it claimed.
 */
package com.renvivel.goeticlegacy.client.stonebook;

import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class StoneBookScreen extends BookViewScreen implements MenuAccess<StoneBookMenu> {
    public static final ResourceLocation STONE_BOOK_TEXTURE = new ResourceLocation("goeticlegacy", "textures/gui/stone_book.png");

    /**
     * Side of each reward button in pixels; the 16-pixel item icon is scaled up to fill it.
     */
    private static final int MINERAL_SIZE = 32;

    private final StoneBookMenu menu;
    private final ReadingPages reading;
    private final MineralButton[] minerals = new MineralButton[3];
    /**
     * Index into the display pages of reading, not into menu.pages().
     */
    private int displayPage;
    /**
     * -1 means no page request is in flight; otherwise it is the display page to show once the
     * server reaches its menu page.
     */
    private int pendingPage = -1;

    public StoneBookScreen(StoneBookMenu menu, Inventory inventory, Component title) {
        this(menu, new ReadingPages(menu));
    }

    /**
     * The private constructor lets the same ReadingPages instance be passed to super and also kept
     * in a field.
     */
    private StoneBookScreen(StoneBookMenu menu, ReadingPages reading) {
        super(reading);
        this.menu = menu;
        this.reading = reading;
    }

    @Override
    protected void m_7856_() {
        // Pages are rebuilt from the menu on every call, so they follow the menu's current text
        // and reward count.
        reading.rebuild();
        super.m_7856_();
        // Hand the freshly rebuilt pages to the vanilla reader.
        super.m_98288_(reading);

        // For example, if displayPage was 5 but the rebuild yields only 4 display pages, or it
        // maps to another menu page, it is reset.
        if (displayPage >= reading.m_5732_() || reading.logicalPage(displayPage) != menu.page()) {
            // Fall back to the first display page of the page the server currently holds.
            displayPage = reading.firstPage(menu.page());
        }
        super.m_98275_(displayPage);
        // Because the seed comes from the book's content, re-running this method puts the buttons
        // in the same places for the same book.
        Random random = new Random(reading.layoutSeed());
        // The fixed offsets below are added to this base, which is derived from f_96543_.
        int left = (this.f_96543_ - 192) / 2 + 36;
        boolean mirrored = random.nextBoolean();

        // All three buttons are always created; update hides any whose index is not below
        // menu.rewards().
        for (int i = 0; i < 3; i++) {
            int x;
            int y;
            // With one reward, the button sits near (57, 95) with up to ±10 and ±12 jitter. With
            // more rewards, buttons alternate between the columns at 82 and 32 (±6), and i = 0
            // takes the right column when mirrored is true. Rows are 65 and 125 for two rewards
            // and 54, 95 and 136 for three, each ±3.
            if (menu.rewards() <= 1) {
                x = 57 + random.nextInt(21) - 10;
                y = 95 + random.nextInt(25) - 12;
            } else {
                boolean right = (i % 2 == 0) == mirrored;
                x = (right ? 82 : 32) + random.nextInt(13) - 6;
                y = (menu.rewards() == 2 ? 65 + i * 60 : 54 + i * 41) + random.nextInt(7) - 3;
            }
            // Claim state is copied from the old button so a claim in flight or a running flash
            // survives a re-layout.
            MineralButton previous = minerals[i];
            // Subtracting 16 centres the 32-pixel button on the computed point.
            minerals[i] = m_142416_(new MineralButton(left + x - 16, y - 16, i));
            if (previous != null) {
                minerals[i].wasClaimed = previous.wasClaimed;
                minerals[i].awaitingClaim = previous.awaitingClaim;
                minerals[i].claimStarted = previous.claimStarted;
            }
        }
        updateMinerals();
    }

    @Override
    public StoneBookMenu m_6262_() {
        return menu;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // When the player's f_36096_ is still this menu, closing goes through the player's
        // m_6915_; otherwise the screen is only cleared.
        if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu)
            f_96541_.f_91074_.m_6915_();
        else if (f_96541_ != null)
            f_96541_.m_91152_(null);
    }

    @Override
    public void m_86600_() {
        if (f_96541_ == null || f_96541_.f_91074_ == null)
            return;
        // The screen is dropped once the player's f_36096_ is no longer this menu or m_6084_ is
        // false.
        if (f_96541_.f_91074_.f_36096_ != menu || !f_96541_.f_91074_.m_6084_())
            f_96541_.m_91152_(null);
        else
            synchronizePage();
    }

    /**
     * Button ids are 0 for the previous menu page, 1 for the next and 2 + index for claiming
     * reward index. Nothing is sent unless this menu is still the player's f_36096_.
     */
    private void send(int button) {
        if (f_96541_ != null && f_96541_.f_91072_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == menu)
            f_96541_.f_91072_.m_105208_(menu.f_38840_, button);
    }

    /**
     * Requests are ignored while one is pending or when the target is out of range. A target on
     * the current menu page shows at once with no server round trip. For example, if display 2
     * maps to page 0 and display 3 maps to page 1, then requestPage(3) stores 3 as pending and
     * sends 1.
     */
    private void requestPage(int target) {
        if (pendingPage >= 0 || target < 0 || target >= reading.m_5732_())
            return;

        int logical = reading.logicalPage(target);
        if (logical == menu.page()) {
            showPage(target);
            return;
        }
        pendingPage = target;
        send(logical > menu.page() ? 1 : 0);
    }

    private void showPage(int page) {
        displayPage = page;
        super.m_98275_(page);
        updateMinerals();
    }

    private void synchronizePage() {
        // The pending page is shown once the server has moved to its menu page. If the server
        // changed pages some other way, the view jumps to the first display page of the new page.
        if (pendingPage >= 0 && reading.logicalPage(pendingPage) == menu.page()) {
            showPage(pendingPage);
            pendingPage = -1;
        } else if (reading.logicalPage(displayPage) != menu.page()) {
            showPage(reading.firstPage(menu.page()));
        }
        updateMinerals();
    }

    @Override
    protected void m_7815_() {
        requestPage(displayPage + 1);
    }

    @Override
    protected void m_7811_() {
        requestPage(displayPage - 1);
    }

    /**
     * Click events in the book text are ignored.
     */
    @Override
    public boolean m_5561_(Style style) {
        return false;
    }

    private void updateMinerals() {
        // The rewards are shown only on the appendix page that follows the text pages.
        boolean appendix = reading.logicalPage(displayPage) == menu.pages().size();
        for (int i = 0; i < minerals.length; i++)
            if (minerals[i] != null)
                minerals[i].update(appendix);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        synchronizePage();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * claimStarted is -1 before any claim, -2 once a claim is confirmed but not yet drawn, and
     * otherwise the millisecond time when the flash began.
     */
    private final class MineralButton extends AbstractButton {
        private final int index;
        private final CompoundTag glow = new CompoundTag();
        private final CompoundTag flash = new CompoundTag();
        private boolean wasClaimed;
        /**
         * Set by a click and cleared only when the server reports the reward claimed, so the same
         * reward is never sent twice.
         */
        private boolean awaitingClaim;
        private long claimStarted = -1;
        private static final long FLASH_MILLIS = 280;

        MineralButton(int x, int y, int index) {
            super(x, y, MINERAL_SIZE, MINERAL_SIZE,
                    index < menu.rewards() ? menu.icon(index).m_41786_() : Component.m_237119_());
            this.index = index;
            wasClaimed = menu.claimed(index);

            int color = mineralColor(menu.icon(index));
            for (CompoundTag config : List.of(glow, flash)) {
                config.m_128385_("colors", new int[]{color});
                config.m_128405_("rayCount", 6);
                config.m_128350_("rotationSpeed", 0.12f);
                config.m_128350_("pulseAmplitude", 0.04f);
            }
            // Both configs share the colour, ray count and rotation; only the flash has its pulse
            // turned off.
            flash.m_128350_("pulseAmplitude", 0f);
        }

        void update(boolean appendix) {
            boolean claimed = menu.claimed(index);
            // The sound plays only for a claim this button started, not for rewards that were
            // already claimed when the screen opened.
            if (claimed && !wasClaimed && awaitingClaim) {
                // -2 marks a confirmed claim whose flash starts timing on the next render.
                claimStarted = -2;
                awaitingClaim = false;
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.15f, 0.5f));
            }
            wasClaimed = claimed;
            // While the flash plays, a claimed button stays visible for FLASH_MILLIS before it is
            // hidden.
            boolean bursting = claimStarted == -2
                    || claimStarted >= 0 && Util.m_137550_() - claimStarted < FLASH_MILLIS;
            this.f_93624_ = appendix && index < menu.rewards() && (!claimed || bursting);
            // f_93623_ also needs the reward unclaimed and no claim in flight.
            this.f_93623_ = this.f_93624_ && !claimed && !awaitingClaim;
        }

        @Override
        public void m_5691_() {
            // The click disables the button at once so it cannot be clicked again before the
            // server answers.
            if (f_93623_ && !awaitingClaim && !menu.claimed(index)) {
                awaitingClaim = true;
                f_93623_ = false;
                send(2 + index);
            }
        }

        @Override
        public void m_7435_(SoundManager sounds) {
            // Clicking is silent; the claim sound plays once the server confirms the claim.
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Timing starts at the first draw, so ticks between confirmation and rendering do not
            // shorten the flash.
            if (claimStarted == -2)
                claimStarted = Util.m_137550_();
            // At 140 ms into the flash, progress is 0.5. The glow is drawn at size 36, the icon
            // shrinks to 24 pixels with a 4-pixel inset, and the flash has alpha 0.225 at size 41.
            float progress = claimStarted < 0 ? 0.0f
                    : Math.min(1.0f, (Util.m_137550_() - claimStarted) / (float) FLASH_MILLIS);
            float remaining = 1.0f - progress;

            // Glow behind the icon, fading and shrinking while the claim flash plays.
            glow.m_128350_("alpha", (m_198029_() ? 0.28f : 0.16f) * remaining);
            drawRadiance(graphics, glow, 42.0f - progress * 12.0f);

            float iconSize = MINERAL_SIZE * (1.0f - progress * progress);
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(m_252754_() + (MINERAL_SIZE - iconSize) / 2.0f,
                        m_252907_() + (MINERAL_SIZE - iconSize) / 2.0f, 0.0f);
                // Dividing by 16 scales the 16-pixel item render, so a full 32-pixel icon is drawn
                // at twice its size.
                graphics.m_280168_().m_85841_(iconSize / 16.0f, iconSize / 16.0f, 1.0f);
                graphics.m_280480_(menu.icon(index), 0, 0);
            } finally {
                graphics.m_280168_().m_85849_();
            }

            if (claimStarted >= 0) {
                flash.m_128350_("alpha", 0.9f * remaining * remaining);
                drawRadiance(graphics, flash, MINERAL_SIZE + 18.0f * progress);
            }
        }

        private void drawRadiance(GuiGraphics graphics, CompoundTag config, float size) {
            // Flush pending GUI draws before the custom radial render.
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(m_252754_() + MINERAL_SIZE / 2f, m_252907_() + MINERAL_SIZE / 2f, 0.0f);
                // A size of 28 draws the radial at scale 1; the glow's 42 draws it at 1.5.
                graphics.m_280168_().m_85841_(size / 28.0f, size / 28.0f, 1.0f);
                ItemPortalRenderer.renderCrystalRadial(graphics.m_280168_(), config);
            } finally {
                graphics.m_280168_().m_85849_();
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    private static int mineralColor(ItemStack icon) {
        if (icon.m_150930_(Items.f_42413_)) return 0x71696B;
        if (icon.m_150930_(Items.f_151050_)) return 0xCDAE91;
        if (icon.m_150930_(Items.f_151051_)) return 0xD4875C;
        if (icon.m_150930_(Items.f_151053_)) return 0xE9BD48;
        if (icon.m_150930_(Items.f_42451_)) return 0xD34B4B;
        if (icon.m_150930_(Items.f_42534_)) return 0x4674DB;
        if (icon.m_150930_(Items.f_42415_)) return 0x63DACC;
        if (icon.m_150930_(Items.f_42616_)) return 0x45BD74;
        if (icon.m_150930_(Items.f_151049_)) return 0xB589E0;
        // Icons not listed above fall back to this colour.
        return 0xDCCFBB;
    }

    /** Splits each menu page into display pages of up to 14 wrapped lines, plus an appendix page for rewards. */
    private static final class ReadingPages implements BookViewScreen.BookAccess {
        private final StoneBookMenu menu;
        private final List<FormattedText> pages = new ArrayList<>();
        private final List<Integer> logicalPages = new ArrayList<>();

        ReadingPages(StoneBookMenu menu) {
            this.menu = menu;
        }

        void rebuild() {
            pages.clear();
            logicalPages.clear();
            for (int logical = 0; logical < menu.pages().size(); logical++) {
                List<FormattedText> lines = Minecraft.m_91087_().f_91062_.m_92865_()
                        .m_92414_(menu.pages().get(logical), 114, Style.f_131099_);
                for (int first = 0, limit = 14; first < Math.max(1, lines.size()); first += limit) {
                    List<FormattedText> text = new ArrayList<>();
                    for (int i = first; i < Math.min(lines.size(), first + limit); i++) {
                        if (i > first)
                            text.add(FormattedText.m_130775_("\n"));
                        text.add(lines.get(i));
                    }
                    pages.add(FormattedText.m_130768_(text));
                    logicalPages.add(logical);
                }
            }
            // The appendix page is added only when there are rewards.
            if (menu.rewards() > 0) {
                pages.add(FormattedText.f_130760_);
                logicalPages.add(menu.pages().size());
            }
        }

        int logicalPage(int display) {
            // Throws from List.get when display is out of range, so callers must pass a valid
            // display index.
            return logicalPages.get(display);
        }

        int firstPage(int logical) {
            // A menu page with no display pages maps to 0 instead of indexOf's -1.
            return Math.max(0, logicalPages.indexOf(logical));
        }

        long layoutSeed() {
            // Joins the serialized title, the pages and the reward item ids, so any change to
            // these can move the buttons; the int hash is widened to long.
            StringBuilder key = new StringBuilder(Component.Serializer.m_130703_(menu.bookTitle()));
            for (Component page : menu.pages())
                key.append(Component.Serializer.m_130703_(page));
            for (int i = 0; i < menu.rewards(); i++)
                key.append(BuiltInRegistries.f_257033_.m_7981_(menu.icon(i).m_41720_()));
            return key.toString().hashCode();
        }

        @Override
        public int m_5732_() {
            return pages.size();
        }

        @Override
        public FormattedText m_7303_(int page) {
            return pages.get(page);
        }
    }
}
