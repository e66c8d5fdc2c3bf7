/*
 * Keeps the state of a four-page help overlay: an open flag, a page index from 0 to 3, and the set
 * of keys currently held down. keyPressed and keyReleased handle the keyboard, click handles the
 * mouse, and render draws the corner button and, when open, the panel. The panel bounds from left,
 * top and bottom are shared by click and render, so the hit areas line up with what is drawn.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

final class NightCubeGuide {
	private boolean open;

	private int page;

	/**
	 * Keys pressed while handled are recorded until keyReleased removes them, so a held key acts
	 * once and its repeated presses are only swallowed.
	 */
	private final Set<Integer> held = new HashSet<>();

	boolean isOpen() {
		return this.open;
	}

	/**
	 * Returns true when the key is consumed. While closed, only F1 is consumed; while open, every
	 * key is, even ones with no action.
	 */
	boolean keyPressed(int key) {
		if (this.held.contains(key)) {
			return true;
		}
		if (key == GLFW.GLFW_KEY_F1) {
			this.held.add(key);
			this.open = !this.open;
			return true;
		}
		if (!this.open) {
			return false;
		}
		this.held.add(key);
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			this.held.add(key);
			this.open = false;
		} else if (key == GLFW.GLFW_KEY_LEFT) {
			this.page = Math.max(0, this.page - 1);
		} else if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_ENTER
				|| key == GLFW.GLFW_KEY_KP_ENTER) {
			if (key != GLFW.GLFW_KEY_RIGHT) {
				this.held.add(key);
			}
			// Page 3 is the last of four, so advancing there closes the overlay instead. The page
			// is not reset, so reopening shows the last page viewed.
			if (this.page == 3) {
				this.open = false;
			} else {
				this.page++;
			}
		}
		return true;
	}

	void keyReleased(int key) {
		this.held.remove(key);
	}

	/**
	 * The button rectangle matches the one render draws at the top right. While open, every click
	 * is consumed, whether or not it hits a control.
	 */
	boolean click(double x, double y, int button, Font font, int width, int height) {
		int openWidth = font.m_92852_(Component.m_237115_("nightcube.guide.open")) + 12;
		if (!this.open) {
			boolean inside = x >= width - openWidth - 8 && x < width - 8 && y >= 6 && y < 24;
			if (button == 0 && inside) {
				this.open = true;
				return true;
			}
			return false;
		}
		int left = left(width);
		int right = width - left;
		int bottom = bottom(height);
		// The footer band covers y from bottom-24 to bottom-6, around the labels drawn at
		// bottom-20; previous, next and close are split by x.
		if (button == 0 && y >= bottom - 24 && y < bottom - 6) {
			if (x >= left + 10 && x < left + 82) {
				this.page = Math.max(0, this.page - 1);
			} else if (x >= right - 82 && x < right - 10) {
				if (this.page == 3) {
					this.open = false;
				} else {
					this.page++;
				}
			} else if (x >= (width - 64) / 2 && x < (width + 64) / 2) {
				this.open = false;
			}
		}
		return true;
	}

	void render(GuiGraphics g, Font font, int width, int height) {
		Component button = Component.m_237115_("nightcube.guide.open");
		int openWidth = font.m_92852_(button) + 12;
		g.m_280509_(width - openWidth - 8, 6, width - 8, 24, 0xC0202030);
		g.m_280430_(font, button, width - openWidth - 2, 11, 0xEDD1A0);
		if (!this.open) {
			return;
		}
		// Dims the whole screen before drawing the panel, which also covers the open button drawn
		// above.
		g.m_280509_(0, 0, width, height, 0xC0000000);
		int left = left(width), right = width - left, top = top(height), bottom = bottom(height);
		g.m_280509_(left, top, right, bottom, 0xF0202030);
		g.m_280430_(font, Component.m_237110_("nightcube.guide.page", this.page + 1, 4),
				left + 12, top + 12, 0xACA5BD);
		g.m_280430_(font, Component.m_237115_("nightcube.guide." + this.page + ".title"),
				left + 12, top + 28, 0xEDD1A0);
		int y = top + 46;
		// Body text wraps to the panel width minus 12 pixels of padding on each side, and each
		// line advances by the font's line height plus 2.
		for (FormattedCharSequence line : font.m_92923_(Component.m_237115_("nightcube.guide."
				+ this.page + ".body"), right - left - 24)) {
			g.m_280648_(font, line, left + 12, y, 0xDDD3BD);
			y += font.f_92710_ + 2;
		}
		g.m_280430_(font, Component.m_237115_("nightcube.guide.previous"), left + 12,
				bottom - 20, this.page == 0 ? 0x666677 : 0xEDD1A0);
		g.m_280653_(font, Component.m_237115_("nightcube.guide.close"), width / 2,
				bottom - 20, 0xACA5BD);
		g.m_280430_(font, Component.m_237115_(this.page == 3 ? "nightcube.guide.done" : "nightcube.guide.next"),
				right - 80, bottom - 20, 0xEDD1A0);
	}

	private static int left(int width) {
		// Centres a 340-wide panel with a margin of at least 8; width 640 gives 150, width 300
		// gives (300-340)/2 = -20, raised to 8.
		return Math.max(8, (width - 340) / 2);
	}

	private static int top(int height) {
		// Centres a 182-tall panel but keeps it at y 28 or lower, below the open button, which
		// ends at y 24.
		return Math.max(28, (height - 182) / 2);
	}

	private static int bottom(int height) {
		// Caps the panel 22 above the screen bottom; height 200 gives top 28 and bottom min(178,
		// 210) = 178.
		return Math.min(height - 22, top(height) + 182);
	}
}
