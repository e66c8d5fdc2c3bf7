// Stand-in for net.minecraft.client.resources.metadata.animation.AnimationMetadataSection (host/library type; only what the mod uses).
package net.minecraft.client.resources.metadata.animation;

/** The animation section of a texture's metadata (EMPTY: not animated). */
public class AnimationMetadataSection {
    public static final AnimationMetadataSection f_119012_ = new AnimationMetadataSection(-1, -1, 1, false);

    private final int frameWidth;
    private final int frameHeight;
    private final int defaultFrameTime;
    private final boolean interpolatedFrames;

    public AnimationMetadataSection(int frameWidth, int frameHeight, int defaultFrameTime, boolean interpolatedFrames) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.defaultFrameTime = defaultFrameTime;
        this.interpolatedFrames = interpolatedFrames;
    }
}
