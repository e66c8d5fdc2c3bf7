// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ColorUtil (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import net.minecraft.ChatFormatting;

/** An RGB colour split into 0..1 float channels. */
public class ColorUtil {
    public static final ColorUtil WHITE = new ColorUtil(0xFFFFFF);
    public final float red;
    public final float green;
    public final float blue;

    public ColorUtil(int color) {
        this.red = (float) (color >> 16 & 255) / 255.0F;
        this.green = (float) (color >> 8 & 255) / 255.0F;
        this.blue = (float) (color & 255) / 255.0F;
    }

    public ColorUtil(ChatFormatting formatting) {
        this(formatting.m_126665_() == null ? 0 : formatting.m_126665_());
    }

    public float red() {
        return this.red;
    }

    public float green() {
        return this.green;
    }

    public float blue() {
        return this.blue;
    }
}
