// Stand-in for Minecraft's net.minecraft.world.level.GameType (host type; only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /**
     * updatePlayerAbilities: what a player of this game mode may do. Creative: build at once, fly and take no
     * harm; spectator: fly (flying now) and take no harm; the others none of these (not flying). Adventure and
     * spectator may not build. (The abilities carry instant building under both of its names.)
     */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.f_35937_ = abilities.instabuild = this == CREATIVE;
        abilities.f_35936_ = abilities.f_35934_ = this == CREATIVE || this == SPECTATOR;
        if (this != CREATIVE) abilities.f_35935_ = this == SPECTATOR;
        abilities.f_35938_ = this != ADVENTURE && this != SPECTATOR;
    }
}
