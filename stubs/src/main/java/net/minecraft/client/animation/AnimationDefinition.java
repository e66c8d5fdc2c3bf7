// Stand-in for net.minecraft.client.animation.AnimationDefinition (host/library type; only what the mod uses).
package net.minecraft.client.animation;

public class AnimationDefinition {
    public static class Builder {
    }
}
