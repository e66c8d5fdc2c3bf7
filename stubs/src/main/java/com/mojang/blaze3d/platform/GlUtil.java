// Stand-in for com.mojang.blaze3d.platform.GlUtil (host/library type; only what the mod uses).
package com.mojang.blaze3d.platform;

public class GlUtil {
    /** The GL renderer name; there is no GL context here, so none is known. */
    public static String m_84820_() {
        return "";
    }
}
