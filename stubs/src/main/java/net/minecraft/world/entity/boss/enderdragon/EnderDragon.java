// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon (host type; only what the mod uses).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final double[][] f_31092_ = new double[64][3];
    public int f_31093_ = -1;
    public float f_31081_;
    public float f_31082_;
    public int f_31084_;
    private final EnderDragonPhaseManager phaseManager;

    /**
     * Unlike the game, no EnderDragonPart pieces are built, so the dragon has none.
     */
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.phaseManager = new EnderDragonPhaseManager(this);
    }

    public EnderDragonPhaseManager m_31157_() {
        return phaseManager;
    }
}
