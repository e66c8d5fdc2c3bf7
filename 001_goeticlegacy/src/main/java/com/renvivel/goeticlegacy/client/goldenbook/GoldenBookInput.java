/*
 * Keeps a per-frame list of up to 48 click targets, recorded while the golden book screen renders.
 * beginFrame must run first in each frame: it empties the list and records the open screen and a
 * level counter. capture adds flat rectangles, with inventory slots remapped through
 * GoldenBookMenu. captureBook adds 3D book hit boxes limited by a scene layout. hit maps a pointer
 * position to a menu index, or -1. Captures and hits are ignored whenever the current screen is
 * not the one recorded in beginFrame.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public final class GoldenBookInput {
  private record Target(
      int menuIndex, int left, int top, int right, int bottom, GoldenBookHitBox book, GoldenBookSceneLayout clip) {}

  /**
   * The capacity of 48 matches the cap that both capture methods enforce.
   */
  private static final ArrayList<Target> targets = new ArrayList<>(48);
  private static GoldenBookScreen owner;
  private static long frameTick;

  private GoldenBookInput() {}

  private static GoldenBookMenu menu() {
    return Minecraft.m_91087_().f_91080_ instanceof GoldenBookScreen screen
        ? (GoldenBookMenu) screen.m_6262_()
        : null;
  }

  private static boolean active() {
    return menu() != null;
  }

  public static void clear() {
    targets.clear();
    owner = null;
    frameTick = 0;
  }

  public static void beginFrame() {
    targets.clear();
    Minecraft minecraft = Minecraft.m_91087_();
    owner = minecraft.f_91080_ instanceof GoldenBookScreen screen ? screen : null;
    frameTick = minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_();
  }

  public static void capture(boolean inventory, int index, int left, int top, int right, int bottom) {
    Minecraft minecraft = Minecraft.m_91087_();
    if (!active() || owner != minecraft.f_91080_ || targets.size() >= 48) return;
    targets.add(new Target(
        inventory ? GoldenBookMenu.inventoryMenuIndex(index) : index,
        Math.min(left, right),
        Math.min(top, bottom),
        Math.max(left, right),
        Math.max(top, bottom), null, null));
  }

  static void captureBook(
      int index, Matrix4f matrix, GoldenBookSceneLayout clip) {
    if (!active() || owner != Minecraft.m_91087_().f_91080_ || targets.size() >= 48) return;
    targets.add(new Target(index, 0, 0, 0, 0, new GoldenBookHitBox(matrix), clip));
  }

  public static int hit(double x, double y, int width, int height) {
    Minecraft minecraft = Minecraft.m_91087_();
    // A missing level, an empty window, or a counter more than 2 ahead of frameTick all count as
    // stale targets and return -1.
    if (!active() || owner != minecraft.f_91080_ || width <= 0 || height <= 0 || minecraft.f_91073_ == null
        || minecraft.f_91073_.m_46467_() - frameTick > 2) {
      return -1;
    }
    int selected = -1;
    float nearest = Float.NEGATIVE_INFINITY;
    // Targets are walked newest first. Any rectangle that contains the point returns at once and
    // outranks book hits, and among rectangles the newest one wins. Among books, the greatest
    // depth wins. A miss returns -infinity, which never beats the starting value, so misses are
    // never selected.
    for (int i = targets.size() - 1; i >= 0; i--) {
      Target target = targets.get(i);
      if (target.book == null) {
        if (x >= target.left
            && x < target.right
            && y >= target.top
            && y < target.bottom) return target.menuIndex;
      } else if (target.clip.inWindow(x, y)) {
        float depth = target.book.depth(x, y);
        if (depth > nearest) {
          selected = target.menuIndex;
          nearest = depth;
        }
      }
    }
    return selected;
  }
}
