// Stand-in for net.minecraft.client.player.KeyboardInput (host type; the local player's movement input read from the movement keys).
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** The movement input as the options' movement keys give it. */
public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    /**
     * Reads the held movement keys: forward against back and left against right give the impulses (1 or -1
     * for one key of a pair, 0 for both or neither), cut to 0.3 of that while the player moves slowly;
     * jump and sneak are as held.
     */
    public void tick(boolean movingSlowly) {
        f_108568_ = options.f_92085_.m_90857_();
        f_108569_ = options.f_92087_.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        if (movingSlowly) {
            f_108566_ *= 0.3F;
            f_108567_ *= 0.3F;
        }
    }
}
