// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm (host type; only what the mod uses).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm m_20828_() {
        return this == LEFT ? RIGHT : LEFT;
    }

    public HumanoidArm getOpposite() {
        return m_20828_();
    }
}
