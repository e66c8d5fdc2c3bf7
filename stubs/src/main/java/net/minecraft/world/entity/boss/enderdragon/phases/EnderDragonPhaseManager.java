// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager (host type; only what the mod uses).
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        m_31416_(EnderDragonPhase.f_31387_);
    }

    public void m_31416_(EnderDragonPhase<?> phase) {
        if (currentPhase == null || phase != currentPhase.m_7309_()) {
            // The game also ends the old phase, begins the new, syncs its id.
            currentPhase = () -> phase;
        }
    }

    public DragonPhaseInstance m_31415_() {
        return currentPhase;
    }
}
