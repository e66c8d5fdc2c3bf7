// Stand-in for Minecraft's net.minecraft.world.entity.monster.WitherSkeleton (host type; only what the mod uses).
package net.minecraft.world.entity.monster;


import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class WitherSkeleton extends Monster implements RangedAttackMob {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }

    /** A skeleton is undead. */
    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }
}
