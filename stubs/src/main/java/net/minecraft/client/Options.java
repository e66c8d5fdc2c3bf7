// Stand-in for net.minecraft.client.Options (host/library type; only what the mod uses).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

/** Client options with the game's default values; readable key names are the same mapping objects. */
public class Options {
    /**
     * Options here holds its defaults in memory only: nothing is read from or written to
     * options.txt, unlike the game's Options, which loads that file when it is built.
     */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping keyUp = f_92085_;
    public final KeyMapping keyLeft = f_92086_;
    public final KeyMapping keyDown = f_92087_;
    public final KeyMapping keyRight = f_92088_;
    public final KeyMapping keyJump = f_92089_;
    public final KeyMapping keyShift = f_92090_;
    public final KeyMapping keySprint = f_92091_;
    public final KeyMapping keyUse = f_92095_;

    public boolean f_92062_;
    /**
     * f_92062_ and hideGui are two separate fields here, so setting one leaves the other as it
     * was.
     */
    public boolean hideGui;

    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0D);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final Map<SoundSource, Float> soundSourceVolumes = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }

    public CameraType getCameraType() {
        return m_92176_();
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    public int m_193772_() {
        return renderDistance.m_231551_();
    }

    public OptionInstance<Double> m_231924_() {
        return screenEffectScale;
    }

    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }

    public OptionInstance<GraphicsStatus> m_232060_() {
        return graphicsMode;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    public OptionInstance<ParticleStatus> particles() {
        return m_231929_();
    }

    public float m_92147_(SoundSource source) {
        return soundSourceVolumes.getOrDefault(source, 1.0F);
    }

    public void m_92149_(SoundSource source, float volume) {
        soundSourceVolumes.put(source, volume);
    }
}
