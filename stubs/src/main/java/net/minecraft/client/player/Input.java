// Stand-in for net.minecraft.client.player.Input (host/library type; only what the mod uses).
package net.minecraft.client.player;

/**
 * The movement input of the local player for this tick. Some mod code sets the readable-named fields
 * instead of the SRG ones; the mod's build turns those into the SRG fields (ReobfFields), so each pair
 * is one field at run time.
 */
public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
