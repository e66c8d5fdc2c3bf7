// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.animation.GltfAnimationPlayer (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.animation;

import java.util.List;
import java.util.Optional;
import org.lytharalab.gfbs.gltf.api.model.GltfAnimation;

/**
 * Plays the clips of one instance: which clip, its time in seconds and whether it runs. The
 * stand-in keeps the clock only; it poses no nodes.
 */
public class GltfAnimationPlayer {
    private final List<GltfAnimation> clips;
    private GltfAnimation current;
    private PlaybackOptions options;
    private float time;
    private boolean playing;

    public GltfAnimationPlayer(List<GltfAnimation> clips) {
        this.clips = clips;
    }

    /** Starts the named clip; throws when the asset has no such clip. */
    public void play(String clipName, PlaybackOptions options) {
        current = clips.stream().filter(clip -> clip.name().equals(clipName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No animation clip " + clipName));
        this.options = options;
        time = options.initialTimeSeconds();
        playing = true;
    }

    /** Moves the clock; a looping clip wraps, others stop at the clip's end. */
    public void update(float deltaSeconds) {
        if (!playing || current == null) return;
        time += deltaSeconds * options.speed();
        float duration = current.duration();
        if (duration <= 0.0F) return;
        if (options.loopMode() == LoopMode.LOOP) {
            time = ((time % duration) + duration) % duration;
        } else if (time >= duration || time <= 0.0F) {
            time = Math.max(0.0F, Math.min(duration, time));
            playing = false;
        }
    }

    public void seek(float seconds) {
        time = seconds;
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        playing = current != null;
    }

    public void stop(boolean resetPose) {
        playing = false;
        current = null;
        time = 0.0F;
    }

    public float time() {
        return time;
    }

    public boolean isPlaying() {
        return playing;
    }

    public Optional<GltfAnimation> currentClip() {
        return Optional.ofNullable(current);
    }
}
