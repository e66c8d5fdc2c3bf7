// Stand-in for Minecraft's net.minecraft.world.entity.MobType (host type; only what the mod uses).
package net.minecraft.world.entity;

public class MobType {
    public static final MobType f_21640_ = new MobType();
    public static final MobType f_21641_ = new MobType();
    public static final MobType f_21642_ = new MobType();
    public static final MobType f_21643_ = new MobType();
    public static final MobType f_21644_ = new MobType();
    public static final MobType UNDEAD = f_21641_;

    public MobType() {
    }
}
