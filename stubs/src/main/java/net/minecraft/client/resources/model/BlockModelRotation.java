// Stand-in for net.minecraft.client.resources.model.BlockModelRotation (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

/** Block model rotations in steps of 90 degrees; X0_Y0 is no rotation. */
public enum BlockModelRotation implements ModelState {
    X0_Y0
}
