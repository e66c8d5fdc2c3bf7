/*
 * Container screen for the unholy scroll focus menu: it draws a 276×240 background, an animated
 * title and two hand-drawn buttons, and reacts to left clicks on them. The button geometry is
 * computed identically in m_88315_ and m_6375_, so drawing and hit-testing only agree while both
 * are changed together. The back button sends PacketOpenUnholyScrollMenu to the server. The preset
 * button calls ScrollFocusOverlay.cyclePreset, and its label is read from the current preset on
 * every frame.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketOpenUnholyScrollMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * 不洁卷轴焦柱界面。
 * 底部两个按钮：返回（回到卷轴菜单）+ 位置预设（循环切换叠加层位置）。
 * 标题带浮动与黑色→红色渐变动画。
 */
public class UnholyScrollFocusScreen extends AbstractContainerScreen<UnholyScrollFocusMenu> {

    /**
     * The background is drawn as a 276×240 region from the top-left of a 512×256 sheet.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/unholy_scroll_focus.png");
    /**
     * Both buttons share this texture through renderButtonBg.
     */
    private static final ResourceLocation SLIDER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/gui/unholy_scroll_gui_slider.png");

    /** 按钮区左上角 Y：从窗口底部往上的距离 */
    private static final int BTN_Y_FROM_BOTTOM = 135;  // f_97736_ + f_97727_ - 135

    // 布局常数
    private static final int BTN_GAP = 4;
    /**
     * Buttons sit BTN_GAP px either side of centre. With a centre of 300, back spans 220–296 and
     * preset spans 304–380.
     */
    private static final int BTN_WIDTH = 76;

    /**
     * 统一按钮纹理渲染：以九宫格方式绘制按钮背景（纹理区域 200×20，边框 4px）
     */
    private void renderButtonBg(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280260_(SLIDER_TEXTURE, x, y, width, height, 4, 200, 20, 0, 0);
    }

    /**
     * The size must be set here, before m_7856_ uses it to centre the window.
     */
    public UnholyScrollFocusScreen(UnholyScrollFocusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 背景窗口 276×240
        this.f_97726_ = 92 * 3;      // 276
        this.f_97727_ = 80 * 3;      // 240
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // On a 480×270 screen, this gives (480-276)/2 = 102 and (270-240)/2 = 15.
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280163_(TEXTURE,
                this.f_97735_, this.f_97736_,
                0f, 0f,
                276, 240,
                512, 256);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // The custom buttons are drawn after super.m_88315_, so they paint over whatever that pass
        // drew.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        int cx = this.f_97735_ + this.f_97726_ / 2;       // 窗口中心 x
        // With top 15 and height 240, by = 15+240-135 = 120.
        int by = this.f_97736_ + this.f_97727_ - BTN_Y_FROM_BOTTOM; // 底部往上 135px
        Font font = this.f_96547_;
        int btnH = 9 + 4;  // 按钮高度：字体行高 9 + 上下各 2px

        // 左按钮：< 返回
        Component backText = Component.m_237115_("gui.goeticlegacy.back");
        int backBtnX = cx - BTN_GAP - BTN_WIDTH;
        // The bounds are inclusive on both ends, matching the test in m_6375_.
        boolean backHovered = mouseX >= backBtnX && mouseX <= backBtnX + BTN_WIDTH
                           && mouseY >= by && mouseY <= by + btnH;
        // 使用纹理按钮渲染
        renderButtonBg(guiGraphics, backBtnX, by, BTN_WIDTH, btnH);
        // Centres the text inside the button: a 30 px label starts at backBtnX + (76-30)/2 = +23.
        int backTx = backBtnX + (BTN_WIDTH - font.m_92852_(backText)) / 2;
        guiGraphics.m_280430_(font, backText, backTx, by + 2, 0xFFFFFF);
        if (backHovered) {
            guiGraphics.m_280557_(font, Component.m_237115_("tooltip.goeticlegacy.back"), mouseX, mouseY);
        }

        // 右按钮：位置预设
        Component presetText = Component.m_237115_(ScrollFocusOverlay.getCurrentPreset().label);
        int preBtnX = cx + BTN_GAP;
        boolean preHovered = mouseX >= preBtnX && mouseX <= preBtnX + BTN_WIDTH
                          && mouseY >= by && mouseY <= by + btnH;
        // 使用纹理按钮渲染
        renderButtonBg(guiGraphics, preBtnX, by, BTN_WIDTH, btnH);
        int preTx = preBtnX + (BTN_WIDTH - font.m_92852_(presetText)) / 2;
        guiGraphics.m_280430_(font, presetText, preTx, by + 2, 0xFFFFFF);
        if (preHovered) {
            guiGraphics.m_280557_(font, Component.m_237115_("tooltip.goeticlegacy.preset_switch"), mouseX, mouseY);
        }

        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons other than 0 bypass the custom buttons entirely.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        int cx = this.f_97735_ + this.f_97726_ / 2;       // 窗口中心 x
        int by = this.f_97736_ + this.f_97727_ - BTN_Y_FROM_BOTTOM; // 底部往上 135px
        int btnH = 9 + 4;  // 按钮高度：字体行高 9 + 上下各 2px

        // 左按钮：< 返回
        int backBtnX = cx - BTN_GAP - BTN_WIDTH;
        if (mouseX >= backBtnX && mouseX <= backBtnX + BTN_WIDTH
                && mouseY >= by && mouseY <= by + btnH) {
            // Returns true right after sending, so super.m_6375_ does not also handle this click.
            PacketOpenUnholyScrollMenu.sendToServer();
            return true;
        }

        // 右按钮：位置预设
        int preBtnX = cx + BTN_GAP;
        if (mouseX >= preBtnX && mouseX <= preBtnX + BTN_WIDTH
                && mouseY >= by && mouseY <= by + btnH) {
            // Also saves the config. The overlay reads the index again on its next render.
            ScrollFocusOverlay.cyclePreset();
            return true;
        }

        // Clicks outside both buttons fall through to the default handling.
        return super.m_6375_(mouseX, mouseY, button);
    }


    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 标题动态动画效果：浮动 + 黑色→红色渐变
        long gameTime = getGameTime();

