// Stand-in for com.mojang.blaze3d.platform.Lighting (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

/** Sets up GUI/world light directions for shaders; nothing is set here. */
public class Lighting {
    public static void m_166384_() {
    }

    public static void m_84931_() {
    }
}
