/*
 * Decides from the GL vendor and renderer strings whether the GPU matches Intel, either by vendor
 * directly or through a Mesa vendor with an Intel renderer.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import org.lwjgl.opengl.GL11;

/** Classifies whether the active GPU is an Intel one. */
public final class IntelShaderCompatibility {
    private IntelShaderCompatibility() {
    }

    public static boolean isActiveGpuIntel() {
        // Must be called on the render thread, since it reads the current GL context's strings.
        RenderSystem.assertOnRenderThread();
        return isIntel(GL11.glGetString(GL11.GL_VENDOR), GL11.glGetString(GL11.GL_RENDERER));
    }

    static boolean isIntel(String vendor, String renderer) {
        String glVendor = normalize(vendor);
        String glRenderer = normalize(renderer);

        // Matching is on trimmed, lowercased text, e.g. vendor " Mesa " with renderer "Mesa
        // Intel(R) UHD" becomes "mesa" and "mesa intel(r) uhd", which is true, while vendor "intel
        // inc." matches by its "intel " prefix.
        return glVendor.equals("intel")
                || glVendor.startsWith("intel ")
                || glVendor.startsWith("intel(r)")
                || ((glVendor.equals("mesa") || glVendor.equals("mesa/x.org"))
                && (glRenderer.startsWith("mesa intel(r)")
                || glRenderer.startsWith("mesa intel ")
                || glRenderer.startsWith("intel(r)")));
    }

    private static String normalize(String value) {
        // Null becomes empty, which matches none of the checks.
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
