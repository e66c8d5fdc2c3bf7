// Stand-in for net.minecraft.world.entity.ai.control.BodyRotationControl (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
