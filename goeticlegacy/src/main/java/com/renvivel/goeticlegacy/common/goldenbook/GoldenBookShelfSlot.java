/*
 * Pairs a shelf index with a three-dimensional position.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import net.minecraft.world.phys.Vec3;

public record GoldenBookShelfSlot(int index, Vec3 position) {}
