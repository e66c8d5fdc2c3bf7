/*
 * Groups waves and snapshots by owner id, dimension and fingerprint, using DamageFingerprint's own
 * equality.
 */
package com.renvivel.goeticlegacy.common.combat.aoe;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record AoeContextKey(UUID ownerId, ResourceKey<Level> dimension, DamageFingerprint fingerprint) {}
