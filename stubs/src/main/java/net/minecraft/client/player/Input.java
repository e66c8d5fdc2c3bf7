// Stand-in for net.minecraft.client.player.Input (host/library type; only what the mod uses).
package net.minecraft.client.player;

/** The movement input of the local player for this tick. */
public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;
}
