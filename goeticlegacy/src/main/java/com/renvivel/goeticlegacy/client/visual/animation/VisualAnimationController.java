/*
 * Declares how named clips are driven: play with playback settings, advance by elapsed seconds,
 * seek, pause, resume and stop, plus queries for time, playing state and current clip.
 */
package com.renvivel.goeticlegacy.client.visual.animation;

import java.util.List;
import java.util.Optional;

public interface VisualAnimationController {
    List<VisualAnimationClip> clips();

    void play(String clipName, VisualAnimationPlayback playback);

    void update(float elapsedSeconds);

    void seek(float timeSeconds);

    void pause();

    void resume();

    void stop(boolean reset);

    float time();

    boolean isPlaying();

    Optional<VisualAnimationClip> currentClip();
}
