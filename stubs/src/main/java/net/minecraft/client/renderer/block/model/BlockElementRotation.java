// Stand-in for net.minecraft.client.renderer.block.model.BlockElementRotation (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** Rotation of a model element about an axis through an origin (in 0-16 units). */
public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
