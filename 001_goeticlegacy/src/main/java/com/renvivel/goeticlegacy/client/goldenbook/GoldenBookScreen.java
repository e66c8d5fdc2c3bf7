/*
 * Hosts the golden book menu as a full-screen container screen that hands all drawing to
 * GoldenBookSceneRenderer. It exposes three values to the renderer: an opening-animation clock, a
 * layout built from the screen size, and the shelf motion's seconds. Each render call first
 * advances the shelf motion using frame time and a short hover grace, then draws the scene, then
 * calls the inherited render. Slot hovering is answered through GoldenBookInput hit tests rather
 * than rectangle checks. Shared input and bloom state are cleared when the screen is removed.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.slf4j.Logger;

public final class GoldenBookScreen extends AbstractContainerScreen<GoldenBookMenu>
{
	private static final Logger LOGGER = LogUtils.getLogger();

	private long visualOpenedNanos;
	private long motionFrameNanos;
	private final GoldenBookMotion shelfMotion = new GoldenBookMotion();
	private GoldenBookSceneLayout sceneLayout;
	private double hoverGraceUntil;

    public GoldenBookScreen(GoldenBookMenu menu, Inventory inventory, Component title)
	{
        super(menu, inventory, title);
    }

	@Override
	protected void m_7856_()
	{
		this.f_97726_ = this.f_96543_;
		this.f_97727_ = this.f_96544_;
		// The open time is set only once, so a later call to this method, such as on a resize,
		// does not restart the opening animation. The frame time is reset every time, so the next
		// motion step does not include the time before this call.
		if (visualOpenedNanos == 0L) visualOpenedNanos = System.nanoTime();
		motionFrameNanos = System.nanoTime();
		sceneLayout = new GoldenBookSceneLayout(this.f_96543_, this.f_96544_);
		super.m_7856_();
		Minecraft.m_91087_().f_91067_.m_91602_();
		GoldenBookInput.beginFrame();
		LOGGER.info("[GoldenBook] screen initialized size={}x{} menuId={} session={}", this.f_96543_, this.f_96544_, this.f_97732_.f_38840_, this.f_97732_.session());
	}

	double visualAgeTicks(float partialTicks)
	{
		// Dividing nanoseconds by 5.0E7 counts one tick per 50 ms. For example, 1 second after
		// opening gives 20.0. This value comes from the wall clock alone and does not use
		// partialTicks.
		return Math.max(0.0, (System.nanoTime() - visualOpenedNanos) / 5.0E7);
	}

	GoldenBookSceneLayout sceneLayout()
	{
		return sceneLayout;
	}

	double shelfSeconds()
	{
		return shelfMotion.seconds();
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

	@Override
	public void m_280273_(GuiGraphics graphics) {}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {}

	@Override
	protected boolean m_7467_(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton)
	{
		return false;
	}

	@Override
	protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY)
	{
		// A slot is matched only when y is 10000 and x is 10000 + index * 18. For example, x =
		// 10036 gives index 2. The slot counts as hovered only if GoldenBookInput's hit test
		// returns that same index.
		int snapshotIndex = (x - 10000) / 18;
		return y == 10000 && snapshotIndex >= 0 && snapshotIndex < this.f_97732_.f_38839_.size() && GoldenBookInput.hit(mouseX, mouseY, this.f_96543_, this.f_96544_) == snapshotIndex;
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
		long now = System.nanoTime();
		int hoveredAtRenderStart = GoldenBookInput.hit(mouseX, mouseY, this.f_96543_, this.f_96544_);
		double seconds = now / 1.0E9;
		// Hovering any hit index from 0 to 11 keeps the grace window open for another 0.12 s. For
		// example, a hover at 5.00 s counts as hovered until 5.12 s, so brief gaps between books
		// do not switch the shelf motion's hover state.
		if (hoveredAtRenderStart >= 0 && hoveredAtRenderStart < 12) hoverGraceUntil = seconds + 0.12;
		shelfMotion.advance((now - motionFrameNanos) / 1.0E9, seconds < hoverGraceUntil);
		motionFrameNanos = now;
		GoldenBookSceneRenderer.render(graphics, this, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

	@Override
	protected void m_181908_() {}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers)
	{
		Minecraft minecraft = Minecraft.m_91087_();
		// Returning true for these eight key mappings keeps the inherited key handling from acting
		// on them while this screen is open.
		if (minecraft.f_91066_.f_92085_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92087_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92086_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92088_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92089_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92090_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92091_.m_90832_(keyCode, scanCode)
			|| minecraft.f_91066_.f_92103_.m_90832_(keyCode, scanCode))
		{
			return true;
		}

		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public void m_7861_()
	{
		// Input and bloom state live outside this instance, so they are cleared before the
		// inherited removal runs.
		GoldenBookInput.clear();
		GoldenBookBloom.reset();
		super.m_7861_();
	}

	@Override
	public boolean m_7043_()
	{
		return false;
	}
}
