/*
 * Gives other code read-only access to ServerPlayer's private spawnInvulnerableTime as an int; no
 * setter is declared.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayer.class)
public interface ServerPlayerDotProtectionAccessor {
    /** Reads the vanilla spawn invulnerability timer. */
    @Accessor("spawnInvulnerableTime")
    int goeticLegacy$getSpawnInvulnerableTime();
}
