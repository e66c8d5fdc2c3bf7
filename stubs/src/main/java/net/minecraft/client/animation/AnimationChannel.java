// Stand-in for net.minecraft.client.animation.AnimationChannel (host/library type; only what the mod uses).
package net.minecraft.client.animation;

public class AnimationChannel {
    public static class Interpolations {
    }
    public static class Targets {
    }
}
