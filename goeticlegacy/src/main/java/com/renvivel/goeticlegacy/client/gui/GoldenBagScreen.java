/*
 * Client screen for a paged bag container, whose page lives in the menu and is changed only by
 * asking the server. Each arrow sends the wanted page index as an inventory button click, then
 * records it in awaitingPage, which holds both arrows off and blocks slot clicks until the menu
 * reports that page. updatePageButtons runs on every frame, mouse click and key press: it clears
 * the lock once the page matches and sets which arrows are usable. Both arrows are also off while
 * an item is held on the cursor.
 */
package com.renvivel.goeticlegacy.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public final class GoldenBagScreen extends AbstractContainerScreen<GoldenBagMenu> {
    private static final String TEXTURE_DIR = "textures/gui/golden_bag/";
    private static final ResourceLocation BACKGROUND = new ResourceLocation(
            "goeticlegacy", TEXTURE_DIR + "golden_bag.png");
    private static final int PAGER_Y = 125;
    private static final int PREVIOUS_X = 66;
    private static final int NEXT_X = 97;
    private static final int LABEL_COLOR = 0xFFF2BD;

    private PageArrow previous;
    private PageArrow next;
    /**
     * -1 means no page request is pending; any other value is the requested page index.
     */
    private int awaitingPage = -1;

    public GoldenBagScreen(GoldenBagMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Taller than the default, and renderBg copies exactly imageWidth by imageHeight from the
        // background texture.
        this.imageHeight = 225;
    }

    @Override
    protected void init() {
        super.init();
        // Placed after super.init because that is what sets leftPos and topPos; each press asks
        // for the page next to the one the menu reports now.
        this.previous = this.addRenderableWidget(new PageArrow(
                this.leftPos + PREVIOUS_X, this.topPos + PAGER_Y, false,
                button -> this.requestPage(this.menu.page() - 1)));
        this.next = this.addRenderableWidget(new PageArrow(
                this.leftPos + NEXT_X, this.topPos + PAGER_Y, true,
                button -> this.requestPage(this.menu.page() + 1)));
        // Both arrows must be created first, since this dereferences previous and next.
        this.updatePageButtons();
    }

    /**
     * Refused while another request is pending, outside 0 to pageCount minus 1, without a game
     * mode, or while carrying an item; for example, previous on page 0 asks for -1 and is dropped.
     */
    private void requestPage(int target) {
        if (this.awaitingPage >= 0
                || target < 0
                || target >= this.menu.pageCount()
                || this.minecraft.gameMode == null
                || !this.menu.getCarried().isEmpty()) {
            return;
        }
        // Lock paging and slot clicks until the menu reports the requested page.
        this.awaitingPage = target;
        // The button id sent is the page index itself, so the menu must read button ids as page
        // numbers.
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, target);
        this.updatePageButtons();
    }

    private void updatePageButtons() {
        // On page 1 with page 2 requested, the arrows stay off until page() returns 2 here.
        if (this.menu.page() == this.awaitingPage) {
            this.awaitingPage = -1;
        }
        boolean ready = this.awaitingPage < 0 && this.menu.getCarried().isEmpty();
        this.previous.active = ready && this.menu.page() > 0;
        // With 3 pages, page index 2 gives 3 < 3, so next is off on the last page.
        this.next.active = ready && this.menu.page() + 1 < this.menu.pageCount();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Refreshed before dispatch so the click is checked against current arrow states.
        this.updatePageButtons();
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Button 0 is the left mouse button; releasing it ends the held highlight that
        // PageArrow.onClick started.
        if (button == 0) {
            this.previous.mouseHeld = false;
            this.next.mouseHeld = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        this.updatePageButtons();
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The second check lets clicks through as soon as the requested page has arrived, even before
     * updatePageButtons has cleared awaitingPage.
     */
    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        // Ignore slot clicks while a page change is still pending.
        if (this.awaitingPage < 0 || this.menu.page() == this.awaitingPage) {
            super.slotClicked(slot, slotId, button, type);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos,
                0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY,
                LABEL_COLOR, true);

        if (this.menu.pageCount() > 1) {
            // Shown 1-based, so page index 0 of 3 reads 1/3, centred across the panel width.
            String page = (this.menu.page() + 1) + "/" + this.menu.pageCount();
            graphics.drawString(this.font, page,
                    (this.imageWidth - this.font.width(page)) / 2,
                    128,
                    LABEL_COLOR,
                    false);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame so the lock clears once the synced page arrives, even without any
        // input.
        this.updatePageButtons();
        this.renderBackground(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    private final class PageArrow extends Button {
        private static final int WIDTH = 13;
        private static final int HEIGHT = 14;

        private final ResourceLocation normalTexture;
        private final ResourceLocation highlightedTexture;
        /**
         * Keeps the highlight while the left button stays down, even if the cursor leaves the
         * arrow.
         */
        private boolean mouseHeld;

        private PageArrow(int x, int y, boolean forward, OnPress onPress) {
            super(x, y, WIDTH, HEIGHT, Component.translatable(forward
                            ? "gui.goeticlegacy.golden_bag.next_page"
                            : "gui.goeticlegacy.golden_bag.previous_page"),
                    onPress, DEFAULT_NARRATION);
            String stem = forward ? "page_forward" : "page_backward";
            this.normalTexture = texture(stem);
            this.highlightedTexture = texture(stem + "_clicked");
        }

        private static ResourceLocation texture(String name) {
            return new ResourceLocation("goeticlegacy", TEXTURE_DIR + name + ".png");
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            this.mouseHeld = true;
            super.onClick(mouseX, mouseY);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean windowActive = GoldenBagScreen.this.minecraft.isWindowActive();
            // A window that loses focus may never deliver the release, so the held state is
            // dropped here.
            if (!windowActive) {
                this.mouseHeld = false;
            }
            boolean highlighted = this.active && windowActive && (this.isHovered() || this.mouseHeld);

            RenderSystem.enableBlend();
            if (!this.active) {
                // Greys out an inactive arrow; the colour is reset after the blit so later draws
                // are not tinted.
                graphics.setColor(0.5F, 0.5F, 0.5F, 1.0F);
            }
            // Texture size is given as 13 by 14, so the whole image file fills the button.
            graphics.blit(highlighted ? this.highlightedTexture : this.normalTexture,
                    this.getX(), this.getY(),
                    0.0F, 0.0F,
                    WIDTH, HEIGHT,
                    WIDTH, HEIGHT);
            if (!this.active) {
                graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            RenderSystem.disableBlend();

            // Outline the button when it has keyboard focus.
            if (this.active && windowActive && this.isFocused()
                    && GoldenBagScreen.this.minecraft.getLastInputType().isKeyboard()) {
                graphics.renderOutline(this.getX(), this.getY(), WIDTH, HEIGHT, 0xFFFFCF75);
            }
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            // Swaps the default button click for a page-turn sound.
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        }
    }
}
