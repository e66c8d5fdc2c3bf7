// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.BodyRotationControl (host type; only what the mod uses).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void m_8121_() {
        mob.f_20883_ = mob.m_146908_();
    }
}
