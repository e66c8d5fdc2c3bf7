// Stand-in for com.mojang.blaze3d.vertex.PoseStack (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
