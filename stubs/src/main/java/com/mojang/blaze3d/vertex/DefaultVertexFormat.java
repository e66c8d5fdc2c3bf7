// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

public class DefaultVertexFormat {
    public static final VertexFormatElement f_85804_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.POSITION, 3);
    public static final VertexFormatElement f_85805_ = new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);
    public static final VertexFormatElement f_85806_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85808_ = new VertexFormatElement(2, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement f_85809_ = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 3);
    public static final VertexFormatElement f_85810_ = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, 1);

    public static final VertexFormat f_85811_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "UV", f_85806_, "Color", f_85805_));
    public static final VertexFormat f_85812_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("Color", f_85805_).put("UV0", f_85806_).put("UV2", f_85808_)
            .put("Normal", f_85809_).put("Padding", f_85810_).build());
    public static final VertexFormat NEW_ENTITY = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("Color", f_85805_).put("UV0", f_85806_)
            .put("UV1", new VertexFormatElement(1, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2))
            .put("UV2", f_85808_).put("Normal", f_85809_).put("Padding", f_85810_).build());
    public static final VertexFormat f_85814_ = new VertexFormat(ImmutableMap.of("Position", f_85804_));
    public static final VertexFormat f_85815_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", f_85805_));
    public static final VertexFormat f_166851_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", f_85805_,
            "Normal", f_85809_, "Padding", f_85810_));
    public static final VertexFormat f_85817_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "UV0", f_85806_));
    public static final VertexFormat f_85818_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_));
    public static final VertexFormat f_85819_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "UV0", f_85806_, "Color", f_85805_));
    public static final VertexFormat f_85820_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", f_85805_,
            "UV0", f_85806_, "UV2", f_85808_));

    public static final VertexFormat PARTICLE = new VertexFormat(ImmutableMap.of("Position", f_85804_, "UV0", f_85806_,
            "Color", f_85805_, "UV2", f_85808_));

    public static final VertexFormat POSITION = f_85814_;
    public static final VertexFormat POSITION_COLOR = f_85815_;
    public static final VertexFormat POSITION_TEX = f_85817_;
    public static final VertexFormat POSITION_COLOR_TEX = f_85818_;
}
