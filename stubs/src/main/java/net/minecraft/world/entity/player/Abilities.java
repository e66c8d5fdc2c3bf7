// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (host type; only what the mod uses).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean instabuild;
    public boolean f_35938_ = true;
}