        // 浮动动画：上下 2px 正弦波，周期 40 游戏tick（约2秒）
        float floatPeriod = 40.0f;
        // At gameTime 10 the phase is 10/40 × 2π = π/2, so sin is 1 and yOffset is 2. The int cast
        // truncates, so ±2 is reached only at the peaks.
        float floatPhase = (gameTime % floatPeriod) / floatPeriod * (float)(Math.PI * 2);
        int yOffset = (int)(Math.sin(floatPhase) * 2);
        int baseTitleY = 8;
        int animatedTitleY = baseTitleY + yOffset;

        // 颜色渐变动画：黑色(0x000000) → 红色(0xFF0000)，周期 120 游戏tick（约6秒）
        float colorPeriod = 120.0f;
        // At gameTime 30, sin(π/2) = 1 gives t = 1 and pure red. At 90, t = 0 gives black.
        float colorT = (float)((Math.sin((gameTime % colorPeriod) / colorPeriod * 2 * Math.PI) + 1) / 2);
        int titleColor = lerpColor(0x000000, 0xFF0000, colorT);

        // 居中绘制
        int titleWidth = this.f_96547_.m_92852_(this.f_96539_);
        // A 100 px title gives (276-100)/2 = 88.
        int titleX = (this.f_97726_ - titleWidth) / 2;

        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, titleX, animatedTitleY, titleColor, false);
        // Drawing the same text again 1 px to the right thickens the glyphs.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, titleX + 1, animatedTitleY, titleColor, false);
    }

    /**
     * 获取当前世界的 game time（用于动画）
     */
    private long getGameTime() {
        // 使用 Minecraft 的 level tick 作为时间基准
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            // Uses the level's time when both references are present. Otherwise it falls back to
            // wall-clock time divided into 50 ms steps.
            return this.f_96541_.f_91073_.m_46467_();
        }
        // 备用时间基准：使用系统时间
        return System.currentTimeMillis() / 50; // 每50ms约1 tick
    }

    /**
     * 线性插值两个颜色
     */
    private int lerpColor(int color1, int color2, float t) {
        // Interpolates each channel separately and forces alpha to 0xFF. From black to red at t =
        // 0.5, r = (int)127.5 = 127.
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        int r = (int)(r1 + (r2 - r1) * t);
        int g = (int)(g1 + (g2 - g1) * t);
        int b = (int)(b1 + (b2 - b1) * t);

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
