/*
 * Client screen for GoldenBookMenu that hands all drawing to GoldenBookSceneRenderer and decides
 * slot hover by GoldenBookInput hit tests, with the gui size set to the whole window. Each frame
 * it advances the shelf motion clock unless the shelf is being dragged, then renders the scene,
 * the front-lock icon and a tooltip. Left-dragging on empty scene space turns the shelf. The
 * front-lock button eases the shelf to yaw 0 and holds it there until it is toggled off. Several
 * drawing overrides are left empty.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.slf4j.Logger;

public final class GoldenBookScreen extends AbstractContainerScreen<GoldenBookMenu> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The front-lock easing lasts 0.32 s.
     */
    private static final double FRONT_LOCK_NANOS = 320_000_000.0;
    private static final ResourceLocation FRONT_ACTIVE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/golden_library_front_active.png");
    private static final ResourceLocation FRONT_LOCKED = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/golden_library_front_locked.png");
    /**
     * Set only on the first setup, so a repeated setup does not restart the opening animation.
     */
    private long visualOpenedNanos;
    /**
     * Time of the last rendered frame; it drives the motion step and the front-lock easing, so the
     * easing only moves while frames are drawn.
     */
    private long motionFrameNanos;
    private final GoldenBookMotion shelfMotion = new GoldenBookMotion();
    private GoldenBookSceneLayout sceneLayout;
    /**
     * Clock in seconds until which a book-slot hover still counts as active.
     */
    private double hoverGraceUntil;
    private boolean draggingShelf;
    private double shelfYawOffset;
    private boolean frontLocked;
    private boolean frontLockPressed;
    private double lockStartYaw;
    private long lockStartNanos;

    public GoldenBookScreen(GoldenBookMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Runs again each time setup repeats: it rebuilds the layout for the current window size,
     * cancels any drag or lock press, and restarts the motion clock so the next step leaves out
     * the time in between.
     */
    @Override
    protected void m_7856_() {
        this.f_97726_ = this.f_96543_;
        this.f_97727_ = this.f_96544_;
        if (visualOpenedNanos == 0L) {
            visualOpenedNanos = System.nanoTime();
        }
        motionFrameNanos = System.nanoTime();
        draggingShelf = false;
        frontLockPressed = false;
        sceneLayout = new GoldenBookSceneLayout(f_96543_, f_96544_);
        super.m_7856_();
        Minecraft.m_91087_().f_91067_.m_91602_();
        GoldenBookInput.beginFrame();
        LOGGER.info("[GoldenBook] screen initialized size={}x{} menuId={} session={}",
                f_96543_, f_96544_, f_97732_.f_38840_, f_97732_.session());
    }

    /**
     * Wall-clock ticks since first open at 50 ms each, clamped at 0, so partialTick is not used.
     * Example: 1 s gives 20 ticks.
     */
    double visualAgeTicks(float partialTick) {
        return Math.max(0.0, (System.nanoTime() - visualOpenedNanos) / 50_000_000.0);
    }

    GoldenBookSceneLayout sceneLayout() {
        return sceneLayout;
    }

    double shelfSeconds() {
        return shelfMotion.seconds();
    }

    /**
     * Unlocked, the yaw is the drag offset plus the layout's sway for the current motion time.
     */
    float shelfYaw() {
        if (!frontLocked) {
            return (float) (shelfYawOffset + GoldenBookSceneLayout.shelfSway(shelfSeconds()));
        }
        // Ease from the yaw at lock time back to the front view
        double progress = Math.min(1.0, Math.max(0.0, (motionFrameNanos - lockStartNanos) / FRONT_LOCK_NANOS));
        // landing² · (1 + 2p) falls smoothly from 1 at p = 0 to 0 at p = 1 with zero slope at both
        // ends; halfway, 0.16 s in, it gives 0.25 · 2 = 0.5 of lockStartYaw.
        double landing = 1.0 - progress;
        return (float) (lockStartYaw * landing * landing * (1.0 + 2.0 * progress));
    }

    /**
     * Both directions start from the yaw on screen, so nothing jumps. Unlocking folds that yaw
     * back into the offset by subtracting the current sway. Locking stores it wrapped into [-180,
     * 180] as the easing start.
     */
    private void toggleFrontLock() {
        float current = shelfYaw();
        if (frontLocked) {
            shelfYawOffset = current - GoldenBookSceneLayout.shelfSway(shelfSeconds());
        } else {
            lockStartYaw = Math.IEEEremainder(current, 360.0);
            lockStartNanos = motionFrameNanos;
        }
        frontLocked = !frontLocked;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected boolean m_7467_(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        return false;
    }

    @Override
    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Slots sit at (10000 + 18 * index, 10000); hovering is decided by the scene hit test
        int slot = (x - 10000) / 18;
        // Integer division recovers the index from x, and the y check rejects other positions.
        // Example: x 10036 gives slot 2.
        return y == 10000 && slot >= 0 && slot < f_97732_.f_38839_.size()
                && GoldenBookInput.hit(mouseX, mouseY, this.f_96543_, this.f_96544_) == slot;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long frameNanos = System.nanoTime();
        // Tested against the areas captured in the previous frame, before this frame's scene
        // render captures them again. A hover on one of the first 12 menu slots pushes the grace
        // window 0.12 s ahead.
        int hoveredBeforeRender = GoldenBookInput.hit(mouseX, mouseY, f_96543_, f_96544_);
        double frameClock = frameNanos / 1_000_000_000.0;
        if (hoveredBeforeRender >= 0 && hoveredBeforeRender < 12) {
            hoverGraceUntil = frameClock + 0.12;
        }
        if (!draggingShelf) {
            shelfMotion.advance((frameNanos - motionFrameNanos) / 1_000_000_000.0,
                    frameClock < hoverGraceUntil);
        }
        // Updated even while dragging, so the first step after a drag leaves out the drag time.
        motionFrameNanos = frameNanos;
        GoldenBookSceneRenderer.render(graphics, this, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // While the lock button is hovered, its tooltip replaces the usual one.
        boolean hoveredFrontLock = sceneLayout.overFrontLock(mouseX, mouseY);
        renderFrontLock(graphics);
        if (hoveredFrontLock) {
            graphics.m_280557_(f_96547_, Component.m_237115_(frontLocked
                    ? "golden_book.goeticlegacy.unlock_front_view"
                    : "golden_book.goeticlegacy.lock_front_view"), mouseX, mouseY);
        } else {
            m_280072_(graphics, mouseX, mouseY);
        }
    }

    private void renderFrontLock(GuiGraphics graphics) {
        int iconWidth = 13;
        int iconHeight = 12;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(sceneLayout.frontLockX(), sceneLayout.frontLockY(), 300.0f);
        graphics.m_280168_().m_85841_(sceneLayout.panelScale, sceneLayout.panelScale, 1.0f);
        graphics.m_280163_(frontLocked ? FRONT_LOCKED : FRONT_ACTIVE, 0, 0, 0.0f, 0.0f,
                iconWidth, iconHeight, iconWidth, iconHeight);
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_181908_() {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click on the lock button toggles it and marks the press, so the matching drag and
        // release are consumed too.
        if (button == 0 && sceneLayout.overFrontLock(mouseX, mouseY)) {
            frontLockPressed = true;
            toggleFrontLock();
            return true;
        }
        // A drag starts only when unlocked, with the menu's m_142621_ stack empty, the cursor
        // inside the window and over no hit area.
        if (!frontLocked && button == 0 && f_97732_.m_142621_().m_41619_()
                && sceneLayout.inWindow(mouseX, mouseY)
                && GoldenBookInput.hit(mouseX, mouseY, f_96543_, f_96544_) < 0) {
            draggingShelf = true;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (frontLockPressed && button == 0) {
            return true;
        }
        if (draggingShelf && button == 0) {
            // The offset falls by 1.5 degrees per panel unit moved right, so the speed is the same
            // at any scale, and is then wrapped into [-180, 180]. Example: deltaX 4 at scale 2
            // gives -3.
            shelfYawOffset = Math.IEEEremainder(shelfYawOffset - deltaX / sceneLayout.panelScale * 1.5, 360.0);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (frontLockPressed && button == 0) {
            frontLockPressed = false;
            return true;
        }
        if (draggingShelf && button == 0) {
            draggingShelf = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Presses matching any of these eight key mappings are consumed here and never reach the
        // base screen.
        if (minecraft.f_91066_.f_92085_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92087_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92086_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92088_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92089_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92090_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92091_.m_90832_(keyCode, scanCode)
                || minecraft.f_91066_.f_92103_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // Drops the captured hit areas and the bloom state when the screen is removed.
        GoldenBookInput.clear();
        GoldenBookBloom.reset();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
