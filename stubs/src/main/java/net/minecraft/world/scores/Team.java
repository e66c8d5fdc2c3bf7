// Stand-in for Minecraft's net.minecraft.world.scores.Team (host type; only what the mod uses).
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String m_5758_();
}
